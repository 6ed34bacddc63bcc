// Stand-in backend (see Server): contacts, friendship requests, blocking, talk (messages), news,
// people filters and search, networks.
package backend;

import static backend.State.obj;
import static backend.State.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Req;
import backend.State.Contact;
import backend.State.News;
import backend.State.Talk;
import backend.State.User;

final class Social {

	static void routes(Server s) {
		s.on("POST /WCFUser.svc/getContacts", false, false, Social::getContacts);
		s.on("POST /WCFUser.svc/setContacts", false, false, r -> {
			JSONArray in = r.b.optJSONArray("contacts");
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject c = in.optJSONObject(i);
				String local = s(c, "localId").replaceAll("[^0-9]", "");
				if (local.isEmpty()) continue;
				Contact row = r.st.contact(r.me, "BR02" + local);
				row.source = 2;
				row.localId = local;
				row.fName = s(c, "fName");
				row.lName = s(c, "lName");
				if (row.status == 0) row.status = 1;
			}
			return obj();
		});
		s.on("POST /WCFUser.svc/getContactRequests", false, false, Social::getContactRequests);
		s.on("POST /WCFUser.svc/setFriendshipStatus", false, false, Social::setFriendshipStatus);
		s.on("POST /WCFUser.svc/deleteSuggestion", false, false, r -> {
			r.me.deletedSuggestions.add(r.s("friendObdarexId"));
			return obj();
		});
		s.on("POST /WCFUser.svc/getBlockedContacts", false, false, r -> {
			JSONArray out = new JSONArray();
			for (Contact c : r.me.contacts.values()) if (c.blocked) out.put(contact(r.st, r.me, c));
			return obj("contacts", out);
		});
		s.on("POST /WCFUser.svc/setBlockedContact", false, false, r -> {
			if (r.s("friendObdarexId").isEmpty() || r.s("friendObdarexId").equals(r.me.id)) throw new State.Fail("Nobody to block");
			Contact c = r.st.contact(r.me, r.s("friendObdarexId"));
			if (r.b.optBoolean("block") && !c.blocked) {
				c.preBlock = c.status;
				c.status = 8;
				c.blocked = true;
			} else if (!r.b.optBoolean("block") && c.blocked) {
				c.status = c.preBlock;
				c.blocked = false;
			}
			return obj();
		});
		s.on("POST /WCFTalk.svc/getInbox", false, false, Social::getInbox);
		s.on("POST /WCFTalk.svc/getTalks", false, false, Social::getTalks);
		s.on("POST /WCFTalk.svc/setTalk", false, true, Social::setTalk);
		s.on("GET /users/me/news", false, false, Social::getNews);
		s.on("POST /users/me/news/*", false, false, r -> {
			news(r).viewed = true;
			return obj();
		});
		s.on("DELETE /users/me/news/*", false, false, r -> {
			r.me.news.remove(news(r));
			return obj();
		});
		s.on("GET /users/me/filters", false, false, r -> obj("filters", r.me.filters != null ? r.me.filters : r.st.seed.optJSONArray("filters")));
		s.on("POST /users/me/filters", false, false, r -> {
			if (r.b.optJSONArray("filters") != null) r.me.filters = r.b.optJSONArray("filters");
			r.me.query = r.s("query");
			r.me.searchPage = 0;
			return obj();
		});
		s.on("GET /items/search", false, false, Social::search);
		s.on("GET /users/me/networks", false, false, r -> obj("networks", obj("offered", r.st.seed.optJSONArray("networks"),
				"mine", new JSONArray(r.me.myNetworks))));
		s.on("PUT /users/me/networks", false, false, r -> {
			if (r.s("uid").isEmpty()) throw new State.Fail("Nobody to add");
			List<String> offered = new ArrayList<String>();
			for (int i = 0; i < r.st.seed.optJSONArray("networks").length(); i++) offered.add(r.st.seed.optJSONArray("networks").optString(i));
			for (String n : r.s("networks").split(",")) {
				String tag = "#" + n.trim().replaceFirst("^#", "");
				if (tag.length() < 2) continue;
				if (!r.me.networks.containsKey(tag)) r.me.networks.put(tag, new HashSet<String>());
				r.me.networks.get(tag).add(r.s("uid"));
				if (!offered.contains(tag) && !r.me.myNetworks.contains(tag)) r.me.myNetworks.add(tag);
			}
			Contact c = r.me.contacts.get(r.s("uid"));
			if (c != null) c.ver = r.st.order();
			// Tagging someone invites them to play (a request to connect), or approves their request.
			User t = r.user("uid");
			if (t != null && t != r.me && State.rel(r.me, t) != 6) relate(r.st, r.me, t, 2, 13, " invited you to play");
			return obj();
		});
	}

	/** A contact row as the owner sees it (Contact). */
	static JSONObject contact(State st, User owner, Contact c) {
		User u = st.user(c.id);
		JSONArray nets = new JSONArray();
		for (Map.Entry<String, Set<String>> n : owner.networks.entrySet()) if (n.getValue().contains(c.id)) nets.put(n.getKey());
		return obj("obdarexId", c.id, "fName", u != null ? u.fName : c.fName, "lName", u != null ? u.lName : c.lName,
				"facebookId", u != null && u.fbId != null ? u.fbId : "", "userImage", u != null ? st.img(u, 150) : "",
				"localId", c.localId, "friendshipStatus", c.status, "contactSource", c.source, "bubbles", State.ints(c.bubbles),
				"networks", nets, "bubblingDate", c.bubblingDate, "blocked", c.blocked);
	}

	/** The rows changed since the Hash the client got last time (all without one). */
	static JSONObject getContacts(Req r) throws Exception {
		int source = r.i("contactSource");
		long since = number(r.s("Hash")), last = since;
		JSONArray out = new JSONArray();
		for (Contact c : r.me.contacts.values()) {
			if ((source == 0 || c.source == source) && c.ver > since) {
				out.put(contact(r.st, r.me, c));
				last = Math.max(last, c.ver);
			}
		}
		return obj("Hash", String.valueOf(last), "contacts", out);
	}

	static JSONObject getContactRequests(Req r) throws Exception {
		List<Contact> pending = new ArrayList<Contact>();
		for (Contact c : r.me.contacts.values()) if (c.status == 3 && r.st.user(c.id) != null) pending.add(c);
		Collections.sort(pending, (a, b) -> Long.compare(a.ver, b.ver));
		JSONArray open = new JSONArray(), suggestions = new JSONArray();
		for (Contact c : pending) {
			User u = r.st.user(c.id);
			open.put(obj("obdarexId", u.id, "fName", u.fName, "lName", u.lName, "isNew", c.ver > r.me.requestsSeen));
		}
		// People I may know: those who gave me feedback first, then other members; sent last-first.
		List<User> may = new ArrayList<User>();
		for (String id : r.st.feedbackPeople(r.me).keySet()) may.add(r.st.user(id));
		for (User u : r.st.users.values()) if (!may.contains(u)) may.add(u);
		for (User u : may) {
			if (u != r.me && u.status == 4 && State.rel(r.me, u) == 0 && !State.blocked(r.me, u)
					&& !r.me.deletedSuggestions.contains(u.id) && suggestions.length() < 10) {
				suggestions.put(obj("obdarexId", u.id, "fName", u.fName, "lName", u.lName, "isNew", false));
			}
		}
		JSONArray reversed = new JSONArray();
		for (int i = suggestions.length() - 1; i >= 0; i--) reversed.put(suggestions.opt(i));
		r.me.requestsSeen = r.st.order();
		return obj("openRequests", open, "suggestions", reversed);
	}

	static JSONObject setFriendshipStatus(Req r) throws Exception {
		User t = r.user("friendObdarexId");
		if (t == null || t == r.me) throw new State.Fail("No such person");
		relate(r.st, r.me, t, r.i("friendshipStatus"), 3, " wants to connect with you");
		return obj();
	}

	/** me's action toward t: 2 asks (t gets news of requestType), 6 approves, 5 declines. */
	static void relate(State st, User me, User t, int action, int requestType, String request) {
		Contact mine = st.contact(me, t.id), theirs = st.contact(t, me.id);
		// Approving with no request pending is asking; asking someone who asked me is approving.
		if (action == 6 && mine.status != 3) action = 2;
		if (action == 2 && mine.status == 3) action = 6;
		if (action == 2 && mine.status != 6) {
			mine.status = 2;
			theirs.status = 3;
			st.news(t, requestType, me, null, me.exploreId, State.name(me) + request);
		} else if (action == 6) {
			mine.status = 6;
			theirs.status = 6;
			st.news(t, 4, me, null, me.exploreId, State.name(me) + " accepted your request");
		} else if (action == 5) {
			mine.status = 5;
			theirs.status = 4;
		} else if (action != 2) {
			throw new State.Fail("Unknown friendship action");
		}
	}

	static JSONObject getInbox(Req r) throws Exception {
		long since = number(r.s("Hash"));
		Map<String, Talk> latest = new LinkedHashMap<String, Talk>();
		Set<String> unread = new HashSet<String>();
		for (Talk t : r.st.talks) {
			String other = t.from.equals(r.me.id) ? t.to : t.to.equals(r.me.id) ? t.from : null;
			if (other == null || State.blocked(r.me, r.st.user(other))) continue;
			latest.remove(other);
			latest.put(other, t);
			if (t.to.equals(r.me.id) && !t.read) unread.add(other);
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<String, Talk> e : latest.entrySet()) {
			Talk t = e.getValue();
			User u = r.st.user(e.getKey());
			if (t.date > since) {
				out.put(obj("talkDate", t.date, "friendObdarexId", u.id, "oldFriendObdarexId", u.id, "userFName", u.fName,
						"userLName", u.lName, "talkContent", t.content, "send", t.from.equals(r.me.id), "talkType", t.type,
						"isNew", unread.contains(u.id)));
			}
		}
		return obj("inboxItems", out);
	}

	/** The talks with a friend after the given talk date (the client sends a date as talkId). */
	static JSONObject getTalks(Req r) throws Exception {
		String friend = r.s("friendObdarexId");
		long since = number(r.s("talkId"));
		JSONArray out = new JSONArray();
		for (Talk t : r.st.talks) {
			boolean mine = t.from.equals(r.me.id) && t.to.equals(friend), theirs = t.from.equals(friend) && t.to.equals(r.me.id);
			if ((mine || theirs) && t.date > since) {
				JSONObject j = obj("talkId", t.id, "talkDate", t.date, "talkContent", t.content, "send", mine, "talkType", t.type, "to", t.to);
				if (t.ref != null) State.putAll(j, "reference", t.ref);
				out.put(j);
				if (theirs) t.read = true;
			}
		}
		return obj("talkItems", out);
	}

	static JSONObject setTalk(Req r) throws Exception {
		User f = r.user("friendObdarexId");
		if (f == null || f == r.me || State.blocked(r.me, f)) throw new State.Fail("Can't talk to this person");
		Talk t = new Talk();
		t.id = r.st.nextId("T");
		t.from = r.me.id;
		t.to = f.id;
		t.content = r.s("talkContent");
		t.type = r.i("talkType");
		t.date = r.st.now();
		JSONArray bubbles = r.b.optJSONArray("bubbles");
		if (!r.s("obdarexFeedbackSummary").isEmpty() || bubbles != null) {
			t.ref = obj("title", "Your feedback", "description", r.s("obdarexFeedbackSummary"), "bubbles", bubbles == null ? new JSONArray() : bubbles);
		}
		r.st.talks.add(t);
		r.st.news(f, 2, r.me, null, r.me.exploreId, State.name(r.me) + ": " + t.content);
		return obj("talkId", t.id, "talkDate", t.date);
	}

	static JSONObject getNews(Req r) throws Exception {
		JSONArray news = new JSONArray(), invites = new JSONArray();
		boolean newNews = false, newInvites = false;
		for (News n : r.me.news) {
			JSONObject j = obj("newsId", n.id, "newsType", n.type, "obdarexId", n.actor, "exploreId", n.exploreId,
					"feedItemId", n.itemId, "content", n.content, "dateFrom", n.date, "viewed", n.viewed);
			(n.type == 13 ? invites : news).put(j);
			if (n.type == 13) newInvites |= !n.viewed;
			else newNews |= !n.viewed;
		}
		return obj("news", news, "gameInvites", invites, "showNews", newNews || !newInvites);
	}

	static News news(Req r) {
		for (News n : r.me.news) if (n.id.equals(r.tail)) return n;
		throw new State.Fail("No such news");
	}

	/** The saved query's matches, 10 at a time: next=0 the first page, next=1 the following one. */
	static JSONObject search(Req r) throws Exception {
		User me = r.me;
		me.searchPage = "1".equals(r.s("next")) ? me.searchPage + 1 : 0;
		Map<String, String> terms = new LinkedHashMap<String, String>();
		for (String kv : me.query.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) terms.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
		}
		List<User> found = new ArrayList<User>();
		for (User u : r.st.users.values()) {
			if (u != me && u.status == 4 && u.exploreId != null && !State.blocked(me, u) && matches(me, u, terms)) found.add(u);
		}
		if (terms.containsKey("proximity")) Collections.sort(found, (a, b) -> Double.compare(km(me, a), km(me, b)));
		else Collections.sort(found, (a, b) -> Long.compare(r.st.items.get(b.exploreId).order, r.st.items.get(a.exploreId).order));
		int from = me.searchPage * 10;
		if (from >= found.size()) me.searchPage = from = 0;
		JSONArray out = new JSONArray();
		for (int i = from; i < Math.min(from + 10, found.size()); i++) out.put(r.st.itemView(r.st.items.get(found.get(i).exploreId), me));
		return obj("items", out);
	}

	private static boolean matches(User me, User u, Map<String, String> terms) {
		for (Iterator<Map.Entry<String, String>> it = terms.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> t = it.next();
			String v = t.getValue().toLowerCase();
			switch (t.getKey()) {
				case "gender":
					if (!String.valueOf(u.gender).equals(v)) return false;
					break;
				case "age":
					String[] range = v.split("-");
					int age = State.age(Accounts.answer(u, 5));
					if (age < 0 || age < number(range[0]) || (range.length > 1 && age > number(range[1]))) return false;
					break;
				case "proximity":
					if (km(me, u) > Accounts.parse(v)) return false;
					break;
				case "hometown": if (!Accounts.answer(u, 1).toLowerCase().contains(v)) return false; break;
				case "profession": if (!Accounts.answer(u, 0).toLowerCase().contains(v)) return false; break;
				case "singerBand": if (!Accounts.answer(u, 3).toLowerCase().contains(v)) return false; break;
				case "tvMovie": if (!Accounts.answer(u, 4).toLowerCase().contains(v)) return false; break;
				default: break;
			}
		}
		return true;
	}

	/** Great-circle distance in km; unknown locations are infinitely far. */
	static double km(User a, User b) {
		if (!a.located || !b.located) return Double.MAX_VALUE;
		double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(h));
	}

	static long number(String s) {
		try {
			return (long) Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
