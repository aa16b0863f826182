package standin.hss;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the HSS back end, its CDN and its licence server, which cannot be had here. A small HTTP/1.1 server on
 * loopback: HTTPS on localhost:443 (key: the PKCS12 keystore at system property standin.keystore, else
 * target/standin-tls.p12, password changeit) and HTTP on localhost:18080, same handlers on both. Every reply is computed
 * from the request and the data files in dataDir, re-read on every request (formats: PREAMBLE "Shared decisions").
 *
 * Written over plain (SSL)ServerSockets rather than com.sun.net.httpserver, because that server overwrites the Date
 * header with the real time and renames Content-Length to Content-length, and the SDK needs both as sent here.
 * One request per connection (Connection: close). Replies are text with bare LF.
 *
 * Decided where the shared spec is silent:
 * - play/tsr: m=play looks t up in catalog.txt; m=replay looks up f (t when no f); m=play-ack answers `ok` for a known
 *   t; another m answers `E1`; unknown token `E2`; delivery=DOWNLOAD (any case) whose body (trimmed) is not an issued
 *   access token `E3`, checked before the lookup. The reply is `ok`, main, slice, "", licence URL, custom data, cid,
 *   fid, "", size, each line ended by LF.
 * - Issued access tokens: every device id that asked /hss/device/fingerprint unblocked is appended (once) to
 *   dataDir/fingerprinted-devices.txt, so tokens survive a restart of the stand-in; a test may write that file too.
 *   A token counts as issued while its device is in that file and not in blocked-devices.txt.
 * - /hss/device/fingerprint without d answers `E1`.
 * - login: the value `null` (or none) is absent, and matches an accounts.txt line whose login (password) field is
 *   empty; a success carries the user's internal identifier, hex SHA-1 of ("user:" + login), in the header
 *   X-Lgy-Hss-I, which the SDK keeps. Wrong credentials: status code 1. `<externalId>` is left out when the field is
 *   empty; `<keys>` is always there. An unknown action answers status code 2, a body that is not XML status code 3.
 * - getLibs: a lib URL is httpsBase()/content/contentPath; md5 is lower-case hex, empty when the file is missing;
 *   `<cert>` (XML-escaped text of cert.txt as is) is left out when cert.txt is missing. getLibUrl matches the lib by
 *   id (key and name are not checked) and gives its URL whatever the url field; an unknown id is status code 1.
 * - /content: 403 for a .slice without X-Lgy-Hss-Device-Id; Range on a .slice counts in the encrypted bytes; a Range
 *   past the end answers 416, a multi-range is ignored (200, whole file); directories and paths outside content/ 404.
 * - /stat/clear keeps the non-empty body lines as received (URL-encoded); receivedStats() gives those received by
 *   this instance.
 * - clock-offset.txt: its first record, a whole number of seconds (may be negative); unreadable = 0.
 */
public final class StandInHssServer {

	private static final DateTimeFormatter DATE = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	private final File dataDir;
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();
	private final List<String> stats = new ArrayList<String>();
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "standin-hss");
		t.setDaemon(true);
		return t;
	});

	private StandInHssServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public static StandInHssServer start(File dataDir) throws IOException {
		StandInHssServer s = new StandInHssServer(dataDir);
		try {
			s.listen(new ServerSocket(), 18080);
			s.listen(s.sslContext().getServerSocketFactory().createServerSocket(), 443);
		} catch (IOException e) {
			s.stop();
			throw e;
		}
		return s;
	}

	public void stop() {
		synchronized (listeners) {
			for (ServerSocket ss : listeners)
				closeQuietly(ss);
			listeners.clear();
		}
		for (Socket c : open)
			closeQuietly(c);
		pool.shutdownNow();
		try {
			// a listening socket is released only once its accept thread has left accept()
			pool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public String httpsBase() {
		return "https://localhost";
	}

	public String httpBase() {
		return "http://localhost:18080";
	}

	public List<String> receivedStats() {
		synchronized (stats) {
			return new ArrayList<String>(stats);
		}
	}

	/** Starts the stand-in on the data folder args[0] and runs until killed. */
	public static void main(String[] args) throws Exception {
		StandInHssServer s = start(new File(args[0]));
		System.out.println("stand-in HSS server on " + s.httpsBase() + " and " + s.httpBase() + ", data " + args[0]);
		while (true)
			Thread.sleep(Long.MAX_VALUE);
	}

	private SSLContext sslContext() throws IOException {
		String path = System.getProperty("standin.keystore", "target/standin-tls.p12");
		char[] pw = "changeit".toCharArray();
		try (InputStream in = new FileInputStream(path)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pw);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pw);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("stand-in TLS key " + path + ": " + e, e);
		}
	}

	private void listen(ServerSocket ss, int port) throws IOException {
		synchronized (listeners) {
			listeners.add(ss);
		}
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		pool.execute(() -> {
			while (!ss.isClosed()) {
				try {
					Socket c = ss.accept();
					open.add(c);
					pool.execute(() -> serve(c));
				} catch (Exception e) {
					// closed by stop(), or one failed accept
				}
			}
		});
	}

	// ---- HTTP plumbing ----

	private static final class Req {
		String method, path, query;
		Map<String, String> params = new HashMap<String, String>();
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		byte[] body = new byte[0];
	}

	private static final class Reply {
		int status = 200;
		Map<String, String> headers = new LinkedHashMap<String, String>();
		byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.body = body;
			headers.put("Content-Type", type);
		}
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	private void serve(Socket c) {
		try {
			c.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = c.getOutputStream();
			Req q = readRequest(in, out);
			if (q == null)
				return;
			Reply r;
			try {
				r = handle(q);
			} catch (Exception e) {
				r = text(500, "stand-in error: " + e + "\n");
			}
			writeReply(out, q, r);
		} catch (Exception e) {
			// client went away or TLS failed: nothing to answer
		} finally {
			open.remove(c);
			closeQuietly(c);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) != '\n') {
			if (ch < 0) {
				if (b.size() == 0)
					return null;
				break;
			}
			b.write(ch);
		}
		String s = new String(b.toByteArray(), StandardCharsets.ISO_8859_1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static Req readRequest(InputStream in, OutputStream out) throws IOException {
		String line = readLine(in);
		// A blank first line closes the connection unanswered, whereas an HTTP/1.1 server skips at
		// least one empty line before the request line.
		if (line == null || line.isEmpty())
			return null;
		String[] parts = line.split(" ");
		Req q = new Req();
		// Method names are upper-cased, so "head" is treated as HEAD, although HTTP method names
		// are case-sensitive.
		q.method = parts[0].toUpperCase(Locale.ROOT);
		String target = parts.length > 1 ? parts[1] : "/";
		int qm = target.indexOf('?');
		q.path = decode(qm < 0 ? target : target.substring(0, qm), false);
		q.query = qm < 0 ? "" : target.substring(qm + 1);
		for (String pair : q.query.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				q.params.put(decode(eq < 0 ? pair : pair.substring(0, eq), true), eq < 0 ? "" : decode(pair.substring(eq + 1), true));
		}
		// A repeated header keeps only its last value, whereas HTTP joins repeated fields into one
		// comma-separated value; names match in any case.
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0)
				q.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		if ("100-continue".equalsIgnoreCase(q.headers.get("Expect"))) {
			out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(q.headers.get("Transfer-Encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				body.write(in.readNBytes(size));
				readLine(in);
			}
			while ((line = readLine(in)) != null && !line.isEmpty())
				; // trailers
		} else if (q.headers.containsKey("Content-Length")) {
			body.write(in.readNBytes(Integer.parseInt(q.headers.get("Content-Length"))));
		}
		q.body = body.toByteArray();
		return q;
	}

	private static String decode(String s, boolean form) {
		return URLDecoder.decode(form ? s : s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	private void writeReply(OutputStream out, Req q, Reply r) throws IOException {
		StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ').append(reason(r.status)).append("\r\n");
		// Date is the current time shifted by clock-offset.txt, so 3600 there gives a time one
		// hour ahead, whereas a real server sends its own clock.
		h.append("Date: ").append(DATE.format(Instant.now().plusSeconds(clockOffset()))).append("\r\n");
		for (Map.Entry<String, String> e : r.headers.entrySet())
			h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		h.append("Content-Length: ").append(r.body.length).append("\r\nConnection: close\r\n\r\n");
		out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!"HEAD".equals(q.method))
			out.write(r.body);
		out.flush();
	}

	private static String reason(int status) {
		switch (status) {
			case 200: return "OK";
			case 206: return "Partial Content";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 416: return "Range Not Satisfiable";
			// Codes not listed get the reason phrase Status or Server Error rather than their
			// standard phrases.
			default: return status >= 500 ? "Server Error" : "Status";
		}
	}

	// ---- data files ----

	private List<String[]> records(String name) {
		List<String[]> out = new ArrayList<String[]>();
		for (String line : lines(new File(dataDir, name))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			out.add(line.replace("{https}", httpsBase()).replace("{http}", httpBase()).split("\\|", -1));
		}
		return out;
	}

	private static List<String> lines(File f) {
		try {
			return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
		} catch (IOException e) {
			return Collections.emptyList();
		}
	}

	private static String readText(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static String field(String[] rec, int i) {
		return i < rec.length ? rec[i].trim() : "";
	}

	private long clockOffset() {
		List<String[]> r = records("clock-offset.txt");
		try {
			return r.isEmpty() ? 0 : Long.parseLong(field(r.get(0), 0));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private boolean isBlocked(String deviceId) {
		for (String[] r : records("blocked-devices.txt"))
			if (field(r, 0).equals(deviceId))
				return true;
		return false;
	}

	// ---- endpoints ----

	private Reply handle(Req q) throws Exception {
		String p = q.path;
		// Every licence request is refused with a 500 and no licence, which a working licence
		// server would issue.
		if (p.startsWith("/license"))
			return text(500, "licence refused by the stand-in\n");
		if (p.equals("/hss/play/tsr"))
			return playTsr(q);
		if (p.equals("/hss/xml"))
			return xml(q);
		if (p.equals("/hss/device/fingerprint"))
			return fingerprint(q);
		if (p.equals("/stat/clear"))
			return stat(q);
		if (p.startsWith("/content/"))
			return content(q, p.substring("/content/".length()));
		return text(404, "not found\n");
	}

	private Reply playTsr(Req q) {
		String m = q.params.get("m"), t = q.params.get("t"), f = q.params.get("f");
		if ("download".equalsIgnoreCase(q.params.get("delivery"))
				&& !issuedTokens().contains(new String(q.body, StandardCharsets.UTF_8).trim()))
			return text(200, "E3\n");
		int key;
		String wanted;
		if ("play".equals(m) || "play-ack".equals(m)) {
			key = 0;
			wanted = t;
		} else if ("replay".equals(m)) {
			key = f != null ? 6 : 0;
			wanted = f != null ? f : t;
		} else {
			return text(200, "E1\n");
		}
		for (String[] c : records("catalog.txt")) {
			if (wanted == null || !field(c, key).equals(wanted))
				continue;
			if ("play-ack".equals(m))
				return text(200, "ok\n");
			return text(200, "ok\n" + field(c, 1) + "\n" + field(c, 2) + "\n\n" + field(c, 3) + "\n" + field(c, 4) + "\n"
					+ field(c, 5) + "\n" + field(c, 6) + "\n\n" + field(c, 7) + "\n");
		}
		return text(200, "E2\n");
	}

	private Set<String> issuedTokens() {
		Set<String> tokens = new HashSet<String>();
		for (String[] r : records("fingerprinted-devices.txt"))
			if (!isBlocked(field(r, 0)))
				tokens.add(hex(digest("SHA-1", "token:" + field(r, 0))));
		return tokens;
	}

	private Reply fingerprint(Req q) throws IOException {
		String d = q.params.get("d");
		if (d == null || d.isEmpty())
			return text(200, "E1\n");
		if (isBlocked(d))
			return text(200, "ok\n\nblocked\n\n\n");
		synchronized (this) {
			boolean known = false;
			for (String[] r : records("fingerprinted-devices.txt"))
				known |= field(r, 0).equals(d);
			if (!known)
				Files.write(new File(dataDir, "fingerprinted-devices.txt").toPath(), (d + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return text(200, "ok\n" + hex(digest("SHA-1", "token:" + d)) + "\naccepted\n" + hex(key("A:", d)) + "\n"
				+ hex(key("B:", d)) + "\n");
	}

	private static byte[] key(String prefix, String deviceId) {
		return Arrays.copyOf(digest("SHA-256", prefix + deviceId), 16);
	}

	private Reply stat(Req q) throws IOException {
		List<String> got = new ArrayList<String>();
		for (String line : new String(q.body, StandardCharsets.UTF_8).split("\n")) {
			line = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
			if (!line.isEmpty())
				got.add(line);
		}
		synchronized (stats) {
			stats.addAll(got);
			StringBuilder sb = new StringBuilder();
			for (String l : got)
				sb.append(l).append('\n');
			Files.write(new File(dataDir, "received-stats.txt").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return text(200, "ok\n");
	}

	private Reply content(Req q, String rel) throws Exception {
		File base = new File(dataDir, "content").getCanonicalFile();
		File f = new File(base, rel).getCanonicalFile();
		if (!f.isFile() || !f.getPath().startsWith(base.getPath() + File.separator))
			return text(404, "not found\n");
		byte[] data = Files.readAllBytes(f.toPath());
		if (f.getName().endsWith(".slice")) {
			String d = q.headers.get("X-Lgy-Hss-Device-Id");
			if (d == null)
				return text(403, "no device\n");
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key("A:", d), "AES"), new IvParameterSpec(key("B:", d)));
			data = c.doFinal(data);
		}
		String range = q.headers.get("Range");
		if (range == null || !range.startsWith("bytes=") || range.contains(","))
			return new Reply(200, "application/octet-stream", data);
		String[] ab = range.substring(6).trim().split("-", -1);
		long n = data.length, start, end;
		if (ab[0].isEmpty()) {
			start = Math.max(0, n - Long.parseLong(ab[1]));
			end = n - 1;
		} else {
			start = Long.parseLong(ab[0]);
			end = ab[1].isEmpty() ? n - 1 : Math.min(Long.parseLong(ab[1]), n - 1);
		}
		if (start >= n || start > end) {
			Reply r = text(416, "range not satisfiable\n");
			r.headers.put("Content-Range", "bytes */" + n);
			return r;
		}
		Reply r = new Reply(206, "application/octet-stream", Arrays.copyOfRange(data, (int) start, (int) end + 1));
		r.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + n);
		return r;
	}

	// ---- XML actions ----

	private Reply xml(Req q) {
		String action;
		Map<String, String> params = new HashMap<String, String>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(q.body)).getDocumentElement();
			Element a = (Element) root.getElementsByTagName("action").item(0);
			action = a.getAttribute("name");
			NodeList ps = a.getElementsByTagName("param");
			for (int i = 0; i < ps.getLength(); i++) {
				Element p = (Element) ps.item(i);
				params.put(p.getAttribute("name"), p.hasAttribute("value") ? p.getAttribute("value") : p.getTextContent());
			}
		} catch (Exception e) {
			return xmlReply(3, "malformed request: " + e.getMessage(), "");
		}
		switch (action) {
			case "login":
				return login(absent(params.get("login")), absent(params.get("password")));
			case "getLibs": {
				StringBuilder sb = new StringBuilder("<libs>");
				for (String[] l : records("libs.txt"))
					sb.append("<lib id=\"").append(esc(field(l, 0))).append("\" type=\"").append(esc(field(l, 1)))
							.append("\" encrypted=\"").append(esc(field(l, 2))).append("\" name=\"").append(esc(field(l, 3)))
							.append("\" md5=\"").append(esc(libMd5(l))).append("\">")
							.append("yes".equalsIgnoreCase(field(l, 6)) ? esc(libUrl(l)) : "").append("</lib>");
				sb.append("</libs>");
				File cert = new File(dataDir, "cert.txt");
				if (cert.isFile())
					sb.append("<cert>").append(esc(readText(cert))).append("</cert>");
				return xmlReply(0, "ok", sb.toString());
			}
			case "getLibUrl":
				for (String[] l : records("libs.txt"))
					if (field(l, 0).equals(params.get("id")))
						return xmlReply(0, "ok", "<url>" + esc(libUrl(l)) + "</url>");
				return xmlReply(1, "unknown lib", "");
			case "isAuthorizedNetwork":
				return xmlReply(0, "ok", "");
			default:
				return xmlReply(2, "unknown action " + action, "");
		}
	}

	private static String absent(String v) {
		return v == null || v.equals("null") ? "" : v;
	}

	private Reply login(String login, String password) {
		for (String[] a : records("accounts.txt")) {
			if (!field(a, 0).equals(login) || !field(a, 1).equals(password))
				continue;
			StringBuilder sb = new StringBuilder();
			if (!field(a, 2).isEmpty())
				sb.append("<externalId>").append(esc(field(a, 2))).append("</externalId>");
			sb.append("<keys>");
			for (String kv : field(a, 3).split(",")) {
				int eq = kv.indexOf('=');
				if (eq > 0)
					sb.append("<item name=\"").append(esc(kv.substring(0, eq).trim())).append("\">")
							.append(esc(kv.substring(eq + 1).trim())).append("</item>");
			}
			Reply r = xmlReply(0, "ok", sb.append("</keys>").toString());
			r.headers.put("X-Lgy-Hss-I", hex(digest("SHA-1", "user:" + login)));
			return r;
		}
		return xmlReply(1, "wrong credentials", "");
	}

	private String libUrl(String[] lib) {
		return httpsBase() + "/content/" + field(lib, 4);
	}

	private String libMd5(String[] lib) {
		if (!field(lib, 5).isEmpty())
			return field(lib, 5);
		try {
			return hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(new File(dataDir, "content"), field(lib, 4)).toPath())));
		} catch (Exception e) {
			return "";
		}
	}

	private static Reply xmlReply(int code, String message, String inner) {
		String s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lgyresponse><status code=\"" + code + "\" subCode=\"0\">"
				+ esc(message) + "</status>" + inner + "</lgyresponse>\n";
		return new Reply(200, "text/xml; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ---- small helpers ----

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] digest(String alg, String s) {
		try {
			return MessageDigest.getInstance(alg).digest(s.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	private static void closeQuietly(Closeable c) {
		try {
			c.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
