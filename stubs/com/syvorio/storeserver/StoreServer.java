package com.syvorio.storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for the online bookstore's JSON web API and file hosts (the config at
 * m.bookapi.example/api/bookconfig, the API, file and thumbnail hosts it names, and the
 * m.reader-service.example detail/update API): a small HTTP server on loopback that answers the
 * requests the app builds (contract S1–S15 of the gap notes) from the catalogue in its data folder
 * (catalogue.json, files/, chapters/<id>/<seq>.txt, read on every request) and the query.
 * Run: java -cp <classes>:<android-all jar, for org.json> com.syvorio.storeserver.StoreServer PORT [DATA_DIR]
 */
public class StoreServer {

	private final HttpServer server;
	private final File dataDir;
	private final String base;
	/** Bytes a second for book files and chapters (0: unlimited), like a slow line. */
	private volatile int rate;
	/** The Range header of the last file request (null if it had none). */
	private volatile String lastRange;
	/** Stars sent per book id, then per device (see rated()). */
	private final Map<String, Map<String, Integer>> ratings = new HashMap<String, Map<String, Integer>>();
	/** Comment codes sent per book id, then per device (see commented()). */
	private final Map<String, Map<String, List<Integer>>> comments = new HashMap<String, Map<String, List<Integer>>>();

	public StoreServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBase() {
		return base;
	}

	public void setRate(int bytesPerSecond) {
		rate = bytesPerSecond;
	}

	public String getLastRange() {
		return lastRange;
	}

	public File getDataDir() {
		return dataDir;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		final StoreServer s = new StoreServer(Integer.parseInt(args[0]),
				new File(args.length > 1 ? args[1] : "stubs/com/syvorio/storeserver/data"));
		System.out.println("Store stand-in at " + s.getBase() + " (set -Dwowreader.server=" + s.getBase() + ")");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			final String path = ex.getRequestURI().getPath();
			final Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/files/")) {
				sendFile(ex, bookFile(book(path.substring(7))));
			} else if (path.startsWith("/chapter/")) {
				final String[] p = path.substring(9).split("/");
				sendFile(ex, readChapter(p[0], p[1]));
			} else if (path.startsWith("/thumb/")) {
				send(ex, 200, "image/png", thumbnail(path.substring(7).replace(".png", "")));
			} else {
				final JSONObject json = api(path, q);
				if (json == null) {
					send(ex, 404, "text/plain", "not found".getBytes());
				} else {
					send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes());
		} finally {
			ex.close();
		}
	}

	private JSONObject api(String path, Map<String, String> q) throws Exception {
		final JSONObject cat = catalogue();
		final List<JSONObject> books = new ArrayList<JSONObject>();
		for (int i = 0; i < cat.getJSONArray("books").length(); i++) {
			books.add(item(cat.getJSONArray("books").getJSONObject(i)));
		}
		final JSONObject out = new JSONObject();
		if (path.equals("/api/bookconfig")) {
			out.put("apiver", 1);
			out.put("extra", new JSONObject().put("api_hosts", new JSONArray().put(base)).put("file_hosts", new JSONArray().put(base)));
			out.put("data", new JSONObject().put("home", "/api/home?v=1").put("category_list", "/api/category_list?v=1")
					.put("search", "/api/search?v=1").put("suggest", "/api/suggest?v=1")
					.put("hot_words", "/api/hot_words?v=1").put("topcat_list", "/api/topcat_list?v=1"));
		} else if (path.equals("/api/home")) {
			final JSONArray groups = new JSONArray();
			for (int i = 0; i < cat.getJSONArray("home").length(); i++) {
				final JSONObject g = cat.getJSONArray("home").getJSONObject(i);
				final JSONArray items = new JSONArray();
				for (int j = 0; j < g.getJSONArray("ids").length(); j++) {
					items.put(find(books, g.getJSONArray("ids").getString(j)));
				}
				groups.put(new JSONObject().put("name", g.getString("name")).put("total", items.length()).put("items", items));
			}
			out.put("data", new JSONObject().put("commends", groups));
		} else if (path.equals("/api/category_list")) {
			final JSONArray list = new JSONArray();
			for (int i = 0; i < cat.getJSONArray("categories").length(); i++) {
				final JSONObject c = cat.getJSONArray("categories").getJSONObject(i);
				if (!filter(books, q, c.getString("name")).isEmpty()) {
					list.put(new JSONObject().put("name", c.getString("name")).put("type", c.getString("type"))
							.put("url", "/api/category?c=" + java.net.URLEncoder.encode(c.getString("name"), "UTF-8")));
				}
			}
			out.put("data", list);
		} else if (path.equals("/api/category")) {
			final List<JSONObject> found = filter(books, q, q.get("c"));
			final String order = q.get("orderby");
			if (order != null) {
				final String key = "new".equals(order) ? "updated_at" : "hot".equals(order) ? "downloads" : "size";
				sort(found, key);
			}
			page(out, found, q);
		} else if (path.equals("/api/topcat_list")) {
			final JSONArray list = new JSONArray();
			for (int i = 0; i < cat.getJSONArray("top_channels").length(); i++) {
				final JSONObject c = cat.getJSONArray("top_channels").getJSONObject(i);
				list.put(new JSONObject().put("name", c.getString("name")).put("url", "/api/top?order=" + c.getString("order")));
			}
			out.put("data", list);
		} else if (path.equals("/api/top")) {
			sort(books, q.get("order"));
			page(out, books, q);
		} else if (path.equals("/api/search")) {
			final String kw = q.containsKey("q") ? q.get("q").toLowerCase() : "";
			final List<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject b : books) {
				final String name = b.getString("name");
				final int at = name.toLowerCase().indexOf(kw);
				if (kw.length() > 0 && (at >= 0 || b.getString("author").toLowerCase().contains(kw))) {
					found.add(b.put("name_hl", at < 0 ? name : name.substring(0, at) + "<font color=\"#ff0000\">"
							+ name.substring(at, at + kw.length()) + "</font>" + name.substring(at + kw.length())));
				}
			}
			page(out, found, q);
		} else if (path.equals("/api/suggest")) {
			final JSONArray list = new JSONArray();
			final String kw = q.containsKey("q") ? q.get("q").toLowerCase() : "";
			for (JSONObject b : books) {
				if (kw.length() > 0 && b.getString("name").toLowerCase().contains(kw) && list.length() < 10) {
					list.put(b.getString("name"));
				}
			}
			out.put("suggestions", list);
		} else if (path.equals("/api/hot_words")) {
			out.put("data", cat.getJSONArray("hot_words"));
		} else if (path.equals("/api/chapters")) {
			final int last = q.containsKey("last_seq") ? Integer.parseInt(q.get("last_seq")) : 0;
			final JSONArray list = new JSONArray();
			for (int seq : chapterSeqs(q.get("id"))) {
				if (seq > last) {
					list.put(new JSONObject().put("seq", String.valueOf(seq)).put("title", chapterTitle(q.get("id"), seq))
							.put("url", "/chapter/" + q.get("id") + "/" + seq));
				}
			}
			out.put("data", list);
		} else if (path.equals("/api/detail")) {
			final JSONObject b = find(books, q.get("id"));
			if (b == null) {
				return null;
			}
			out.put("data", b);
		} else if (path.equals("/api/stats")) {
			final JSONObject b = find(books, q.get("id"));
			if (b == null) {
				return null;
			}
			final int[] r = new int[6];
			final JSONArray initial = book(q.get("id")).optJSONArray("ratings");
			for (int i = 0; initial != null && i < initial.length() && i < 5; i++) {
				r[i + 1] = initial.optInt(i);
			}
			final Map<String, Integer> byDevice = rated(q.get("id"), q.get("unid"), q.get("star"));
			for (int star : byDevice.values()) {
				r[star]++;
			}
			int count = 0;
			int sum = 0;
			for (int star = 1; star <= 5; star++) {
				count += r[star];
				sum += star * r[star];
			}
			final Map<String, List<Integer>> codesByDevice = commented(q.get("id"), q.get("unid"), q.get("star"), q.get("code"));
			final Map<Integer, Integer> byCode = new TreeMap<Integer, Integer>();
			int commentCount = 0;
			for (List<Integer> codes : codesByDevice.values()) {
				commentCount += codes.isEmpty() ? 0 : 1;
				for (int code : codes) {
					byCode.merge(code, 1, Integer::sum);
				}
			}
			final JSONArray counts = new JSONArray();
			for (Map.Entry<Integer, Integer> c : byCode.entrySet()) {
				counts.put(new JSONObject().put("code", c.getKey()).put("count", c.getValue()));
			}
			out.put("data", new JSONObject().put("star_count", count).put("comment_count", commentCount)
					.put("star", count == 0 ? b.getInt("star") : Math.round((float) sum / count)).put("downloads", b.getInt("downloads"))
					.put("comments", counts));
			if (codesByDevice.containsKey(q.get("unid"))) { // the device has sent a rating
				out.getJSONObject("data").put("my_comment", new JSONObject().put("star", byDevice.containsKey(q.get("unid")) ? byDevice.get(q.get("unid")) : 0)
						.put("codes", new JSONArray(codesByDevice.get(q.get("unid")))));
			}
		} else {
			return null;
		}
		return out;
	}

	/** The stars given to a book, one per device (unid); a star sent (1–5) replaces the device's earlier one. */
	private synchronized Map<String, Integer> rated(String id, String unid, String star) {
		Map<String, Integer> byDevice = ratings.get(id);
		if (byDevice == null) {
			byDevice = new HashMap<String, Integer>();
			ratings.put(id, byDevice);
		}
		if (star != null && unid != null && Integer.parseInt(star) >= 1 && Integer.parseInt(star) <= 5) {
			byDevice.put(unid, Integer.parseInt(star));
		}
		return new HashMap<String, Integer>(byDevice);
	}

	/**
	 * The comment codes given to a book, one list per device (unid); a rating sent (a star, with a
	 * code=N per comment tag) replaces the device's earlier codes.
	 */
	private synchronized Map<String, List<Integer>> commented(String id, String unid, String star, String codes) {
		Map<String, List<Integer>> byDevice = comments.get(id);
		if (byDevice == null) {
			byDevice = new HashMap<String, List<Integer>>();
			comments.put(id, byDevice);
		}
		if (star != null && unid != null) {
			final List<Integer> sent = new ArrayList<Integer>();
			for (String code : codes == null ? new String[0] : codes.split(",")) {
				sent.add(Integer.valueOf(code));
			}
			byDevice.put(unid, sent);
		}
		return new HashMap<String, List<Integer>>(byDevice);
	}

	/** The item JSON the app reads, built from a catalogue entry. */
	private JSONObject item(JSONObject b) throws Exception {
		final String id = b.getString("id");
		final JSONObject it = new JSONObject();
		it.put("id", id).put("name", b.getString("name")).put("name_hl", b.getString("name")).put("author", b.getString("author"))
				.put("category", b.getString("category")).put("intro", b.getString("intro")).put("star", b.getInt("star"))
				.put("downloads", b.getInt("downloads")).put("updated_at", b.getString("updated_at")).put("type", "book")
				.put("thumb", base + "/thumb/" + id + ".png").put("format", "txt").put("src_url", "").put("src_clickable", 0)
				.put("dheaders", new JSONObject()).put("dlog", new JSONArray()).put("vlog", new JSONArray());
		if (b.optBoolean("serial")) {
			final List<Integer> seqs = chapterSeqs(id);
			final int last = seqs.isEmpty() ? 0 : seqs.get(seqs.size() - 1);
			long words = 0;
			for (int seq : seqs) {
				words += readChapter(id, String.valueOf(seq)).length;
			}
			it.put("composition", 2).put("progress", 1).put("filename", b.getString("name")).put("word_count", words)
					.put("chapters_url", "/api/chapters?id=" + id).put("lchapter_seq", String.valueOf(last))
					.put("lchapter_title", chapterTitle(id, last)).put("lchapter_url", "/chapter/" + id + "/" + last)
					.put("filesize", words + " B").put("size", words);
		} else {
			it.put("filename", b.has("file") ? b.getString("file") : b.getString("name") + ".txt");
			final long size = bookFile(b).length;
			it.put("composition", 0).put("progress", 2).put("urls", new JSONArray().put(base + "/files/" + id))
					.put("filesize", size + " B").put("size", size).put("word_count", size);
		}
		return it;
	}

	private byte[] bookFile(JSONObject b) throws Exception {
		if (b.has("file")) {
			return Files.readAllBytes(new File(dataDir, "files/" + b.getString("file")).toPath());
		}
		return (b.getString("name") + "\n\n" + b.getString("intro") + "\n").getBytes(StandardCharsets.UTF_8);
	}

	private JSONObject catalogue() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(new File(dataDir, "catalogue.json").toPath()), StandardCharsets.UTF_8));
	}

	private JSONObject book(String id) throws Exception {
		final JSONArray all = catalogue().getJSONArray("books");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		throw new IOException("no book " + id);
	}

	private List<Integer> chapterSeqs(String id) {
		final List<Integer> seqs = new ArrayList<Integer>();
		final String[] names = new File(dataDir, "chapters/" + id).list();
		for (int i = 0; names != null && i < names.length; i++) {
			seqs.add(Integer.parseInt(names[i].replace(".txt", "")));
		}
		Collections.sort(seqs);
		return seqs;
	}

	private byte[] readChapter(String id, String seq) throws IOException {
		return Files.readAllBytes(new File(dataDir, "chapters/" + id + "/" + seq + ".txt").toPath());
	}

	/** A chapter's title is the first line of its text. */
	private String chapterTitle(String id, int seq) throws IOException {
		return new String(readChapter(id, String.valueOf(seq)), StandardCharsets.UTF_8).split("\n")[0];
	}

	private static JSONObject find(List<JSONObject> books, String id) throws JSONException {
		for (JSONObject b : books) {
			if (b.getString("id").equals(id)) {
				return b;
			}
		}
		return null;
	}

	/** The books of a category (all when null), narrowed to serial (prog_id=1) or complete (prog_id=2). */
	private static List<JSONObject> filter(List<JSONObject> books, Map<String, String> q, String category) throws JSONException {
		final List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject b : books) {
			final boolean serial = b.getInt("composition") == 2;
			if ((category == null || category.equals(b.getString("category")))
					&& (!"1".equals(q.get("prog_id")) || serial) && (!"2".equals(q.get("prog_id")) || !serial)) {
				out.add(b);
			}
		}
		return out;
	}

	/** Largest first. */
	private static void sort(List<JSONObject> books, final String key) {
		Collections.sort(books, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return "updated_at".equals(key) ? b.optString(key).compareTo(a.optString(key))
						: Double.compare(b.optDouble(key), a.optDouble(key));
			}
		});
	}

	/** The list format: page p (from 1) of ps items, with extra.total and extra.start. */
	private static void page(JSONObject out, List<JSONObject> found, Map<String, String> q) throws JSONException {
		final int ps = q.containsKey("ps") ? Integer.parseInt(q.get("ps")) : 10;
		final int p = q.containsKey("p") ? Math.max(1, Integer.parseInt(q.get("p"))) : 1;
		final JSONArray data = new JSONArray();
		for (int i = (p - 1) * ps; i < found.size() && i < p * ps; i++) {
			data.put(found.get(i));
		}
		out.put("data", data).put("extra", new JSONObject().put("total", found.size()).put("start", (p - 1) * ps)
				.put("oor", (p - 1) * ps >= found.size() && found.size() > 0 ? 1 : 0));
	}

	/** A plain placeholder picture: a square in a colour taken from the id. */
	private static byte[] thumbnail(String id) throws IOException {
		final BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		final Color c = Color.getHSBColor((id.hashCode() % 12) / 12f, 0.5f, 0.8f);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 80; y++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** Whole body, or from the offset of a "Range: bytes=N-" header (206). */
	private void sendFile(HttpExchange ex, byte[] body) throws IOException {
		final String range = ex.getRequestHeaders().getFirst("Range");
		lastRange = range;
		if (range != null && range.startsWith("bytes=")) {
			// The part after '-' is never read, so a header such as bytes=100-199 still gets every
			// byte from offset 100 to the end of the body; an HTTP server that honours byte ranges
			// would send only bytes 100 to 199.
			final int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
			if (from >= body.length) {
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			sendSlowly(ex, 206, java.util.Arrays.copyOfRange(body, from, body.length));
		} else {
			sendSlowly(ex, 200, body);
		}
	}

	private void sendSlowly(HttpExchange ex, int code, byte[] body) throws IOException {
		if (rate <= 0) {
			send(ex, code, "application/octet-stream", body);
			return;
		}
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(code, body.length);
		final OutputStream os = ex.getResponseBody();
		for (int at = 0; at < body.length; at += rate / 10) {
			os.write(body, at, Math.min(rate / 10, body.length - at));
			os.flush();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		os.close();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			final OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	/**
	 * Query parameters; a second '?' (paths that carry one, then "?cn=") counts as '&'. The
	 * rating's code=N, one per comment tag, are kept together, comma-separated.
	 */
	private static Map<String, String> query(String raw) {
		final Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.replace('?', '&').split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					final String key = pair.substring(0, eq);
					final String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
					q.put(key, key.equals("code") && q.containsKey(key) ? q.get(key) + "," + value : value);
				}
			}
		}
		return q;
	}
}
