// Stand-in: replaces the WaZapp backend server (the six api*.example hosts the webapi/ classes post
// to, the file storage behind their URLs, the SMS/mail senders and Google's push service) with a
// small in-memory HTTPS server on 127.0.0.1:443, for trying the app and for tests. Not the product.
package server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WaZapp backend. All 48 API calls (POST, url-encoded form) answer HTTP 200 with a
 * JSON object; application errors are {@code response_code}. Stored files are served at
 * {@code https://api.service.example/files/<name>}; admin calls for tests and the device stand-in
 * live under {@code /stub/} (pin, pushes). Data lives in memory while the process runs.
 */
public class BackendServer {
	static final String DATA = "stubs/server/data";
	static final String KEYSTORE = DATA + "/server.jks", TRUSTSTORE = DATA + "/truststore.jks", PEM = DATA + "/server.pem";
	static final String PASS = "changeit";
	static final String[] HOSTS = {"api.backend.example", "api.service.example", "api.chatapp.example",
			"api.app-server.example", "api2.app-backend.example", "api2.msgservice.example"};
	static final String FILE_BASE = "https://api.service.example/files/";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final Pattern WAZAPP_ID = Pattern.compile("^[0-9a-zA-Z._-]{4,20}$");
	static final String[] NG_WORDS = {"admin", "wazapp", "official", "support", "system", "root", "staff", "fuck", "shit", "sex"};
	static final SecureRandom RND = new SecureRandom();

	// ---- state (guarded by the class lock, except the file store) ----
	static final class User {
		final long id;
		int state; // 0 provisional (phone sign-up before PIN), 1 active, 2 inactivated
		String wazappId = "", password, name = "", country = "", area = "", birthday = "", language = "", gender = "";
		String permission = "1", photo, twitter;
		final Set<String> phones = new LinkedHashSet<>(), mails = new LinkedHashSet<>();
		final Set<Long> friends = new TreeSet<>(), blocks = new TreeSet<>();
		User(long id, int state) { this.id = id; this.state = state; }
	}
	static final class Cred {
		final String code, token; final long uid; final Map<String, String> device = new HashMap<>();
		Cred(String code, String token, long uid) { this.code = code; this.token = token; this.uid = uid; }
	}
	static final class Pin {
		final long uid; final String pin;
		Pin(long uid, String pin) { this.uid = uid; this.pin = pin; }
	}
	static final class Chat {
		final long id; final TreeSet<Long> members; final String createAt;
		Chat(long id, TreeSet<Long> members, String createAt) { this.id = id; this.members = members; this.createAt = createAt; }
	}
	static final class Msg {
		long id, thread, sender; String at, text = "", photoUrl = "", voiceUrl = "", lengths, filename;
		final Set<Long> hidden = new HashSet<>(); // members who blocked the sender when it was sent
	}

	static final Map<Long, User> users = new TreeMap<>();
	static final Map<String, Cred> creds = new HashMap<>(); // by user_code
	static final Map<String, Pin> pendingPhones = new HashMap<>(), pendingMails = new HashMap<>();
	// SMS limits of phone_regist, per number: one PIN a RESEND_SECONDS, PINS_A_DAY PINs in 24 hours
	static final int RESEND_SECONDS = 120, PINS_A_DAY = 5;
	static final Map<String, List<Long>> pinTimes = new HashMap<>(); // number -> send times, oldest first
	static final Map<String, Long> phoneOwner = new HashMap<>(), mailOwner = new HashMap<>(), twitterOwner = new HashMap<>(), idOwner = new HashMap<>();
	static final Map<String, long[]> subCodes = new HashMap<>(); // code -> {uid, expiry millis}
	static final Set<List<Long>> requests = new LinkedHashSet<>(); // [from, to], pending
	static final Map<Long, Chat> threads = new TreeMap<>();
	static final Map<String, Long> threadByMembers = new HashMap<>();
	static final Map<Long, Msg> messages = new TreeMap<>();
	static final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
	static final Map<String, byte[]> files = new ConcurrentHashMap<>();
	static long nextUser = 10000001, nextThread = 1, nextMsg = 1, nextFile = 1;

	// ---- start-up ----
	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		ensureKeys();
		KeyStore ks = KeyStore.getInstance(new File(KEYSTORE), PASS.toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		seed();
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 128);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", BackendServer::handle);
		server.setExecutor(Executors.newFixedThreadPool(16));
		server.start();
		System.out.println("WaZapp backend stand-in listening on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
	}

	/** Makes the key pair (SAN = the six names) and the trust store with keytool at the first start. */
	static void ensureKeys() throws Exception {
		// The certificate is self-signed rather than issued by a public authority: keytool makes
		// it once, and it is reused while both store files exist. A client has to trust the
		// exported PEM or the trust store to connect, and deleting either store file makes the
		// next start replace all three files with a new key.
		if (new File(KEYSTORE).isFile() && new File(TRUSTSTORE).isFile()) return;
		new File(DATA).mkdirs();
		for (String f : new String[] {KEYSTORE, TRUSTSTORE, PEM}) new File(f).delete();
		StringBuilder san = new StringBuilder("SAN=");
		for (String h : HOSTS) san.append(san.length() > 4 ? "," : "").append("dns:").append(h);
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + HOSTS[0] + ", O=WaZapp stand-in", "-ext", san.toString(),
				"-keystore", KEYSTORE, "-storepass", PASS, "-keypass", PASS);
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", KEYSTORE, "-storepass", PASS, "-file", PEM);
		keytool("-importcert", "-noprompt", "-alias", "wazapp-stand-in", "-file", PEM, "-keystore", TRUSTSTORE, "-storepass", PASS);
	}

	static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
	}

	static void seed() {
		String[][] official = {{"90000001", "wazapp_user_support", "WaZapp Support"},
				{"90000002", "wazapp_service", "WaZapp Service"}, {"90000003", "wazapp_system", "WaZapp System"}};
		for (String[] o : official) {
			User u = new User(Long.parseLong(o[0]), 1);
			u.wazappId = o[1]; u.name = o[2]; u.country = "JP"; u.language = "ja"; u.permission = "2";
			users.put(u.id, u);
			idOwner.put(u.wazappId.toLowerCase(Locale.ROOT), u.id);
		}
	}

	/** Called by test runners: makes sure a stand-in answers on 127.0.0.1:443, starting one if needed. */
	public static void ensureRunning() {
		if (listening() && new File(TRUSTSTORE).isFile()) return;
		try {
			new File(DATA).mkdirs();
			ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
					"-cp", System.getProperty("java.class.path"), BackendServer.class.getName());
			pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(DATA + "/server.log")));
			Process p = pb.start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			long end = System.currentTimeMillis() + 60_000;
			while (System.currentTimeMillis() < end) {
				if (listening() && new File(TRUSTSTORE).isFile()) return;
				if (!p.isAlive()) throw new IllegalStateException("backend stand-in exited with " + p.exitValue() + ", see " + DATA + "/server.log");
				Thread.sleep(200);
			}
			p.destroy();
			throw new IllegalStateException("backend stand-in did not start within 60 s, see " + DATA + "/server.log");
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("cannot start the backend stand-in", e);
		}
	}

	/** TLS handshake with 127.0.0.1:443; trusts anything, so the JVM's default SSL context stays untouched. */
	static boolean listening() {
		try {
			TrustManager[] all = {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}};
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, all, null);
			try (SSLSocket s = (SSLSocket) ctx.getSocketFactory().createSocket()) {
				s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
				s.setSoTimeout(3000);
				s.startHandshake();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	// ---- HTTP ----
	static final Pattern API_PATH = Pattern.compile("^/\\d+\\.\\d+/(\\w+)$");

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/files/")) {
				byte[] b = files.get(path.substring(7));
				if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else send(ex, 200, path.endsWith(".png") ? "image/png" : path.endsWith(".ogg") ? "audio/ogg" : "image/jpeg", b);
				return;
			}
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Map<String, Object> r;
			Matcher m = API_PATH.matcher(path);
			synchronized (BackendServer.class) {
				r = path.startsWith("/stub/") ? admin(path.substring(6), p) : m.matches() ? api(m.group(1), p) : null;
			}
			int status = r == null ? 404 : 200;
			if (r == null) r = res(404);
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path + " -> " + r.getOrDefault("response_code", 0));
			send(ex, status, "application/json; charset=UTF-8", json(r).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			send(ex, 500, "application/json; charset=UTF-8", "{\"response_code\":500}".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream o = ex.getResponseBody()) { o.write(body); }
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String part : s.split("&")) {
			if (part.isEmpty()) continue;
			int i = part.indexOf('=');
			String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Hand-written JSON: values are String, Number or List of flat String maps. */
	@SuppressWarnings("unchecked")
	static String json(Map<String, ?> m) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, ?> e : m.entrySet()) {
			if (sb.length() > 1) sb.append(',');
			str(sb, e.getKey()).append(':');
			Object v = e.getValue();
			if (v instanceof Number) sb.append(v);
			else if (v instanceof List) {
				sb.append('[');
				boolean first = true;
				for (Map<String, String> o : (List<Map<String, String>>) v) {
					if (!first) sb.append(',');
					first = false;
					sb.append(json(o));
				}
				sb.append(']');
			} else str(sb, v == null ? "" : v.toString());
		}
		return sb.append('}').toString();
	}

	static StringBuilder str(StringBuilder sb, String s) {
		sb.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c == '\n') sb.append("\\n");
			else if (c == '\r') sb.append("\\r");
			else if (c == '\t') sb.append("\\t");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"');
	}

	// ---- helpers ----
	static Map<String, Object> res(int code) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("response_code", code);
		return m;
	}

	static Map<String, Object> ok(Object... kv) {
		Map<String, Object> m = res(0);
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String now() { return LocalDateTime.now().format(TIME); }
	static String digits(String s) { return s == null ? "" : s.replaceAll("[^0-9]", ""); }
	static String mail(String s) { return s == null ? "" : s.trim().toLowerCase(Locale.ROOT); }
	static String random(String alphabet, int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RND.nextInt(alphabet.length())));
		return sb.toString();
	}
	static Long num(String s) {
		try { return s == null ? null : Long.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
	}
	static User active(Long id) {
		User u = id == null ? null : users.get(id);
		return u != null && u.state == 1 ? u : null;
	}
	static byte[] base64(String s) {
		try {
			byte[] b = s == null ? null : Base64.getMimeDecoder().decode(s.replace(' ', '+'));
			return b == null || b.length == 0 ? null : b;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static Cred auth(Map<String, String> p) {
		Cred c = p.get("user_code") == null ? null : creds.get(p.get("user_code"));
		if (c == null || !c.token.equals(p.get("user_token"))) return null;
		User u = users.get(c.uid);
		return u != null && u.state != 2 ? c : null;
	}

	static Cred issue(long uid) {
		Cred c = new Cred(random("0123456789abcdef", 16), random("0123456789abcdef", 32), uid);
		creds.put(c.code, c);
		return c;
	}

	static Map<String, Object> credReply(Cred c) {
		return ok("user_id", String.valueOf(c.uid), "user_code", c.code, "user_token", c.token);
	}

	static User newUser(int state) {
		User u = new User(nextUser++, state);
		users.put(u.id, u);
		return u;
	}

	static boolean ngWord(String id) {
		if (id == null || !WAZAPP_ID.matcher(id).matches()) return true;
		String l = id.toLowerCase(Locale.ROOT);
		for (String w : NG_WORDS) if (l.contains(w)) return true;
		return false;
	}

	static boolean idTaken(String id) { return idOwner.containsKey(id.toLowerCase(Locale.ROOT)); }

	static void setId(User u, String id) {
		if (!u.wazappId.isEmpty()) idOwner.remove(u.wazappId.toLowerCase(Locale.ROOT));
		u.wazappId = id;
		idOwner.put(id.toLowerCase(Locale.ROOT), u.id);
	}

	static String photoUrl(User u) { return FILE_BASE + (u.photo != null ? u.photo : "noicon_" + u.id + ".jpg"); }

	static String age(String birthday) {
		try { return String.valueOf(Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears()); }
		catch (Exception e) { return ""; }
	}

	static Map<String, Object> profile(User u) {
		return ok("wazapp_id", u.wazappId, "wazapp_name", u.name, "country", u.country, "area", u.area,
				"birthday", u.birthday, "language", u.language, "gender", u.gender);
	}

	static Map<String, String> listItem(User u) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("user_id", String.valueOf(u.id)); m.put("wazapp_name", u.name); m.put("wazapp_id", u.wazappId);
		m.put("country", u.country); m.put("age", age(u.birthday)); m.put("gender", u.gender); m.put("url", photoUrl(u));
		return m;
	}

	static String storeFile(String name, byte[] b) {
		files.put(name, b);
		return name;
	}

	static String join(Collection<?> c) {
		StringJoiner sj = new StringJoiner(",");
		for (Object o : c) sj.add(String.valueOf(o));
		return sj.toString();
	}

	static void sendPin(Map<String, Pin> pending, String kind, String address, long uid, int len) {
		// Where the backend hands the PIN to an SMS or mail sender, this only prints it to
		// standard output and keeps it in the pending map for that address. A test reads it back
		// through the /stub/pin admin call, and asking again for the same address replaces the
		// earlier PIN.
		String pin = random("0123456789", len);
		pending.put(address, new Pin(uid, pin));
		System.out.println("PIN for " + kind + " " + address + ": " + pin);
	}

	/** Queues a push for every device (unique push_code) of the given users. */
	static void push(Collection<Long> uids, String... extras) {
		// Nothing goes to a push service. Each message is appended to an in-memory queue per
		// push_code and leaves it only when the /stub/pushes admin call takes and clears that
		// queue. Because the codes are gathered in a set first, a push_code held by two
		// credentials of the listed users gets one copy, not two.
		Set<String> codes = new LinkedHashSet<>();
		for (Cred c : creds.values()) {
			String pc = c.device.get("push_code");
			if (uids.contains(c.uid) && pc != null && !pc.isEmpty() && !pc.equals("none")) codes.add(pc);
		}
		for (String pc : codes) {
			Map<String, String> m = new LinkedHashMap<>();
			for (int i = 0; i < extras.length; i += 2) m.put(extras[i], extras[i + 1]);
			List<Map<String, String>> q = pushes.computeIfAbsent(pc, k -> new ArrayList<>());
			q.add(m);
			// A queue that is never polled is kept to its newest 500 pushes: on the 501st, the
			// oldest is dropped.
			if (q.size() > 500) q.remove(0);
		}
	}

	static String displayName(User u) { return u.name.isEmpty() ? (u.wazappId.isEmpty() ? String.valueOf(u.id) : u.wazappId) : u.name; }

	/** Match result for the caller against an owner found by phone / e-mail / twitter id: 0, 302 or 303. */
	static int match(User me, Long owner) {
		User o = active(owner);
		if (o == null || o.id == me.id) return 302;
		if (me.friends.contains(o.id)) return 303;
		me.friends.add(o.id);
		o.friends.add(me.id);
		return 0;
	}

	static Map<String, Object> matchReply(User me, Long owner) {
		int c = match(me, owner);
		return c == 302 ? res(302) : with(res(c), "user_id", String.valueOf(owner));
	}

	static Map<String, Object> with(Map<String, Object> m, Object... kv) {
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> matchList(User me, String list, boolean phone) {
		List<String> codes = new ArrayList<>(), ids = new ArrayList<>();
		for (String e : (list == null ? "" : list).split(",", -1)) {
			Long owner = phone ? (digits(e).isEmpty() ? null : phoneOwner.get(digits(e))) : mailOwner.get(mail(e));
			int c = match(me, owner);
			codes.add(String.valueOf(c));
			ids.add(c == 302 ? "" : String.valueOf(owner));
		}
		return ok("result_codes", join(codes), "user_ids", join(ids));
	}

	static Map<String, Object> page(List<User> hits, Map<String, String> p) {
		Long off = num(p.get("offset")), len = num(p.get("length"));
		int from = off == null ? 0 : (int) Math.max(0, off), n = len == null || len <= 0 ? 20 : (int) Math.min(len, 200);
		List<Map<String, String>> out = new ArrayList<>();
		for (int i = from; i < hits.size() && out.size() < n; i++) out.add(listItem(hits.get(i)));
		return out.isEmpty() ? with(res(302), "users", out) : ok("users", out);
	}

	static TreeSet<Long> ids(String s) {
		TreeSet<Long> set = new TreeSet<>();
		if (s == null) return null;
		for (String e : s.split(",")) {
			if (e.trim().isEmpty()) continue;
			Long id = num(e);
			if (id == null) return null;
			set.add(id);
		}
		return set;
	}

	static void removeRequest(long from, long to) { requests.remove(List.of(from, to)); }

	// ---- the 48 API calls ----
	static final Set<String> WITH_CREDS = new HashSet<>(Arrays.asList(("phone_activate phone_inactivate email_regist "
			+ "email_activate email_inactivate get_regist_account sub_device_regist password_regist password_reset "
			+ "account_inactivate device_regist twitter_regist twitter_inactivate profile_regist get_profile "
			+ "profile_photo_regist profile_photo_unregist get_profile_photo get_wazappid_info search_permission_regist "
			+ "get_qrcode get_match_list matching_phone matching_email matching_twitter matching_phone_list "
			+ "matching_email_list friend_request friend_request_cancel friend_request_response get_friend_request_list "
			+ "friend_request_qr block_regist block_unregist get_block_list search_element search_wazappid new_thread "
			+ "send_msg receive_msg_id_list receive_msg").split(" ")));

	static Map<String, Object> api(String name, Map<String, String> p) throws Exception {
		// calls without credentials
		switch (name) {
		case "phone_regist": {
			String phone = digits(p.get("phone_number"));
			Cred c = null;
			if (p.get("user_code") != null || p.get("user_token") != null) {
				if ((c = auth(p)) == null) return res(302);
			}
			if (phone.isEmpty()) return res(302);
			if (phoneOwner.containsKey(phone)) return res(301);
			if (c == null) {
				Pin old = pendingPhones.get(phone);
				User u = old != null && users.get(old.uid).state == 0 ? users.get(old.uid) : newUser(0);
				c = issue(u.id);
			}
			long now = System.currentTimeMillis();
			List<Long> sent = pinTimes.computeIfAbsent(phone, k -> new ArrayList<>());
			sent.removeIf(t -> t <= now - 86400000L);
			if (!sent.isEmpty() && now - sent.get(sent.size() - 1) < RESEND_SECONDS * 1000L) {
				return with(credReply(c), "response_code", 303, "limit_time", String.valueOf(RESEND_SECONDS - (now - sent.get(sent.size() - 1)) / 1000));
			}
			if (sent.size() >= PINS_A_DAY) {
				return with(credReply(c), "response_code", 304, "limit_time", String.valueOf((sent.get(0) + 86400000L - now) / 1000));
			}
			sent.add(now);
			sendPin(pendingPhones, "phone", phone, c.uid, 4);
			return with(credReply(c), "limit_time", "0");
		}
		case "wazappid_chk_uniq": {
			String id = p.get("wazapp_id");
			return ngWord(id) ? res(302) : idTaken(id) ? res(301) : res(0);
		}
		case "wazappid_auth": {
			User u = active(idOwner.get(String.valueOf(p.get("wazapp_id")).toLowerCase(Locale.ROOT)));
			if (u == null) return res(301);
			if (u.password == null || !u.password.equals(p.get("password"))) return res(302);
			return credReply(issue(u.id));
		}
		case "restore_auth": {
			String id = p.get("id") == null ? "" : p.get("id");
			User u = active(id.contains("@") ? mailOwner.get(mail(id)) : phoneOwner.get(digits(id)));
			if (u == null) return res(301);
			if (u.password == null || !u.password.equals(p.get("password"))) return res(302);
			return credReply(issue(u.id));
		}
		case "sub_device_activate": {
			long[] s = subCodes.get(String.valueOf(p.get("sub_device_id")).toLowerCase(Locale.ROOT));
			if (s == null) return res(301);
			if (s[1] < System.currentTimeMillis()) {
				subCodes.remove(p.get("sub_device_id").toLowerCase(Locale.ROOT));
				return res(302);
			}
			User u = active(s[0]);
			if (u == null || u.password == null || !u.password.equals(p.get("password"))) return res(301);
			subCodes.remove(p.get("sub_device_id").toLowerCase(Locale.ROOT));
			return credReply(issue(u.id));
		}
		case "wazappid_password_regist":
		case "wazappid_regist": {
			boolean withPass = name.equals("wazappid_password_regist");
			String id = p.get("wazapp_id");
			Cred c = null;
			if (p.get("user_code") != null || p.get("user_token") != null || !withPass) {
				if ((c = auth(p)) == null) return res(302);
			}
			User u = c == null ? null : users.get(c.uid);
			if (u != null && !u.wazappId.isEmpty()) return res(303);
			if (withPass && u != null && u.password != null) return res(305);
			if (ngWord(id)) return res(304);
			if (idTaken(id)) return res(301);
			if (u == null) {
				u = newUser(1);
				c = issue(u.id);
			}
			setId(u, id);
			if (withPass) u.password = p.get("password");
			return credReply(c);
		}
		}

		Cred c = auth(p);
		if (c == null) return WITH_CREDS.contains(name) ? res(301) : null; // (get_friend_request_list has no other code for it)
		User me = users.get(c.uid);
		switch (name) {
		// --- sign-up, devices, contact points ---
		case "phone_activate": {
			String phone = digits(p.get("phone_number"));
			Pin pin = pendingPhones.get(phone);
			if (pin == null || pin.uid != me.id || !pin.pin.equals(p.get("pin_code")) || phoneOwner.containsKey(phone)) return res(301);
			pendingPhones.remove(phone);
			phoneOwner.put(phone, me.id);
			me.phones.add(phone);
			if (me.state == 0) me.state = 1;
			return res(0);
		}
		case "phone_inactivate": {
			String phone = digits(p.get("phone_number"));
			if (me.phones.remove(phone)) phoneOwner.remove(phone);
			return res(0);
		}
		case "email_regist": {
			String m = mail(p.get("email_address"));
			if (m.isEmpty() || mailOwner.containsKey(m)) return res(302);
			sendPin(pendingMails, "mail", m, me.id, 5);
			return res(0);
		}
		case "email_activate": {
			String m = mail(p.get("email_address"));
			Pin pin = pendingMails.get(m);
			if (pin == null || pin.uid != me.id || !pin.pin.equals(p.get("pin_code")) || mailOwner.containsKey(m)) return res(301);
			pendingMails.remove(m);
			mailOwner.put(m, me.id);
			me.mails.add(m);
			return res(0);
		}
		case "email_inactivate": {
			String m = mail(p.get("email_address"));
			if (me.mails.remove(m)) mailOwner.remove(m);
			return res(0);
		}
		case "get_regist_account":
			return ok("phone_numbers", join(me.phones), "email_addresses", join(me.mails));
		case "sub_device_regist": {
			subCodes.values().removeIf(s -> s[0] == me.id || s[1] < System.currentTimeMillis());
			String code = random("0123456789abcdefghijklmnopqrstuvwxyz", 8);
			long expiry = System.currentTimeMillis() + 5 * 60_000;
			subCodes.put(code, new long[] {me.id, expiry});
			String exp = LocalDateTime.ofEpochSecond(expiry / 1000, 0, ZoneOffset.UTC).format(TIME);
			return ok("sub_device_id", code, "sub_device_expire", exp);
		}
		case "password_regist": {
			String old = p.get("old_password");
			if (old == null && me.password != null) return res(302);
			if (old != null && me.password == null) return res(303);
			if (old != null && !old.equals(me.password)) return res(304);
			me.password = p.get("new_password");
			return res(0);
		}
		case "password_reset": {
			String plain = random("abcdefghijkmnpqrstuvwxyz23456789", 8);
			me.password = encrypt(plain);
			// Nothing is sent to the user: the new plain password appears only on standard output,
			// alongside the user id and WaZapp ID.
			System.out.println("New password for user " + me.id + " (" + me.wazappId + "): " + plain);
			return res(0);
		}
		case "account_inactivate": {
			me.state = 2;
			creds.values().removeIf(x -> x.uid == me.id);
			for (String ph : me.phones) phoneOwner.remove(ph);
			for (String m : me.mails) mailOwner.remove(m);
			pendingPhones.values().removeIf(x -> x.uid == me.id);
			pendingMails.values().removeIf(x -> x.uid == me.id);
			me.phones.clear(); me.mails.clear();
			if (me.twitter != null) twitterOwner.remove(me.twitter);
			if (!me.wazappId.isEmpty()) idOwner.remove(me.wazappId.toLowerCase(Locale.ROOT));
			me.twitter = null; me.wazappId = ""; me.password = null;
			for (User u : users.values()) u.friends.remove(me.id);
			me.friends.clear();
			requests.removeIf(r -> r.contains(me.id));
			subCodes.values().removeIf(s -> s[0] == me.id);
			return res(0);
		}
		case "device_regist": {
			String pc = p.get("push_code");
			if (pc != null && !pc.isEmpty() && !pc.equals("none"))
				for (Cred o : creds.values()) if (o != c && pc.equals(o.device.get("push_code"))) o.device.remove("push_code");
			for (String k : new String[] {"os", "lang", "timezone", "model_number", "app_version", "push_code"})
				if (p.get(k) != null) c.device.put(k, p.get(k));
			return res(0);
		}
		case "twitter_regist": {
			String t = digits(p.get("twitter_id"));
			Long owner = twitterOwner.get(t);
			if (t.isEmpty() || owner != null && owner != me.id) return res(302);
			if (me.twitter != null) twitterOwner.remove(me.twitter);
			me.twitter = t;
			twitterOwner.put(t, me.id);
			return res(0);
		}
		case "twitter_inactivate":
			if (me.twitter != null) twitterOwner.remove(me.twitter);
			me.twitter = null;
			return res(0);

		// --- profile, photo, ID settings, QR ---
		case "profile_regist": {
			String id = p.get("wazapp_id");
			if (id != null && !id.equals(me.wazappId)) {
				if (ngWord(id) || idTaken(id)) return res(302);
				setId(me, id);
			}
			if (p.get("wazapp_name") != null) me.name = p.get("wazapp_name");
			if (p.get("country") != null) me.country = p.get("country");
			if (p.get("area") != null) me.area = p.get("area");
			if (p.get("birthday") != null) me.birthday = p.get("birthday");
			if (p.get("language") != null) me.language = p.get("language");
			if (p.get("gender") != null) me.gender = p.get("gender");
			return res(0);
		}
		case "get_profile": {
			Long id = num(p.get("user_id"));
			if (id == null) return res(302);
			User u = active(id);
			return u == null ? res(303) : profile(u);
		}
		case "profile_photo_regist": {
			byte[] b = base64(p.get("photo"));
			if (b == null) return res(302);
			if (me.photo != null) files.remove(me.photo);
			me.photo = storeFile("icon_" + me.id + "_" + nextFile++ + ".jpg", b);
			return res(0);
		}
		case "profile_photo_unregist":
			if (me.photo != null) files.remove(me.photo);
			me.photo = null;
			return res(0);
		case "get_profile_photo": {
			Long id = num(p.get("user_id"));
			User u = id == null ? null : users.get(id);
			return ok("url", u == null || u.state == 2 ? FILE_BASE + "noicon_" + id + ".jpg" : photoUrl(u));
		}
		case "get_wazappid_info":
			return me.wazappId.isEmpty() ? res(302) : ok("wazapp_id", me.wazappId, "permission", me.permission);
		case "search_permission_regist":
			if ("1".equals(p.get("permission")) || "2".equals(p.get("permission"))) me.permission = p.get("permission");
			return res(0);
		case "get_qrcode": {
			BitMatrix bm = new QRCodeWriter().encode(encrypt(String.valueOf(me.id)), BarcodeFormat.QR_CODE, 360, 360);
			BufferedImage img = new BufferedImage(bm.getWidth(), bm.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < bm.getWidth(); x++)
				for (int y = 0; y < bm.getHeight(); y++) img.setRGB(x, y, bm.get(x, y) ? 0x000000 : 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (!ImageIO.write(img, "png", out)) return res(302);
			return ok("url", FILE_BASE + storeFile("qr_" + me.id + ".png", out.toByteArray()));
		}

		// --- friends, matching, requests, blocks, search ---
		case "get_match_list": {
			List<Long> f = new ArrayList<>();
			for (Long id : me.friends) if (active(id) != null) f.add(id);
			return ok("user_ids", join(f));
		}
		case "matching_phone":
			return matchReply(me, phoneOwner.get(digits(p.get("phone_number"))));
		case "matching_email":
			return matchReply(me, mailOwner.get(mail(p.get("email_address"))));
		case "matching_twitter":
			return matchReply(me, twitterOwner.get(digits(p.get("twitter_id"))));
		case "matching_phone_list":
			return matchList(me, p.get("phone_numbers"), true);
		case "matching_email_list":
			return matchList(me, p.get("email_addresses"), false);
		case "friend_request": {
			User t = active(num(p.get("user_id")));
			if (t == null || t.id == me.id) return res(302);
			if (t.blocks.contains(me.id)) return res(306);
			if (me.friends.contains(t.id)) return res(303);
			if (requests.contains(List.of(me.id, t.id))) return res(304);
			if (requests.contains(List.of(t.id, me.id))) return res(305);
			requests.add(List.of(me.id, t.id));
			String text = displayName(me) + " sent you a friend request";
			push(List.of(t.id), "kind", "friend_request_push", "msg", text, "tickerText", text);
			return res(0);
		}
		case "friend_request_cancel": {
			User t = active(num(p.get("user_id")));
			if (t == null) return res(302);
			return requests.remove(List.of(me.id, t.id)) ? res(0) : res(303);
		}
		case "friend_request_response": {
			User t = active(num(p.get("user_id")));
			String resp = p.get("response");
			if (t == null || !("1".equals(resp) || "2".equals(resp))) return res(302);
			if (me.friends.contains(t.id)) {
				removeRequest(t.id, me.id);
				return with(profile(t), "response_code", 304);
			}
			if (!requests.remove(List.of(t.id, me.id))) return res(303);
			if (resp.equals("1")) {
				removeRequest(me.id, t.id);
				me.friends.add(t.id);
				t.friends.add(me.id);
				String text = displayName(me) + " accepted your friend request";
				push(List.of(t.id), "kind", "friend_request_response_push", "msg", text, "tickerText", text);
			}
			return profile(t);
		}
		case "get_friend_request_list": {
			List<Map<String, String>> sent = new ArrayList<>(), received = new ArrayList<>();
			for (List<Long> r : requests) {
				if (r.get(0) == me.id && active(r.get(1)) != null) sent.add(listItem(users.get(r.get(1))));
				if (r.get(1) == me.id && active(r.get(0)) != null) received.add(listItem(users.get(r.get(0))));
			}
			return with(res(sent.isEmpty() && received.isEmpty() ? 301 : 0), "requests", sent, "requested", received);
		}
		case "friend_request_qr": {
			Long id;
			try { id = num(decrypt(p.get("user_id").replace(' ', '+'))); } catch (Exception e) { id = null; }
			User t = active(id);
			if (t == null || t.id == me.id) return res(302);
			if (me.friends.contains(t.id)) return with(profile(t), "response_code", 303);
			me.friends.add(t.id);
			t.friends.add(me.id);
			removeRequest(me.id, t.id);
			removeRequest(t.id, me.id);
			return profile(t);
		}
		case "block_regist":
		case "block_unregist": {
			TreeSet<Long> set = ids(p.get("user_ids"));
			if (set == null || set.isEmpty()) return res(302);
			for (Long id : set) if (!users.containsKey(id) || id == me.id) return res(302);
			if (name.equals("block_regist")) me.blocks.addAll(set);
			else me.blocks.removeAll(set);
			return res(0);
		}
		case "get_block_list":
			return ok("user_ids", join(me.blocks));
		case "search_element": {
			String country = p.get("country"), gender = p.get("gender");
			Long min = num(p.get("age_min")), max = num(p.get("age_max"));
			List<User> hits = new ArrayList<>();
			for (User u : users.values()) {
				if (u.state != 1 || u.id == me.id || u.id >= 90000000L && u.id <= 90000003L) continue;
				if (country != null && !country.isEmpty() && !country.equals(u.country)) continue;
				if (gender != null && !gender.isEmpty() && !gender.equals(u.gender)) continue;
				if (min != null || max != null) {
					Long a = num(age(u.birthday));
					if (a == null || min != null && a < min || max != null && a > max) continue;
				}
				hits.add(u);
			}
			return page(hits, p);
		}
		case "search_wazappid": {
			String w = p.get("word") == null ? "" : p.get("word").trim().toLowerCase(Locale.ROOT);
			List<User> hits = new ArrayList<>();
			for (User u : users.values())
				if (!w.isEmpty() && u.state == 1 && "1".equals(u.permission) && u.wazappId.toLowerCase(Locale.ROOT).startsWith(w)) hits.add(u);
			return page(hits, p);
		}

		// --- threads and messages ---
		case "new_thread": {
			TreeSet<Long> set = ids(p.get("user_ids"));
			if (set == null) return res(302);
			set.add(me.id);
			if (set.size() < 2) return res(302);
			for (Long id : set) if (active(id) == null) return res(302);
			String key = join(set);
			Long existing = threadByMembers.get(key);
			if (existing != null) return with(res(303), "thread_id", String.valueOf(existing), "create_at", threads.get(existing).createAt);
			Chat t = new Chat(nextThread++, set, now());
			threads.put(t.id, t);
			threadByMembers.put(key, t.id);
			return ok("thread_id", String.valueOf(t.id), "create_at", t.createAt);
		}
		case "send_msg": {
			Long tid = num(p.get("thread_id"));
			Chat t = tid == null ? null : threads.get(tid);
			if (t == null || !t.members.contains(me.id)) return res(302);
			Msg m = new Msg();
			m.id = nextMsg;
			m.thread = t.id;
			m.sender = me.id;
			m.filename = "wz" + m.id + "_" + random("0123456789abcdef", 8);
			String[] len = p.get("length") == null ? new String[0] : p.get("length").split(",", -1);
			String what;
			if (p.get("text") != null) {
				byte[] b = base64(p.get("text"));
				m.text = b == null ? p.get("text") : new String(b, StandardCharsets.UTF_8);
				if (b == null) b = m.text.getBytes(StandardCharsets.UTF_8);
				what = m.text;
				if (len.length != 3) len = new String[] {String.valueOf(b.length), "0", "0"};
			} else if (p.get("photo") != null) {
				byte[] b = base64(p.get("photo"));
				if (b == null) return res(303);
				m.photoUrl = FILE_BASE + storeFile(m.filename + ".jpg", b);
				what = "sent a photo";
				if (len.length != 3) len = new String[] {"0", String.valueOf(b.length), "0"};
			} else if (p.get("voice") != null) {
				byte[] b = base64(p.get("voice"));
				if (b == null) return res(304);
				m.voiceUrl = FILE_BASE + storeFile(m.filename + ".ogg", b);
				what = "sent a voice message";
				if (len.length != 3) len = new String[] {"0", "0", "0"};
			} else {
				return res(len.length == 3 && !len[2].matches("0*(\\.0*)?") ? 304 : len.length == 3 && !len[1].matches("0*") ? 303 : 302);
			}
			nextMsg++;
			m.lengths = String.join(",", len);
			m.at = now();
			List<Long> to = new ArrayList<>();
			for (Long id : t.members) {
				User u = users.get(id);
				if (id == me.id) continue;
				if (u.blocks.contains(me.id)) m.hidden.add(id);
				else to.add(id);
			}
			messages.put(m.id, m);
			String text = m.text.isEmpty() ? displayName(me) + " " + what : displayName(me) + ": " + m.text;
			push(to, "kind", "msg_push", "messageId", String.valueOf(m.id), "msg", text, "tickerText", text);
			return ok("create_at", m.at, "message_id", String.valueOf(m.id));
		}
		case "receive_msg_id_list": {
			String start = p.get("start_date") == null ? "" : p.get("start_date"), end = p.get("end_date");
			String nowText = now();
			List<Long> out = new ArrayList<>();
			for (Msg m : messages.values()) {
				if (!threads.get(m.thread).members.contains(me.id) || m.hidden.contains(me.id)) continue;
				if (m.at.compareTo(start) < 0 || end != null && !end.isEmpty() && m.at.compareTo(end) > 0) continue;
				out.add(m.id);
			}
			return ok("message_ids", join(out), "last_received_date", nowText);
		}
		case "receive_msg": {
			List<Map<String, String>> out = new ArrayList<>();
			for (String s : String.valueOf(p.get("message_ids")).split(",")) {
				Long id = num(s);
				Msg m = id == null ? null : messages.get(id);
				if (m == null || !threads.get(m.thread).members.contains(me.id) || m.hidden.contains(me.id)) continue;
				Map<String, String> o = new LinkedHashMap<>();
				o.put("message_id", String.valueOf(m.id)); o.put("thread_id", String.valueOf(m.thread));
				o.put("sender", String.valueOf(m.sender)); o.put("send_at", m.at);
				o.put("user_ids", join(threads.get(m.thread).members));
				o.put("body_type", (m.text.isEmpty() ? "" : "1") + "," + m.photoUrl + "," + m.voiceUrl);
				o.put("lengths", m.lengths); o.put("text", m.text); o.put("filename", m.filename);
				out.add(o);
			}
			return ok("messages", out);
		}
		}
		return null;
	}

	// ---- admin calls for tests and the device stand-in (/stub/...) ----
	static Map<String, Object> admin(String name, Map<String, String> p) {
		switch (name) {
		case "pin": { // ?for=<phone digits or e-mail address>
			String f = p.get("for") == null ? "" : p.get("for");
			Pin pin = f.contains("@") ? pendingMails.get(mail(f)) : pendingPhones.get(digits(f));
			return ok("pin", pin == null ? "" : pin.pin);
		}
		case "pushes": { // ?push_code=<code>: takes and clears the queued pushes of that device
			List<Map<String, String>> q = pushes.remove(String.valueOf(p.get("push_code")));
			return ok("pushes", q == null ? new ArrayList<Map<String, String>>() : q);
		}
		}
		return null;
	}

	// ---- the app's password / QR transform (Utils.stringEncrypt / stringDecryption) ----
	static final SecretKeySpec KEY = new SecretKeySpec("WaMmsoBcllmVxv41".getBytes(StandardCharsets.UTF_8), "AES");

	public static String encrypt(String plain) {
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, KEY);
			return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String decrypt(String b64) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, KEY);
		return new String(c.doFinal(Base64.getDecoder().decode(b64.trim())), StandardCharsets.UTF_8);
	}
}
