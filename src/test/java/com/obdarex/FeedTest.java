/*
 * Robolectric tests that start the app signed in as one member, seed other members and their
 * actions through the server API on the host, then drive the feed and People lists with touches,
 * clicks and waits, checking both the views and the server's records. Each test gets a fresh
 * AppHost in setUp and stops it in tearDown. The field main is set by whichever code launches the
 * app, and the view lookups shown, shownText and pick walk its window, so they work only after a
 * launch. The server-side helpers member, call, play and card build JSON bodies and need no
 * screen.
 */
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
import com.obdarex.api.data.CommentItem;
import com.obdarex.api.data.FeedItem;
import com.obdarex.ui.BubbleGameActivity;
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
import org.robolectric.shadows.ShadowLog;

/** The feed's jobs, each driven from the app's start through the feed's own views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {

	/**
	 * Holds the app under test and the server whose stored records the tests read through
	 * host.server; it is rebuilt for each test, so nothing carries over between tests.
	 */
	private AppHost host;
	/**
	 * The signed-in member, created first in setUp with id 300, so each test's other members are
	 * made after it.
	 */
	private JSONObject me;
	/**
	 * Set once the app has launched; every view lookup here walks its window, so it must be set
	 * before any of them runs.
	 */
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
		// one card of each type: others play, bubble, comment, post, change their photo; I play four cards
		JSONObject fan = member("301", "Ben;Cohen", "Chef"), friend = member("302", "Tal;Mor", "Nurse");
		for (int i = 0; i < 4; i++) play(me, exploreId(member("31" + i, "Guest;No" + i, "Baker")), i < 3);
		play(fan, exploreId(me), true);
		call(fan, "/WCFObdarex.svc/setItemBubbles", "itemId", exploreId(me), "bubbles", new JSONArray("[1]"));
		call(fan, "/WCFObdarex.svc/setItemComment", "itemId", exploreId(me), "comment", "Nice card");
		call(fan, "/WCFObdarex.svc/setImagePost", "fileContent", jpeg(), "privacy", 1, "question", "Beach or hills?", "oid", "2");
		call(friend, "/WCFUser.svc/setFriendshipStatus", "friendObdarexId", id(me), "friendshipStatus", 2);
		call(me, "/WCFUser.svc/setFriendshipStatus", "friendObdarexId", id(friend), "friendshipStatus", 6);
		call(friend, "/WCFUser.svc/setProfileImage", "fileContent", jpeg());

		ListView list = openFeed();
		// The first page holds exactly 20 cards; moving the selection to the last row makes the
		// list fetch the next, older page.
		assertEquals(20, items(list).size());
		list.setSelection(list.getCount() - 1);
		host.waitUntil(() -> items(list).size() > 20, "the older page");
		java.util.List<Integer> types = new java.util.ArrayList<Integer>();
		for (FeedItem it : items(list)) types.add(it.getType());
		// Types 0 to 10 are each checked: types 1 and 2 must occur more than once and every other
		// type exactly once, so a card lost or repeated across the two pages fails here.
		for (int t = 0; t <= 10; t++) {
			int n = java.util.Collections.frequency(types, t);
			assertTrue(n + " cards of type " + t, t == 1 || t == 2 ? n > 1 : n == 1);
		}
		// The fan's bubble on my card comes back to me as a type 0 card with this subtitle.
		assertTrue(has(list, it -> it.getType() == 0 && it.getSubtitle().equals("Bubbled you")));

		// a short pull only collapses the header; a long one reloads, as does the "new posts" pill
		list.setSelection(0);
		host.run(300);
		// Created after the feed has loaded, so this member's card can only appear once the feed
		// reloads.
		String late = id(member("320", "Late;Comer", "Baker"));
		// A 40 px pull from y=20, taken in four 10 px steps, is too short to reload: the new
		// member stays absent, and the first child's height drops to 10 px.
		drag(list, list.getWidth() / 2, 20, 0, 40);
		host.run(1500);
		assertFalse(has(list, it -> it.getTargetObdarexId().equals(late)));
		assertEquals(10, list.getChildAt(0).getLayoutParams().height);
		// A pull of half the list's height does reload.
		drag(list, list.getWidth() / 2, 20, 0, list.getHeight() / 2);
		host.waitUntil(() -> has(list, it -> it.getTargetObdarexId().equals(late)), "the refreshed feed");
		// Another member made after the refresh; the type 11 push that carries the earlier new
		// member's id shows the new-posts pill, and tapping the pill loads this member's card.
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
		// Whole years since 1990-01-01, the birth date member gives every member, so this text is
		// the right answer to the age question.
		String age = String.valueOf(java.time.Period.between(java.time.LocalDate.parse("1990-01-01"), java.time.LocalDate.now()).getYears());
		ListView list = openFeed();
		// Type 1 cards are person cards; this matches the card of the member made above.
		Predicate<FeedItem> avasCard = it -> it.getType() == 1 && it.getTargetObdarexId().equals(id(ava));

		// Back in the middle of the quiz sends nothing
		host.click(row(list, avasCard).findViewById(R.id.item_image));
		pick(age, true);
		host.back();
		host.waitUntil(() -> shown(R.id.list) == list, "the feed again");
		// Back sent nothing, so the member's news count on the server is still 0.
		assertEquals(0, host.server.user(id(ava)).getInt("news"));
		// Lets the return to the feed settle before the same card is opened again.
		host.run(1000);

		// a person card, one answer right and one wrong: the results tell which, the card is played
		host.click(row(list, avasCard).findViewById(R.id.item_image));
		pick(age, true);
		// Picks any shown answer other than CHEF and keeps its text to compare with the results
		// screen.
		String wrong = pick("CHEF", false);
		host.waitUntil(() -> shown(R.id.my_answer_layout) != null, "the results");
		assertEquals(wrong, text(shown(R.id.my_answer)));
		// on the host's 320x470 screen my answer's line and the "AVA IS:" header show whole
		assertTrue(whole((TextView) shown(R.id.my_answer)) && whole((TextView) shown(R.id.name_is)));
		// the age we share has the "in common" tip, whose GOT IT shows whole and closes it
		assertTrue(whole((TextView) shown(R.id.got_it)));
		host.click(shown(R.id.got_it));
		assertTrue(shown(R.id.side_tip) == null);
		// Played games are counted in a preference, and the card's owner gets one news entry for
		// the played card.
		assertEquals(1, Pref.getPrefInt("games_played"));
		assertEquals(1, host.server.user(id(ava)).getInt("news"));
		host.back();
		host.waitUntil(() -> shown(R.id.list) == list, "the feed again");
		assertTrue(has(list, it -> avasCard.test(it) && it.isPlayed()));

		// a question card: one question, one answer
		host.click(row(list, it -> it.getType() == 2 && it.getSubtitle().equals("Dream job")).findViewById(R.id.item_image));
		// Type 2 cards ask a single question, carried as the subtitle.
		pick("ARCHITECT", true);
		host.waitUntil(() -> shown(R.id.result_title) != null, "the result");
		assertEquals(main.getString(R.string.you_got_it), text(shown(R.id.result_title)));
		assertEquals(2, Pref.getPrefInt("games_played"));
	}

	@Test
	public void bubbleAPlayedQuestionCard() throws Exception {
		// Plays the card through the API with answers[0] before launch, so the feed shows it as
		// already played and its second button opens the bubble game.
		JSONObject card = call(me, "/WCFObdarex.svc/getQuestionGame", "itemId", card("Dream job")).getJSONObject("obdarexQuestion");
		call(me, "/WCFObdarex.svc/setQuestionGame", "itemId", card("Dream job"), "answer", card.getJSONArray("answers").getString(0));
		ListView list = openFeed();
		Predicate<FeedItem> dreamJob = it -> "Dream job".equals(it.getSubtitle());
		host.click(row(list, dreamJob).findViewById(R.id.item_btn_2));
		BubbleGameActivity game = host.waitForScreen(BubbleGameActivity.class);
		host.waitUntil(() -> game.findViewById(R.id.content).getVisibility() == View.VISIBLE, "the bubbles");

		// Done with nothing chosen does nothing
		host.click(R.id.done);
		host.run(500);
		assertTrue(host.top() == game && !game.isFinishing());

		ViewGroup chosen = (ViewGroup) game.findViewById(R.id.values);
		// Taps across the bubbles view until at least two values sit in the chosen row.
		host.tapAllOver(game.findViewById(R.id.bubbles), () -> chosen.getChildCount() >= 2);
		host.run(1000);
		host.click(R.id.done);
		host.waitForScreen(MainActivity.class);
		// After Done the app is back on the main screen, and both the card's bubble total and its
		// row's bubble count show the result.
		host.waitUntil(() -> has(list, it -> dreamJob.test(it) && it.getBubblesTotal() == 1), "the card's bubbles");
		assertEquals(View.VISIBLE, row(list, dreamJob).findViewById(R.id.item_bubbles_value).getVisibility());
	}

	@Test
	public void commentOnACard() throws Exception {
		JSONObject fan = member("301", "Ben;Cohen", "Chef");
		String dreamJob = card("Dream job");
		// Both members answer first and only the fan comments, so the comments screen opens with
		// exactly one entry.
		for (JSONObject who : new JSONObject[] {fan, me}) call(who, "/WCFObdarex.svc/setQuestionGame", "itemId", dreamJob, "answer", "Architect");
		call(fan, "/WCFObdarex.svc/setItemComment", "itemId", dreamJob, "comment", "First!");
		ListView list = openFeed();
		host.click(row(list, it -> it.getItemId().equals(dreamJob)).findViewById(R.id.item_btn_1));
		// Waits for the Send button and for a comments list that holds the single earlier comment.
		host.waitUntil(() -> shown(R.id.send) != null && ((ListView) shown(R.id.list)).getCount() == 1, "the comments");

		// with no text Send stays off
		assertFalse(shown(R.id.send).isEnabled());
		((TextView) shown(R.id.edit)).setText("Mine");
		host.click(shown(R.id.send));
		ListView comments = (ListView) shown(R.id.list);
		host.waitUntil(() -> comments.getCount() == 2, "my comment");
		// Newest first: my comment at position 0, the earlier one below it.
		assertEquals("Mine", ((CommentItem) comments.getItemAtPosition(0)).getContent());
		assertEquals("First!", ((CommentItem) comments.getItemAtPosition(1)).getContent());
		// Both the comments tab's counter and the feed card's comment total reach 2.
		host.waitUntil(() -> "2".equals(text(shown(R.id.tab_comments).findViewById(R.id.count)))
				&& has(list, it -> it.getItemId().equals(dreamJob) && it.getCommentsTotal() == 2), "the counts");
	}

	@Test
	public void seeWhoBubbledCommentedAndPlayed() throws Exception {
		// Creates my own question card (qType 21, answer Pilot, three wrong answers) and keeps its
		// item id from the reply.
		String mine = call(me, "/WCFUser.svc/setQuestionData", "qType", 21, "answer", "Pilot", "wrongAnswers", new JSONArray("[\"Chef\",\"Nurse\",\"Baker\"]")).getString("itemId");
		JSONObject fan = member("301", "Ben;Cohen", "Chef");
		call(fan, "/WCFObdarex.svc/setQuestionGame", "itemId", mine, "answer", "Chef");
		call(fan, "/WCFObdarex.svc/setItemBubbles", "itemId", mine, "bubbles", new JSONArray("[1, 2]"));
		call(fan, "/WCFObdarex.svc/setItemComment", "itemId", mine, "comment", "Guess who");
		ListView list = openFeed();
		// The card's games title opens a screen with games, bubbles and comments tabs.
		host.click(row(list, it -> it.getItemId().equals(mine)).findViewById(R.id.item_games_title));
		for (int tab : new int[] {R.id.tab_games, R.id.tab_bubbles, R.id.tab_comments}) {
			host.click(shown(tab));
			// A tab's list is any shown list other than the feed, and each of the three must hold
			// the fan's single entry.
			host.waitUntil(() -> shown(R.id.list) != list && ((ListView) shown(R.id.list)).getCount() == 1, "the list of " + tab);
			assertEquals("1", text(shown(tab).findViewById(R.id.count)));
		}
		ListView who = (ListView) shown(R.id.list);
		// The first row of the last tab opened, the comments, opens the commenter's profile, found
		// by the full name shown.
		who.performItemClick(who.getChildAt(0), 0, 0);
		host.waitUntil(() -> shown(R.id.image_container) != null && find(main.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView && text(v).equals("Ben Cohen")) != null, "Ben's profile");
	}

	@Test
	public void removeOrReportACard() throws Exception {
		JSONObject ava = member("301", "Ava;Stone", "Chef");
		// My own image post, kept by item id to tell it apart from the other member's card.
		String post = call(me, "/WCFObdarex.svc/setImagePost", "fileContent", jpeg(), "privacy", 1, "question", "New hat?", "oid", "1").getString("itemId");
		ListView list = openFeed();
		Predicate<FeedItem> avasCard = it -> it.getTargetObdarexId().equals(id(ava)), myPost = it -> it.getItemId().equals(post);

		// report another member's card: the row goes, and the server leaves it out from then on
		host.click(swipe(list, avasCard).findViewById(R.id.report_btn));
		host.waitUntil(() -> !has(list, avasCard), "the row to go");
		// A fresh getFeed for me no longer contains the reported card, and the server's report set
		// for it holds only my id.
		assertFalse(call(me, "/WCFUser.svc/getFeed", "feedType", 2).toString().contains(exploreId(ava)));
		assertEquals(java.util.Collections.singleton(id(me)), host.server.reports(exploreId(ava)));

		// my own post asks first; Cancel keeps it, OK removes it
		host.click(swipe(list, myPost).findViewById(R.id.remove_btn));
		host.waitUntil(() -> host.dialog() != null, "the confirm");
		// The negative button is Cancel; a second later the post is still listed.
		host.clickDialogButton(android.app.AlertDialog.BUTTON_NEGATIVE);
		host.run(1000);
		assertTrue(has(list, myPost));
		host.click(swipe(list, myPost).findViewById(R.id.remove_btn));
		host.waitUntil(() -> host.dialog() != null, "the confirm");
		host.clickDialogButton(android.app.AlertDialog.BUTTON_POSITIVE);
		host.waitUntil(() -> !has(list, myPost), "my post to go");
		assertFalse(call(me, "/WCFUser.svc/getFeed", "feedType", 2).toString().contains(post));
	}

	@Test
	public void shareALeagueCard() throws Exception {
		String ava = exploreId(member("301", "Ava;Stone", "Chef"));
		play(me, ava, false);
		play(member("302", "Ben;Cohen", "Nurse"), ava, true);
		// Signs in to the sharing service before launch, so the league card's first button opens
		// its feed dialog, seen only through the log tag.
		host.facebookSignedIn();
		ListView list = openFeed();
		Predicate<FeedItem> league = it -> it.getType() == FeedItem.TYPE_LEAGUE;
		// The league card's item id, used below to ask the server for the share URL it stored.
		String itemId = items(list).stream().filter(league).findFirst().get().getItemId();
		// my league: those who played the cards I played, most right answers first
		View row = row(list, league);
		assertEquals("1. Ben  2 hits", text(((ViewGroup) row.findViewById(R.id.feed_image_league)).getChildAt(0)));
		host.click(row.findViewById(R.id.item_btn_1));
		host.waitUntil(() -> ShadowLog.getLogsForTag("FacebookStandIn").stream().anyMatch(l -> l.msg.contains("feed dialog")), "the feed dialog");
		// The server holds a non-empty share URL for the card, and the logged dialog links to that
		// same URL.
		String url = call(me, "/WCFObdarex.svc/isImageShareUrlExist", "itemId", itemId).getString("shareUrl");
		assertTrue(url, !url.isEmpty() && ShadowLog.getLogsForTag("FacebookStandIn").stream().anyMatch(l -> l.msg.contains("link=" + url)));
	}

	@Test
	public void filterAndSearchPeople() throws Exception {
		Set<String> pilots = new TreeSet<String>();
		// Twelve pilots with ids 310 to 321, two more than the People list's first page of ten.
		for (int i = 10; i < 22; i++) pilots.add(id(member("3" + i, "Pilot;No" + i, "Pilot")));
		host.signIn(me);
		host.launch();
		main = host.waitForScreen(MainActivity.class);
		ListView people = (ListView) main.getFeedFragment().getView().findViewById(R.id.list_people);
		// People is the tab shown first after launch; no tab is tapped here.
		host.waitUntil(() -> items(people).size() == 10 && shownText("PROFESSION") != null, "the People tab");

		// profession "Pilot": ten at first, the other two on "more"
		host.click((View) shownText("PROFESSION").getParent());
		((TextView) shown(R.id.edit)).setText("Pilot");
		host.click(shown(R.id.done));
		// Done confirms the typed profession and the filter button applies it, after which the
		// list holds only pilots.
		host.click(shown(R.id.filter));
		host.waitUntil(() -> items(people).size() == 10 && items(people).stream().allMatch(it -> pilots.contains(it.getTargetObdarexId())), "ten pilots");
		Set<String> seen = new TreeSet<String>();
		items(people).forEach(it -> seen.add(it.getTargetObdarexId()));
		// Scrolls to the last row, where the more control is; after it the list holds only the two
		// remaining pilots, and both pages together must be all twelve.
		scrollTo(people, people.getCount() - 1);
		host.click((View) shown(R.id.more_text).getParent());
		host.waitUntil(() -> items(people).size() == 2, "two more");
		items(people).forEach(it -> seen.add(it.getTargetObdarexId()));
		assertEquals(pilots, seen);
		// The chosen profession is stored on the server as the filter's values.
		assertTrue(host.http("GET", "/users/me/filters", me, null).contains("\"values\":\"Pilot\""));
		// back in it (its button now reads "Pilot"), a tap on the field that holds "Pilot" leaves Done on
		host.click((View) shownText("Pilot").getParent());
		// A drag by zero is a plain tap at (5, 5) inside the field.
		drag(shown(R.id.edit), 5, 5, 0, 0);
		assertTrue(text(shown(R.id.edit)).equals("Pilot") && shown(R.id.edit).isFocused() && shown(R.id.done).isEnabled());

		// with age, hometown and profession on, a fourth filter is one too many
		host.click((View) shownText("AGE").getParent());
		host.click((View) shown(R.id.picker_from).getParent());
		host.click((View) shownText("HOMETOWN").getParent());
		host.click((View) shown(R.id.edit).getParent());
		// AGE, HOMETOWN and PROFESSION are now on, so opening MUSIC as a fourth filter brings the
		// dialog whose title is the hold_on_there string.
		host.click((View) shownText("MUSIC").getParent());
		host.waitUntil(() -> host.dialog() != null, "the dialog");
		assertEquals(main.getString(R.string.hold_on_there), org.robolectric.Shadows.shadowOf((android.app.AlertDialog) host.dialog()).getTitle().toString());
	}

	@Test
	public void distanceFilterShowsItsSlider() throws Exception {
		// a server that offers a distance filter: a slider from 1 to 150 km, now at 50
		JSONArray filters = new JSONObject(host.http("GET", "/users/me/filters", me, null)).getJSONArray("filters");
		// A filterType 6 entry with two options: a selected text option for any distance, and a
		// slider whose queryParam holds {x} for the chosen value.
		filters.put(new JSONObject("{\"filterType\": 6, \"qType\": -1, \"name\": \"distance\", \"defaultName\": \"proximity\", \"title\": \"Within\", \"selected\": false, \"content\": ["
				+ "{\"id\": \"0\", \"type\": \"text\", \"default\": \"Any distance\", \"queryParam\": \"\", \"selected\": true},"
				+ "{\"id\": \"1\", \"type\": \"slider\", \"default\": \"\", \"values\": [1, 50, 150], \"queryParam\": \"proximity={x}\", \"selected\": false}]}"));
		// Posted back with the added filter before the app launches, so the People tab shows
		// DISTANCE.
		host.http("POST", "/users/me/filters", me, new JSONObject().put("filters", filters).toString());
		// A device location is set before launch as well.
		host.location(32.08, 34.78);
		host.signIn(me);
		host.launch();
		main = host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> shownText("DISTANCE") != null, "the People tab");
		host.click((View) shownText("DISTANCE").getParent());
		View slider = shown(R.id.slider);
		host.run(300);
		// the bar runs on past the thumb, which stands at a third of it
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		// The thumb stands at (50 - 1) / (150 - 1), about 0.33 of the bar, so a pixel at 9/10 of
		// the width and 0.55 of the height lies on the bar past the thumb and must have the slider
		// colour.
		SignUpTest.assertColour(main.getColor(R.color.slider), host.frame().getPixel(at[0] + slider.getWidth() * 9 / 10, at[1] + (int) (slider.getHeight() * 0.55f)));
	}

	// ---- the app's side --------------------------------------------------------------------

	/** Starts the app signed in as me and opens the Feed tab. */
	private ListView openFeed() {
		host.signIn(me);
		host.launch();
		main = host.waitForScreen(MainActivity.class);
		View feed = main.getFeedFragment().getView();
		// Switches the feed fragment to its card list, which is not the tab shown first.
		host.click(feed.findViewById(R.id.tab_content));
		ListView list = (ListView) feed.findViewById(R.id.list);
		// More than two entries, header and footer rows included, so real cards have loaded.
		host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, "the feed");
		return list;
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/** The TextView on screen with this text, or null. */
	private TextView shownText(String text) {
		return (TextView) find(main.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView && text(v).equals(text));
	}

	/** Shows the row of the first item that matches, and returns it. */
	private View row(ListView list, Predicate<FeedItem> p) {
		// The list position is the header count plus the item's index among the FeedItem entries;
		// with no match, get() throws NoSuchElementException. The child index then subtracts the
		// first visible position, so the row must be scrolled into view first.
		int pos = list.getHeaderViewsCount() + items(list).indexOf(items(list).stream().filter(p).findFirst().get());
		scrollTo(list, pos);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private void scrollTo(ListView list, int pos) {
		// setSelection is called again on every poll until the position falls between the first
		// and last visible rows.
		host.waitUntil(() -> {
			list.setSelection(pos);
			return list.getFirstVisiblePosition() <= pos && pos <= list.getLastVisiblePosition();
		}, "row " + pos);
	}

	/** The first view with this id that is on screen, or null. */
	private View shown(int id) {
		return find(main.getWindow().getDecorView(), v -> v.getId() == id && v.isShown());
	}

	/**
	 * Depth-first and pre-order: the view itself, then each child's subtree in order, returning
	 * the first match.
	 */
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
		// A one-element holder, since the lambda cannot assign a local variable.
		View[] found = new View[1];
		// With right true the answer's text must equal the given text; with false any answer whose
		// text differs qualifies, so the first such answer found is picked.
		host.waitUntil(() -> (found[0] = find(main.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView
				&& java.util.Arrays.stream(ids).anyMatch(i -> i == v.getId()) && text(v).equals(text) == right)) != null, "the answer " + text);
		host.click(found[0]);
		// A short wait for the quiz to take the answer before its text is read back.
		host.run(300);
		return text(found[0]);
	}

	/** Whether a text shows whole: its view is as tall as its lines, and no parent cuts it off. */
	private static boolean whole(TextView t) {
		android.graphics.Rect r = new android.graphics.Rect();
		// getLocalVisibleRect is false when the view is wholly clipped; a visible height equal to
		// the full height means no parent cuts it, and a view at least as tall as its text layout
		// means no line is cut.
		return t.getLocalVisibleRect(r) && r.height() == t.getHeight() && t.getHeight() >= t.getLayout().getHeight();
	}

	private static java.util.List<FeedItem> items(ListView list) {
		java.util.List<FeedItem> r = new java.util.ArrayList<FeedItem>();
		// Adapter positions include header and footer rows, which the instanceof check skips; a
		// null adapter gives an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getItemAtPosition(i) instanceof FeedItem) r.add((FeedItem) list.getItemAtPosition(i));
		}
		return r;
	}

	private static boolean has(ListView list, Predicate<FeedItem> p) {
		for (FeedItem it : items(list)) if (p.test(it)) return true;
		return false;
	}

	/** A finger on the view at (x, y) moved by (dx, dy) and lifted. */
	private void drag(View view, int x, int y, int dx, int dy) {
		// All events share the down time t. Example with dy = 40: the moves land at y+10, +20, +30
		// and +40 at t+20 to t+80 ms and the lift at t+100, then half a second of the app's time
		// runs.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		host.run(500);
	}

	/** Swipes the row of the first item that matches to the left, and returns the row. */
	private View swipe(ListView list, Predicate<FeedItem> p) {
		View row = row(list, p);
		// Starts 10 px inside the right edge at the row's vertical centre and moves left by half
		// the list's width; the row counts as open once its front layer has moved left by more
		// than a quarter of the width.
		drag(list, list.getWidth() - 10, row.getTop() + row.getHeight() / 2, -list.getWidth() / 2, 0);
		assertTrue("the row opens", row.findViewById(R.id.front).getTranslationX() < -list.getWidth() / 4);
		return row;
	}

	/** A push message as the device's push service hands it to the app. */
	private void push(String type, String param) {
		// The action and category match the push service's delivery to this package; the extras t
		// and p carry the given type and parameter, while b and m are fixed.
		host.app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
				.putExtra("b", "0").putExtra("t", type).putExtra("p", param).putExtra("m", "news"));
		host.run(200);
	}

	// ---- other members, through the server's API ---------------------------------------------

	private JSONObject member(String fbId, String name, String job) throws Exception {
		// Every member made here shares the same fixed arguments and the 1990-01-01 birth date;
		// only the id, name and job vary.
		return host.member(fbId, 7, name, 12, "1", 5, "1990-01-01", 0, job);
	}

	/** The id of the first card in my feed with this subtitle, as the server has it. */
	private String card(String subTitle) throws Exception {
		// Feed type 2 is the feed used throughout; the first card whose subTitle matches wins, and
		// no match raises an AssertionError.
		JSONArray feed = call(me, "/WCFUser.svc/getFeed", "feedType", 2).getJSONArray("feedItems");
		for (int i = 0; i < feed.length(); i++) if (feed.getJSONObject(i).optString("subTitle").equals(subTitle)) return feed.getJSONObject(i).getString("itemId");
		throw new AssertionError("no card " + subTitle);
	}

	private static String id(JSONObject member) {
		return member.optString("obdarexId");
	}

	private String exploreId(JSONObject member) {
		// Read from the server's stored record for the member, not from the app.
		return host.server.user(id(member)).optString("exploreId");
	}

	private JSONObject call(JSONObject who, String path, Object... kv) throws Exception {
		JSONObject body = new JSONObject();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException,
		// and a key that is not a String throws ClassCastException.
		for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
		return host.call(who, path, body);
	}

	/** Plays a person card, every answer right (answers[0]) or every answer wrong. */
	private JSONObject play(JSONObject who, String cardId, boolean right) throws Exception {
		// Fetches the card's questions, answers each one by its own itemId with answers[0] when
		// right and answers[1] otherwise, and sends them all in one setExploreGame call.
		JSONArray qs = call(who, "/WCFObdarex.svc/getExploreGame", "itemId", cardId).getJSONArray("obdarexQuestions"), answers = new JSONArray();
		for (int i = 0; i < qs.length(); i++) {
			answers.put(new JSONObject().put("itemId", qs.getJSONObject(i).getString("itemId")).put("answer", qs.getJSONObject(i).getJSONArray("answers").getString(right ? 0 : 1)));
		}
		return call(who, "/WCFObdarex.svc/setExploreGame", "itemId", cardId, "obdarexAnswers", answers);
	}

	private static String jpeg() {
		// An 8x8 bitmap filled with one colour, compressed as JPEG at quality 90 and
		// Base64-encoded with flag 0, for the upload calls.
		Bitmap b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff33aa66);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return Base64.encodeToString(out.toByteArray(), 0);
	}

	@Test
	public void reportACardInPeople() throws Exception {
		JSONObject ava = member("301", "Ava;Stone", "Chef");
		host.signIn(me);
		host.launch();
		main = host.waitForScreen(MainActivity.class);
		ListView people = (ListView) main.getFeedFragment().getView().findViewById(R.id.list_people);
		Predicate<FeedItem> avasCard = it -> it.getTargetObdarexId().equals(id(ava));
		// The member's card is looked for in the People list rather than the feed, and reporting
		// it removes the row there.
		host.waitUntil(() -> has(people, avasCard), "Ava in People");
		host.click(swipe(people, avasCard).findViewById(R.id.report_btn));
		host.waitUntil(() -> !has(people, avasCard), "Ava's row to go from People");
	}
}
