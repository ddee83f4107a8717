// Stand-in: a small client of the backend stand-in (BackendServer), which replaces the WaZapp
// backend server; for tests and the device stand-in. JDK only; relies on the JVM's
// -Djdk.net.hosts.file=stubs/server/hosts and -Djavax.net.ssl.trustStore settings.
package server;

import javax.net.ssl.HttpsURLConnection;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInClient {
	static final String ADMIN = "https://api.backend.example/stub/";

	/** A second account made through the normal endpoints. */
	public static final class Account {
		public final String userId, userCode, userToken;
		Account(String userId, String userCode, String userToken) { this.userId = userId; this.userCode = userCode; this.userToken = userToken; }
		@Override public String toString() { return userId + "/" + userCode + "/" + userToken; }
	}

	/** The PIN the stand-in "sent" to a phone number (digits) or e-mail address; null when none is pending. */
	public static String pin(String phoneOrEmail) {
		String p = call(ADMIN + "pin", "for", phoneOrEmail).get("pin");
		return p == null || p.isEmpty() ? null : p;
	}

	/** Takes (and clears) the pushes queued for a device's push_code; each is the map of its extras. */
	public static List<Map<String, String>> takePushes(String pushCode) {
		List<Map<String, String>> out = new ArrayList<>();
		String raw = call(ADMIN + "pushes", "push_code", pushCode).get("pushes");
		Parser ps = new Parser(raw == null ? "[]" : raw);
		ps.skipWs();
		ps.expect('[');
		ps.skipWs();
		if (ps.peek() == ']') return out;
		while (true) {
			ps.skipWs();
			out.add(ps.object());
			ps.skipWs();
			if (ps.next() == ']') return out;
		}
	}

	/** Posts a url-encoded form; returns the reply's top-level fields as text (arrays as their raw JSON). */
	public static Map<String, String> call(String url, String... keyValues) {
		try {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				if (keyValues[i + 1] == null) continue;
				if (form.length() > 0) form.append('&');
				form.append(URLEncoder.encode(keyValues[i], StandardCharsets.UTF_8)).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
			}
			HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setConnectTimeout(10_000);
			c.setReadTimeout(60_000);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream o = c.getOutputStream()) { o.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
			int status = c.getResponseCode();
			InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (status != 200) throw new IOException("HTTP " + status + " from " + url + ": " + body);
			Parser ps = new Parser(body);
			ps.skipWs();
			return ps.object();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The app's Utils.stringEncrypt: Base64 of AES/ECB/PKCS5Padding with key "WaZappCryptKey21". */
	public static String encrypt(String plain) {
		return BackendServer.encrypt(plain);
	}

	/**
	 * Makes a complete account: phone_regist, PIN, phone_activate, wazappid_password_regist (the
	 * plain password is sent as encrypt(password), as the app does), profile_regist.
	 */
	public static Account newAccount(String phoneDigits, String wazappId, String password, String nickname) {
		Map<String, String> r = check("phone_regist", call("https://api.app-server.example/2.0/phone_regist", "phone_number", phoneDigits));
		Account a = new Account(r.get("user_id"), r.get("user_code"), r.get("user_token"));
		check("phone_activate", call("https://api.app-server.example/2.0/phone_activate", "user_code", a.userCode,
				"user_token", a.userToken, "phone_number", phoneDigits, "pin_code", pin(phoneDigits)));
		check("wazappid_password_regist", call("https://api2.app-backend.example/1.0/wazappid_password_regist",
				"user_code", a.userCode, "user_token", a.userToken, "wazapp_id", wazappId, "password", encrypt(password)));
		check("profile_regist", call("https://api.app-server.example/1.0/profile_regist", "user_code", a.userCode,
				"user_token", a.userToken, "wazapp_name", nickname, "country", "JP", "area", "JP-13",
				"birthday", "1990-04-01", "language", "ja", "gender", "1"));
		return a;
	}

	static Map<String, String> check(String step, Map<String, String> r) {
		String code = r.get("response_code");
		if (code != null && !code.equals("0")) throw new IllegalStateException(step + " answered response_code " + code);
		return r;
	}

	/** Minimal JSON reader for the stand-in's replies: objects of scalars, arrays kept raw. */
	static final class Parser {
		final String s; int i;
		Parser(String s) { this.s = s; }
		char peek() { if (i >= s.length()) throw new IllegalArgumentException("truncated JSON: " + s); return s.charAt(i); }
		char next() { char c = peek(); i++; return c; }
		void skipWs() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		void expect(char c) { if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1) + ": " + s); }

		Map<String, String> object() {
			Map<String, String> m = new LinkedHashMap<>();
			expect('{');
			skipWs();
			if (peek() == '}') { i++; return m; }
			while (true) {
				skipWs();
				String k = string();
				skipWs();
				expect(':');
				skipWs();
				m.put(k, value());
				skipWs();
				if (next() == '}') return m;
			}
		}

		String value() {
			char c = peek();
			if (c == '"') return string();
			if (c == '[' || c == '{') { // raw text up to the matching bracket
				int start = i, depth = 0;
				do {
					char d = next();
					if (d == '"') { i--; string(); }
					else if (d == '[' || d == '{') depth++;
					else if (d == ']' || d == '}') depth--;
				} while (depth > 0);
				return s.substring(start, i);
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			return s.substring(start, i);
		}

		String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				char c = next();
				if (c == '"') return sb.toString();
				if (c != '\\') { sb.append(c); continue; }
				char e = next();
				switch (e) {
				case 'n': sb.append('\n'); break;
				case 'r': sb.append('\r'); break;
				case 't': sb.append('\t'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(e);
				}
			}
		}
	}
}
