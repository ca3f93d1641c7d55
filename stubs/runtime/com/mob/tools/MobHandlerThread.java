// Stand-in for the maker's runtime library (not served by any registry): a started
// HandlerThread's Handler.
package com.mob.tools;

import android.os.Handler;
import android.os.HandlerThread;

public class MobHandlerThread {

	public static Handler newHandler(String name, Handler.Callback callback) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new Handler(thread.getLooper(), callback);
	}
}
