/*
 * Runs a JDK HttpServer on the loopback address, which the constructor starts and stop ends at
 * once; base() takes its port from the bound address, so port 0 gives a free port. The check
 * handler reads only the vcode parameter (0 when it is absent or not a number) and builds its JSON
 * by concatenation, with url pointing at the download handler. That handler reads the APK afresh
 * and sends it from the requested offset.
 */
package com.syvorio.updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * Stands in for the app's update server (updates.vendor.example and appupdate.example, set by the
 * system property wowreader.server): a small HTTP server on loopback.
 * GET /device/appupd?package=&vcode=&edition= answers from the version and APK file it is given:
 * errcode 15 "no update" when the asked vcode is not below the offered one, else errcode 0 with
 * data {flag, vcode, vname, url, checksum, release_at, relnote, size}; flag is 2 (forced) when
 * the asked vcode is below the forced-below vcode, else 1. size and checksum (MD5) are the APK
 * file's, read on each request. GET /apk/<name> serves the APK, honouring "Range: bytes=N-".
 * Run: java -cp <classes> com.syvorio.updateserver.UpdateServer PORT VCODE VNAME APK [FORCED_BELOW]
 */
public class UpdateServer {
	private final HttpServer server;
	private final int vcode;
	private final String vname;
	private final File apk;
	private final int forcedBelow;
	/** The Range header of the last APK request, or null. */
	public volatile String lastRange;

	public UpdateServer(int port, int vcode, String vname, File apk, int forcedBelow) throws IOException {
		this.vcode = vcode;
		this.vname = vname;
		this.apk = apk;
		this.forcedBelow = forcedBelow;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/device/appupd", this::check);
		server.createContext("/apk/", this::download);
		server.start();
	}

	/** The base URL to put in wowreader.server. */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange ex) throws IOException {
		int asked = 0;
		final String query = ex.getRequestURI().getQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("vcode=")) {
				try {
					asked = Integer.parseInt(pair.substring(6));
				} catch (NumberFormatException e) {
				}
			}
		}
		final String json;
		if (asked >= vcode) {
			json = "{\"errcode\":15,\"errmsg\":\"no update\"}";
		} else {
			final byte[] bytes = Files.readAllBytes(apk.toPath());
			json = "{\"errcode\":0,\"errmsg\":\"\",\"data\":{\"flag\":\"" + (asked < forcedBelow ? 2 : 1)
					+ "\",\"vcode\":\"" + vcode + "\",\"vname\":\"" + vname
					+ "\",\"url\":\"" + base() + "/apk/" + apk.getName() + "\",\"checksum\":\"" + md5(bytes)
					+ "\",\"release_at\":\"2026-12-01\",\"relnote\":\"What is new in " + vname
					+ "\",\"size\":\"" + bytes.length + "\"}}";
		}
		send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), 0);
	}

	private void download(HttpExchange ex) throws IOException {
		final byte[] bytes = Files.readAllBytes(apk.toPath());
		final String range = ex.getRequestHeaders().getFirst("Range");
		lastRange = range;
		int from = 0;
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= bytes.length) {
				send(ex, 416, "application/vnd.android.package-archive", new byte[0], 0);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		}
		send(ex, from > 0 ? 206 : 200, "application/vnd.android.package-archive", bytes, from);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body, int from) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body, from, body.length - from);
		}
	}

	static String md5(byte[] bytes) {
		try {
			final StringBuilder s = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
				s.append(String.format("%02x", b));
			}
			return s.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		final UpdateServer s = new UpdateServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				new File(args[3]), args.length > 4 ? Integer.parseInt(args[4]) : 0);
		System.out.println("Update server at " + s.base());
	}
}
