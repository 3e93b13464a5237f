/*
 * Stand-in for servers the app calls and that can't be had here (plain JDK, no dependencies):
 *
 * - A small working replacement of the product's back-end, answering each _op from its data:
 *     https://vendor.example/api/?_op=enrolment_info, enrolment_update      (ui/EnrolmentActivity)
 *     https://alerts.example/api/?_op=clientalert, requested_files,
 *                                    update_requestfile                    (external/JSONQueries)
 *     https://config-server.example/api/?_op=position_info                  (ConfigService)
 *     https://service.example/api/?_op=scid_info                           (PowerService)
 *     http://data.service.example/api/?_op=heartbeat  (GET)                (PowerService)
 * - The licence server, https://licenses.example/appsiren.php: a stand-in that always refuses
 *   (STATUS INVALID).
 * - The reverse geocoder, http://maps.google.com/maps/api/geocode/xml: a plain stand-in whose
 *   formatted_address is built from the coordinates it is given.
 *
 * The back-end's data is one JSON file (see backend-data.json): LOCATION (each with the fields
 * that EnrolmentActivity reads, plus ENROLMENTCODE and the configs CONFMANAGER/CONFNOMANAGER,
 * {"ID": "version", "DATA": {settings}}, which are not sent out), REQUESTEDFILE (files asked
 * of devices), and ALERT and HEARTBEAT where what devices send is kept. Changes stay in memory
 * and, when a save file is given, are written to it after every change.
 *
 * Start (listens on 127.0.0.1 only, https on 443 and http on 80; host names reach it through a
 * hosts file, see src/test/resources/hosts):
 *   java stubs/backend/Backend.java DATA.json KEYSTORE.p12 PASSWORD [SAVE.json]
 * In the same JVM, main starts it and returns; stop() stops it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class Backend {
	private static HttpsServer https;
	private static ServerSocket http;
	private static Map<String, Object> data;
	private static Path save;

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println("usage: java stubs/backend/Backend.java DATA.json KEYSTORE.p12 PASSWORD [SAVE.json]");
			System.exit(2);
		}
		data = (Map<String, Object>) parse(Files.readString(Path.of(args[0])));
		save = args.length > 3 ? Path.of(args[3]) : null;

		char[] password = args[2].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
		https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", Backend::handle);
		https.start();
		ServerSocket server = http = new ServerSocket();
		server.bind(new InetSocketAddress(loopback, 80));
		new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket);
				} catch (IOException | RuntimeException e) {
					// next connection
				}
			}
		}, "backend-http").start();
	}

	public static void stop() throws IOException {
		https.stop(0);
		http.close();
	}

	// https, through the JDK's server
	private static void handle(HttpExchange exchange) throws IOException {
		String[] reply = answer("https://", exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().getRawPath(),
				exchange.getRequestURI().getRawQuery(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] out = reply[2].getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", reply[1]);
		exchange.sendResponseHeaders(Integer.parseInt(reply[0]), out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	// http (GET only), read by hand: the heartbeat's URL carries characters such as '<' that the
	// JDK's server refuses
	private static void serve(Socket socket) throws IOException {
		socket.setSoTimeout(30000);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		String[] request = String.valueOf(in.readLine()).split(" ");
		String host = null;
		for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
			if (header.regionMatches(true, 0, "Host:", 0, 5)) host = header.substring(5).trim();
		}
		String target = request.length > 1 ? request[1] : "";
		int q = target.indexOf('?');
		String[] reply = answer("http://", host, q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1), "");
		byte[] out = reply[2].getBytes(StandardCharsets.UTF_8);
		String reason = reply[0].equals("200") ? "OK" : reply[0].equals("404") ? "Not Found" : "Bad Request";
		OutputStream os = socket.getOutputStream();
		os.write(("HTTP/1.1 " + reply[0] + " " + reason + "\r\nContent-Type: " + reply[1] + "\r\nContent-Length: " + out.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		os.write(out);
		os.flush();
	}

	// Status, content type and body of the answer to a request
	private static synchronized String[] answer(String scheme, String host, String path, String rawQuery, String body) {
		Map<String, String> query = query(rawQuery);
		String op = query.get("_op");
		String url = scheme + String.valueOf(host).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT) + path + (op == null ? "" : "?_op=" + op);
		String type = "application/json; charset=utf-8";
		String status = "200";
		Object reply;
		try {
			switch (url) {
			case "https://vendor.example/api/?_op=enrolment_info": reply = enrolmentInfo(request(body)); break;
			case "https://vendor.example/api/?_op=enrolment_update": reply = enrolmentUpdate(request(body)); break;
			case "https://alerts.example/api/?_op=clientalert": reply = clientAlert(request(body)); break;
			case "https://alerts.example/api/?_op=requested_files": reply = requestedFiles(request(body)); break;
			case "https://alerts.example/api/?_op=update_requestfile": reply = updateRequestFile(request(body)); break;
			case "https://config-server.example/api/?_op=position_info": reply = positionInfo(request(body)); break;
			case "https://service.example/api/?_op=scid_info": reply = scidInfo(request(body)); break;
			case "http://data.service.example/api/?_op=heartbeat": reply = heartbeat(query); break;
			case "https://licenses.example/appsiren.php": reply = object("STATUS", "INVALID"); break;
			case "http://maps.google.com/maps/api/geocode/xml":
				type = "application/xml; charset=utf-8";
				reply = geocode(query.get("latlng"));
				break;
			default:
				status = "404";
				reply = object("ERROR", "no such service: " + url);
			}
		} catch (Exception e) {
			status = "400";
			reply = object("ERROR", String.valueOf(e));
		}
		return new String[] {status, type, reply instanceof String ? (String) reply : write(reply, null)};
	}

	// enrolment_info: the location whose ENROLMENTCODE is sent, without the server's own fields
	private static Object enrolmentInfo(Map<String, Object> req) {
		Map<String, Object> location = find(list(data, "LOCATION"), "ENROLMENTCODE", req.get("ENROLMENTCODE"));
		if (location == null) return object("SUCCESS", false);
		Map<String, Object> sent = new LinkedHashMap<>(location);
		sent.remove("ENROLMENTCODE");
		sent.remove("CONFMANAGER");
		sent.remove("CONFNOMANAGER");
		return object("SUCCESS", true, "LOCATION", List.of(sent));
	}

	// enrolment_update: stores the location sent if it is the code's location at the version it
	// has; the location then takes version VERCURR
	private static Object enrolmentUpdate(Map<String, Object> req) throws IOException {
		Map<String, Object> location = find(list(data, "LOCATION"), "ENROLMENTCODE", req.get("ENROLMENTCODE"));
		List<Map<String, Object>> sent = list(req, "LOCATION");
		Map<String, Object> update = sent.isEmpty() ? null : sent.get(0);
		if (location == null || update == null || update.get("VERCURR") == null
				|| !same(update.get("ID"), location.get("ID")) || !same(update.get("VER"), location.get("VER"))) {
			return object("SUCCESS", false);
		}
		Object version = update.remove("VERCURR");
		update.remove("VER");
		merge(location, update);
		location.put("VER", text(version));
		saved();
		return object("SUCCESS", true);
	}

	// Puts what is sent over what is stored; a list keeps only the items sent, each one merged
	// with the stored item of the same ID. Values are kept as text, the way enrolment_info sends them.
	private static void merge(Map<String, Object> stored, Map<String, Object> sent) {
		for (Map.Entry<String, Object> e : sent.entrySet()) {
			if (e.getValue() instanceof List) {
				List<Map<String, Object>> old = list(stored, e.getKey());
				List<Map<String, Object>> items = new ArrayList<>();
				for (Map<String, Object> item : (List<Map<String, Object>>) e.getValue()) {
					Map<String, Object> was = find(old, "ID", item.get("ID"));
					Map<String, Object> merged = was == null ? new LinkedHashMap<>() : new LinkedHashMap<>(was);
					merge(merged, item);
					items.add(merged);
				}
				stored.put(e.getKey(), items);
			} else {
				stored.put(e.getKey(), text(e.getValue()));
			}
		}
	}

	// clientalert: keeps the alert; the status tells whether its KEY is a location's key
	private static Object clientAlert(Map<String, Object> req) throws IOException {
		list(data, "ALERT").add(req);
		saved();
		boolean known = find(list(data, "LOCATION"), "KEY", req.get("KEY")) != null;
		return object("status", known ? "ok" : "unknown location key");
	}

	// requested_files: the files not yet uploaded that are asked of this device at this location
	private static Object requestedFiles(Map<String, Object> req) {
		if (find(list(data, "LOCATION"), "ID", req.get("locationId")) == null) return object("status", "unknown location");
		List<Object> files = new ArrayList<>();
		for (Map<String, Object> file : list(data, "REQUESTEDFILE")) {
			if (same(file.get("LOCATIONID"), req.get("locationId")) && same(file.get("SCID"), req.get("scid")) && file.get("DATA") == null) {
				files.add(object("fileID", file.get("ID"), "fileName", file.get("FILENAME")));
			}
		}
		return object("status", "ok", "requestedFiles", files);
	}

	// update_requestfile: keeps DATA for file ID when HASH is SHA-256 of the location's key and
	// the device's SCID
	private static Object updateRequestFile(Map<String, Object> req) throws Exception {
		Map<String, Object> file = find(list(data, "REQUESTEDFILE"), "ID", req.get("ID"));
		if (file == null) return object("status", "unknown file");
		Map<String, Object> location = find(list(data, "LOCATION"), "ID", file.get("LOCATIONID"));
		if (location == null || !sha256(text(location.get("KEY")) + text(file.get("SCID"))).equalsIgnoreCase(text(req.get("HASH")))) {
			return object("status", "invalid hash");
		}
		file.put("DATA", text(req.get("DATA")));
		saved();
		return object("status", "ok");
	}

	// position_info: the device (SCID) and config versions of the display DISPLAYID, when HASH is
	// SHA-256 of its location's key, location id and display id
	private static Object positionInfo(Map<String, Object> req) throws Exception {
		for (Map<String, Object> location : list(data, "LOCATION")) {
			for (Map<String, Object> fixture : list(location, "FIXTURE")) {
				Map<String, Object> display = find(list(fixture, "DISPLAY"), "ID", req.get("DISPLAYID"));
				if (display != null && sha256(text(location.get("KEY")) + text(location.get("ID")) + text(display.get("ID"))).equalsIgnoreCase(text(req.get("HASH")))) {
					Map<String, Object> man = config(location, "CONFMANAGER");
					Map<String, Object> noman = config(location, "CONFNOMANAGER");
					return object("SUCCESS", true, "SCID", display.get("MAC"),
							"CONFMANAGERID", text(man.get("ID")), "CONFMANAGERDATA", write(man.get("DATA"), null),
							"CONFNOMANAGERID", text(noman.get("ID")), "CONFNOMANAGERDATA", write(noman.get("DATA"), null));
				}
			}
		}
		return object("SUCCESS", false);
	}

	private static Map<String, Object> config(Map<String, Object> location, String name) {
		Object config = location.get(name);
		return config instanceof Map ? (Map<String, Object>) config : object("ID", "0", "DATA", object());
	}

	// scid_info: where the device SCID is assigned, if it is
	private static Object scidInfo(Map<String, Object> req) {
		for (Map<String, Object> location : list(data, "LOCATION")) {
			for (Map<String, Object> fixture : list(location, "FIXTURE")) {
				for (Map<String, Object> display : list(fixture, "DISPLAY")) {
					if (req.get("SCID") != null && text(req.get("SCID")).equalsIgnoreCase(text(display.get("MAC")))) {
						return object("SUCCESS", true, "ASSIGNED", true,
								"LOCATIONNAME", location.get("NAME"), "LOCATIONKEY", location.get("KEY"),
								"FIXTURENAME", fixture.get("NAME"), "POSITIONNAME", display.get("NAME"),
								"LOCATIONID", Long.valueOf(text(location.get("ID"))), "POSITIONID", Long.valueOf(text(display.get("ID"))),
								"FIXTUREID", Long.valueOf(text(fixture.get("ID"))));
					}
				}
			}
		}
		return object("SUCCESS", req.get("SCID") != null, "ASSIGNED", false);
	}

	// heartbeat: keeps the query; answers how many heartbeats this SCID has sent
	private static Object heartbeat(Map<String, String> query) throws IOException {
		if (query.get("_scid") == null) return object("SUCCESS", false);
		list(data, "HEARTBEAT").add(new LinkedHashMap<String, Object>(query));
		saved();
		int count = 0;
		for (Map<String, Object> beat : list(data, "HEARTBEAT")) {
			if (same(beat.get("_scid"), query.get("_scid"))) count++;
		}
		return object("SUCCESS", true, "HEARTBEATS", count);
	}

	// Reverse geocoding stand-in: the address is the coordinates themselves
	private static String geocode(String latlng) {
		String[] parts = latlng == null ? new String[0] : latlng.split(",");
		String result;
		try {
			if (parts.length != 2) throw new IllegalArgumentException();
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			// Unlike Google's reverse geocoder, which answers with real addresses, usually in
			// several results each carrying address_component and place_id elements, this reply
			// always holds at most one result with only type, formatted_address and the location;
			// any code reading other elements finds nothing here.
			result = String.format(Locale.ROOT, "<status>OK</status>\n <result>\n  <type>street_address</type>\n"
					+ "  <formatted_address>%.6f %s, %.6f %s</formatted_address>\n"
					+ "  <geometry>\n   <location>\n    <lat>%.7f</lat>\n    <lng>%.7f</lng>\n   </location>\n  </geometry>\n </result>",
					Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E", lat, lng);
		} catch (RuntimeException e) {
			result = "<status>INVALID_REQUEST</status>";
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<GeocodeResponse>\n " + result + "\n</GeocodeResponse>\n";
	}

	private static void saved() throws IOException {
		if (save == null) return;
		Path tmp = save.resolveSibling(save.getFileName() + ".tmp");
		Files.writeString(tmp, write(data, "") + "\n");
		Files.move(tmp, save, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static Map<String, Object> request(String body) {
		return (Map<String, Object>) parse(body);
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> query = new LinkedHashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return query;
	}

	// The app sends its values without encoding them; one that doesn't decode is kept as it is
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static Map<String, Object> object(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static List<Map<String, Object>> list(Map<String, Object> map, String key) {
		if (!(map.get(key) instanceof List)) map.put(key, new ArrayList<>());
		return (List<Map<String, Object>>) map.get(key);
	}

	private static Map<String, Object> find(List<Map<String, Object>> items, String key, Object value) {
		for (Map<String, Object> item : items) {
			if (value != null && same(item.get(key), value)) return item;
		}
		return null;
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && text(a).equals(text(b));
	}

	private static String text(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	private static String sha256(String s) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	// JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double
	private static Object parse(String s) {
		int[] at = {0};
		Object value = value(s, at);
		if (skip(s, at) != s.length()) throw new IllegalArgumentException("JSON: text after the value at " + at[0]);
		return value;
	}

	private static int skip(String s, int[] at) {
		while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
		return at[0];
	}

	private static boolean next(String s, int[] at, char c) {
		if (skip(s, at) < s.length() && s.charAt(at[0]) == c) {
			at[0]++;
			return true;
		}
		return false;
	}

	private static void expect(String s, int[] at, char c) {
		if (!next(s, at, c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + at[0]);
	}

	private static Object value(String s, int[] at) {
		if (next(s, at, '{')) {
			Map<String, Object> map = new LinkedHashMap<>();
			if (next(s, at, '}')) return map;
			do {
				skip(s, at);
				String key = string(s, at);
				expect(s, at, ':');
				map.put(key, value(s, at));
			} while (next(s, at, ','));
			expect(s, at, '}');
			return map;
		}
		if (next(s, at, '[')) {
			List<Object> list = new ArrayList<>();
			if (next(s, at, ']')) return list;
			do {
				list.add(value(s, at));
			} while (next(s, at, ','));
			expect(s, at, ']');
			return list;
		}
		if (skip(s, at) < s.length() && s.charAt(at[0]) == '"') return string(s, at);
		for (String word : new String[] {"true", "false", "null"}) {
			if (s.startsWith(word, at[0])) {
				at[0] += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
		String number = s.substring(start, at[0]);
		if (number.isEmpty()) throw new IllegalArgumentException("JSON: value expected at " + start);
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
	}

	private static String string(String s, int[] at) {
		if (at[0] >= s.length() || s.charAt(at[0]) != '"') throw new IllegalArgumentException("JSON: string expected at " + at[0]);
		StringBuilder b = new StringBuilder();
		char c;
		while ((c = s.charAt(++at[0])) != '"') {
			if (c == '\\') {
				c = s.charAt(++at[0]);
				switch (c) {
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'n': b.append('\n'); break;
				case 'r': b.append('\r'); break;
				case 't': b.append('\t'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; break;
				default: b.append(c);
				}
			} else {
				b.append(c);
			}
		}
		at[0]++;
		return b.toString();
	}

	// indent null writes on one line
	private static String write(Object value, String indent) {
		StringBuilder b = new StringBuilder();
		write(b, value, indent);
		return b.toString();
	}

	private static void write(StringBuilder b, Object value, String indent) {
		String inner = indent == null ? null : indent + "  ";
		String open = indent == null ? "" : "\n" + inner;
		String close = indent == null ? "" : "\n" + indent;
		if (value instanceof Map || value instanceof List) {
			boolean isMap = value instanceof Map;
			Iterable<?> items = isMap ? ((Map<String, Object>) value).entrySet() : (List<Object>) value;
			b.append(isMap ? '{' : '[');
			String separator = "";
			for (Object item : items) {
				b.append(separator).append(open);
				if (isMap) {
					quote(b, ((Map.Entry<String, Object>) item).getKey());
					b.append(indent == null ? ":" : ": ");
					item = ((Map.Entry<String, Object>) item).getValue();
				}
				write(b, item, inner);
				separator = ",";
			}
			if (!separator.isEmpty()) b.append(close);
			b.append(isMap ? '}' : ']');
		} else if (value instanceof String) {
			quote(b, (String) value);
		} else {
			b.append(value);
		}
	}

	private static void quote(StringBuilder b, String s) {
		b.append('"');
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		b.append('"');
	}
}
