/*
 * Fetches server settings on an AsyncTask and stores the msg, sp and signal host and port values
 * from the reply under fixed configuration keys. getSettings reads the engine version on the
 * calling thread, the request runs in doInBackground, and the writes happen in onPostExecute on
 * the main thread. The one instance is reached through getInstance and built lazily by a holder
 * class, and the private constructor keeps other classes from creating more.
 */
package com.zalrebex.project.core.services.impl;

import android.os.AsyncTask;

import com.zalrebex.project.core.configfile.UrlConfigType;
import com.zalrebex.project.core.model.http.ServiceResult;
import com.zalrebex.project.core.services.IZangiAsyncTasksService;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.wrapper.ProjectWrapper;

import java.io.IOException;
import java.util.Map;

public class ZangiAsyncTasksService extends BaseService implements IZangiAsyncTasksService {

	private ZangiAsyncTasksService() {
	}

	private static final String TAG = "ZangiAsyncTasksService";

	@Override
	public boolean start() {
		return true;
	}

	@Override
	public boolean stop() {
		return true;
	}

	@Override
	public void getSettings() {
		
		// Read before the task starts, on the thread that called getSettings, so doInBackground
		// sends the value current at call time.
		final String version = ProjectWrapper.getUrlByType(UrlConfigType.ENGINE_VERSION.ordinal());
		// execute() places each new task on AsyncTask's default serial executor, so successive
		// getSettings calls run their requests one at a time.
		new AsyncTask<Void, Void, ServiceResult<Map<String, String>>>() {


			@Override
			protected ServiceResult<Map<String, String>> doInBackground(Void... params) {
				// Renames the pooled worker thread for logs and thread dumps; the name stays on
				// that thread after the task ends.
				Thread.currentThread().setName("getSettings");
				// Left null if getSettings throws IOException, which makes onPostExecute skip
				// every write.
				ServiceResult<Map<String, String>> serviceResult = null;
				try {
					serviceResult = ZangiHTTPServices.getInstance().getSettings(version, false);
				} catch (IOException exception) {
					Log.e(TAG, exception.getMessage(), exception);
				}
				Log.i(TAG, "!!!!!ZVC serviceResult " + serviceResult);
				return serviceResult;
			}

			// Runs on the main thread. Both ports are parsed with Integer.parseInt before anything
			// is stored. A missing or non-numeric port is logged, and no value
			// is written.
			protected void onPostExecute(ServiceResult<Map<String, String>> serviceResult) {
				super.onPostExecute(serviceResult);

				if (serviceResult != null) {
					String msgHost = serviceResult.getBody().get("msg.host");
					String msgPort = serviceResult.getBody().get("msg.port");
					String spHost = serviceResult.getBody().get("sp.host");
					int spPort;
					String signalHost;
					int signalPort;
					try {
						spPort = Integer.parseInt(serviceResult.getBody().get("sp.port"));
						signalHost = serviceResult.getBody().get("signal.host");
						signalPort = Integer.parseInt(serviceResult.getBody().get("signal.port"));
					} catch (NumberFormatException exception) {
						Log.e(TAG, exception.getMessage(), exception);
						return;
					}

					// The host values are stored exactly as read from the map; only the two ports
					// are checked before writing.
					getConfigurationService().putString("NETWORK_XMPPcom.beint.zangi.core.c.b", msgHost, true);
					getConfigurationService().putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", signalHost, true);
					getConfigurationService().putString("SIP_HOST.com.beint.zangi.core.c.b", spHost, true);
					getConfigurationService().putInt("RTMP_PORT.com.beint.zangi.core.c.b", signalPort, true);
					getConfigurationService().putInt("SIP_PORT.com.beint.zangi.core.c.b", spPort, true);
				}

			}
		}.execute();
	}

	public static ZangiAsyncTasksService getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		private final static ZangiAsyncTasksService instance = new ZangiAsyncTasksService();
	}
}
