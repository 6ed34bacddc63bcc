package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.api.data.FeedItem;
import com.obdarex.ui.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The feed's jobs (issue 9), each driven from the app's start through the feed's own views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

	private AppHost host;
	private JSONObject me;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		me = member("300", "Noa;Levi", "Pilot");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void browseFeedPagesAndRefreshes() throws Exception {
		// one card of each type: others play, comment, post, change their photo; I play two cards
		JSONObject fan = member("301", "Ben;Cohen", "Chef"), friend = member("302", "Tal;Mor", "Nurse");
		for (int i = 0; i < 4; i++) play(me, exploreId(member("31" + i, "Guest;No" + i, "Baker")), i < 3);
		play(fan, exploreId(me), true);
		call(fan, "/WCFObdarex.svc/setItemComment", "itemId", exploreId(me), "comment", "Nice card");
		call(fan, "/WCFObdarex.svc/setImagePost", "fileContent", jpeg(), "privacy", 1, "question", "Beach or hills?", "oid", "2");
		call(friend, "/WCFUser.svc/setFriendshipStatus", "friendObdarexId", id(me), "friendshipStatus", 2);
		call(me, "/WCFUser.svc/setFriendshipStatus", "friendObdarexId", id(friend), "friendshipStatus", 6);
		call(friend, "/WCFUser.svc/setProfileImage", "fileContent", jpeg());

		ListView list = openFeed();
		assertEquals(20, list.getAdapter().getCount() - 2);
		list.setSelection(list.getCount() - 1);
		host.waitUntil(() -> items(list).size() > 20, "the older page");
		Set<Integer> types = new TreeSet<Integer>();
		for (FeedItem it : items(list)) types.add(it.getType());
		assertEquals("[0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10]", types.toString());

		// a short pull only collapses the header; a long one reloads, as does the "new posts" pill
		list.setSelection(0);
		host.run(300);
		String late = id(member("320", "Late;Comer", "Baker"));
		pull(list, 40);
		host.run(1500);
		assertFalse(has(list, it -> it.getTargetObdarexId().equals(late)));
		pull(list, list.getHeight() / 2);
		host.waitUntil(() -> has(list, it -> it.getTargetObdarexId().equals(late)), "the refreshed feed");
		String later = id(member("321", "Later;Still", "Baker"));
		push("11", late);
		View pill = main.getFeedFragment().getView().findViewById(R.id.new_posts);
		host.waitUntil(() -> pill.getVisibility() == View.VISIBLE, "the new posts pill");
		host.click(pill);
		host.waitUntil(() -> has(list, it -> it.getTargetObdarexId().equals(later)), "the new posts");
	}

	@Test
	public void playCardsOfOtherMembers() throws Exception {
		JSONObject ava = member("301", "Ava;Stone", "Chef");
		String age = String.valueOf(java.time.Period.between(java.time.LocalDate.parse("1990-01-01"), java.time.LocalDate.now()).getYears());
		ListView list = openFeed();
		Predicate<FeedItem> avasCard = it -> it.getType() == 1 && it.getTargetObdarexId().equals(id(ava));

		// Back in the middle of the quiz sends nothing
		host.click(row(list, avasCard).findViewById(R.id.item_image));
		pick(age, true);
		host.back();
		host.waitUntil(() -> shown(R.id.list) == list, "the feed again");
		assertEquals(0, host.server.user(id(ava)).getInt("news"));
		host.run(1000);

		// a person card, one answer right and one wrong: the results tell which, the card is played
		host.click(row(list, avasCard).findViewById(R.id.item_image));
		pick(age, true);
		String wrong = pick("CHEF", false);
		host.waitUntil(() -> shown(R.id.my_answer_layout) != null, "the results");
		assertEquals(wrong, ((TextView) shown(R.id.my_answer)).getText().toString());
		assertEquals(1, Pref.getPrefInt("games_played"));
		assertEquals(1, host.server.user(id(ava)).getInt("news"));
		host.back();
		host.waitUntil(() -> shown(R.id.list) == list, "the feed again");
		assertTrue(has(list, it -> avasCard.test(it) && it.isPlayed()));

		// a question card: one question, one answer
		host.click(row(list, it -> it.getType() == 2 && it.getSubtitle().equals("Dream job")).findViewById(R.id.item_image));
		pick("ARCHITECT", true);
		host.waitUntil(() -> shown(R.id.result_title) != null, "the result");
		assertEquals(main.getString(R.string.you_got_it), ((TextView) shown(R.id.result_title)).getText().toString());
		assertEquals(2, Pref.getPrefInt("games_played"));
	}

	// ---- the app's side --------------------------------------------------------------------

	/** Starts the app signed in as me and opens the Feed tab. */
	private ListView openFeed() {
		host.signIn(me);
		host.launch();
		main = host.waitForScreen(MainActivity.class);
		View feed = main.getFeedFragment().getView();
		host.click(feed.findViewById(R.id.tab_content));
		ListView list = (ListView) feed.findViewById(R.id.list);
		host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, "the feed");
		return list;
	}

	/** Shows the row of the first item that matches, and returns it. */
	private View row(ListView list, Predicate<FeedItem> p) {
		int pos = list.getHeaderViewsCount() + items(list).indexOf(items(list).stream().filter(p).findFirst().get());
		list.setSelection(pos);
		host.waitUntil(() -> list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition(), "row " + pos);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/** The first view with this id that is on screen, or null. */
	private View shown(int id) {
		return find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
	}

	private static View find(View v, Predicate<View> p) {
		if (p.test(v)) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), p);
			if (f != null) return f;
		}
		return null;
	}

	/** Waits for the quiz's answers and picks the one with this text (right) or another one; returns the text picked. */
	private String pick(String text, boolean right) {
		int[] ids = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};
		View[] found = new View[1];
		host.waitUntil(() -> (found[0] = find(main.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView
				&& java.util.Arrays.stream(ids).anyMatch(i -> i == v.getId()) && ((TextView) v).getText().toString().equals(text) == right)) != null, "the answer " + text);
		host.click(found[0]);
		host.run(300);
		return ((TextView) found[0]).getText().toString();
	}

	private static java.util.List<FeedItem> items(ListView list) {
		java.util.List<FeedItem> r = new java.util.ArrayList<FeedItem>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof FeedItem) r.add((FeedItem) list.getItemAtPosition(i));
		}
		return r;
	}

	private static boolean has(ListView list, Predicate<FeedItem> p) {
		for (FeedItem it : items(list)) if (p.test(it)) return true;
		return false;
	}

	/** A finger pulled down the list by dy px. */
	private void pull(ListView list, int dy) {
		long t = SystemClock.uptimeMillis();
		int x = list.getWidth() / 2, y = 20;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
		host.run(100);
	}

	/** A push message as the device's push service hands it to the app. */
	private void push(String type, String param) {
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
				.putExtra("b", "0").putExtra("t", type).putExtra("p", param).putExtra("m", "news"));
		host.run(200);
	}

	// ---- other members, through the server's API ---------------------------------------------

	private JSONObject member(String fbId, String name, String job) throws Exception {
		return host.member(fbId, 7, name, 12, "1", 5, "1990-01-01", 0, job);
	}

	private static String id(JSONObject member) {
		return member.optString("obdarexId");
	}

	private String exploreId(JSONObject member) {
		return host.server.user(id(member)).optString("exploreId");
	}

	private JSONObject call(JSONObject who, String path, Object... kv) throws Exception {
		JSONObject body = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
		return host.call(who, path, body);
	}

	/** Plays a person card, every answer right (answers[0]) or every answer wrong. */
	private JSONObject play(JSONObject who, String cardId, boolean right) throws Exception {
		JSONArray qs = call(who, "/WCFObdarex.svc/getExploreGame", "itemId", cardId).getJSONArray("obdarexQuestions"), answers = new JSONArray();
		for (int i = 0; i < qs.length(); i++) {
			answers.put(new JSONObject().put("itemId", qs.getJSONObject(i).getString("itemId")).put("answer", qs.getJSONObject(i).getJSONArray("answers").getString(right ? 0 : 1)));
		}
		return call(who, "/WCFObdarex.svc/setExploreGame", "itemId", cardId, "obdarexAnswers", answers);
	}

	private static String jpeg() {
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff33aa66);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), 0);
	}
}
