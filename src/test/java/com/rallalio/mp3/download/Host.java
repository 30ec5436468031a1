/*
 * Test harness shared by the download, search, music and queue tests. startSite runs site.Mp3Site
 * once per JVM on the rows of stubs/site/songs.txt plus 61 generated tracks, and routes all JVM
 * HTTP through it by the proxy system properties. siteAnswering and stalledFile build small
 * servers for failure cases. bindDownloadService hands a created DownLoadService's binder to
 * Robolectric's bindService. waitFor polls a condition while running the main looper.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The tests' part of the host: the site's stand-in as the JVM's HTTP proxy, with the sample
 * songs and 61 more by one band, and the download service handed to bindService as Android would.
 */
final class Host {
	/**
	 * sitePort stays 0 until the first start. Being static, it keeps one server for all tests in
	 * the JVM.
	 */
	static int sitePort;

	static synchronized void startSite() throws Exception {
		// The method is synchronized and checks for zero, so only one server is ever started.
		if (sitePort == 0) {
			List<String> songs = new ArrayList<String>(
					Files.readAllLines(Paths.get("stubs/site/songs.txt")));
			for (int i = 1; i <= 61; i++) {
				// The generated rows follow the tab-separated layout of songs.txt: name, singer,
				// album and size.
				songs.add("Track " + i + "\tThe Band\tTracks\t0.1M");
			}
			Path list = Files.createTempFile("songs", ".txt");
			Files.write(list, songs);
			// Port 0 lets the system choose a free port; the real port is read back from the
			// address.
			sitePort = site.Mp3Site.start(0, list).getAddress().getPort();
		}
		// The proxy is set on every call, not only the first, so a port left by siteAnswering is
		// undone. HttpURLConnection then sends every request, whatever its host, to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sitePort));
	}

	/** Points the proxy at a server that answers every request with the given status and page. */
	static HttpServer siteAnswering(final int status, final String page) throws Exception {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The page is encoded as gb2312 to match how Util.requestByGet decodes it. An empty
			// page gives a length of 0, which HttpServer treats as a chunked body with no bytes.
			byte[] body = page.getBytes("gb2312");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Only the port changes, so startSite must have run first to set the proxy host.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/**
	 * A server of one 200000-byte file that sends half of it, and the rest once released; it
	 * counts its requests.
	 */
	static HttpServer stalledFile(final CountDownLatch release, final AtomicInteger requests)
			throws Exception {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool keeps a handler blocked in await from holding up the server's other
		// requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			// Declaring 200000 bytes makes the client wait for the second half after the first
			// arrives.
			exchange.sendResponseHeaders(200, 200000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[100000]);
			// The flush pushes the first half to the client before the wait begins.
			out.flush();
			try {
				// If ten seconds pass without a release, the rest is sent anyway. A write to a
				// client that has gone throws, and the catch ignores it.
				release.await(10, TimeUnit.SECONDS);
				out.write(new byte[100000]);
			} catch (Exception closed) {
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	static DownLoadService bindDownloadService() {
		// Each call makes a new instance, which is created but never started.
		DownLoadService service = Robolectric.buildService(DownLoadService.class).create().get();
		// Robolectric returns this binder to any bindService call for the service's component.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(service, DownLoadService.class), service.onBind(null));
		return service;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop sleeps at most 200 × 50 ms = 10 s. Idling before each check lets work posted by
		// background threads run first.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("timed out");
	}
}
