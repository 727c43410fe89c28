package com.melvarex;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;

public class TeamtopHttpClient {

	private static HttpClient sHttpClient;

	/**
	 * One client shared by the updater's threads; its pooled connection manager makes it safe to
	 * use from several threads at once.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			// The connect and socket timeouts both use UpdaterGlobalVar.NET_TINE_OUT.
			RequestConfig config = RequestConfig.custom()
					.setConnectTimeout(UpdaterGlobalVar.NET_TINE_OUT)
					.setSocketTimeout(UpdaterGlobalVar.NET_TINE_OUT).build();
			sHttpClient = HttpClients.custom().setDefaultRequestConfig(config).build();
		}
		return sHttpClient;
	}
}
