package com.qualcomm.QCAR;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * Client used for making an HTTP request
 */
public class QcarHttpClient {

	private static final String LOGTAG = "QCAR";

	/**
	 * Holds the most recent request only, so cancel() acts on the last execute.
	 */
	private Future<HttpResponse> postTask = null;

	/**
	 * Constructor
	 */
	public QcarHttpClient() {
	}

	/**
	 * Executes the HTTP request and returns the HTTP response.
	 * Returns null if the request could not be sent, failed or timed out.
	 * @param qcarPost - the HTTP request to be sent
	 * @param qcarParams - the HTTP request parameters to be used
	 * @return the response object, or null on failure
	 */
	public QcarHttpResponse execute(QcarHttpPost qcarPost,
			QcarHttpParams qcarParams) {

		// A null post returns null. A null qcarParams causes an exception, which also returns
		// null.
		QcarHttpResponse qcarResponse = null;

		if (qcarPost == null)
			return null;

		try {

			// A new single-thread executor for each request. shutdown() does not interrupt the
			// running task. It only lets the thread end afterwards.
			ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
			// The task sleeps delayedStart_ms before sending, so the wait covers both parts, for
			// example 500 + 10000 = 10500 ms.
			postTask = taskExecutor.submit(new HttpResponseCallable(qcarPost,
					qcarParams));
			// Let the worker thread end once the task is done
			taskExecutor.shutdown();

			// Need to provide a total time-out for the task
			HttpResponse response = postTask.get(qcarParams.delayedStart_ms
					+ qcarParams.requestTimeout_ms, TimeUnit.MILLISECONDS);

			qcarResponse = QcarHttpResponse.createQcarResponse(response);

		} catch (Exception ex) {
			// Exception may be generated when the connection could not be
			// established
			if (postTask != null)
				postTask.cancel(true);

			// On timeout or failure the task is interrupted, which ends a pending delay before any
			// request is sent.
			return null;
		}

		return qcarResponse;
	}

	/**
	 * Cancels the thread for the HTTP request
	 * @return true on success
	 */
	public boolean cancel() {
		// Returns false when no request was ever started or the last one already finished.
		if (postTask != null)
			return postTask.cancel(true);

		return false;
	}

	/**
	 * Class used for the HTTP thread
	 */
	private class HttpResponseCallable implements Callable<HttpResponse> {

		private QcarHttpPost qcarPost = null;
		private QcarHttpParams qcarParams = null;

		public HttpResponseCallable(QcarHttpPost p_qcarPost,
				QcarHttpParams p_qcarParams) {
			qcarPost = p_qcarPost;
			qcarParams = p_qcarParams;
		}

		/**
		 * Sends the request from this thread, after a delay if one is
		 * specified
		 */
		public HttpResponse call() throws Exception {
			// We can allow this to throw an exception in the case of a thread
			// cancellation
			// But we do need to handle the delay first
			if (qcarParams.delayedStart_ms != 0)
				Thread.sleep(qcarParams.delayedStart_ms);

			// Create an HttpParams object for the HttpClient
			HttpParams httpParameters = QcarHttpParams
					.createHttpParams(qcarParams);

			// Create the HttpClient object with the parameters
			HttpClient httpClient = new DefaultHttpClient(httpParameters);

			// Create an HttpRequest object from the post object
			HttpPost postMessage = QcarHttpPost.createHttpPost(qcarPost);

			// Finally, send the request and return the response
			return httpClient.execute(postMessage);
		}
	}

}
