// Stand-in backend (see Server): its in-memory data, loaded from seed.json, and the views of that
// data which several endpoints share (feed items, game cards, profile stats).
package backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every user, item, play, contact, news entry and message in plain in-memory maps and lists;
 * the constructor turns each seed list into numbered {id, key, value} rows, each with a
 * 12-hex-digit SHA-1 prefix, and indexes the seed questions by qType along with their category
 * index. Ids and feed orders share one counter, so the first value handed out is 1001. Only
 * nextId, order and now are synchronized; the maps are read and written without locking. Recording
 * a play also updates the owner's feedback card, the player's intuition item and badges, and the
 * player's league card. The view methods rebuild their JSON from these structures on every call.
 */
final class State {

	/** Thrown for a request the data can't serve: answered with errorCode (no retry). */
	static final class Fail extends RuntimeException {
		Fail(String message) {
			super(message);
		}
	}

	/** Thrown for unknown or wrong credentials: answered with HTTP 403, which signs the app out. */
	static final class Denied extends RuntimeException {
		Denied() {
			super("Please sign in again.");
		}
	}

	static final class User {
		final String id, token;
		String fbId, fbToken = "", device = "", deviceToken = "";
		int status = 1, gender, badges;
		String fName = "", lName = "", mail = "", iAm = "";
		List<String> interests = new ArrayList<String>();
		int[] selfBubbles = {};
		final Map<Integer, String> answers = new TreeMap<Integer, String>();
		final Map<Integer, String[]> wrong = new HashMap<Integer, String[]>();
		final Map<Integer, String> qItems = new HashMap<Integer, String>();
		String exploreId, addQuestionId, intuitionId, imageItemId;
		boolean located;
		double lat, lon;
		long imageSince, requestsSeen;
		final List<JSONObject> archive = new ArrayList<JSONObject>();
		final Map<String, Contact> contacts = new LinkedHashMap<String, Contact>();
		final Map<String, Long> feedOrder = new HashMap<String, Long>();
		/** The one card per type (0 feedback, 3 league, 7 comments) in this user's feed. */
		final Map<Integer, String> cards = new HashMap<Integer, String>();
		final Set<String> hidden = new HashSet<String>(), deletedSuggestions = new HashSet<String>();
		final Map<String, Long> watched = new HashMap<String, Long>();
		final List<News> news = new ArrayList<News>();
		JSONArray filters;
		String query = "";
		int searchPage;
		final List<String> myNetworks = new ArrayList<String>();
		final Map<String, Set<String>> networks = new HashMap<String, Set<String>>();

		User(String id, String token) {
			this.id = id;
			this.token = token;
		}
	}

	/** One row of a user's contact list: that user's view of another person. */
	static final class Contact {
		final String id;
		int status, source, preBlock;
		boolean blocked;
		String fName = "", lName = "", localId = "";
		int[] bubbles = {};
		long bubblingDate, ver;

		Contact(String id) {
			this.id = id;
		}
	}

	static final class Item {
		final String id, owner;
		final int type;
		long order, date;
		String title, subTitle = "", desc = "", about;
		int privacy = 1, max = 5, qType = -1;
		List<String> words;
		boolean expired;
		final JSONObject extra = new JSONObject();
		final Map<String, long[]> bubbles = new LinkedHashMap<String, long[]>();
		final List<Comment> comments = new ArrayList<Comment>();
		final Map<String, Play> plays = new LinkedHashMap<String, Play>();
		/** The obdarexIds of those who reported the item. */
		final Set<String> reports = new HashSet<String>();

		Item(String id, String owner, int type) {
			this.id = id;
			this.owner = owner;
			this.type = type;
		}
	}

	static final class Comment {
		String author, content;
		long date;
	}

	static final class Play {
		String player, title;
		long date;
		int correct, total;
		JSONArray answers = new JSONArray();
		final Map<Integer, String> guesses = new LinkedHashMap<Integer, String>();
	}

	static final class News {
		String id, actor, exploreId = "", itemId = "", content;
		int type;
		long date;
		boolean viewed, delivered;
	}

	static final class Talk {
		String id, from, to, content;
		int type;
		long date;
		JSONObject ref;
		boolean read;
	}

	final JSONObject seed;
	final Map<String, JSONArray> lists = new LinkedHashMap<String, JSONArray>();
	final Map<String, String> hashes = new LinkedHashMap<String, String>();
	final Map<String, JSONObject> questions = new LinkedHashMap<String, JSONObject>();
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, Item> items = new LinkedHashMap<String, Item>();
	final List<Talk> talks = new ArrayList<Talk>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	String root = "", update = "";
	private long seq = 1000, clock;
	private final SecureRandom random = new SecureRandom();

	State() {
		try {
			InputStream in = State.class.getResourceAsStream("/backend/seed.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			seed = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
			JSONObject l = seed.getJSONObject("lists");
			for (Iterator<String> it = l.keys(); it.hasNext();) {
				String name = it.next();
				JSONArray listItems = new JSONArray();
				JSONArray arr = l.optJSONArray(name);
				JSONObject obj = l.optJSONObject(name);
				JSONArray keys = arr != null ? null : obj.names();
				int n = arr != null ? arr.length() : keys.length();
				for (int i = 0; i < n; i++) {
					String key = arr != null ? "" : keys.getString(i);
					String value = arr != null ? arr.get(i).toString() : obj.getString(key);
					listItems.put(new JSONObject().put("id", i + 1).put("key", key).put("value", value));
				}
				lists.put(name, listItems);
				byte[] digest = MessageDigest.getInstance("SHA-1").digest(listItems.toString().getBytes(StandardCharsets.UTF_8));
				hashes.put(name, String.format("%040x", new java.math.BigInteger(1, digest)).substring(0, 12));
			}
			JSONArray cats = seed.getJSONArray("categories");
			for (int c = 0; c < cats.length(); c++) {
				JSONArray qs = cats.getJSONObject(c).getJSONArray("questions");
				for (int i = 0; i < qs.length(); i++) {
					questions.put(String.valueOf(qs.getJSONObject(i).getInt("qType")), qs.getJSONObject(i).put("cat", c));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("backend/seed.json: " + e, e);
		}
	}

	// ---- ids, time, text -------------------------------------------------------------------

	synchronized String nextId(String prefix) {
		return prefix + (++seq);
	}

	synchronized long order() {
		return ++seq;
	}

	/** Milliseconds, strictly increasing, so dates can serve as cursors. */
	synchronized long now() {
		return clock = Math.max(clock + 1, System.currentTimeMillis());
	}

	String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return String.format("%032x", new java.math.BigInteger(1, b));
	}

	/** A string value, "" when absent or JSON null. */
	static String s(JSONObject o, String key) {
		return o == null || o.isNull(key) ? "" : o.optString(key);
	}

	static JSONArray ints(int[] a) {
		JSONArray r = new JSONArray();
		for (int i : a) r.put(i);
		return r;
	}

	static int[] ints(JSONArray a) {
		int[] r = new int[a == null ? 0 : a.length()];
		for (int i = 0; i < r.length; i++) r[i] = a.optInt(i);
		return r;
	}

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	// ---- lists and questions -----------------------------------------------------------------

	List<String> values(String list) {
		List<String> r = new ArrayList<String>();
		JSONArray a = lists.get(list);
		for (int i = 0; a != null && i < a.length(); i++) r.add(a.optJSONObject(i).optString("value"));
		return r;
	}

	int listId(String list, String value) {
		List<String> v = values(list);
		for (int i = 0; i < v.size(); i++) if (v.get(i).equalsIgnoreCase(value.trim())) return i + 1;
		return 0;
	}

	String listValue(String list, int id) {
		List<String> v = values(list);
		return id > 0 && id <= v.size() ? v.get(id - 1) : "";
	}

	JSONObject question(int qType) {
		return questions.get(String.valueOf(qType));
	}

	JSONObject category(int cat) {
		return obj("category", cat, "categoryId", cat, "colorScheme", cat, "order", cat,
				"categoryName", seed.optJSONArray("categories").optJSONObject(cat).optString("categoryName"),
				"categoryImage", root + "/img/cat-" + cat + ".png");
	}

	String title(int qType) {
		JSONObject q = question(qType);
		return q == null ? "" : q.optString("title");
	}

	/** The JSON of a question's validators ({"0":"profession"}) as [{key, value}]. */
	static JSONArray validators(JSONObject v) {
		JSONArray r = new JSONArray();
		for (Iterator<String> it = v == null ? Collections.<String>emptyIterator() : v.keys(); it.hasNext();) {
			String k = it.next();
			r.put(obj("key", k, "value", v.optString(k)));
		}
		return r;
	}

	// ---- users -------------------------------------------------------------------------------

	User user(String id) {
		return users.get(id);
	}

	User newUser(String fbId) {
		User u = new User(nextId("BR01"), token());
		u.fbId = fbId;
		users.put(u.id, u);
		return u;
	}

	static String name(User u) {
		return (u.fName + " " + u.lName).trim();
	}

	String img(User u, int width) {
		return root + "/img/p-" + u.id + ".jpg?w=" + width;
	}

	static int age(String birthday) {
		try {
			String[] t = birthday.split("-");
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - Integer.parseInt(t[0]);
			int md = (now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
			return md < Integer.parseInt(t[1]) * 100 + Integer.parseInt(t[2]) ? age - 1 : age;
		} catch (Exception e) {
			return -1;
		}
	}

	/** v's view of o (friendshipStatus), 0 when no contact row. */
	static int rel(User v, User o) {
		Contact c = v.contacts.get(o.id);
		return c == null ? 0 : c.status;
	}

	static boolean blocked(User a, User b) {
		Contact ab = a.contacts.get(b.id), ba = b.contacts.get(a.id);
		return (ab != null && ab.blocked) || (ba != null && ba.blocked);
	}

	Contact contact(User v, String id) {
		Contact c = v.contacts.get(id);
		if (c == null) {
			c = new Contact(id);
			c.source = id.startsWith("BR02") ? 2 : 1;
			v.contacts.put(id, c);
		}
		c.ver = order();
		return c;
	}

	void news(User to, int type, User actor, String itemId, String exploreId, String content) {
		if (to == null || to == actor) return;
		News n = new News();
		n.id = nextId("N");
		n.type = type;
		n.actor = actor.id;
		n.itemId = itemId == null ? "" : itemId;
		n.exploreId = exploreId == null ? "" : exploreId;
		n.content = content;
		n.date = now();
		to.news.add(n);
	}

	/** Stores one answer given at registration, in settings or on the questions screen. */
	void setAnswer(User u, int q, String answer) {
		if ("null".equals(answer) || (answer.isEmpty() && q != 9 && q != 10 && q != 11)) return;
		switch (q) {
			case 7:
				String[] n = answer.split(";", -1);
				u.fName = n[0].trim();
				u.lName = n.length > 1 ? n[1].trim() : "";
				break;
			case 8: u.mail = answer; break;
			case 9: u.iAm = answer; break;
			case 10:
				u.interests = new ArrayList<String>();
				for (String s : answer.split(",")) if (!s.trim().isEmpty()) u.interests.add(s.trim());
				break;
			case 11:
				List<Integer> ids = new ArrayList<Integer>();
				for (String s : answer.split(",")) if (!s.trim().isEmpty()) ids.add(Integer.parseInt(s.trim()));
				u.selfBubbles = new int[ids.size()];
				for (int i = 0; i < ids.size(); i++) u.selfBubbles[i] = ids.get(i);
				break;
			case 12: u.gender = "1".equals(answer.trim()) ? 1 : 0; break;
			case 6: break; // the photo arrives by setProfileImage
			default: u.answers.put(q, answer);
		}
	}

	// ---- games -------------------------------------------------------------------------------

	/** The answer others must guess about u for question q, or null when u has none. */
	String correct(User u, int q) {
		String a = u.answers.get(q);
		if (a == null || a.isEmpty()) return null;
		if (q == 5) return age(a) < 0 ? null : String.valueOf(age(a));
		if (q == 1) a = a.split(";")[0].trim();
		return a.isEmpty() ? null : a;
	}

	/** Three wrong choices: the ones u gave, else picked from the question's list (stable per user). */
	List<String> wrongs(User u, int q, String correct) {
		List<String> r = new ArrayList<String>();
		String[] given = u.wrong.get(q);
		for (int i = 0; given != null && i < given.length; i++) {
			String w = q == 1 ? given[i].split(";")[0].trim() : given[i].trim();
			if (!w.isEmpty() && !w.equalsIgnoreCase(correct) && !r.contains(w)) r.add(w);
		}
		List<String> pool = new ArrayList<String>();
		if (q == 5) {
			int age = Integer.parseInt(correct);
			for (int d : new int[] {-4, 3, 6, -2, 8}) if (age + d >= 13) pool.add(String.valueOf(age + d));
		} else {
			JSONObject qu = question(q);
			String list = qu == null ? "" : qu.optJSONObject("validators").optString("0").split(";")[0];
			pool.addAll(values(list));
			Collections.shuffle(pool, new Random((u.id + q).hashCode()));
		}
		for (String w : pool) if (r.size() < 3 && !w.equalsIgnoreCase(correct) && !r.contains(w)) r.add(w);
		return r;
	}

	JSONObject gameQuestion(User o, int q, String itemId) {
		String c = correct(o, q);
		JSONArray answers = new JSONArray().put(c);
		for (String w : wrongs(o, q, c)) answers.put(w);
		String text = question(q) == null ? title(q) : question(q).optString("game").replace("{name}", o.fName);
		return obj("question", text, "itemId", itemId, "qType", q, "answers", answers);
	}

	/** The person-card questions of o: up to four of the registration game questions. */
	JSONArray cardQuestions(User o, Item it, String qTypes) {
		List<Integer> order = new ArrayList<Integer>();
		for (String s : (qTypes == null ? "" : qTypes).split(",")) {
			try {
				order.add(Integer.parseInt(s.trim()));
			} catch (NumberFormatException e) {
				// not a qType
			}
		}
		for (int q : new int[] {5, 1, 2, 0, 3, 4}) if (!order.contains(q)) order.add(q);
		JSONArray r = new JSONArray();
		for (int q : order) if (r.length() < 4 && correct(o, q) != null) r.put(gameQuestion(o, q, it.id + ":" + q));
		return r;
	}

	/** Records v's answers ([qType, answer] pairs) to a card or question item; idempotent. */
	Play play(User v, Item it, List<Object[]> given) {
		Play p = it.plays.get(v.id);
		if (p != null) return p;
		User o = user(it.owner);
		p = new Play();
		p.player = v.id;
		p.date = now();
		for (Object[] g : given) {
			int q = (Integer) g[0];
			String c = correct(o, q), a = (String) g[1], mine = correct(v, q);
			if (c == null) continue;
			boolean right = c.equalsIgnoreCase(a.trim());
			p.total++;
			if (right) p.correct++;
			p.guesses.put(q, a);
			p.answers.put(obj("title", title(q), "description", title(q), "answer", a, "correctAnswer", c,
					"correct", right, "shared", mine != null && mine.equalsIgnoreCase(c), "itemId", it.id + ":" + q));
		}
		if (p.total == 0) throw new Fail("No answers to this card");
		p.title = "You got " + p.correct + " of " + p.total + " right";
		it.plays.put(v.id, p);
		news(o, 1, v, it.id, o.exploreId, name(v) + " played your " + (it.type == 1 ? "card: " : "question: ") + p.correct + " of " + p.total + " right");
		feedCard(o, 0, v, "Played your " + (it.type == 1 ? "card" : "question"), p.correct + " of " + p.total + " right");
		updateIntuition(v);
		feedCard(v, 3, null, "Who reads people best", "");
		return p;
	}

	private static final int[] BADGES = {5, 20, 50, 100};

	/** v's intuition card (share of right guesses) and badges for right guesses. */
	void updateIntuition(User v) {
		int right = 0, total = 0;
		for (Item it : items.values()) {
			Play p = it.plays.get(v.id);
			if (p != null) {
				right += p.correct;
				total += p.total;
			}
		}
		Item in = v.intuitionId == null ? null : items.get(v.intuitionId);
		if (in == null) {
			in = newItem(v, 4);
			v.intuitionId = in.id;
		}
		in.order = order();
		in.date = now();
		int pct = total == 0 ? 0 : Math.round(100f * right / total);
		in.title = "Your intuition";
		in.desc = "You read people right " + pct + "% of the time (" + total + " answers)";
		putAll(in.extra, "intuition", pct, "totalAnswers", total);
		while (v.badges < BADGES.length && right >= BADGES[v.badges]) {
			Item b = newItem(v, 10);
			b.title = "New badge";
			b.desc = BADGES[v.badges++] + " right answers!";
			putAll(b.extra, "badgeType", v.badges);
		}
	}

	static void putAll(JSONObject o, Object... kv) {
		try {
			for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	// ---- items -------------------------------------------------------------------------------

	Item newItem(User owner, int type) {
		Item it = new Item(nextId("I"), owner.id, type);
		it.order = order();
		it.date = now();
		items.put(it.id, it);
		return it;
	}

	/** Puts u's card of a type on top of u's feed, about what another member (or u, when null) did last. */
	void feedCard(User u, int type, User about, String subTitle, String desc) {
		if (u == null || u == about) return;
		Item it = u.cards.get(type) == null ? null : items.get(u.cards.get(type));
		if (it == null) {
			it = newItem(u, type);
			u.cards.put(type, it.id);
		}
		it.order = order();
		it.date = now();
		it.about = about == null ? null : about.id;
		it.title = about == null ? "Your league" : name(about);
		it.subTitle = subTitle;
		it.desc = desc;
	}

	/** Right answers of u over all games. */
	int hits(User u) {
		int n = 0;
		for (Item it : items.values()) n += it.plays.containsKey(u.id) ? it.plays.get(u.id).correct : 0;
		return n;
	}

	/** u and everyone who played the cards u played, most right answers first. */
	JSONArray league(User u) {
		List<User> who = new ArrayList<User>();
		who.add(u);
		for (Item it : items.values()) {
			for (String p : it.plays.containsKey(u.id) ? it.plays.keySet() : Collections.<String>emptySet()) if (!who.contains(user(p))) who.add(user(p));
		}
		Collections.sort(who, (a, b) -> hits(b) - hits(a));
		JSONArray r = new JSONArray();
		for (User m : who) r.put(obj("hits", hits(m), "obdarexId", m.id, "fName", m.fName));
		return r;
	}

	/** Creates o's person card (the item played by getExploreGame) once o is registered. */
	void ensureExplore(User o) {
		if (o.exploreId != null) return;
		Item it = newItem(o, 1);
		it.subTitle = "Play my card";
		o.exploreId = it.id;
	}

	/** Keeps one "add a question" card in u's feed, for the first catalogue question u hasn't answered. */
	void refreshAddQuestion(User u) {
		if (u.addQuestionId != null) items.remove(u.addQuestionId);
		u.addQuestionId = null;
		for (JSONObject q : questions.values()) {
			if (!u.answers.containsKey(q.optInt("qType"))) {
				Item it = newItem(u, 5);
				it.qType = q.optInt("qType");
				it.title = "Add a question";
				it.subTitle = q.optString("title");
				it.desc = q.optString("description");
				u.addQuestionId = it.id;
				return;
			}
		}
	}

	/** The question-game item (type 2) of u's answer to q, created on the first answer. */
	Item questionItem(User u, int q) {
		Item it = u.qItems.get(q) == null ? null : items.get(u.qItems.get(q));
		if (it == null) {
			it = newItem(u, 2);
			it.qType = q;
			u.qItems.put(q, it.id);
		}
		it.subTitle = title(q);
		it.desc = question(q) == null ? "" : question(q).optString("game").replace("{name}", u.fName);
		it.expired = false;
		return it;
	}

	long order(Item it, User v) {
		Long o = v.feedOrder.get(it.id);
		return o == null ? it.order : o;
	}

	/** Whether v's feed holds the item: feedType 1 = own items, else everyone's. */
	boolean visible(Item it, User v, boolean mine) {
		User o = user(it.owner);
		if (o == null || v.hidden.contains(it.id) || it.reports.contains(v.id)) return false;
		if (mine) return o == v && it.type != 8 && it.type != 5 && !v.cards.containsValue(it.id);
		if (o == v) return it.type != 1;
		if (blocked(v, o) || o.status != 4) return false;
		switch (it.type) {
			case 1:
			case 2: return !it.expired;
			case 6: return rel(v, o) == 6;
			case 9: return it.privacy == 1 || rel(v, o) == 6;
			default: return false;
		}
	}

	String word(Item it, int id) {
		if (id >= 1000 && it.words != null && id - 1000 < it.words.size()) return it.words.get(id - 1000);
		return listValue("bubbles", id);
	}

	/** The words offered on the bubble screen: an image post's own words, else the global ones. */
	JSONArray bubbleOptions(Item it) {
		JSONArray r = new JSONArray();
		if (it.words != null) {
			for (int i = 0; i < it.words.size(); i++) r.put(obj("id", 1000 + i, "name", it.words.get(i)));
			return r;
		}
		List<String> ids = new ArrayList<String>();
		if (it.type == 9) {
			JSONArray idx = lists.get("bubble_indexes");
			for (int i = 0; i < idx.length(); i++) {
				if ("photofeedback".equals(idx.optJSONObject(i).optString("key"))) {
					for (String s : idx.optJSONObject(i).optString("value").split(";")) ids.add(s.trim());
				}
			}
		}
		List<String> words = values("bubbles");
		for (int i = 0; i < words.size(); i++) {
			if (ids.isEmpty() || ids.contains(String.valueOf(i + 1))) r.put(obj("id", i + 1, "name", words.get(i)));
		}
		return r;
	}

	String words(Item it, long[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < b.length; i++) sb.append(sb.length() > 0 ? ", " : "").append(word(it, (int) b[i]));
		return sb.toString();
	}

	/** Bubble id => number of people who gave it, most given first. */
	static List<Map.Entry<Integer, Integer>> bubbleCounts(Item it) {
		Map<Integer, Integer> counts = new LinkedHashMap<Integer, Integer>();
		for (long[] b : it.bubbles.values()) {
			for (int i = 1; i < b.length; i++) {
				Integer n = counts.get((int) b[i]);
				counts.put((int) b[i], n == null ? 1 : n + 1);
			}
		}
		List<Map.Entry<Integer, Integer>> r = new ArrayList<Map.Entry<Integer, Integer>>(counts.entrySet());
		Collections.sort(r, (a, b) -> b.getValue() - a.getValue());
		return r;
	}

	JSONObject comment(Item it, String who, String content, long date) {
		User u = user(who);
		return obj("itemId", it.id, "obdarexId", who, "name", u == null ? "" : name(u), "content", content, "date", date);
	}

	/** A feed item as v sees it (FeedItem). */
	JSONObject itemView(Item it, User v) {
		User o = user(it.owner);
		Play p = it.plays.get(v.id);
		JSONObject content = obj("max", it.max, "qType", it.qType, "expired", it.expired);
		for (Iterator<String> k = it.extra.keys(); k.hasNext();) {
			String key = k.next();
			putAll(content, key, it.extra.opt(key));
		}
		if (it.qType >= 0 && question(it.qType) != null) {
			JSONObject cat = category(question(it.qType).optInt("cat"));
			putAll(content, "categoryId", cat.optInt("categoryId"), "colorScheme", cat.optInt("colorScheme"),
					"categoryName", cat.optString("categoryName"), "categoryImage", cat.optString("categoryImage"));
		}
		if (p != null) putAll(content, "answerStats", p.answers);
		if (it.type == 3) putAll(content, "league", league(o), "hits", hits(o));
		String about = it.about != null ? it.about : o.id;
		String title = it.title != null ? it.title : name(o);
		putAll(content, "imageTitle", title, "imageSubtitle", it.subTitle, "actionText",
				it.type == 1 || it.type == 2 ? "PLAY" : it.type == 9 ? "BUBBLE" : it.type == 5 ? "ADD" : "");

		JSONArray bubbles = new JSONArray(), bubblers = new JSONArray(), comments = new JSONArray(), games = new JSONArray();
		for (Map.Entry<Integer, Integer> e : bubbleCounts(it)) bubbles.put(obj("key", word(it, e.getKey()), "value", e.getValue()));
		List<String> who = new ArrayList<String>(it.bubbles.keySet());
		Collections.reverse(who);
		for (String b : who) if (bubblers.length() < 3) bubblers.put(comment(it, b, words(it, it.bubbles.get(b)), it.bubbles.get(b)[0]));
		for (int i = it.comments.size() - 1; i >= 0 && comments.length() < 3; i--) {
			Comment c = it.comments.get(i);
			comments.put(comment(it, c.author, c.content, c.date));
		}
		List<Play> plays = new ArrayList<Play>(it.plays.values());
		for (int i = plays.size() - 1; i >= 0 && games.length() < 3; i--) games.put(game(it, plays.get(i)));
		JSONObject feedbacks = obj("bubbles", bubbles, "bubblers", bubblers, "comments", comments, "games", games,
				"bubblesTotal", it.bubbles.size(), "commentsTotal", it.comments.size(), "gamesTotal", it.plays.size());

		return obj("itemId", it.id, "feedItemType", it.type, "orderId", order(it, v), "date", it.date,
				"title", title, "subTitle", it.subTitle, "description", it.type == 1 ? o.iAm : it.desc,
				"targetObdarexId", about, "fromObdarexId", about,
				"played", p != null || (it.type == 9 && it.bubbles.containsKey(v.id)),
				"itemContent", content, "itemFeedbacks", feedbacks);
	}

	JSONObject game(Item it, Play p) {
		return comment(it, p.player, p.correct + " of " + p.total + " right", p.date);
	}

	/** A person card or question game (PackCard) as v sees it. */
	JSONObject card(Item it, User v, String qTypes) {
		User o = user(it.owner);
		JSONObject c = obj("itemId", it.id, "obdarexId", o.id, "item_owner", o.id, "userFName", o.fName,
				"userLName", o.lName, "userImage", img(o, 400), "gender", o.gender, "friendshipStatus", rel(v, o),
				"registrationStatus", o.status, "expired", it.expired, "nextItemId", nextCard(v, it));
		Play p = it.plays.get(v.id);
		if (p != null) {
			putAll(c, "played", true, "obdarexAnswer", p.answers, "answers", p.answers, "title", p.title);
		} else if (it.type == 2) {
			if (correct(o, it.qType) == null) putAll(c, "expired", true);
			else putAll(c, "obdarexQuestion", gameQuestion(o, it.qType, it.id));
		} else {
			putAll(c, "obdarexQuestions", cardQuestions(o, it, qTypes));
		}
		return c;
	}

	/** The next person card v may play after the given one ("" when none). */
	String nextCard(User v, Item after) {
		for (User o : users.values()) {
			Item e = o.exploreId == null ? null : items.get(o.exploreId);
			if (e != null && e != after && o != v && o.status == 4 && !blocked(v, o) && !e.plays.containsKey(v.id)) return e.id;
		}
		return "";
	}

	// ---- what others think of a person -------------------------------------------------------

	/** Shares of the guesses others made about o per game question: [{key, value "42%", feedbackType}]. */
	JSONArray feedbackStats(User o, int onlyQType) {
		Map<Integer, Map<String, Integer>> byType = new TreeMap<Integer, Map<String, Integer>>();
		for (Item it : items.values()) {
			if (!it.owner.equals(o.id)) continue;
			for (Play p : it.plays.values()) {
				for (Map.Entry<Integer, String> g : p.guesses.entrySet()) {
					if (g.getKey() > 5 || (onlyQType >= 0 && g.getKey() != onlyQType)) continue;
					Map<String, Integer> m = byType.get(g.getKey());
					if (m == null) byType.put(g.getKey(), m = new LinkedHashMap<String, Integer>());
					Integer n = m.get(g.getValue());
					m.put(g.getValue(), n == null ? 1 : n + 1);
				}
			}
		}
		JSONArray r = new JSONArray();
		for (Map.Entry<Integer, Map<String, Integer>> t : byType.entrySet()) {
			int total = 0;
			for (int n : t.getValue().values()) total += n;
			for (Map.Entry<String, Integer> e : t.getValue().entrySet()) {
				r.put(obj("key", e.getKey(), "value", Math.round(100f * e.getValue() / total) + "%", "feedbackType", t.getKey()));
			}
		}
		return r;
	}

	/** Me / profile stats of o (GetMe, GetProfileStats). */
	JSONObject me(User o) {
		JSONArray cats = new JSONArray(), titles = new JSONArray(), bubbles = new JSONArray();
		JSONObject t = new JSONObject();
		for (JSONObject q : questions.values()) putAll(t, "qType" + q.optInt("qType"), q.optString("title"));
		titles.put(t);
		JSONArray catSeed = seed.optJSONArray("categories");
		for (int c = 0; c < catSeed.length(); c++) {
			JSONArray stats = new JSONArray();
			JSONArray qs = catSeed.optJSONObject(c).optJSONArray("questions");
			for (int i = 0; i < qs.length(); i++) {
				JSONArray s = feedbackStats(o, qs.optJSONObject(i).optInt("qType"));
				for (int j = 0; j < s.length(); j++) stats.put(s.opt(j));
			}
			if (stats.length() > 0) cats.put(putCat(category(c), "obdarexFeedbacks", stats));
		}
		Item e = o.exploreId == null ? null : items.get(o.exploreId);
		if (e != null) {
			for (Map.Entry<Integer, Integer> b : bubbleCounts(e)) {
				JSONArray who = new JSONArray();
				for (Map.Entry<String, long[]> by : e.bubbles.entrySet()) {
					for (int i = 1; i < by.getValue().length; i++) if (by.getValue()[i] == b.getKey()) who.put(name(user(by.getKey())));
				}
				String w = word(e, b.getKey());
				bubbles.put(obj("key", String.valueOf(b.getKey()), "value", w, "bubble", w, "total", String.valueOf(b.getValue()), "bubblers", who));
			}
		}
		int requests = 0;
		for (Contact c : o.contacts.values()) if (c.status == 3) requests++;
		boolean messages = false;
		for (Talk k : talks) messages |= k.to.equals(o.id) && !k.read;
		return obj("obdarexArchiveItems", new JSONArray(o.archive), "categoryFeedbacks", cats, "feedbackTitle", titles,
				"bubbleFeedbacks", bubbles, "contactRequests", requests, "messages", messages,
				"newFeedbacks", unwatched(o), "userImage", img(o, 400));
	}

	private static JSONObject putCat(JSONObject cat, String k, Object v) {
		putAll(cat, k, v);
		return cat;
	}

	/** How many people gave o feedback that o hasn't seen in GetMePerson yet. */
	int unwatched(User o) {
		int n = 0;
		for (JSONObject e : feedbackPeople(o).values()) if (!watched(o, e)) n++;
		return n;
	}

	static boolean watched(User o, JSONObject person) {
		Long seen = o.watched.get(person.optString("obdarexId"));
		return seen != null && seen >= person.optLong("date");
	}

	/** The people who played or bubbled o's items, latest first, with what they did (MePersonItem). */
	Map<String, JSONObject> feedbackPeople(User o) {
		Map<String, JSONObject> people = new HashMap<String, JSONObject>();
		for (Item it : items.values()) {
			if (!it.owner.equals(o.id)) continue;
			for (Play p : it.plays.values()) {
				JSONObject e = person(people, p.player, p.date);
				for (Map.Entry<Integer, String> g : p.guesses.entrySet()) {
					e.optJSONArray("obdarexFeedback").put(obj("key", g.getValue(), "value", correct(o, g.getKey()) != null
							&& g.getValue().equalsIgnoreCase(correct(o, g.getKey())) ? "100%" : "0%", "feedbackType", g.getKey()));
				}
			}
			if (it.type == 1) {
				for (Map.Entry<String, long[]> b : it.bubbles.entrySet()) {
					JSONObject e = person(people, b.getKey(), b.getValue()[0]);
					for (int i = 1; i < b.getValue().length; i++) e.optJSONArray("bubbles").put(b.getValue()[i]);
				}
			}
		}
		List<JSONObject> sorted = new ArrayList<JSONObject>(people.values());
		Collections.sort(sorted, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
		Map<String, JSONObject> r = new LinkedHashMap<String, JSONObject>();
		for (JSONObject e : sorted) {
			StringBuilder sb = new StringBuilder();
			JSONArray f = e.optJSONArray("obdarexFeedback"), b = e.optJSONArray("bubbles");
			for (int i = 0; i < f.length(); i++) sb.append(i == 0 ? "Thinks you're: " : ", ").append(f.optJSONObject(i).optString("key"));
			Item ex = o.exploreId == null ? null : items.get(o.exploreId);
			for (int i = 0; ex != null && i < b.length(); i++) {
				sb.append(i == 0 ? (sb.length() > 0 ? ". Bubbled you: " : "Bubbled you: ") : ", ").append(word(ex, b.optInt(i)));
			}
			putAll(e, "obdarexFeedbackSummary", sb.toString());
			r.put(e.optString("obdarexId"), e);
		}
		return r;
	}

	private JSONObject person(Map<String, JSONObject> people, String id, long date) {
		JSONObject e = people.get(id);
		if (e == null) {
			User u = user(id);
			people.put(id, e = obj("obdarexId", id, "fName", u.fName, "lName", u.lName, "userImage", img(u, 150),
					"obdarexFeedback", new JSONArray(), "bubbles", new JSONArray(), "date", 0L));
		}
		if (date > e.optLong("date")) putAll(e, "date", date);
		return e;
	}
}
