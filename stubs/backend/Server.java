// Stand-in for the app's backend (https://services.api.example/api.v1), which is not available:
// a plain HTTP server (JDK com.sun.net.httpserver, org.json) bound to 127.0.0.1, keeping its data
// in memory (State, seeded from seed.json). It serves the endpoints the app's APIMethod classes
// call, as read from the client code, plus the images it was sent. The app is
// pointed at it with APIMethod.updateBaseURL(server.baseUrl()); wakeUp answers the same baseUrl.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class Server {

	interface Handler {
		JSONObject handle(Req r) throws Exception;
	}

	/** One call: the signed-in user (null on open endpoints), its parameters (JSON body, then the query) and the path's last segment for "/*" routes. */
	static final class Req {
		final State st;
		final State.User me;
		final JSONObject b;
		final String tail;

		Req(State st, State.User me, JSONObject b, String tail) {
			this.st = st;
			this.me = me;
			this.b = b;
			this.tail = tail;
		}

		String s(String key) {
			return State.s(b, key);
		}

		int i(String key) {
			return b.optInt(key);
		}

		/** The user named by a parameter; null when unknown (not an auth error). */
		State.User user(String key) {
			return st.user(s(key));
		}

		State.Item item(String key) {
			State.Item it = st.items.get(s(key));
			if (it == null) throw new State.Fail("No such item");
			return it;
		}
	}

	private static final class Route {
		final Handler handler;
		final boolean open, once;

		Route(Handler handler, boolean open, boolean once) {
			this.handler = handler;
			this.open = open;
			this.once = once;
		}
	}

	/** A repeated POST (the client retries up to 3 times) within this time gets the first answer again. */
	private static final long REPLAY_MS = 10000;

	final State st = new State();
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<String, Object[]> replays = new LinkedHashMap<String, Object[]>();
	private final HttpServer http;
	private final ExecutorService pool;

	/** A server on 127.0.0.1:port (0 = any free port), with the seed data loaded; call start(). */
	public Server(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		st.root = "http://127.0.0.1:" + http.getAddress().getPort();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(pool);
		http.createContext("/", this::serve);
		JSONArray cats = st.seed.optJSONObject("lists").optJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			st.images.put("cat-" + i + ".png", picture(Color.decode(cats.optJSONObject(i).optString("bg_color")), 48, "png"));
		}
		Accounts.routes(this);
		Feed.routes(this);
		Social.routes(this);
		Accounts.seedMembers(st);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** What the app's APIMethod.updateBaseURL(...) takes, e.g. http://127.0.0.1:4567/api.v1 */
	public String baseUrl() {
		return st.root + "/api.v1";
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** Non-empty: wakeUp answers this text, which the app shows in an update dialog; "" or null: none. */
	public void setUpdateMessage(String message) {
		synchronized (st) {
			st.update = message == null ? "" : message;
		}
	}

	/** The obdarexId of the user created for a Facebook id, or null. */
	public String userForFacebookId(String fbId) {
		synchronized (st) {
			for (State.User u : st.users.values()) if (fbId.equals(u.fbId)) return u.id;
			return null;
		}
	}

	/** A copy of what the server holds about a user (null when unknown), for tests to check. */
	public JSONObject user(String obdarexId) {
		synchronized (st) {
			State.User u = st.user(obdarexId);
			if (u == null) return null;
			JSONObject answers = new JSONObject();
			for (Map.Entry<Integer, String> a : u.answers.entrySet()) State.putAll(answers, String.valueOf(a.getKey()), a.getValue());
			byte[] image = st.images.get("p-" + u.id + ".jpg");
			int delivered = 0;
			for (State.News n : u.news) if (n.delivered) delivered++;
			return State.obj("obdarexId", u.id, "obdarexToken", u.token, "fbId", u.fbId == null ? "" : u.fbId,
					"registrationStatus", u.status, "fName", u.fName, "lName", u.lName, "gender", u.gender,
					"mail", u.mail, "iAm", u.iAm, "answers", answers, "exploreId", u.exploreId == null ? "" : u.exploreId,
					"device", u.device, "deviceToken", u.deviceToken, "imageBytes", image == null ? 0 : image.length,
					"located", u.located, "lat", u.located ? u.lat : 0, "long", u.located ? u.lon : 0, "news", u.news.size(), "delivered", delivered);
		}
	}

	/** The obdarexIds of those who reported the item, for tests to check. */
	public Set<String> reports(String itemId) {
		synchronized (st) {
			return new TreeSet<String>(st.items.get(itemId).reports);
		}
	}

	/** Runs the server alone: java backend.Server [port] */
	public static void main(String[] args) throws Exception {
		Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		s.start();
		System.out.println("backend at " + s.baseUrl());
		Thread.currentThread().join();
	}

	/** Registers an endpoint: "VERB /path" or "VERB /path/*"; open = no credentials; once = retried calls are answered from the first. */
	void on(String route, boolean open, boolean once, Handler h) {
		routes.put(route, new Route(h, open, once));
	}

	private void serve(HttpExchange ex) throws IOException {
		byte[] out;
		int code = 200;
		String type = "application/json; charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath(), verb = ex.getRequestMethod();
			if (path.startsWith("/img/")) {
				synchronized (st) {
					out = st.images.get(path.substring(5));
				}
				if (out == null) {
					send(ex, 404, "{}".getBytes(StandardCharsets.UTF_8), type);
				} else {
					send(ex, 200, out, path.endsWith(".png") ? "image/png" : "image/jpeg");
				}
				return;
			}
			if (path.startsWith("/api.v1/fb/")) {
				// The Facebook stand-in's pictures (Session's imageBaseUrl): one colour per account id.
				send(ex, 200, picture(new Color(path.hashCode() & 0xffffff), 400, "jpg"), "image/jpeg");
				return;
			}
			if (path.startsWith("/api.v1")) path = path.substring(7);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject b = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
			String query = ex.getRequestURI().getRawQuery();
			for (String kv : query == null ? new String[0] : query.split("&")) {
				int eq = kv.indexOf('=');
				String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (IllegalArgumentException e) {
					// not percent-encoded: kept as it came
				}
				if (!k.isEmpty() && !"t".equals(k) && !b.has(k)) b.put(k, v);
			}
			Route route = routes.get(verb + " " + path);
			String tail = "";
			if (route == null && path.lastIndexOf('/') > 0) {
				tail = path.substring(path.lastIndexOf('/') + 1);
				route = routes.get(verb + " " + path.substring(0, path.lastIndexOf('/')) + "/*");
			}
			if (route == null) {
				send(ex, 404, State.obj("errorCode", 404, "messageBody", "No endpoint " + verb + " " + path).toString().getBytes(StandardCharsets.UTF_8), type);
				return;
			}
			synchronized (st) {
				State.User me = route.open ? null : auth(path, b, ex.getRequestHeaders());
				if (!route.open && me == null) {
					code = 403;
					out = encode(State.obj("errorCode", 403, "messageBody", "Please sign in again."));
				} else {
					String key = route.once ? verb + path + "|" + (me == null ? "" : me.id) + "|" + b : null;
					long now = System.currentTimeMillis();
					for (Iterator<Object[]> it = replays.values().iterator(); it.hasNext();) {
						if ((Long) it.next()[0] < now - REPLAY_MS) it.remove();
					}
					Object[] earlier = key == null ? null : replays.get(key);
					if (earlier != null) {
						out = (byte[]) earlier[1];
					} else {
						JSONObject res;
						try {
							res = route.handler.handle(new Req(st, me, b, tail));
						} catch (State.Fail f) {
							res = State.obj("errorCode", 1, "messageBody", f.getMessage());
						} catch (State.Denied d) {
							code = 403;
							res = State.obj("errorCode", 403, "messageBody", d.getMessage());
						}
						out = encode(res);
						if (key != null) replays.put(key, new Object[] {now, out});
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = encode(State.obj("errorCode", 2, "messageBody", String.valueOf(e)));
		}
		send(ex, code, out, type);
	}

	/** Valid (valId, token): the issued obdarex pair, or a Facebook id with the Facebook token it signed in with. Body for .svc paths, headers otherwise. */
	private State.User auth(String path, JSONObject b, Headers h) {
		boolean svc = path.contains(".svc");
		String id = svc ? State.s(b, "valId") : h.getFirst("valId"), token = svc ? State.s(b, "token") : h.getFirst("token");
		if (id == null || token == null || id.isEmpty() || token.isEmpty()) return null;
		State.User u = st.user(id);
		if (u != null) return u.token.equals(token) ? u : null;
		for (State.User f : st.users.values()) if (id.equals(f.fbId) && token.equals(f.fbToken)) return f;
		return null;
	}

	/** The client deletes every "null" (quoted) and <null> from a body before parsing it, so such text is sent escaped. */
	private static byte[] encode(JSONObject o) {
		String s = o.toString().replace("\"null\"", "\"\\u006eull\"").replace("<null>", "\\u003cnull>");
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange ex, int code, byte[] out, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** A square one-colour picture, "png" or "jpg" (category icons, Facebook pictures). */
	static byte[] picture(Color c, int size, String format) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < size; x++) for (int y = 0; y < size; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
		return out.toByteArray();
	}
}
