// Stand-in backend (see Server): feed, items, image posts, games, bubbles, comments, invites and
// share images.
package backend;

import static backend.State.obj;
import static backend.State.putAll;
import static backend.State.s;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server.Req;
import backend.State.Item;
import backend.State.Play;
import backend.State.User;

final class Feed {

	static void routes(Server s) {
		s.on("POST /WCFUser.svc/getFeed", false, false, Feed::getFeed);
		s.on("POST /WCFUser.svc/getFeedItem", false, false, r -> obj("feedItem", r.st.itemView(seen(r), r.me)));
		s.on("POST /WCFObdarex.svc/deletePost", false, false, r -> {
			Item it = r.item("itemId");
			if (r.i("deletePostType") == 1) it.reports.add(r.me.id);
			else if (it.owner.equals(r.me.id) && it.type != 1) r.st.items.remove(it.id);
			else r.me.hidden.add(it.id);
			return obj();
		});
		s.on("POST /WCFObdarex.svc/addExploreToFeed", false, false, Feed::addToFeed);
		s.on("POST /WCFObdarex.svc/addObdarexCard", false, false, Feed::addToFeed);
		s.on("GET /global/postoptions", true, false, r -> obj("options", r.st.seed.optJSONArray("postOptions")));
		s.on("POST /WCFObdarex.svc/setImagePost", false, true, Feed::setImagePost);
		s.on("POST /WCFObdarex.svc/getExploreGame", false, false, r -> r.st.card(game(r), r.me, r.s("qTypes")));
		s.on("POST /WCFObdarex.svc/getQuestionGame", false, false, r -> r.st.card(game(r), r.me, null));
		s.on("POST /WCFObdarex.svc/setExploreGame", false, false, Feed::setExploreGame);
		s.on("POST /WCFObdarex.svc/setQuestionGame", false, false, Feed::setQuestionGame);
		s.on("POST /WCFObdarex.svc/getItemBubbles", false, false, Feed::getItemBubbles);
		s.on("POST /WCFObdarex.svc/getMyItemBubbles", false, false, Feed::getMyItemBubbles);
		s.on("POST /WCFObdarex.svc/setItemBubbles", false, false, r -> {
			bubble(r.st, r.me, seen(r), State.ints(r.b.optJSONArray("bubbles")));
			return obj();
		});
		s.on("POST /WCFUser.svc/setBubble", false, false, r -> {
			User t = r.user("friendValId");
			if (t == null || t.exploreId == null) throw new State.Fail("No card to bubble");
			return obj("bubblingDate", bubble(r.st, r.me, r.st.items.get(t.exploreId), State.ints(r.b.optJSONArray("bubbles"))));
		});
		s.on("POST /WCFObdarex.svc/getItemComments", false, false, r -> {
			Item it = seen(r);
			JSONArray out = new JSONArray();
			for (State.Comment c : it.comments) out.put(r.st.comment(it, c.author, c.content, c.date));
			return obj("comments", out);
		});
		s.on("POST /WCFObdarex.svc/setItemComment", false, true, Feed::setItemComment);
		s.on("POST /WCFObdarex.svc/getItemGames", false, false, Feed::getItemGames);
		s.on("POST /WCFObdarex.svc/invite", false, true, Feed::invite);
		s.on("POST /WCFObdarex.svc/setFBInvite", false, true, Feed::invite);
		s.on("POST /WCFObdarex.svc/setImageShare", false, false, r -> {
			r.st.images.put("share-" + r.s("itemId") + ".jpg", Accounts.image(r));
			return obj("shareUrl", shareUrl(r));
		});
		s.on("POST /WCFObdarex.svc/isImageShareUrlExist", false, false, r -> obj("shareUrl", shareUrl(r)));
		s.on("POST /WCFObdarex.svc/getShareUrl", false, false, r -> obj("imageUrl", shareUrl(r)));
	}

	/** The item named by itemId, unless its owner and the caller block each other. */
	static Item seen(Req r) {
		Item it = r.item("itemId");
		if (State.blocked(r.me, r.st.user(it.owner))) throw new State.Fail("No such item");
		return it;
	}

	static Item game(Req r) {
		Item it = seen(r);
		if (it.type != 1 && it.type != 2) throw new State.Fail("Not a game");
		return it;
	}

	static JSONObject getFeed(Req r) throws Exception {
		boolean mine = r.i("feedType") == 1;
		long before = r.b.optBoolean("older") && !r.s("orderId").isEmpty() ? Long.parseLong(r.s("orderId")) : Long.MAX_VALUE;
		List<Item> list = new ArrayList<Item>();
		for (Item it : r.st.items.values()) if (r.st.visible(it, r.me, mine) && r.st.order(it, r.me) < before) list.add(it);
		Collections.sort(list, (a, b) -> Long.compare(r.st.order(b, r.me), r.st.order(a, r.me)));
		JSONArray out = new JSONArray();
		for (int i = 0; i < Math.min(20, list.size()); i++) out.put(r.st.itemView(list.get(i), r.me));
		return obj("feedItems", out);
	}

	/** Puts a person's card at the top of the caller's feed. */
	static JSONObject addToFeed(Req r) throws Exception {
		User t = r.user("personObdarexId");
		if (t == null || t.exploreId == null) throw new State.Fail("No such card");
		r.me.feedOrder.put(t.exploreId, r.st.order());
		return obj();
	}

	static JSONObject setImagePost(Req r) throws Exception {
		byte[] img = Accounts.image(r);
		Item it = r.st.newItem(r.me, 9);
		JSONArray options = r.st.seed.optJSONArray("postOptions");
		for (int i = 0; i < options.length(); i++) {
			if (options.optJSONObject(i).optString("id").equals(r.s("oid"))) {
				it.subTitle = options.optJSONObject(i).optString("name");
				it.max = options.optJSONObject(i).optInt("max", 5);
			}
		}
		it.desc = r.s("question");
		it.privacy = r.i("privacy");
		JSONArray words = r.b.optJSONArray("answersCollection");
		for (int i = 0; words != null && i < words.length(); i++) {
			if (it.words == null) it.words = new ArrayList<String>();
			if (!words.optString(i).trim().isEmpty()) it.words.add(words.optString(i).trim());
		}
		r.st.images.put("post-" + it.id + ".jpg", img);
		putAll(it.extra, "imageUrl", r.st.root + "/img/post-" + it.id + ".jpg");
		return obj("itemId", it.id);
	}

	static JSONObject setExploreGame(Req r) throws Exception {
		Item it = game(r);
		if (it.owner.equals(r.me.id)) throw new State.Fail("That's your own card");
		List<Object[]> given = new ArrayList<Object[]>();
		JSONArray answers = r.b.optJSONArray("obdarexAnswers");
		for (int i = 0; answers != null && i < answers.length(); i++) {
			String q = s(answers.optJSONObject(i), "itemId");
			try {
				given.add(new Object[] {Integer.parseInt(q.substring(q.lastIndexOf(':') + 1)), s(answers.optJSONObject(i), "answer")});
			} catch (NumberFormatException e) {
				// a question id of another card
			}
		}
		Play p = r.st.play(r.me, it, given);
		return obj("feedItem", r.st.itemView(it, r.me), "answers", p.answers, "title", p.title);
	}

	static JSONObject setQuestionGame(Req r) throws Exception {
		Item it = game(r);
		User o = r.st.user(it.owner);
		if (o == r.me) throw new State.Fail("That's your own question");
		int q = it.type == 2 ? it.qType : -1;
		if (q < 0 || r.st.correct(o, q) == null) throw new State.Fail("This question has expired");
		List<Object[]> given = new ArrayList<Object[]>();
		given.add(new Object[] {q, r.s("answer")});
		Play p = r.st.play(r.me, it, given);
		JSONObject res = new JSONObject(p.answers.getJSONObject(0).toString());
		putAll(res, "itemId", it.id, "feedItem", r.st.itemView(it, r.me));
		return res;
	}

	static JSONObject getItemBubbles(Req r) throws Exception {
		Item it = seen(r);
		JSONArray bubbles = new JSONArray(), mine = new JSONArray();
		List<Map.Entry<String, long[]>> by = new ArrayList<Map.Entry<String, long[]>>(it.bubbles.entrySet());
		Collections.reverse(by);
		for (Map.Entry<String, long[]> b : by) {
			User u = r.st.user(b.getKey());
			bubbles.put(obj("obdarexId", u.id, "name", State.name(u), "content", r.st.words(it, b.getValue()), "date", b.getValue()[0],
					"bubblers", new JSONArray()));
		}
		int[] ids;
		if (it.type == 1 && it.owner.equals(r.me.id)) {
			ids = r.me.selfBubbles;
		} else {
			long[] b = it.bubbles.containsKey(r.me.id) ? it.bubbles.get(r.me.id) : new long[1];
			ids = new int[b.length - 1];
			for (int i = 1; i < b.length; i++) ids[i - 1] = (int) b[i];
		}
		for (int id : ids) mine.put(obj("id", id, "name", r.st.word(it, id)));
		return obj("itemType", it.type, "bubbles", bubbles, "bubbleItems", mine, "bubbleOptions", r.st.bubbleOptions(it));
	}

	static JSONObject getMyItemBubbles(Req r) throws Exception {
		Item it = seen(r);
		JSONArray out = new JSONArray();
		for (Map.Entry<Integer, Integer> e : State.bubbleCounts(it)) {
			JSONArray who = new JSONArray();
			for (Map.Entry<String, long[]> b : it.bubbles.entrySet()) {
				for (int i = 1; i < b.getValue().length; i++) if (b.getValue()[i] == e.getKey()) who.put(State.name(r.st.user(b.getKey())));
			}
			String w = r.st.word(it, e.getKey());
			out.put(obj("bubbleId", e.getKey(), "bubbleName", w, "bubble", w, "total", String.valueOf(e.getValue()), "bubblers", who));
		}
		return obj("questionTitle", it.desc.isEmpty() ? it.subTitle : it.desc, "bubbles", out);
	}

	/** Replaces v's bubbles on an item (on one's own card: one's self bubbles); returns the date. */
	static long bubble(State st, User v, Item it, int[] ids) {
		User o = st.user(it.owner);
		long now = st.now();
		if (o == v && it.type == 1) {
			v.selfBubbles = ids;
			return now;
		}
		int n = Math.min(ids.length, it.max > 0 ? it.max : 5);
		it.bubbles.remove(v.id);
		if (n > 0) {
			long[] b = new long[n + 1];
			b[0] = now;
			for (int i = 0; i < n; i++) b[i + 1] = ids[i];
			it.bubbles.put(v.id, b);
			st.news(o, 0, v, it.id, o.exploreId, State.name(v) + " bubbled " + (it.type == 1 ? "you" : "your post") + ": " + st.words(it, b));
			st.feedCard(o, 0, v, "Bubbled " + (it.type == 1 ? "you" : "your post"), st.words(it, b));
		}
		if (it.type == 1) {
			State.Contact c = st.contact(v, o.id);
			c.bubbles = java.util.Arrays.copyOf(ids, n);
			c.bubblingDate = now;
		}
		return now;
	}

	static JSONObject setItemComment(Req r) throws Exception {
		Item it = seen(r);
		if (r.s("comment").trim().isEmpty()) throw new State.Fail("Empty comment");
		State.Comment c = new State.Comment();
		c.author = r.me.id;
		c.content = r.s("comment");
		c.date = r.st.now();
		it.comments.add(c);
		User o = r.st.user(it.owner);
		r.st.news(o, 10, r.me, it.id, o.exploreId, State.name(r.me) + " commented: " + c.content);
		r.st.feedCard(o, 7, r.me, "Commented on your post", c.content);
		return obj();
	}

	static JSONObject getItemGames(Req r) throws Exception {
		Item it = seen(r);
		long upTo = 0;
		try {
			upTo = Long.parseLong(r.s("date"));
		} catch (NumberFormatException e) {
			// "0" or nothing: the newest
		}
		List<Play> plays = new ArrayList<Play>(it.plays.values());
		Collections.reverse(plays);
		JSONArray out = new JSONArray();
		for (Play p : plays) if ((upTo <= 0 || p.date <= upTo) && out.length() < 20) out.put(r.st.game(it, p));
		return obj("games", out);
	}

	/** A game invite (news type 13, in gameInvites) to play the caller's card. */
	static JSONObject invite(Req r) throws Exception {
		User t = r.user("personObdarexId");
		if (t == null) throw new State.Fail("No such person");
		String text = r.s("inviteMessage").isEmpty() ? State.name(r.me) + " invites you to play their card" : r.s("inviteMessage");
		r.st.news(t, 13, r.me, null, r.me.exploreId, text);
		return obj();
	}

	static String shareUrl(Req r) {
		String key = "share-" + r.s("itemId") + ".jpg";
		return r.st.images.containsKey(key) ? r.st.root + "/img/" + key : "";
	}
}
