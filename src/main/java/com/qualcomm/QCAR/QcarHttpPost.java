package com.qualcomm.QCAR;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;

/**
 * An HTTP POST to send: the address and the body
 */
public class QcarHttpPost {

	public String url;
	public byte[] content;

	/**
	 * Builds the request that QcarHttpClient sends
	 */
	public static HttpPost createHttpPost(QcarHttpPost qcarPost) {
		HttpPost post = new HttpPost(qcarPost.url);
		if (qcarPost.content != null)
			post.setEntity(new ByteArrayEntity(qcarPost.content));
		return post;
	}
}
