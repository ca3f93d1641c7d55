/*
 * Runs all recording and upload work on one handler thread. Public methods only wrap their
 * argument in a Message with a code and post it, and handleMessage does the work in posting order.
 * The codes are 1 for startup, 3 to record a TrackEvent and reschedule an upload, 4 to upload
 * cached events, 5 to upload a user event, 6 and 7 for behavior start and end, and 2 to quit.
 * Location is kept in fields that case 3 reads at record time, and a behavior end is paired with
 * its stored start and re-sent as an ordinary event through code 3.
 */
package com.mob.analysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.mob.analysdk.storage.EventStore;
import com.mob.analysdk.support.AnalyLog;
import com.mob.analysdk.storage.ConfigStore;
import com.mob.tools.MobHandlerThread;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EventDispatcher implements Handler.Callback {

	private static EventDispatcher instance;
	private Context context;
	private ConfigStore configStore;
	private Hashon hashon;
	private EventReporter reporter;
	private Handler handler;
	private double longitude;
	private double latitude;

	private File lockFile;
	private FileLocker fileLocker;

	private EventDispatcher(Context context) {
		handler = MobHandlerThread.newHandler("AnalySDKImpl", this);
		this.context = context;
		this.reporter = new EventReporter(context);
		this.configStore = ConfigStore.getInstance(context);
		this.hashon = new Hashon();
		this.fileLocker = new FileLocker();
		// Created here so that start can lock it; only a process that gets the lock runs startup.
		this.lockFile = new File(context.getFilesDir(), ".processLock");
		if (!lockFile.exists()) {
			try {
				lockFile.createNewFile();
			} catch (Throwable t) {
				AnalyLog.getInstance().w(t);
			}
		}
	}

	public static EventDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new EventDispatcher(context);
		}
		return instance;
	}

	/**
	 * initApp runs in every process, but the session and the startup message depend on lock(false)
	 * returning true. Otherwise this process records no app-start event and schedules no first
	 * upload.
	 */
	public void start() {
		reporter.initApp();
		fileLocker.setLockFile(lockFile.getAbsolutePath());
		if (fileLocker.lock(false)) {
			reporter.createSession();
			handler.sendEmptyMessage(1);
		}
	}

	public void sendEvent(TrackEvent event) {
		Message msg = new Message();
		msg.what = 3;
		msg.obj = event;
		handler.sendMessage(msg);
	}

	public void sendUserEvent(UserEvent event) {
		Message msg = new Message();
		msg.what = 5;
		msg.obj = event;
		handler.sendMessage(msg);
	}

	public void setLocation(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String getDuid() {
		return reporter.getDuid();
	}

	private void scheduleUpload() {
		handler.sendEmptyMessage(4);
	}

	public void startBehavior(HashMap<String, Object> data) {
		Message msg = new Message();
		msg.what = 6;
		msg.obj = data;
		handler.sendMessage(msg);

	}

	public void endBehavior(HashMap<String, Object> data) {
		Message msg = new Message();
		msg.what = 7;
		msg.obj = data;
		handler.sendMessage(msg);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			// trackAppStart only posts code 3, so the app-start event is recorded after this case
			// ends. By then authorizeDevice has set the duid and fetchConfig has stored the time
			// reference.
			case 1:
				trackAppStart();
				reporter.authorizeDevice();
				reporter.timeOffset = System.currentTimeMillis();
				reporter.fetchConfig();
				// The app-start event's code 3 is queued ahead of this code 4, so case 3 removes
				// this upload and reposts it scanInterval seconds later.
				scheduleUpload();
				EventStore.trimExpired(context);
				break;
			case 2: {
				quit();
			}
				break;
			case 3: {
				TrackEvent event = (TrackEvent) msg.obj;
				reporter.recordEvent(event, longitude, latitude);
				// getScanInterval is in seconds: with 30, the upload runs 30000 ms after the last
				// event of a burst.
				handler.removeMessages(4);
				// 延迟scanInterval秒后再上传，连续记录事件时只触发最后一次上传
				handler.sendEmptyMessageDelayed(4, configStore.getScanInterval() * 1000);
			}
				break;
			case 4: {
				reporter.uploadCachedEvents();
			}
				break;
			case 5: {
				UserEvent event = (UserEvent) msg.obj;
				reporter.uploadUserEvent(event);
			}
				break;
			case 6: {
				saveBehaviorStart(msg);
			}
				break;
			case 7: {
				finishBehavior(msg);
			}
				break;
			default:
				break;
		}
		// Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
		// defines.
		return false;
	}

	private void quit() {
		instance = null;
		handler.getLooper().quit();
	}

	private void trackAppStart() {
		sendEvent(new TrackEvent("startApp"));
	}

	private void saveBehaviorStart(Message msg) {

		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
		// forceCast falls back to "", so a null tag and an empty tag select the same stored start.
		String eventName = ResHelper.forceCast(data.get("_eventName"), "");
		String eventTag = ResHelper.forceCast(data.get("_eventTag"), "");
		// The markers are removed before the rest of the map is stored as the start's data.
		data.remove("_eventName");
		data.remove("_eventTag");

		// Moves elapsed time onto the server clock. With 5000 stored as elapsed, a server time of
		// 1,000,000 and elapsedRealtime now at 8000, time is 1,003,000.
		long time = SystemClock.elapsedRealtime() - configStore.getElapsed() + configStore.getServerTime();

		String sData = null;
		if (null != data) {
			sData = hashon.fromHashMap(data);
		}
		EventStore.saveBehavior(context, eventName, eventTag, sData, time);
	}

	/**
	 * 将结束数据与已保存的开始事件配对，计算开始、结束时间与时长后作为普通事件发送，
	 * 开始事件的参数以s_为前缀，结束时的参数以e_为前缀
	 * @param msg 结束行为的消息
	 */
	private void finishBehavior(Message msg) {

		@SuppressWarnings("unchecked")
		HashMap<String, Object> data = (HashMap<String, Object>) msg.obj;
		String eventName = ResHelper.forceCast(data.get("_eventName"), "");
		String eventTag = ResHelper.forceCast(data.get("_eventTag"), "");
		data.remove("_eventName");
		data.remove("_eventTag");
		HashMap<String, Object> behavior = EventStore.findBehaviorStart(context, eventName, eventTag);

		if (null != behavior) {
			HashMap<String, Object> endData = new HashMap<String, Object>();

			TrackEvent event = new TrackEvent(eventName);

			long startTime = ResHelper.forceCast(behavior.get("insert_time"), 0l);
			// Only _endTime is shifted here; event.time itself is shifted later, when case 3
			// passes the event to recordEvent.
			long endTime = event.time - configStore.getElapsed() + configStore.getServerTime();
			endData.put("_startTime", startTime);
			endData.put("_endTime", endTime);
			// With a start of 1,003,000 and an end of 1,010,500, _duration is 7500 ms.
			endData.put("_duration", endTime - startTime);

			String sDataStart = ResHelper.forceCast(behavior.get("event_data"), "");
			HashMap<String, Object> startData = hashon.fromJson(sDataStart);
			if (null != startData) {
				for (Map.Entry<String, Object> entry : startData.entrySet()) {
					// The prefixes keep both sides: a key named level at start becomes s_level and
					// at end becomes e_level, and neither can clash with the underscore keys.
					endData.put("s_" + entry.getKey(), entry.getValue());
				}
			}

			if (null != data) {
				for (Map.Entry<String, Object> entry : data.entrySet()) {
					endData.put("e_" + entry.getKey(), entry.getValue());
				}
			}

			event.data = endData;

			sendEvent(event);
			// The start row is deleted once the event is queued, so a stored start can pair with
			// only one end.
			EventStore.deleteBehavior(context, ResHelper.forceCast(behavior.get("_id"), 0) + "");
		} else {
			// With no matching start, the end data is only logged and then dropped.
			AnalyLog.getInstance().d("No " + eventName + " behaviorStart event that matches the same name, check whether behaviorEnd is valid");
		}
	}

}
