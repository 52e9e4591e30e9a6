package com.qualcomm.QCAR;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * The status code and body of an HTTP response
 */
public class QcarHttpResponse {

	public int statusCode;
	public byte[] content;

	/**
	 * Reads the whole body, so the connection can be released
	 */
	public static QcarHttpResponse createQcarResponse(HttpResponse response) throws IOException {
		QcarHttpResponse qcarResponse = new QcarHttpResponse();
		qcarResponse.statusCode = response.getStatusLine().getStatusCode();
		if (response.getEntity() != null)
			qcarResponse.content = EntityUtils.toByteArray(response.getEntity());
		return qcarResponse;
	}
}
