// Stand-in backend (see Server): start-up, sign-in, registration, device, profile, settings,
// own-questions and "me" endpoints.
package backend;

import static backend.State.obj;
import static backend.State.putAll;
import static backend.State.s;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Req;
import backend.State.Contact;
import backend.State.Item;
import backend.State.User;

final class Accounts {

	static void routes(Server s) {
		s.on("POST /WCFGlobal.svc/wakeUp", true, false, Accounts::wakeUp);
		s.on("POST /WCFGlobal.svc/getGlobals", true, false, Accounts::getGlobals);
		s.on("POST /WCFGlobal.svc/getCategories", true, false, r -> {
			JSONObject cats = new JSONObject();
			JSONArray all = categories(r.st, null);
			for (int i = 0; i < all.length(); i++) putAll(cats, String.valueOf(i), all.get(i));
			return obj("categories", cats);
		});
		s.on("POST /WCFUser.svc/userInit", true, false, Accounts::userInit);
		s.on("POST /WCFUser.svc/register", false, false, Accounts::register);
		s.on("POST /WCFUser.svc/setProfileImage", false, false, Accounts::setProfileImage);
		s.on("POST /WCFUser.svc/updateToken", false, false, r -> {
			if (!r.s("newToken").isEmpty()) r.me.fbToken = r.s("newToken");
			return obj();
		});
		s.on("POST /WCFUser.svc/setDeviceParams", false, false, r -> {
			r.me.deviceToken = r.s("deviceToken");
			r.me.device = r.s("device");
			return obj();
		});
		s.on("POST /users/me/location", false, false, r -> {
			JSONObject loc = r.b.optJSONObject("location");
			double lat = parse(s(loc, "lat")), lon = parse(s(loc, "long"));
			r.me.located = !(lat == 0 && lon == 0) && !Double.isNaN(lat + lon);
			r.me.lat = r.me.located ? lat : 0;
			r.me.lon = r.me.located ? lon : 0;
			return obj();
		});
		s.on("POST /WCFUser.svc/setNewsReceived", false, false, r -> {
			for (State.News n : r.me.news) n.delivered = true;
			return obj();
		});
		s.on("POST /WCFUser.svc/getUser", false, false, Accounts::getUser);
		s.on("POST /WCFObdarex.svc/getCustomBubbles", false, false, r -> r.st.seed.getJSONObject("customBubbles"));
		s.on("POST /WCFUser.svc/getSettings", false, false, Accounts::getSettings);
		s.on("POST /WCFUser.svc/setSettings", false, false, r -> {
			JSONObject item = r.b.optJSONObject("selectedSettingsItem");
			if (item == null) throw new State.Fail("Nothing to set");
			r.st.setAnswer(r.me, item.optInt("qType"), s(item, "answer"));
			return obj();
		});
		s.on("POST /WCFUser.svc/getMyQuestions", false, false, r -> obj("categoryQuestions", categories(r.st, r.me)));
		s.on("POST /WCFUser.svc/getQuestionData", false, false, Accounts::getQuestionData);
		s.on("POST /WCFUser.svc/setQuestionData", false, false, r -> {
			if (r.st.question(r.i("qType")) == null || r.s("answer").isEmpty()) throw new State.Fail("Nothing to save");
			Item it = answer(r.st, r.me, r.i("qType"), r.s("answer"), r.b.optJSONArray("wrongAnswers"));
			return obj("itemId", it.id, "isChallenge", r.b.optBoolean("shareOnFacebook"));
		});
		s.on("POST /WCFUser.svc/deleteQuestionData", false, false, r -> {
			int q = r.i("qType");
			r.me.answers.remove(q);
			r.me.wrong.remove(q);
			Item it = r.me.qItems.get(q) == null ? null : r.st.items.get(r.me.qItems.get(q));
			if (it != null) it.expired = true;
			r.st.refreshAddQuestion(r.me);
			return obj();
		});
		s.on("POST /WCFUser.svc/getProfile", false, false, r -> {
			User t = r.user("friendObdarexId");
			return t == null ? obj("obdarexId", "") : profile(r.st, r.me, t);
		});
		s.on("POST /WCFUser.svc/getProfileMore", false, false, Accounts::getProfileMore);
		s.on("POST /WCFUser.svc/getProfileStats", false, false, r -> r.st.me(r.user("friendObdarexId") == null ? r.me : r.user("friendObdarexId")));
		s.on("POST /WCFUser.svc/getMe", false, false, r -> r.st.me(r.me));
		s.on("POST /WCFUser.svc/getMePerson", false, false, Accounts::getMePerson);
	}

	/** The seed's members: registered with their answers, like a user of the app. */
	static void seedMembers(State st) throws IOException {
		JSONArray members = st.seed.optJSONArray("members");
		for (int i = 0; i < members.length(); i++) {
			JSONObject m = members.optJSONObject(i);
			User u = st.newUser(null);
			register(st, u, m.optJSONArray("register"));
			u.iAm = s(m, "iAm");
			u.selfBubbles = State.ints(m.optJSONArray("selfBubbles"));
			for (int j = 0; j < m.optJSONArray("interests").length(); j++) u.interests.add(m.optJSONArray("interests").optString(j));
			// a one-colour profile picture for each seeded member
			st.images.put("p-" + u.id + ".jpg", Server.picture(new java.awt.Color(0x3366cc + i * 0x202020), 200, "jpg"));
			u.located = true;
			u.lat = m.optDouble("lat");
			u.lon = m.optDouble("lon");
			JSONArray qs = m.optJSONArray("questions");
			for (int j = 0; j < qs.length(); j++) {
				answer(st, u, qs.optJSONObject(j).optInt("qType"), s(qs.optJSONObject(j), "answer"), qs.optJSONObject(j).optJSONArray("wrongAnswers"));
			}
		}
	}

	static JSONObject wakeUp(Req r) throws Exception {
		JSONArray hashes = new JSONArray();
		for (Map.Entry<String, String> h : r.st.hashes.entrySet()) hashes.put(obj("key", h.getKey(), "value", h.getValue()));
		JSONObject o = obj("baseUrl", r.st.root + "/api.v1", "hashes", hashes, "fb_scope", r.st.seed.optString("fbScope"),
				"profileUrl", r.st.root + "/img/p-[BID].jpg?w=[WIDTH]", "clearClientCache", false, "videoUrl", r.st.seed.optString("videoUrl"));
		if (!r.st.update.isEmpty()) {
			putAll(o, "messageContent", r.st.update, "messageHeader", "Update", "messageType", 1,
					"button_download", obj("title", "Update", "value", "market://details?id=com.lorlalia"),
					"button_skip", obj("title", "Later", "value", ""));
		}
		return o;
	}

	static JSONObject getGlobals(Req r) throws Exception {
		JSONArray want = r.b.optJSONArray("globalLists"), out = new JSONArray();
		for (int i = 0; want != null && i < want.length(); i++) {
			String name = want.optString(i);
			if (r.st.lists.containsKey(name)) {
				out.put(obj("listType", name, "hash", r.st.hashes.get(name), "listItems", r.st.lists.get(name)));
			}
		}
		return obj("globalLists", out);
	}

	static JSONObject userInit(Req r) throws Exception {
		String id = r.s("valId"), token = r.s("token");
		User u = null;
		if (r.i("loginType") == 0) {
			if (id.isEmpty()) throw new State.Denied();
			for (User f : r.st.users.values()) if (id.equals(f.fbId)) u = f;
			// A Facebook token can't be checked here: the first sign-in with an id creates the user.
			if (u == null) u = r.st.newUser(id);
			u.fbToken = token;
		} else {
			u = r.st.user(id);
			if (u == null || !u.token.equals(token)) throw new State.Denied();
		}
		u.device = r.s("device");
		boolean hasImage = r.st.images.containsKey("p-" + u.id + ".jpg");
		JSONArray items = new JSONArray();
		int missing = 0;
		JSONArray steps = r.st.seed.optJSONArray("registration");
		for (int i = 0; i < steps.length(); i++) {
			JSONObject step = new JSONObject(steps.optJSONObject(i).toString());
			int q = step.optInt("qType");
			if (u.status >= 3 && (q != 6 || hasImage)) continue;
			String def = q == 7 ? (u.fName.isEmpty() ? "" : u.fName + ";" + u.lName) : u.answers.containsKey(q) ? u.answers.get(q) : step.optString("defaultValue");
			putAll(step, "defaultValue", def);
			if (step.optBoolean("gameQuestion")) missing++;
			items.put(step);
		}
		return obj("registrationStatus", u.status, "obdarexId", u.id, "obdarexToken", u.token, "fName", u.fName,
				"lName", u.lName, "gender", u.gender, "userImage", hasImage ? r.st.img(u, 400) : "",
				"missingQuestions", missing, "registrationItems", items, "registrationCollectedItems", new JSONArray());
	}

	static JSONObject register(Req r) throws Exception {
		boolean first = r.me.exploreId == null;
		register(r.st, r.me, r.b.optJSONArray("selectedRegistrationItems"));
		// registered without a profile photo: TEMP (3) until setProfileImage
		if (!r.st.images.containsKey("p-" + r.me.id + ".jpg")) r.me.status = 3;
		if (first) {
			Item welcome = r.st.newItem(r.me, 8);
			welcome.title = "Welcome";
			welcome.desc = r.st.seed.optString("welcome");
			r.st.refreshAddQuestion(r.me);
		}
		return obj("registrationStatus", r.me.status);
	}

	/** Stores the answers [{qType, answer}] and makes u a registered member with a person card. */
	static void register(State st, User u, JSONArray answers) {
		for (int i = 0; answers != null && i < answers.length(); i++) {
			JSONObject a = answers.optJSONObject(i);
			if (a != null) st.setAnswer(u, a.optInt("qType"), s(a, "answer").trim());
		}
		u.status = 4;
		st.ensureExplore(u);
	}

	/** An answer from the questions screen: stored with its wrong answers, and played as a question item. */
	static Item answer(State st, User u, int q, String answer, JSONArray wrongs) {
		st.setAnswer(u, q, answer);
		String[] w = new String[wrongs == null ? 0 : Math.min(3, wrongs.length())];
		for (int i = 0; i < w.length; i++) w[i] = wrongs.isNull(i) ? "" : wrongs.optString(i);
		u.wrong.put(q, w);
		Item it = st.questionItem(u, q);
		it.order = st.order();
		it.date = st.now();
		Item add = u.addQuestionId == null ? null : st.items.get(u.addQuestionId);
		if (add != null && add.qType == q) st.refreshAddQuestion(u);
		return it;
	}

	static byte[] image(Req r) {
		try {
			byte[] img = Base64.getMimeDecoder().decode(r.s("fileContent"));
			if (img.length > 0) return img;
		} catch (IllegalArgumentException e) {
			// not base64
		}
		throw new State.Fail("No image");
	}

	static JSONObject setProfileImage(Req r) throws Exception {
		byte[] img = image(r);
		User u = r.me;
		String key = "p-" + u.id + ".jpg";
		long now = r.st.now();
		byte[] old = r.st.images.get(key);
		if (old != null) {
			// The replaced photo goes to the archive with what people did while it was shown.
			String ak = r.st.nextId("a-") + ".jpg";
			r.st.images.put(ak, old);
			int games = 0, bubbles = 0;
			Item e = u.exploreId == null ? null : r.st.items.get(u.exploreId);
			for (State.Play p : e == null ? new ArrayList<State.Play>() : e.plays.values()) if (p.date >= u.imageSince) games++;
			for (long[] b : e == null ? new ArrayList<long[]>() : e.bubbles.values()) if (b[0] >= u.imageSince) bubbles++;
			u.archive.add(obj("userImage", r.st.root + "/img/" + ak, "dateFrom", u.imageSince, "dateTo", now,
					"content", games + " games, " + bubbles + " bubbles"));
		}
		r.st.images.put(key, img);
		if (u.status == 3) u.status = 4;
		u.imageSince = now;
		if (u.status == 4 && old != null) {
			Item it = u.imageItemId == null ? null : r.st.items.get(u.imageItemId);
			if (it == null) {
				it = r.st.newItem(u, 6);
				it.subTitle = "New profile picture";
				u.imageItemId = it.id;
			}
			it.order = r.st.order();
			it.date = now;
		}
		return obj();
	}

	static JSONObject getUser(Req r) throws Exception {
		User t = r.user("obdarexId");
		if (t == null) return obj("errorCode", 3, "messageBody", "No such user", "user", new JSONObject());
		long birthday = 0;
		try {
			birthday = LocalDate.parse(answer(t, 5)).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
		} catch (Exception e) {
			// no birthday
		}
		return obj("user", obj("obdarexId", t.id, "fName", t.fName, "lName", t.lName, "country", answer(t, 1).split(";")[0],
				"gender", t.gender, "registrationStatus", t.status, "relationship", r.st.listId("relationship_status", answer(t, 2)),
				"friendshipStatus", State.rel(r.me, t), "profession", answer(t, 0), "birthday", birthday));
	}

	static String answer(User u, int q) {
		String a = u.answers.get(q);
		return a == null ? "" : a;
	}

	static JSONObject getSettings(Req r) throws Exception {
		User u = r.me;
		JSONArray self = new JSONArray();
		for (int id : u.selfBubbles) self.put(obj("id", id, "name", r.st.listValue("bubbles", id)));
		return obj("fName", u.fName, "lName", u.lName, "mail", u.mail, "gender", u.gender, "hometown", answer(u, 1),
				"iAm", u.iAm, "interests", new JSONArray(u.interests), "birthday", answer(u, 5).isEmpty() ? "" : answer(u, 5) + ";true",
				"selfBubbles", self, "profession", answer(u, 0), "relationship", r.st.listId("relationship_status", answer(u, 2)),
				"singerBand", answer(u, 3), "tvMovie", answer(u, 4), "exploreId", u.exploreId == null ? "" : u.exploreId);
	}

	/** The question catalogue by category, with "exist" = u answered it. */
	static JSONArray categories(State st, User u) {
		JSONArray out = new JSONArray(), cats = st.seed.optJSONArray("categories");
		for (int c = 0; c < cats.length(); c++) {
			JSONArray qs = new JSONArray(), seedQs = cats.optJSONObject(c).optJSONArray("questions");
			for (int i = 0; i < seedQs.length(); i++) {
				JSONObject q = seedQs.optJSONObject(i);
				qs.put(obj("qType", q.optInt("qType"), "title", q.optString("title"), "description", q.optString("description"),
						"exist", u != null && u.answers.containsKey(q.optInt("qType")), "order", i));
			}
			JSONObject cat = st.category(c);
			putAll(cat, "questions", qs);
			out.put(cat);
		}
		return out;
	}

	static JSONObject getQuestionData(Req r) throws Exception {
		int q = r.i("qType");
		JSONObject qu = r.st.question(q);
		if (qu == null) throw new State.Fail("No such question");
		String answer = answer(r.me, q), correct = r.st.correct(r.me, q);
		List<String> wrongs = correct == null ? new ArrayList<String>() : r.st.wrongs(r.me, q, correct);
		JSONObject o = r.st.category(qu.optInt("cat"));
		putAll(o, "qType", q, "title", qu.optString("title"), "description", qu.optString("description"),
				"hint", qu.optString("hint"), "wrongHint", qu.optString("wrongHint"), "answer", answer,
				"wrongAnswers", new JSONArray(wrongs), "itemId", r.me.qItems.containsKey(q) ? r.me.qItems.get(q) : "",
				"isChallenge", false, "questionStructure", obj("answerInputType", qu.optInt("input"),
						"answerValidations", State.validators(qu.optJSONObject("validators")),
						"wrongAnswerValidation", State.validators(qu.optJSONObject("wrongValidators"))));
		return o;
	}

	/** t's profile as v sees it (ObdarexProfile). */
	static JSONObject profile(State st, User v, User t) {
		Item e = t.exploreId == null ? null : st.items.get(t.exploreId);
		Contact mine = v.contacts.get(t.id);
		int state;
		if (t == v) state = 0;
		else if (mine != null && mine.blocked) state = 4;
		else if (t.status == 2) state = 5;
		else if (t.status != 4) state = 6;
		else if (e != null && (e.plays.containsKey(v.id) || e.bubbles.containsKey(v.id))) state = 0;
		else state = st.feedbackPeople(v).containsKey(t.id) ? 2 : 1;
		JSONArray given = new JSONArray();
		for (Map.Entry<Integer, Integer> b : e == null ? new ArrayList<Map.Entry<Integer, Integer>>() : State.bubbleCounts(e)) {
			given.put(obj("key", String.valueOf(b.getKey()), "value", b.getValue()));
		}
		return obj("obdarexId", t.id, "fName", t.fName, "lName", t.lName, "gender", t.gender, "exploreId", e == null ? "" : e.id,
				"profileViewState", state, "friendshipStatus", State.rel(v, t), "registrationStatus", t.status,
				"canTalk", State.rel(v, t) == 6, "alreadyInFeed", e != null && v.feedOrder.containsKey(e.id),
				"iAm", t.iAm, "interests", new JSONArray(t.interests), "bubbles", State.ints(t.selfBubbles),
				"bubbleFeedbacks", given, "obdarexFeedbacks", st.feedbackStats(t, -1), "birthday", answer(t, 5),
				"profession", answer(t, 0), "hometown", answer(t, 1), "relationship", st.listId("relationship_status", answer(t, 2)),
				"singerBand", answer(t, 3), "tvMovie", answer(t, 4), "relationStatus", mine != null && mine.blocked ? 8 : 0,
				"userImage", st.img(t, 400));
	}

	static JSONObject getProfileMore(Req r) throws Exception {
		User t = r.user("friendObdarexId") == null ? r.me : r.user("friendObdarexId");
		JSONArray out = new JSONArray(), cats = r.st.seed.optJSONArray("categories");
		for (int c = 0; c < cats.length(); c++) {
			JSONArray answers = new JSONArray(), qs = cats.optJSONObject(c).optJSONArray("questions");
			for (int i = 0; i < qs.length(); i++) {
				int q = qs.optJSONObject(i).optInt("qType");
				String text = q == 5 ? r.st.correct(t, q) : answer(t, q).replaceAll(";+", ", ").replaceAll(", $", "");
				if (text != null && !text.isEmpty()) answers.put(obj("title", qs.optJSONObject(i).optString("title"), "text", text, "qType", q));
			}
			if (answers.length() > 0) out.put(obj("icon", r.st.category(c).optString("categoryImage"), "answers", answers));
		}
		return obj("categories", out);
	}

	static JSONObject getMePerson(Req r) throws Exception {
		List<JSONObject> people = new ArrayList<JSONObject>(r.st.feedbackPeople(r.me).values());
		int unwatched = r.st.unwatched(r.me), from = Math.max(0, r.i("page")) * 10, requests = 0;
		JSONArray page = new JSONArray();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		for (int i = from; i < Math.min(from + 10, people.size()); i++) {
			JSONObject e = people.get(i);
			User u = r.st.user(e.optString("obdarexId"));
			int rel = State.rel(r.me, u);
			putAll(e, "dateFrom", fmt.format(new Date(e.optLong("date"))), "watched", State.watched(r.me, e), "comment", "",
					"personAction", rel == 2 ? 1 : rel == 3 ? 3 : rel == 6 ? 5 : rel == 1 ? 4 : rel == 8 ? 0 : 2);
			r.me.watched.put(u.id, e.optLong("date"));
			page.put(e);
		}
		for (Contact c : r.me.contacts.values()) if (c.status == 3) requests++;
		return obj("mePersonItems", page, "contactRequests", requests, "newFeedbacks", unwatched, "userImage", r.st.img(r.me, 400));
	}

	static double parse(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}
}
