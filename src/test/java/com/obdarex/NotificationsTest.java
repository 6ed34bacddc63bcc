/*
 * Drives the whole app under Robolectric through an AppHost harness to check the news screen and
 * push handling. Each test first has other members act on the test server through host.call, then
 * launches the app as `me` and checks both the views and the server's stored user record. The app
 * works asynchronously, so every check after an action goes through host.waitUntil or host.run.
 * Before each tap, the helpers reopen the news screen from the header. They find rows by their
 * text, tap or swipe them, and feed in GCM broadcasts; all of them read host.top() as the screen
 * in front.
 */
package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.NotificationActivity;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.obdarex.ui.fragments.feed.ExploreGameFragment;
import com.obdarex.ui.fragments.feed.FeedFragment;
import com.obdarex.ui.fragments.feed.ItemFragment;
import com.obdarex.ui.fragments.talk.TalkFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationsTest {

	/**
	 * A fresh harness for every test, built in setUp and stopped in tearDown, so no state carries
	 * over between tests.
	 */
	private AppHost host;
	/**
	 * Member records as host.member returns them; id() reads their obdarexId, which server calls
	 * and assertions use to refer to each member.
	 */
	private JSONObject me, bea, cal;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		me = host.member("400", 7, "Dana;Local", 12, "1", 5, "1991-03-03");
		bea = host.member("401", 7, "Bea;Cohen", 12, "1", 5, "1992-01-01");
		cal = host.member("402", 7, "Cal;Dor", 12, "0", 5, "1988-05-05");
		// Only `me` is signed in, so each test's launch is awaited at MainActivity rather than at
		// the welcome screen.
		host.signIn(me);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** What other members do becomes news; each tapped row is marked viewed and opens its screen. */
	@Test
	public void newsRowsOpenTheirScreens() throws Exception {
		// Four actions by the other two members each give `me` one piece of news; exploreId reads
		// the item's id from the server's record of `me`.
		host.call(bea, "/WCFObdarex.svc/setItemComment", new JSONObject().put("itemId", exploreId(me)).put("comment", "Nice card"));
		host.call(bea, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		host.call(cal, "/WCFTalk.svc/setTalk", new JSONObject().put("friendObdarexId", id(me)).put("talkContent", "Hi there").put("talkType", 0));
		host.call(cal, "/WCFObdarex.svc/invite", new JSONObject().put("personObdarexId", id(me)));
		host.launch();
		MainActivity main = host.waitForScreen(MainActivity.class);

		openNews();
		ListView list = host.top().findViewById(R.id.list);
		// Three rows, not four: the invite is listed on the game invites tab that is opened at the
		// end of this test.
		assertEquals(3, list.getAdapter().getCount());
		tap("commented: Nice card");
		host.waitUntil(() -> current(main) instanceof ItemFragment, "the commented item");
		// The news is read straight from the server: entry 0 is the row just tapped and is now
		// viewed, while entry 1 has not been opened yet.
		JSONArray news = new JSONObject(host.http("GET", "/users/me/news", me, null)).getJSONArray("news");
		assertTrue(news.getJSONObject(0).getBoolean("viewed"));
		assertFalse(news.getJSONObject(1).getBoolean("viewed"));

		// Every tap leaves the news screen, so each further row needs back plus openNews.
		host.back();
		openNews();
		tap("wants to connect");
		host.waitUntil(() -> current(main) instanceof ContactDetailsFragment, "Bea's profile");
		// The profile that opens belongs to the member who sent the request, not to `me`.
		assertEquals(id(bea), ((ContactDetailsFragment) current(main)).getProfile().getObdarexId());

		host.back();
		openNews();
		tap("Hi there");
		host.waitUntil(() -> current(main) instanceof TalkFragment, "the talk with Cal");

		host.back();
		openNews();
		host.click(R.id.game_invites_tab);
		tap("invites you to play");
		host.waitUntil(() -> current(main) instanceof ExploreGameFragment, "Cal's card");
	}

	/** A swiped row's "remove" deletes it for good; a row whose item is gone opens nothing. */
	@Test
	public void removedRowStaysGoneAndGoneItemOpensNothing() throws Exception {
		// The post's id comes back from the server; it is commented on and then deleted, so its
		// news row points to an item that no longer exists.
		String itemId = host.call(me, "/WCFUser.svc/setQuestionData", new JSONObject().put("qType", 0).put("answer", "Chef")).getString("itemId");
		host.call(bea, "/WCFObdarex.svc/setItemComment", new JSONObject().put("itemId", itemId).put("comment", "Tasty"));
		host.call(me, "/WCFObdarex.svc/deletePost", new JSONObject().put("itemId", itemId));
		host.call(bea, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		host.launch();
		MainActivity main = host.waitForScreen(MainActivity.class);

		openNews();
		View row = row("wants to connect");
		View front = row.findViewById(R.id.front);
		// The swipe slides the row's front aside to uncover its remove button; a negative
		// translation shows the front moved left.
		swipeLeft((ListView) host.top().findViewById(R.id.list), row);
		assertTrue(front.getTranslationX() < 0);
		host.click(row.findViewById(R.id.remove));
		// The server's news count falls from 2 (comment and request) to 1 once the row is removed.
		host.waitUntil(() -> host.server.user(id(me)).optInt("news") == 1, "the news deleted");
		host.click(R.id.done);
		assertSame(main, host.top());
		openNews();
		ListView list = host.top().findViewById(R.id.list);
		// The news is opened again, so the list is rebuilt from the server and shows only the
		// comment row.
		host.waitUntil(() -> list.getAdapter().getCount() == 1 && row("commented: Tasty") != null, "the list reloaded");

		tap("commented: Tasty");
		// Two seconds of running show that the tap left the main screen unchanged. The class
		// comparison is exact, so a subclass of FeedFragment would fail, and the spinner must end
		// hidden.
		host.run(2000);
		assertSame(main, host.top());
		assertTrue(current(main).getClass() == FeedFragment.class);
		assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
	}

	/**
	 * A push with the main screen up lights the header (type 11: the feed's "new posts"); with no
	 * screen taking it, a system notification whose tap opens the app on the push's target; a
	 * push with a non-numeric type is dropped.
	 */
	@Test
	public void pushCountsOnScreenOrNotifiesAndOpens() throws Exception {
		host.launch();
		MainActivity main = host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> main.findViewById(R.id.new_posts) != null, "the feed");
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push's badge "2" is stored as the unread count, and the header's bell switches to
		// its "on" drawable.
		push("2", "Cal: hello", id(cal), "2");
		ImageView bell = main.findViewById(R.id.notificaiton_count_container);
		assertEquals(R.drawable.bell_on, shadowOf(bell.getDrawable()).getCreatedFromResId());
		assertEquals(2, Pref.getPrefInt(Pref.UNREAD_NOTIFICATIONS));
		push("2", "New posts", "", "11");
		host.waitUntil(() -> main.findViewById(R.id.new_posts).getVisibility() == View.VISIBLE, "the new posts pill");
		// Both pushes went to the screen in front, so no system notification was posted.
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		host.back();
		// Confirming the exit dialog closes the main screen; a null top means no activity is left
		// in front.
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(host.top());
		// A type of "x" is not numeric, so this push is dropped: no notification is posted and the
		// unread count stays at 2.
		push("3", "Bea wants to connect", id(bea), "x");
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		host.call(bea, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		// The message carries a double space; the check below shows the notification's text with a
		// single space.
		push("3", "Bea  wants to connect", id(bea), "3");
		// The notification is posted under id 1 and plays the app's raw bubble_pop sound, and its
		// badge 3 replaces the count.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Bea wants to connect", shadowOf(n).getContentText().toString());
		assertTrue(n.sound.toString().endsWith("/raw/bubble_pop"));
		assertEquals(3, Pref.getPrefInt(Pref.UNREAD_NOTIFICATIONS));
		// The server's "delivered" counter reaching 1 shows the app reported the push as received.
		host.waitUntil(() -> host.server.user(id(me)).optInt("delivered") == 1, "setNewsReceived");

		// Firing the notification's intent starts the app again through the splash screen. That is
		// why the screen log lists splash and main twice: once for the first launch and once for
		// the tap.
		n.contentIntent.send();
		MainActivity opened = host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> current(opened) instanceof ContactDetailsFragment, "Bea's profile");
		assertEquals("[SplashActivity, MainActivity, SplashActivity, MainActivity]", host.screens.toString());
	}

	/** Each main screen start sends the GCM registration id, the device's fix and asks for the custom bubbles. */
	@Test
	public void mainStartSendsDeviceLocationAndGetsCustomBubbles() throws Exception {
		// The fix is set before launch so the main screen's start can send it.
		host.location(32.08, 34.78);
		host.launch();
		host.waitForScreen(MainActivity.class);
		// Both values are awaited because the device token and the location may reach the server
		// separately.
		host.waitUntil(() -> {
			JSONObject u = host.server.user(id(me));
			return u.optBoolean("located") && !u.optString("deviceToken").isEmpty();
		}, "device and location stored");
		JSONObject u = host.server.user(id(me));
		assertEquals(Pref.getPrefString(Pref.PROPERTY_REG_ID), u.optString("deviceToken"));
		assertEquals(32.08, u.optDouble("lat"), 0.001);
		assertEquals(34.78, u.optDouble("long"), 0.001);
		// The custom bubble preferences are read under keys with 9 appended.
		assertEquals("Love it;Nice;Hmm", Pref.getPrefString(Pref.CUSTOM_BUBBLES_DEFAULT + 9));
		assertTrue(Pref.getPrefBoolean(Pref.CUSTOM_BUBBLES_ENALBED + 9));
	}

	private static String id(JSONObject member) {
		return member.optString("obdarexId");
	}

	private String exploreId(JSONObject member) {
		return host.server.user(id(member)).optString("exploreId");
	}

	/**
	 * A push as the device delivers it: the GCM broadcast, sent under the SEND permission its
	 * sender holds (Robolectric checks it on the app, which sends it here).
	 */
	private void push(String badge, String message, String param, String type) {
		shadowOf(host.app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// The extras b, m, p and t carry push()'s badge, message, param and type, in that order.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.lorlalia").setPackage("com.lorlalia")
				.putExtra("b", badge).putExtra("m", message).putExtra("p", param).putExtra("t", type);
		host.app.sendBroadcast(intent, "com.google.android.c2dm.permission.SEND");
		// 300 ms of run time lets the receiver finish before the caller makes its assertions.
		host.run(300);
	}

	/**
	 * The fragment shown in the main screen's container, which is what the news taps replace.
	 */
	private static Fragment current(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The header's counter opens the news screen; waits for its rows. */
	private void openNews() {
		// Gives pending work 1100 ms of run time before the header's counter is clicked.
		host.run(1100);
		host.click(R.id.notificaiton_count_container);
		NotificationActivity news = host.waitForScreen(NotificationActivity.class);
		// The news screen hides its spinner once the rows have loaded, so rows can be searched
		// right after this.
		host.waitUntil(() -> news.findViewById(R.id.loading).getVisibility() == View.GONE, "the news");
	}

	/**
	 * Only rows that are currently laid out are searched. The match is on a substring of the row's
	 * text, and null comes back when no row matches.
	 */
	private View row(String text) {
		ListView list = host.top().findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (((TextView) row.findViewById(R.id.text)).getText().toString().contains(text)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * Waits for the row to appear, then clicks the parent of its image, which is the view that
	 * takes the click.
	 */
	private void tap(String text) {
		host.waitUntil(() -> row(text) != null, "the row " + text);
		host.click((View) row(text).findViewById(R.id.image).getParent());
	}

	/** Drags the row's front to the left on the list, as a finger would. */
	private void swipeLeft(ListView list, View row) {
		// The gesture starts 10 px inside the row's right edge, at its vertical centre.
		float y = row.getTop() + row.getHeight() / 2f, x = row.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 25 px each, 10 ms apart, then a release 250 px left of the start at 120 ms;
		// 500 ms of run time then lets the row settle.
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 25, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 250, y, 0));
		host.run(500);
	}
}
