package com.qualcomm.QCAR;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The delay before an HTTP request is sent and its time-out
 */
public class QcarHttpParams {

	public int delayedStart_ms;
	public int requestTimeout_ms;

	/**
	 * Connection and socket time-outs both come from requestTimeout_ms
	 */
	public static HttpParams createHttpParams(QcarHttpParams qcarParams) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, qcarParams.requestTimeout_ms);
		HttpConnectionParams.setSoTimeout(params, qcarParams.requestTimeout_ms);
		return params;
	}
}
