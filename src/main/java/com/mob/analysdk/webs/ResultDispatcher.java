package com.mob.analysdk.webs;

import com.mob.analysdk.support.AnalyLog;
import com.mob.tools.utils.Hashon;

import java.util.HashMap;

public class ResultDispatcher {
	private ServiceResultServlet resultServlet = null;

	private ResultDispatcher() {

	}

	public static ResultDispatcher getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public static class SingletonHolder {
		private static final ResultDispatcher INSTANCE = new ResultDispatcher();
	}

	/**
	 * Does nothing until a servlet is set. A resp that is no number, such as the "null" of a
	 * reply without a code, is logged and ignored, as are codes not listed.
	 */
	public void dispatch(String resp) {
		if (resultServlet == null) {
			return;
		}
		int code;
		try {
			code = Integer.valueOf(resp);
		} catch (NumberFormatException e) {
			AnalyLog.getInstance().w(e);
			return;
		}
		switch (code) {
		case 4109001:
		case 4109004:
			resultServlet.callNormal();
			break;
		case 5109000:
		case 5109001:
		case 5109002:
		case 5109003:
		case 500:
			resultServlet.callCircle();
			break;
		case 4109002:
		case 4109003:
			resultServlet.onceReturn();
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces any earlier servlet for every user of the singleton. It returns the singleton so
	 * calls can be chained.
	 */
	public ResultDispatcher setResultServlet(ServiceResultServlet servlet) {
		resultServlet = servlet;
		return ResultDispatcher.getInstance();
	}

	/**
	 * Returns the "code" value as text, which is "null" when the key is absent. Returns null only
	 * when fromJson gives no map.
	 */
	public static String parseCode(String resp) {
		Hashon hashon = new Hashon();
		HashMap<String, Object> hashMap = hashon.fromJson(resp);
		if (hashMap != null) {
			return String.valueOf(hashMap.get("code"));
		}
		return null;
	}
}
