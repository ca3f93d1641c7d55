/*
 * Does the work that the dispatcher's handler thread asks for. initApp, authorizeDevice and
 * fetchConfig prepare the channel, API keys, duid and server config. recordEvent then stamps each
 * TrackEvent with the user, a server-clock time and device params and stores it, and
 * uploadCachedEvents sends the stored rows on networks the config allows. User events are uploaded
 * at once, with a delayed resend on failure. The session id lives in shared preferences under a
 * second lock file so processes can share it, and times are converted through the serverTime and
 * elapsed pair in ConfigStore.
 */
package com.mob.analysdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.mob.MobSDK;
import com.mob.analysdk.storage.ConfigStore;
import com.mob.analysdk.storage.EventStore;
import com.mob.analysdk.storage.ReportInfo;
import com.mob.analysdk.support.AnalyLog;
import com.mob.analysdk.support.ApiClient;
import com.mob.analysdk.support.EventCallback;
import com.mob.analysdk.webs.ResultDispatcher;
import com.mob.analysdk.webs.RetryServlet;
import com.mob.analysdk.webs.ServiceResultServlet;
import com.mob.commons.ANALYSDK;
import com.mob.commons.authorize.DeviceAuthorizer;
import com.mob.tools.utils.Data;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.FileLocker;
import com.mob.tools.utils.Hashon;
import com.mob.tools.utils.ResHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

public class EventReporter {

	private Context context;
	private File lockFile;
	private String duid;
	private String sessionId;
	private Hashon hashon;
	private DeviceHelper deviceHelper;
	private String channel;
	private static int retryDelayMs = 10000;
	public long timeOffset = 0;
	ApiClient apiClient;
	ConfigStore configStore;
	/**
	 * Each uploadUserEvent callback resends itself at most this many times.
	 */
	private static int retryLimit = 1;
	/**
	 * Static, so it caps config-fetch retries for the whole process: the counts 1, 2 and 3 pass
	 * the check, which allows at most three retries in total.
	 */
	private static int retryCount = 1;

	private FileLocker fileLocker;

	public EventReporter(Context context) {
		this.context = context;
		this.hashon = new Hashon();
		this.apiClient = new ApiClient(context);
		this.deviceHelper = DeviceHelper.getInstance(context);
		this.fileLocker = new FileLocker();
		this.configStore = ConfigStore.getInstance(context);
		// Uses a separate file from the dispatcher's .processLock, so the session lock is taken
		// apart from the startup lock.
		this.lockFile = new File(context.getFilesDir(), ".processLock2");
		if (!lockFile.exists()) {
			try {
				lockFile.createNewFile();
			} catch (Throwable t) {
				AnalyLog.getInstance().w(t);
			}
		}
		fileLocker.setLockFile(lockFile.getAbsolutePath());
	}

	public String getDuid() {
		return duid;
	}

	/**
	 * If reading the manifest fails, metaDatas stays null and channel stays empty, so buildParams
	 * leaves out _channel.
	 */
	public void initApp() {
		Bundle metaDatas = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).applicationInfo;
			metaDatas = appInfo.metaData;
		} catch (Throwable t) {
		}
		if (TextUtils.isEmpty(channel) && metaDatas != null) {
			channel = metaDatas.getString("AnalySDK-Channel");
		}

		apiClient.init(MobSDK.getAppkey(), MobSDK.getAppSecret());
	}

	/**
	 * Until this runs, duid is null: user events are then kept only locally, and ensureUserId
	 * fills in null.
	 */
	public void authorizeDevice() {
		duid = DeviceAuthorizer.authorize(new ANALYSDK());
	}

	/*
	* 从服务端拉取配置信息
	*/
	public void fetchConfig() {
		// The time pair is set to the device clock before the request. If the request fails,
		// conversions give device wall time: elapsed minus stored elapsed plus stored now.
		configStore.setServerTime(System.currentTimeMillis());
		configStore.setElapsed(SystemClock.elapsedRealtime());
		try {
			HashMap<String, Object> res = apiClient.fetchConfig();
			// A missing code becomes "null" and matches no branch.
			String code = String.valueOf(res.get("code"));
			if (code.equals("200")) {
				applyConfig(res);
			} else {
				if (code.equals("4109001") || code.equals("4109004")) {
					applyConfig(res);
				} else {
					// Any code containing 500 qualifies, and the single retry's response is
					// applied without its code being checked.
					if (code.contains("500") && retryCount <= 3) {
						retryCount++;
						applyConfig(apiClient.fetchConfig());
					}
				}
			}
		} catch (Throwable e) {
			AnalyLog.getInstance().e(e);
		}
	}

	/**
	 * The pair is reset to now, then serverTime is replaced by the server's timestamp if there is
	 * one, so later conversions read elapsed time on the server's clock.
	 */
	private void applyConfig(HashMap<String, Object> res) {
		configStore.setServerTime(System.currentTimeMillis());
		configStore.setElapsed(SystemClock.elapsedRealtime());
		if (null != res && res.containsKey("config")) {
			// Numbers are read through String.valueOf, so numeric strings work too. A value that
			// fails to parse throws into fetchConfig's catch, and the keys after it are left
			// unapplied.
			HashMap<String, Object> config = (HashMap<String, Object>) res.get("config");
			if (null != config && config.size() > 0) {
				if (config.containsKey("timestamp")) {
					long timestamp = Long.parseLong(String.valueOf(config.get("timestamp")));
					configStore.setServerTime(timestamp);
				}
				if (config.containsKey("maxBatchEvent")) {
					int maxBatchEvent = Integer.parseInt(String.valueOf(config.get("maxBatchEvent")));
					configStore.setMaxBatch(maxBatchEvent);
				}
				if (config.containsKey("uploadNetwork")) {
					ArrayList<String> uploadNetwork = (ArrayList<String>) config.get("uploadNetwork");
					String[] networkStr = uploadNetwork.toArray(new String[uploadNetwork.size()]);
					// Lists are stored as Arrays.toString text, for example [wifi, 4g], which
					// uploadCachedEvents searches and recordEvent splits.
					configStore.setUploadNetworks(Arrays.toString(networkStr));
				}
				if (config.containsKey("scanInterval")) {
					int scanInterval = Integer.parseInt(String.valueOf(config.get("scanInterval")));
					configStore.setScanInterval(scanInterval);
				}
				if (config.containsKey("disableEvent")) {
					ArrayList<String> disableEvent = (ArrayList<String>) config.get("disableEvent");
					String[] eventNames = disableEvent.toArray(new String[disableEvent.size()]);
					configStore.setDisabledEvents(Arrays.toString(eventNames));
				}
			}
		}
	}

	/* 处理获得到的Event *****************************************************/

	public void recordEvent(TrackEvent event, double longitude, double latitude) {
		if (event == null) {
			return;
		}

		// An empty list is stored as [], which splits into one empty name, so no non-empty event
		// name is blocked.
		String disableEventStr = configStore.getDisabledEvents();
		// The stored "[a, b]" text is split back into names, which must match exactly.
		if (Arrays.asList(disableEventStr.substring(1, disableEventStr.length() - 1).split(", ")).contains(event.eventName)) {
			return;
		}

		String userId = configStore.getUserId();
		if (TextUtils.isEmpty(userId)) {
			// Without an identified user, the duid stands in as userId.
			userId = duid;
		}

		event.userId = userId;
		// event.time is treated as an elapsed reading and moved onto the server clock, the same
		// way the dispatcher does it.
		event.time = event.time - configStore.getElapsed() + configStore.getServerTime();
		event.params = buildParams(longitude, latitude);

		EventStore.saveEvent(context, event.toString(), event.time);
	}

	public void uploadCachedEvents() {
		try {
			String currentNetwork = deviceHelper.getNetworkType().toLowerCase();
			// There is no upload without a connection; the rows stay stored.
			if ("none".equals(currentNetwork) || TextUtils.isEmpty(currentNetwork)) {
				return;
			}
			// A substring test on the stored list text: wifi passes against [wifi, 4g].
			if (!configStore.getUploadNetworks().contains(currentNetwork)) {
				return;
			}

			ArrayList<ReportInfo> reports = EventStore.loadReports(context, configStore.getMaxBatch());
			if (reports == null || reports.size() <= 0) {
				return;
			}

			for (int i = 0; i < reports.size(); i++) {
				final ReportInfo reportInfo = reports.get(i);
				boolean isBatch = false;
				String data = reportInfo.data;
				// A report with one event posts that event's text. A report with several posts the
				// batch data and the batch flag.
				if (reportInfo.events.size() > 1) {
					isBatch = true;
					data = EventStore.getBatchData(reportInfo.data);
				}
				// firstTime and the same data also go to RetryServlet, together with a second
				// callback from createUploadCallback.
				long firstTime = System.currentTimeMillis();
				apiClient.upload(data, isBatch, new EventCallback() {
					@Override
					protected void onSuccess(Object res) {
						// Rows are removed only on success; on failure they stay for a later
						// upload.
						EventStore.removeReported(context, reportInfo.events);
					}
				}, new RetryServlet(firstTime, data, isBatch, context, reportInfo, apiClient,createUploadCallback(context,reportInfo)));
			}
		} catch (Throwable t) {
			// An exception ends the whole loop, and the remaining reports wait for the next
			// upload.
			AnalyLog.getInstance().w(t);
		}
	}

	private EventCallback createUploadCallback(final Context context, final ReportInfo reportInfo) {
		return new EventCallback() {
			@Override
			protected void onSuccess(Object res) {
				EventStore.removeReported(context, reportInfo.events);
			}
		};
	}

	public void uploadUserEvent(final UserEvent event) {
		// Without a userId, nothing is stored or sent.
		if (event == null || TextUtils.isEmpty(event.userId)) {
			return;
		}

		// Saved before duid and time are filled in, so the pending copy holds the unconverted
		// time. It is cleared on success or on the two codes below.
		configStore.setPendingUserEvent(event.toString());
		// ConfigStore里保存userId
		configStore.setUserId(event.userId);
		event.duid = duid;
		event.time = event.time - configStore.getElapsed() + configStore.getServerTime();

		// duid为空时只暂存本地，不上传
		if (TextUtils.isEmpty(event.duid)) {
			return;
		}
		apiClient.upload(event.toString(), new EventCallback() {
			// The resend below reuses this callback, so a server that keeps answering 500 gets at
			// most retryLimit resends from here, then the dispatched retry.
			private int resends = 0;

			@Override
			protected void onSuccess(Object res) {
				configStore.setPendingUserEvent(null);
			}

			@Override
			protected void onFailure(Throwable t) {
				HashMap<String, Object> failure = hashon.fromJson(t.getMessage());
				if (null != failure) {
					String status = String.valueOf(failure.get("status"));
					String code = ResultDispatcher.parseCode((String) failure.get("error"));
					if (!TextUtils.isEmpty(status)) {
						// This is the resends++ < retryLimit check: the first failure tests 0 < 1
						// and resends, and the second tests 1 < 1 and stops.
						if (status.equals("500") && resends++ < retryLimit) {
							long firstTime = System.currentTimeMillis();
							// Spins for retryDelayMs (10000 ms), holding the thread that runs this
							// callback.
							while ((System.currentTimeMillis() - firstTime) < retryDelayMs) {
							}
							apiClient.upload(event.toString(), this);
							// ResultDispatcher decides what dispatch does with the code;
							// callNormal clears the pending copy and callCircle starts
							// retryUpload.
							ResultDispatcher.getInstance().setResultServlet(new ServiceResultServlet() {
								@Override
								public void onceReturn() {

								}

								@Override
								public void callNormal() {
									configStore.setPendingUserEvent(null);
								}

								@Override
								public void callCircle() {
									retryUpload(event);
								}
							}).dispatch(code);
						}
					}
					// These codes clear the pending copy whatever the status.
					if ("4109004".equals(code) || "4109001".equals(code)) {
						configStore.setPendingUserEvent(null);
					}
				}
			}
		});
	}

	/**
	 * Makes one more upload after the same delay. Failure is not handled here, so the pending copy
	 * stays.
	 */
	final void retryUpload(final UserEvent event) {
		//等待retryDelayMs毫秒后再次发送
		long firstTime = System.currentTimeMillis();
		while ((System.currentTimeMillis() - firstTime) < retryDelayMs) {
		}
		apiClient.upload(event.toString(), new EventCallback() {
			@Override
			protected void onSuccess(Object res) {
				configStore.setPendingUserEvent(null);
			}
		});
	}

	/**
	 * Each event gets a snapshot of device and location values taken when it is recorded.
	 */
	private HashMap<String, Object> buildParams(double longitude, double latitude) {
		if (TextUtils.isEmpty(sessionId)) {
			loadSession();
		}

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("_version", deviceHelper.getAppVersionName());
		if (!TextUtils.isEmpty(channel)) {
			params.put("_channel", channel);
		}
		params.put("_networkType", deviceHelper.getNetworkType().toLowerCase());
		try {
			// A carrier that is not an integer is left out, with a warning.
			params.put("_carrier", Integer.parseInt(deviceHelper.getCarrier()));
		} catch (Exception e) {

			AnalyLog.getInstance().w(e);
		}
		params.put("_factory", deviceHelper.getManufacturer());
		params.put("_model", deviceHelper.getModel());
		params.put("_plat", 1);
		params.put("_sysver", deviceHelper.getOSVersionName());
		params.put("_screenHeight", ResHelper.getScreenHeight(context));
		params.put("_screenWidth", ResHelper.getScreenWidth(context));
		// This is the stored user id, and it can be empty even when event.userId fell back to the
		// duid.
		params.put("_userId", configStore.getUserId());
		params.put("_mobId", null);
		params.put("_duid", duid);
		params.put("_country", deviceHelper.getOSCountry());
		params.put("_ip", deviceHelper.getIPAddress());
		// Both are 0.0 until setLocation is called.
		params.put("_longi", String.valueOf(longitude));
		params.put("_lati", String.valueOf(latitude));
		params.put("_province", null);
		params.put("_city", null);
		params.put("_sessionId", sessionId);

		return params;
	}

	/**
	 * Called at startup by the process that holds the dispatcher's lock. It replaces any stored
	 * id, so each start begins a new session. If lock(true) returns false, no id is made, but
	 * unlock still runs.
	 */
	public void createSession() {
		if (fileLocker.lock(true)) {
			SharedPreferences sp = context.getSharedPreferences("AnalySDK_Session", Context.MODE_MULTI_PROCESS);
			sessionId = Data.MD5(MobSDK.getAppkey() + currentTimeString() + deviceHelper.getDeviceId());
			sp.edit().putString("sessionId", sessionId).commit();
		}

		fileLocker.unlock();
	}

	@SuppressWarnings("all")
	private void loadSession() {
		// Reads the id written by createSession; if none is stored, it creates and saves one the
		// same way.
		if(fileLocker.lock(true)) {
			SharedPreferences sp = context.getSharedPreferences("AnalySDK_Session", Context.MODE_MULTI_PROCESS);
			sessionId = sp.getString("sessionId", null);
			if (TextUtils.isEmpty(sessionId)) {
				sessionId = Data.MD5(MobSDK.getAppkey() + currentTimeString() + deviceHelper.getDeviceId());
				sp.edit().putString("sessionId", sessionId).commit();
			}
		}
		fileLocker.unlock();
	}

	/**
	 * Second precision, so two ids made in the same second from the same app key and device are
	 * equal.
	 */
	public String currentTimeString() {
		Date date = new Date();
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}


}
