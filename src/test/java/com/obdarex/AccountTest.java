package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.ProfileMoreStats;
import com.obdarex.ui.WelcomeActivity;
import com.obdarex.ui.views.FeedItemImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the user's own account: the Me page and stats, profile questions, settings, logout. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest {

	private AppHost host;
	private JSONObject me;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		me = host.member(AppHost.FB_ID, 7, "Noa;Levi", 11, "1,2", 12, "1", 5, "1990-04-02", 1, "Canada;;Toronto", 2, "Single", 0, "Designer");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void mePageShowsStatsFromGamesAndBubbles() throws Exception {
		String card = host.server.user(me.optString("obdarexId")).optString("exploreId");
		play(host.member("301", 7, "Ari;Cohen", 12, "0", 5, "1991-01-01"), card, 0, "Designer", 2, "Married");
		JSONObject bubbler = host.member("302", 7, "Tal;Mor", 12, "0", 5, "1992-01-01");
		play(bubbler, card, 0, "Chef", 2, "Single");
		host.call(bubbler, "/WCFObdarex.svc/setItemBubbles", new JSONObject().put("itemId", card).put("bubbles", new JSONArray("[1,2]")));

		host.call(me, "/WCFUser.svc/setProfileImage", new JSONObject().put("fileContent", "AQID")); // the old photo goes to "earlier"

		openMe();
		assertEquals("[Married, Designer]", texts(R.id.label).toString());
		assertEquals("[50%, 50%]", texts(R.id.percent).toString());
		assertEquals("[1 Funny; 1 Smart]", texts(R.id.bubbled_values).toString());
		host.click(host.shown(R.id.earlier));
		assertEquals("2 games, 1 bubbles", text(R.id.text));

		host.click(host.shown(R.id.full_stats));
		host.waitForScreen(ProfileMoreStats.class);
		assertEquals("1 Funny; 1 Smart", text(R.id.bubbles));
		assertEquals("[Married, Single, Designer, Chef]", texts(R.id.label).toString());
		host.click(R.id.done);
		host.waitForScreen(MainActivity.class);

		host.click(host.shown(R.id.tab_personal_feedbacks));
		host.waitUntil(() -> texts(R.id.post_type).size() == 2, "my items");
		assertEquals("[New profile picture, Play my card]", texts(R.id.post_type).toString());

		host.click(host.shown(R.id.tab_all_feedbacks));
		host.click(host.shown(R.id.edit_my_questions));
		waitForMyQuestions();
	}

	@Test
	public void settingsAreStoredAndComeBack() throws Exception {
		JSONObject blocked = host.member("303", 7, "Gil;Ron", 12, "0", 5, "1993-01-01");
		host.call(me, "/WCFUser.svc/setBlockedContact", new JSONObject().put("friendObdarexId", blocked.optString("obdarexId")).put("block", true));
		openSettings();

		host.click(host.shown(R.id.name));
		host.waitUntil(() -> host.shown(R.id.first_name) != null, "the name editor");
		edit(R.id.first_name).setText("Noam");
		edit(R.id.last_name).setText("");
		host.click(host.shown(R.id.action_text_btn));
		host.run(1100);
		assertTrue("an empty last name keeps the editor open", host.shown(R.id.first_name) != null);
		edit(R.id.last_name).setText("Bar");
		host.click(host.shown(R.id.action_text_btn));
		host.waitUntil(() -> host.shown(R.id.first_name) == null, "the name editor to close");
		assertEquals("Noam Bar", text(R.id.name));

		host.click(host.shown(R.id.about_value_display));
		((TextView) host.shown(R.id.about_value)).setText("Loves maps");
		hideKeyboard();
		assertEquals("Loves maps", text(R.id.about_value_display));
		host.click(host.shown(R.id.gender_male));
		host.click(host.shown(R.id.getyou_id));
		ClipboardManager clip = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(me.optString("obdarexId"), clip.getPrimaryClip().getItemAt(0).getText().toString());

		host.click(host.shown(R.id.blocked));
		host.waitUntil(() -> texts(R.id.name).contains("Gil Ron"), "my blocked people");
		host.back();

		host.click(host.shown(R.id.bubbles));
		host.waitForScreen(BubbleGameActivity.class);
		host.waitUntil(() -> ((ViewGroup) host.shown(R.id.values)).getChildCount() == 2, "my bubbles");
		host.click(((ViewGroup) host.shown(R.id.values)).getChildAt(1));
		host.tapAllOver(host.shown(R.id.bubbles), () -> ((ViewGroup) host.shown(R.id.values)).getChildCount() == 2);
		BubbleOption picked = (BubbleOption) ((ViewGroup) host.shown(R.id.values)).getChildAt(1).getTag();
		host.click(R.id.done);
		host.waitForScreen(MainActivity.class);
		assertEquals("Funny;" + picked.getName(), text(R.id.bubbles));

		// all of it is stored: the next settings, and my profile as others see it
		host.back();
		host.run(1100);
		host.click(host.shown(R.id.action_btn_2));
		host.waitUntil(() -> host.shown(R.id.getyou_id) != null, "the settings again");
		assertEquals("[Noam Bar, Loves maps, Funny;" + picked.getName() + "]", Arrays.asList(text(R.id.name), text(R.id.about_value_display), text(R.id.bubbles)).toString());
		JSONObject profile = host.call(host.member("304", 7, "Eli;Tam", 12, "0", 5, "1994-01-01"), "/WCFUser.svc/getProfile",
				new JSONObject().put("friendObdarexId", me.optString("obdarexId")));
		assertEquals("Noam Bar Loves maps 0 [1," + picked.getId() + "]", profile.optString("fName") + " " + profile.optString("lName") + " "
				+ profile.optString("iAm") + " " + profile.optInt("gender") + " " + profile.optJSONArray("bubbles"));
	}

	@Test
	public void questionsAnsweredInTheirEditors() throws Exception {
		openMyQuestions();
		tapRow((ListView) host.shown(R.id.list), "THE BASICS");

		// country with its state
		tapRow((ListView) host.shown(R.id.list), "Hometown");
		host.waitUntil(() -> host.shown(R.id.value_container_2) != null || host.shown(R.id.value_container) != null, "the country editor");
		type(edit(R.id.value_container), "United States");
		type(edit(R.id.value_container_2), "Texas");
		assertTrue("a listed state is no error", edit(R.id.value_container_2).getCompoundDrawables()[2] == null);
		save();

		// date
		tapRow((ListView) host.shown(R.id.list), "Age");
		host.waitUntil(() -> host.shown(R.id.value) != null, "the date editor");
		host.click(host.shown(R.id.value));
		((DatePickerDialog) host.dialog()).updateDate(1995, 5, 20);
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		save();

		// picker, and one wrong answer picked by hand
		tapRow((ListView) host.shown(R.id.list), "Relationship");
		host.waitUntil(() -> host.shown(R.id.value) != null, "the picker editor");
		host.click(host.shown(R.id.value));
		tapRow(((AlertDialog) host.dialog()).getListView(), "Married");
		host.click(host.shown(R.id.answer_1));
		String wrong = tapRow(((AlertDialog) host.dialog()).getListView(), null);
		save();

		JSONObject answers = host.server.user(me.optString("obdarexId")).optJSONObject("answers");
		assertEquals("United States;Texas; 1995-06-20 Married", answers.optString("1") + " " + answers.optString("5") + " " + answers.optString("2"));
		// the other members now play them
		String item = host.call(me, "/WCFUser.svc/getQuestionData", new JSONObject().put("qType", 2)).optString("itemId");
		JSONArray game = host.call(host.member("306", 7, "Ada;Kay", 12, "1", 5, "1990-01-01"), "/WCFObdarex.svc/getQuestionGame",
				new JSONObject().put("itemId", item)).optJSONObject("obdarexQuestion").optJSONArray("answers");
		assertEquals("Married", game.optString(0));
		assertTrue(game + " has " + wrong, game.toString().contains("\"" + wrong + "\""));
	}

	@Test
	public void questionsFromTheCardThePickerAndTheChallenge() throws Exception {
		host.facebookSignedIn();
		launch();
		host.click(host.shown(R.id.tab_content));
		host.waitUntil(() -> addQuestionCard() != null, "the add-a-question card");
		host.click(addQuestionCard());
		host.waitUntil(() -> host.shown(R.id.value_container) != null, "the question editor");
		type(edit(R.id.value_container), "Pilot");
		host.click(host.shown(R.id.action_text_btn));
		host.waitUntil(() -> host.shown(R.id.tab_content) != null, "the feed again");
		assertEquals("Got It!", ((TextView) addQuestionCard().findViewById(R.id.feed_image_action)).getText().toString());

		// the autocomplete with its picker, from my questions
		toMe();
		toSettings();
		host.click(host.shown(R.id.questions));
		waitForMyQuestions();
		tapRow((ListView) host.shown(R.id.list), "DREAMS");
		tapRow((ListView) host.shown(R.id.list), "Deserted island");
		host.waitUntil(() -> host.shown(R.id.picker_btn) != null, "the picker editor");
		host.click(host.shown(R.id.picker_btn));
		tapRow(((AlertDialog) host.dialog()).getListView(), "Books");
		save();

		// the challenge is shared on Facebook: publish_actions first, then the token, then the answer
		tapRow((ListView) host.shown(R.id.list), "CHALLENGE");
		tapRow((ListView) host.shown(R.id.list), "Hidden talent");
		host.waitUntil(() -> host.shown(R.id.share_on_facebook) != null, "the challenge editor");
		type(edit(R.id.value_container), "Juggling");
		save();
		JSONObject answers = host.server.user(me.optString("obdarexId")).optJSONObject("answers");
		assertEquals("Pilot Books Juggling", answers.optString("21") + " " + answers.optString("20") + " " + answers.optString("30"));
		ListView list = (ListView) host.shown(R.id.list);
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.INVISIBLE), Arrays.asList(row(list, "Deserted island").findViewById(R.id.exists).getVisibility(),
				row(list, "Hidden talent").findViewById(R.id.exists).getVisibility(), row(list, "Role model").findViewById(R.id.exists).getVisibility()));
		assertTrue(host.app.getSharedPreferences("com.facebook.Session", 0).getStringSet("permissions", null).contains("publish_actions"));
		// the server has the Facebook token the app sent (the Facebook id signs in with it)
		host.call(new JSONObject().put("obdarexId", AppHost.FB_ID).put("obdarexToken", AppHost.FB_TOKEN), "/WCFUser.svc/getSettings", new JSONObject());
	}

	@Test
	public void questionMistakesSaveNothing() throws Exception {
		host.call(me, "/WCFUser.svc/setQuestionData", new JSONObject().put("qType", 3).put("answer", "Adele")
				.put("wrongAnswers", new JSONArray("['Drake','Madonna','Eminem']")));
		openMyQuestions();

		// five questions: one may go
		tapRow((ListView) host.shown(R.id.list), "TASTE");
		tapRow((ListView) host.shown(R.id.list), "Music");
		host.waitUntil(() -> host.shown(R.id.remove_question) != null, "the editor");
		host.click(host.shown(R.id.remove_question));
		host.waitUntil(() -> host.shown(R.id.list) != null, "my questions again");
		assertEquals(View.INVISIBLE, row((ListView) host.shown(R.id.list), "Music").findViewById(R.id.exists).getVisibility());
		assertTrue(!host.server.user(me.optString("obdarexId")).optJSONObject("answers").has("3"));

		// a wrong answer left empty is marked and nothing is saved
		JSONArray wrongs = host.call(me, "/WCFUser.svc/getQuestionData", new JSONObject().put("qType", 0)).optJSONArray("wrongAnswers");
		tapRow((ListView) host.shown(R.id.list), "WORK");
		tapRow((ListView) host.shown(R.id.list), "Profession");
		host.waitUntil(() -> host.shown(R.id.answer_2) != null, "the editor");
		host.click(host.shown(R.id.answer_2).findViewById(R.id.clear));
		host.click(host.shown(R.id.action_text_btn));
		host.run(500);
		assertTrue("the error mark", edit(R.id.answer_2).getCompoundDrawables()[2] != null);
		assertEquals(wrongs.toString(), host.call(me, "/WCFUser.svc/getQuestionData", new JSONObject().put("qType", 0)).optJSONArray("wrongAnswers").toString());

		// four questions, on the same open list: none may go
		host.click(host.shown(R.id.remove_question));
		assertEquals("You can't have fewer than 4 questions.", ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		assertEquals("Designer", host.server.user(me.optString("obdarexId")).optJSONObject("answers").optString("0"));
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		host.back();
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		host.waitUntil(() -> host.shown(R.id.list) != null, "my questions again");

		// five again once one is saved: one may go
		tapRow((ListView) host.shown(R.id.list), "Music");
		host.waitUntil(() -> host.shown(R.id.value_container) != null, "the editor");
		type(edit(R.id.value_container), "Adele");
		save();
		tapRow((ListView) host.shown(R.id.list), "Profession");
		host.waitUntil(() -> host.shown(R.id.remove_question) != null, "the editor");
		host.click(host.shown(R.id.remove_question));
		host.waitUntil(() -> host.shown(R.id.list) != null, "my questions again");
		JSONObject answers = host.server.user(me.optString("obdarexId")).optJSONObject("answers");
		assertEquals("Adele false", answers.optString("3") + " " + answers.has("0"));
	}

	@Test
	public void logoutClearsTheAccount() throws Exception {
		JSONObject friend = host.member("307", 7, "Ben;Ash", 12, "0", 5, "1990-01-01");
		host.call(friend, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", me.optString("obdarexId")).put("friendshipStatus", 2));
		host.call(me, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", friend.optString("obdarexId")).put("friendshipStatus", 6));
		host.call(friend, "/WCFTalk.svc/setTalk", new JSONObject().put("friendObdarexId", me.optString("obdarexId")).put("talkContent", "hi").put("talkType", 0));
		host.facebookSignedIn();
		openMe();
		// my friends and talks are kept on the device
		host.run(1100);
		host.click(host.shown(R.id.talks));
		host.waitUntil(() -> !((App) host.app).getTalksDB().getInbox().isEmpty(), "my talks");
		host.back();
		host.run(1100);
		host.click(host.shown(R.id.friends));
		host.waitUntil(() -> !((App) host.app).getContactsManager().isEmpty(), "my friends");
		host.back();
		toSettings();

		host.click(host.shown(R.id.logout));
		host.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		host.run(1100);
		assertTrue(host.shown(R.id.logout) != null && !Pref.getPrefString(Pref.OBDAREX_USER_ID).isEmpty());
		int version = Pref.getPrefInt(Pref.VERSION_CHECK);
		host.click(host.shown(R.id.logout));
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		host.waitForScreen(WelcomeActivity.class);
		assertEquals("[SplashActivity, MainActivity, SplashActivity, WelcomeActivity]", host.screens.toString());
		assertEquals(null, Pref.getPrefString(Pref.OBDAREX_USER_ID));
		assertTrue(Pref.getPrefBoolean(Pref.HANDLED_FIRST_TIME) && version == Pref.getPrefInt(Pref.VERSION_CHECK));
		assertTrue(((App) host.app).getTalksDB().getInbox().isEmpty() && ((App) host.app).getContactsManager().isEmpty());
		assertTrue(host.app.getSharedPreferences("com.facebook.Session", 0).getAll().isEmpty());
	}

	private View addQuestionCard() {
		List<View> all = new ArrayList<View>();
		collect(host.top().getWindow().getDecorView(), R.id.item_image, all);
		for (View v : all) if (((FeedItemImage) v).getItem().getType() == 5) return v;
		return null;
	}

	private void openSettings() {
		openMe();
		toSettings();
	}

	/** Starts the app and opens my questions from the settings. */
	private void openMyQuestions() {
		openSettings();
		host.click(host.shown(R.id.questions));
		waitForMyQuestions();
	}

	private void waitForMyQuestions() {
		host.waitUntil(() -> host.shown(R.id.list) != null && ((ListView) host.shown(R.id.list)).getCount() == 5, "my questions");
	}

	/** From the Me page to the settings. */
	private void toSettings() {
		host.run(1100);
		host.click(host.shown(R.id.action_btn_2));
		host.waitUntil(() -> host.shown(R.id.getyou_id) != null, "the settings");
	}

	/** Taps the row of a list showing this text (null: the first row); the row's text. */
	private String tapRow(ListView list, String text) {
		int i = position(list, text);
		View row = list.getAdapter().getView(i, null, list);
		list.performItemClick(row, i, list.getItemIdAtPosition(i));
		host.run(200);
		return firstText(row).getText().toString();
	}

	/** The row of a list showing this text, as the list draws it. */
	private static View row(ListView list, String text) {
		return list.getAdapter().getView(position(list, text), null, list);
	}

	private static int position(ListView list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text == null || firstText(list.getAdapter().getView(i, null, list)).getText().toString().equals(text)) return i;
		}
		throw new AssertionError("no row " + text);
	}

	private static TextView firstText(View v) {
		if (v instanceof TextView) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) return t;
		}
		return null;
	}

	/** Types into a field and ends with the keyboard's Done. */
	private void type(TextView field, String text) {
		field.requestFocus();
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.run(100);
	}

	/** Saves the question in the editor and waits for the list again. */
	private void save() {
		host.click(host.shown(R.id.action_text_btn));
		host.waitUntil(() -> host.shown(R.id.list) != null, "my questions again");
	}

	/** The edit field of an editor row. */
	private TextView edit(int row) {
		return (TextView) host.shown(row).findViewById(R.id.edit);
	}

	/** Back with the soft keyboard up: the focused field sees it before the keyboard closes. */
	private void hideKeyboard() {
		View root = host.top().getWindow().getDecorView();
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(100);
	}

	private void play(JSONObject player, String card, Object... answers) throws Exception {
		JSONArray a = new JSONArray();
		for (int i = 0; i < answers.length; i += 2) {
			a.put(new JSONObject().put("itemId", card + ":" + answers[i]).put("answer", answers[i + 1]));
		}
		host.call(player, "/WCFObdarex.svc/setExploreGame", new JSONObject().put("itemId", card).put("obdarexAnswers", a));
	}

	/** Signs me in, starts the app, and goes from the feed to the Me page. */
	private void openMe() {
		launch();
		toMe();
	}

	/** Signs me in and starts the app, up to the feed. */
	private void launch() {
		host.signIn(me);
		host.launch();
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> host.shown(R.id.action_btn) != null && (host.shown(R.id.list) != null || host.shown(R.id.list_people) != null), "the feed");
	}

	/** From the feed to the Me page. */
	private void toMe() {
		host.click(host.shown(R.id.action_btn));
		host.waitUntil(() -> host.shown(R.id.edit_my_questions) != null || host.shown(R.id.no_feedbacks) != null, "the Me page");
	}

	private String text(int id) {
		return ((TextView) host.shown(id)).getText().toString();
	}

	private List<String> texts(int id) {
		List<View> all = new ArrayList<View>();
		collect(host.top().getWindow().getDecorView(), id, all);
		List<String> r = new ArrayList<String>();
		for (View v : all) r.add(((TextView) v).getText().toString());
		return r;
	}

	private static void collect(View v, int id, List<View> out) {
		if (v.getId() == id && v.isShown()) out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
		}
	}

	/** An answer typed for a question not answered before: back asks first, and Save stores it. */
	@Test
	public void backFromANewAnswerAsksToSaveIt() throws Exception {
		openMyQuestions();
		tapRow((ListView) host.shown(R.id.list), "TASTE");
		tapRow((ListView) host.shown(R.id.list), "Music");
		host.waitUntil(() -> host.shown(R.id.value_container) != null, "the editor");
		type(edit(R.id.value_container), "Adele");
		host.back();
		assertEquals("Do you want to save your changes?", ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
		host.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		host.waitUntil(() -> "Adele".equals(host.server.user(me.optString("obdarexId")).optJSONObject("answers").optString("3")), "the answer stored");
	}

	/** A setting changed while nothing answers on the server's port: after the retries the settings stay open. */
	@Test
	public void settingChangedWithNoServerKeepsTheSettingsOpen() throws Exception {
		openSettings();
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		APIMethod.updateBaseURL("http://127.0.0.1:" + closed.getLocalPort() + "/api.v1");
		host.click(host.shown(R.id.gender_male));
		host.run(15000);
		assertTrue(host.shown(R.id.getyou_id) != null);
	}
}
