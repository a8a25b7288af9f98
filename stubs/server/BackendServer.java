// Backend stand-in for the Velviren app (not the real backend): a small JDK-only HTTP server that serves a data folder.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Data folder layout: service.txt (the service id), catalog.json, layout.json,
 * images/*.png and apk/<gameId>.apk. Files are read again on every request.
 */
public class BackendServer {

	private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	public final List<String> ratings = new CopyOnWriteArrayList<String>();
	public final List<String> usageReports = new CopyOnWriteArrayList<String>();
	public final List<String> notifyRegistrations = new CopyOnWriteArrayList<String>();
	public final List<String> licenseRequests = new CopyOnWriteArrayList<String>();

	private final File dataDir;
	private final HttpServer http;
	private final ExecutorService pool;

	private BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend-stand-in");
			t.setDaemon(true);
			return t;
		});
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start(int port, File dataDir) throws IOException {
		return new BackendServer(port, dataDir);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: java server.BackendServer <port> <dataDir>");
			System.exit(2);
		}
		File dir = new File(args[1]);
		BackendServer server = start(Integer.parseInt(args[0]), dir);
		System.out.println("Backend stand-in listening on http://localhost:" + server.getPort()
				+ " serving " + dir.getAbsolutePath());
	}

	// ---- routing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String route = ex.getRequestMethod() + " " + (path.startsWith("/images/") ? "/images/" : path);
			switch (route) {
			case "GET /deviceinfo" -> deviceInfo(ex, q);
			case "GET /catalog", "GET /layout" -> jsonFile(ex, q, path.substring(1) + ".json");
			case "GET /images/" -> image(ex, path.substring("/images/".length()));
			case "GET /apk" -> apk(ex, q);
			case "GET /rate" -> rate(ex, q);
			case "POST /usage" -> usage(ex, q);
			case "POST /register" -> license(ex, "register", "{\"Code\":110,\"R\":\"\",\"EL\":\"\",\"MI\":\"\"}");
			case "POST /renew" -> license(ex, "renew", "{\"ErrorCode\":1,\"R\":\"\",\"EL\":\"\",\"MI\":\"\"}");
			case "POST /notify" -> notifyRegistration(ex);
			case "GET /unsubscribe" -> html(ex, "Unsubscribe", "Your subscription is cancelled. (Backend stand-in page.)");
			case "GET /store" -> html(ex, "Store", "Store page for " + escape(q.getOrDefault("id", "")) + ". (Backend stand-in page.)");
			default -> send(ex, 404, "text/plain", "not found");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", "error: " + e);
		} finally {
			ex.close();
		}
	}

	// ---- endpoints ----

	private void deviceInfo(HttpExchange ex, Map<String, String> q) throws IOException {
		int w = number(q.get("width")), h = number(q.get("height"));
		if (w <= 0 || h <= 0) {
			send(ex, 400, "text/plain", "bad width or height");
			return;
		}
		sendJson(ex, 200, "{\"DType\":\"" + (Math.min(w, h) >= 1200 ? "tablet" : "phone") + "\"}");
	}

	private void jsonFile(HttpExchange ex, Map<String, String> q, String name) throws IOException {
		File f = new File(dataDir, name);
		if (!serviceOk(q) || !f.isFile()) {
			send(ex, 404, "text/plain", "not found");
			return;
		}
		long modified = f.lastModified() / 1000;
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		long sinceSeconds = Long.MIN_VALUE;
		try {
			if (since != null)
				sinceSeconds = ZonedDateTime.parse(since.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		} catch (RuntimeException e) {
			// unreadable date: answer in full
		}
		ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modified)));
		if (modified <= sinceSeconds)
			ex.sendResponseHeaders(304, -1);
		else
			sendJson(ex, 200, readData(name));
	}

	private void image(HttpExchange ex, String name) throws IOException {
		File f = new File(new File(dataDir, "images"), name);
		if (!safeName(name) || !f.isFile())
			send(ex, 404, "text/plain", "no such image");
		else
			send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
	}

	private void apk(HttpExchange ex, Map<String, String> q) throws IOException {
		String id = q.get("gameid");
		File f = new File(new File(dataDir, "apk"), id + ".apk");
		if (id == null || !safeName(id) || !serviceOk(q) || !f.isFile())
			send(ex, 404, "text/plain", "no such apk");
		else
			send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
	}

	private void rate(HttpExchange ex, Map<String, String> q) throws IOException {
		String game = q.get("gameId");
		int rate = number(q.get("rate"));
		if (game == null || rate < 1 || rate > 5 || !gameIds().contains(game)) {
			send(ex, 400, "text/plain", "bad rating");
			return;
		}
		ratings.add(game + "," + rate);
		sendJson(ex, 200, "{\"Code\":0}");
	}

	private void usage(HttpExchange ex, Map<String, String> q) throws IOException {
		if (!serviceOk(q)) {
			send(ex, 404, "text/plain", "unknown service");
			return;
		}
		String text;
		try {
			text = new String(Base64.getDecoder().decode(readBody(ex).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			text = "";
		}
		Map<?, ?> report = object(text);
		boolean ok = report != null && sameService(report.get("ServiceId")) && report.get("Rcrds") instanceof List
				&& !q.getOrDefault("s", "").isEmpty();
		if (ok)
			usageReports.add(text);
		sendJson(ex, 200, ok ? "{\"Code\":0}" : "{\"Code\":1}");
	}

	// The stand-in holds no licence key: it records the request and always refuses
	private void license(HttpExchange ex, String kind, String refusal) throws IOException {
		String user = ex.getRequestHeaders().getFirst("FORT_2");
		readBody(ex);
		licenseRequests.add(kind + " " + (user == null ? "" : user));
		sendJson(ex, 200, refusal);
	}

	private void notifyRegistration(HttpExchange ex) throws IOException {
		String body = readBody(ex);
		Map<?, ?> m = object(body);
		boolean ok = m != null && sameService(m.get("s1"));
		for (String k : new String[] { "d1", "i1", "s2", "r1" })
			ok = ok && m.get(k) instanceof String && !((String) m.get(k)).isEmpty();
		if (!ok) {
			send(ex, 400, "text/plain", "bad registration");
			return;
		}
		notifyRegistrations.add(body);
		sendJson(ex, 200, "{\"Code\":0}");
	}

	private void html(HttpExchange ex, String title, String text) throws IOException {
		send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>\n");
	}

	// ---- helpers ----

	private String serviceId() throws IOException {
		return Files.readString(new File(dataDir, "service.txt").toPath()).trim();
	}

	// A request that names a serviceId must name ours
	private boolean serviceOk(Map<String, String> q) throws IOException {
		return !q.containsKey("serviceId") || q.get("serviceId").equals(serviceId());
	}

	// A JSON service id may travel as a string or as a number
	private boolean sameService(Object v) throws IOException {
		if (v instanceof Double && ((Double) v) == Math.rint((Double) v))
			v = String.valueOf(((Double) v).longValue());
		return v instanceof String && v.equals(serviceId());
	}

	private String readData(String name) throws IOException {
		return Files.readString(new File(dataDir, name).toPath()).replace("{base}", "http://localhost:" + getPort());
	}

	private List<String> gameIds() throws IOException {
		List<String> ids = new ArrayList<String>();
		Object catalog = Json.parse(readData("catalog.json"));
		Object games = catalog instanceof Map ? ((Map<?, ?>) catalog).get("Games") : null;
		if (games instanceof List)
			for (Object g : (List<?>) games)
				if (g instanceof Map && ((Map<?, ?>) g).get("GameId") instanceof String)
					ids.add((String) ((Map<?, ?>) g).get("GameId"));
		return ids;
	}

	// The JSON object in the text, or null when it is not one
	private static Map<?, ?> object(String text) {
		try {
			Object o = Json.parse(text);
			return o instanceof Map ? (Map<?, ?>) o : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	// A whole number, or 0 when missing or unreadable
	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean safeName(String name) {
		return name.matches("[A-Za-z0-9_\\-][A-Za-z0-9_.\\-]*");
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				// skip a malformed pair
			}
		}
		return q;
	}

	private static String readBody(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void sendJson(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "application/json; charset=utf-8", "{\"d\":" + body + "}");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	// ---- a tiny JSON parser: objects to Map, arrays to List, numbers to Double ----

	static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			p.skip();
			if (p.i != text.length())
				throw p.error("trailing text");
			return v;
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + i);
		}

		private void skip() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private boolean eat(char c) {
			skip();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!eat(c))
				throw error("expected '" + c + "'");
		}

		private Object value() {
			skip();
			char c = i < s.length() ? s.charAt(i) : ' ';
			if (c == '{') {
				i++;
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (eat('}'))
					return m;
				do {
					String k = string();
					expect(':');
					m.put(k, value());
				} while (eat(','));
				expect('}');
				return m;
			}
			if (c == '[') {
				i++;
				List<Object> l = new ArrayList<Object>();
				if (eat(']'))
					return l;
				do
					l.add(value());
				while (eat(','));
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word.equals("true"));
				}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			return Double.valueOf(s.substring(start, i)); // NumberFormatException is an IllegalArgumentException
		}

		private String string() {
			StringBuilder b = new StringBuilder();
			expect('"');
			while (i < s.length()) {
				char c = s.charAt(i++);
				if (c == '"')
					return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				if (i >= s.length())
					break;
				char e = s.charAt(i++);
				int at = "\"\\/bfnrt".indexOf(e);
				if (at >= 0)
					b.append("\"\\/\b\f\n\r\t".charAt(at));
				else if (e == 'u' && i + 4 <= s.length()) {
					b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
					i += 4;
				} else
					throw error("bad escape");
			}
			throw error("unterminated string");
		}
	}
}
