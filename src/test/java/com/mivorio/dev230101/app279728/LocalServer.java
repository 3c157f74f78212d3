package com.mivorio.dev230101.app279728;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** An HTTP server on this machine's loopback for the tests; a held answer sends its first byte, then waits for release. */
class LocalServer implements AutoCloseable {
	final HttpServer server;
	/**
	 * One latch is shared by every held path, so a single countDown frees all of them.
	 */
	final CountDownLatch release = new CountDownLatch(1);

	LocalServer() throws IOException {
		// Port 0 lets the system choose a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so one held answer does not block
		// other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	LocalServer serve(String path, int status, String type, byte[] body, boolean held) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// The full length is declared up front, so even a held answer is a fixed-length body.
			// A held body needs at least one byte.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (held) {
					out.write(body, 0, 1);
					out.flush();
					// The wait's result is ignored, so after ten seconds the rest of the body is
					// sent anyway.
					release.await(10, TimeUnit.SECONDS);
					out.write(body, 1, body.length - 1);
				} else {
					out.write(body);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return this;
	}

	@Override
	public void close() {
		release.countDown();
		server.stop(0);
	}
}
