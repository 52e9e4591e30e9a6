/*
 * Runs QcarHttpClient.execute against a JDK HttpServer on loopback, as plain JUnit. The /echo
 * endpoint answers 201 with "got " and the request body. The /slow endpoint waits a second before
 * answering 200 with no body, which lets the test check the time-out.
 */
package com.qualcomm.QCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class QcarHttpClientTest {

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which post() reads back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			byte[] body = ("got " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			// 201 rather than 200 shows that the status code is passed through and not only
			// success.
			exchange.sendResponseHeaders(201, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow", exchange -> {
			try {
				// One second is well beyond the 200 ms time-out used in the second test.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private QcarHttpPost post(String path, String body) {
		QcarHttpPost post = new QcarHttpPost();
		post.url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
		post.content = body.getBytes(StandardCharsets.UTF_8);
		return post;
	}

	private static QcarHttpParams params(int delay, int timeout) {
		QcarHttpParams params = new QcarHttpParams();
		params.delayedStart_ms = delay;
		params.requestTimeout_ms = timeout;
		return params;
	}

	@Test
	public void postsAfterTheDelayAndReturnsTheResponse() {
		// The request waits 50 ms before it is sent and has 2000 ms to finish.
		QcarHttpResponse response = new QcarHttpClient().execute(post("/echo", "hello"), params(50, 2000));
		assertEquals(201, response.statusCode);
		assertEquals("got hello", new String(response.content, StandardCharsets.UTF_8));
	}

	@Test
	public void aMissingPostOrALateAnswerGivesNull() {
		// A null post gives null rather than an exception.
		assertNull(new QcarHttpClient().execute(null, params(0, 2000)));
		// The server stays silent past the 200 ms socket time-out, and execute reports that as
		// null.
		assertNull(new QcarHttpClient().execute(post("/slow", ""), params(0, 200)));
	}
}
