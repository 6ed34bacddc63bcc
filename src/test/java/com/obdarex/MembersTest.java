/*
 * Robolectric tests for what members do with each other: profiles, talks, contacts, invitations
 * and blocking. setUp makes two members through the host and signs in as the second, so every test
 * launches the app as that member. Server state is seeded through host.call as other installs
 * would do it, then the app is driven with clicks and typed text and checked against both the
 * screen and the server. The helpers find views by text or id on the top screen and turn a tap
 * into either a click on the nearest clickable ancestor or an item click on a list row.
 */
package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.api.data.TalkItem;
import com.obdarex.ui.AddContactsActivity;
import com.obdarex.ui.InviteToPlayerActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.ProfileMoreMeStats;
import com.obdarex.ui.ProfileMoreStats;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The jobs between members, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MembersTest {

	private AppHost host;
	/**
	 * noa is the other member, seeded first; me is the member signed in for every test.
	 */
	private JSONObject me, noa;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		noa = host.member("301", 7, "Noa;Levi", 12, "1", 5, "1990-04-02", 0, "Pilot", 3, "Queen");
		me = host.member("300", 7, "Dana;Local", 12, "1", 5, "1992-01-01", 0, "Baker");
		// Sign-in comes before each test's own seeding, and each test launches the app itself.
		host.signIn(me);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void viewProfile() throws Exception {
		// With the bubble in place the full profile opens; the two are not friends, so the top
		// button offers an invite.
		bubble(noa);
		startFeed();
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> shown(R.id.more), "Noa's full profile");
		assertEquals("Invite to play", text(R.id.btn_top));
		click(R.id.more);
		host.waitForScreen(ProfileMoreMeStats.class);
		assertNotNull(find("Pilot"));
		host.back();
		host.waitForScreen(MainActivity.class);
		// flip turns the profile to its other side; after 600 ms its more button opens the other
		// stats screen.
		click(R.id.flip);
		host.run(600);
		click(R.id.more);
		host.waitForScreen(ProfileMoreStats.class);
		host.back();
		host.waitForScreen(MainActivity.class);
		click(R.id.image);
		host.waitForScreen(PhotoViewActivity.class);
	}

	@Test
	public void profileViewStates() throws Exception {
		// A login with only a valId and a token makes a member with no name, who then asks me with
		// status 2.
		JSONObject voter = host.call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 0).put("valId", "303").put("token", "fb-303"));
		host.call(voter, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		startFeed();
		// my own picture opens nothing
		click(R.id.tab_content);
		host.click(inRow("Welcome", R.id.profile_image));
		host.run(1000);
		// Still on the feed list, with no profile content opened.
		assertTrue(shown(R.id.list) && !shown(R.id.content));
		// nobody played Noa's card yet: the empty view
		click(R.id.tab_people);
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> find("Want to see Noa's full profile?") != null, "Noa's empty profile");
		// The empty profile has no button row.
		assertTrue(!shown(R.id.btn_container));
		// an unregistered member who asked me: the voter view, and an invite
		host.back();
		openMe();
		tap("Friends");
		host.waitUntil(() -> shown(R.id.list), "my contacts");
		// The voter's row is first in my contacts.
		tap(((ViewGroup) host.shown(R.id.list)).getChildAt(0));
		host.waitUntil(() -> shown(R.id.invite), "the voter's profile");
		click(R.id.invite);
		assertTrue(shown(R.id.invite_sent_layer));
		host.run(500);
		// The invite reaches the voter's news as exactly one game invite.
		assertEquals(1, news(voter).getJSONArray("gameInvites").length());
	}

	@Test
	public void talkWithMember() throws Exception {
		say(noa, me, "Hello Dana");
		say(noa, me, "Are you there?");
		startFeed();
		openMe();
		tap("Talks");
		host.waitUntil(() -> find("Are you there?") != null, "Noa in the inbox");
		// The unread marker sits in the row that shows the sender's name.
		assertTrue(inRow("Noa Levi", R.id.unread).isShown());
		tap("Noa Levi");
		host.waitUntil(() -> find("Hello Dana") != null && find("Are you there?") != null, "Noa's talks");
		type(R.id.edit, "Hi Noa");
		click(R.id.send);
		host.waitUntil(() -> find("Hi Noa") != null, "my message");
		// reopened, my message comes from the server and is stored
		host.back();
		tap("Noa Levi");
		host.waitUntil(() -> find("Hi Noa") != null, "my message again");
		// A message that arrives while the talk is open shows in the inbox after Back, marked
		// unread again.
		say(noa, me, "How are you?");
		host.back();
		host.waitUntil(() -> find("How are you?") != null, "Noa's answer in the inbox");
		assertTrue(inRow("Noa Levi", R.id.unread).isShown());
		tap("Noa Levi");
		host.waitUntil(() -> find("How are you?") != null, "Noa's answer");
		ListAdapter talks = ((ListView) host.shown(R.id.list)).getAdapter();
		StringBuilder order = new StringBuilder();
		for (int i = 0; i < talks.getCount(); i++) order.append(((TalkItem) talks.getItem(i)).getTalkContent()).append('|');
		// Oldest first, with my reply between the other member's messages in the order they were
		// sent.
		assertEquals("Hello Dana|Are you there?|Hi Noa|How are you?|", order.toString());
		// empty: Send sends nothing
		click(R.id.send);
		host.run(500);
		// The server still holds four talks between the two, so the empty Send sent nothing.
		assertEquals(4, host.call(noa, "/WCFTalk.svc/getTalks", new JSONObject().put("friendObdarexId", id(me))).getJSONArray("talkItems").length());
		// The contact image opens the other member's profile, which shows the view for no
		// feedback.
		click(R.id.contact_image);
		host.waitUntil(() -> shown(R.id.no_one_feedbacked), "Noa's profile");
	}

	@Test
	public void contactsAndPhoneContacts() throws Exception {
		// Befriended before launch, so that member is in my contacts from the start.
		befriend(noa, me);
		host.addressBookEntry("Avi Cohen", "+1 555-0101");
		host.addressBookEntry("Bella Stone", "+1 555-0102", "+1 (555) 0103", "555-0104");
		// An address-book entry with no phone number.
		host.addressBookEntry("Carl Nonumber");
		startFeed();
		openMe();
		tap("Friends");
		host.waitUntil(() -> find("Noa Levi") != null, "Noa in my contacts");
		// The search box filters the contacts: xyz matches no one, and lowercase noa still finds
		// the friend.
		type(R.id.edit, "xyz");
		host.waitUntil(() -> find("Noa Levi") == null, "no match");
		type(R.id.edit, "noa");
		host.waitUntil(() -> find("Noa Levi") != null, "Noa found");
		// clear empties the search; action_btn then opens the phone-contact picker.
		click(R.id.clear);
		click(R.id.action_btn);
		host.waitForScreen(AddContactsActivity.class);
		tap("Carl Nonumber");
		// A contact with no number cannot be picked, so its icon stays invisible; one with a
		// single number is picked at once.
		assertEquals(View.INVISIBLE, inRow("Carl Nonumber", R.id.icon).getVisibility());
		tap("Avi Cohen");
		assertEquals(View.VISIBLE, inRow("Avi Cohen", R.id.icon).getVisibility());
		tap("Bella Stone");
		// Several numbers bring a chooser, where the second one, +1 (555) 0103, is taken.
		host.waitUntil(() -> shown(R.id.phone_number_3), "Bella's numbers");
		click(R.id.phone_number_2);
		host.waitUntil(() -> shown(R.id.done) && inRow("Bella Stone", R.id.icon).isShown(), "Bella picked");
		click(R.id.done);
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> find("Avi Cohen") != null && find("Bella Stone") != null && find("Noa Levi") != null, "the new contacts");
		JSONArray phone = host.call(me, "/WCFUser.svc/getContacts", new JSONObject().put("contactSource", 2)).getJSONArray("contacts");
		assertEquals(2, phone.length());
		// Stored localIds keep only digits: +1 555-0101 becomes 15550101 and +1 (555) 0103 becomes
		// 15550103, listed in that order.
		assertEquals("15550101", phone.getJSONObject(0).getString("localId"));
		assertEquals("15550103", phone.getJSONObject(1).getString("localId"));
	}

	@Test
	public void inviteToPlayOrAddFriend() throws Exception {
		JSONObject ron = host.member("302", 7, "Ron;Amit", 12, "0", 5, "1987-03-03");
		bubble(noa);
		bubble(ron);
		host.call(ron, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		startFeed();
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> shown(R.id.btn_top), "Noa's profile");
		click(R.id.btn_top);
		host.waitForScreen(InviteToPlayerActivity.class);
		// Done with no tag chosen does nothing
		tap("#friends");
		tap("#work");
		tap("#family");
		click(R.id.done);
		host.run(1000);
		assertTrue(host.top() instanceof InviteToPlayerActivity);
		// a new tag must start with a letter
		tap("Other");
		tap(host.shown(R.id.sign)); // the add row's "+" beside its text does nothing
		tap("Tap to add a tag");
		type(R.id.edit, "9lives");
		// A tag starting with a digit is refused, so the field ends empty.
		assertEquals("", text(R.id.edit));
		// This one starts with a letter; the editor's Done action adds it, it is found on screen
		// by its #climbers prefix, and the server stores it whole as #climbers<3.
		type(R.id.edit, "climbers<3");
		((TextView) host.shown(R.id.edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.waitUntil(() -> find("#climbers") != null, "the new tag");
		click(R.id.done);
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> "Invitation sent".equals(text(R.id.btn_top)), "invitation sent");
		// The invite counts once in the invited member's news.
		assertEquals(1, news(noa).getJSONArray("gameInvites").length());
		assertEquals("[\"#climbers<3\"]", new JSONObject(host.http("GET", "/users/me/networks", me, null)).getJSONObject("networks").getString("mine"));
		// Ron asked me: his profile offers to add him
		host.back();
		host.click(inRow("Ron Amit", R.id.profile_image));
		host.waitUntil(() -> "Add to friends".equals(text(R.id.btn_top)), "Ron's profile");
		click(R.id.btn_top);
		host.waitForScreen(InviteToPlayerActivity.class);
		host.waitUntil(() -> find("#friends") != null, "the tags");
		click(R.id.done);
		host.waitForScreen(MainActivity.class);
		// Once added, the bottom button offers Talk, and the other member's contacts list me with
		// status 6.
		host.waitUntil(() -> shown(R.id.btn_bottom), "Ron is a friend");
		assertEquals("Talk", text(R.id.btn_bottom));
		JSONArray rons = host.call(ron, "/WCFUser.svc/getContacts", new JSONObject()).getJSONArray("contacts");
		assertEquals(id(me) + " 6", rons.getJSONObject(0).getString("obdarexId") + " " + rons.getJSONObject(0).getInt("friendshipStatus"));
	}

	@Test
	public void blockMember() throws Exception {
		bubble(noa);
		startFeed();
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> shown(R.id.block), "Noa's profile");
		// Block asks through an info dialog; its positive button blocks, and the server's blocked
		// list then holds one contact.
		click(R.id.block);
		host.waitUntil(() -> host.dialog() != null, "the info dialog");
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, blocked().length());
		host.back();
		host.run(1000);
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> find("This profile is blocked") != null, "Noa's profile, blocked");
		host.back();
		openMe();
		tap("Friends");
		// The blocked member is hidden from my contacts, leaving only the empty view.
		host.waitUntil(() -> shown(R.id.empty), "my contacts, Noa hidden");
		host.back();
		host.run(1200);
		// action_btn_2 opens Settings, whose blocked entry lists the blocked members.
		click(R.id.action_btn_2);
		host.waitUntil(() -> shown(R.id.blocked), "Settings");
		click(R.id.blocked);
		tap("Noa Levi");
		host.waitUntil(() -> shown(R.id.unblock), "the unblock button");
		// Waits half a second on each side of unblock before the checks.
		host.run(500);
		click(R.id.unblock);
		host.waitUntil(() -> find("Noa Levi") == null, "Noa unblocked");
		host.run(500);
		assertEquals(0, blocked().length());
		host.back();
		host.back();
		host.run(1200);
		tap("Friends");
		host.waitUntil(() -> find("Noa Levi") != null, "Noa in my contacts again");
		// Unblocked, the member is back as the single contact.
		assertEquals(1, ((ListView) host.shown(R.id.list)).getCount());
	}

	@Test
	public void messageAFriendFromTheirProfile() throws Exception {
		befriend(noa, me);
		bubble(noa);
		startFeed();
		host.click(inRow("Noa Levi", R.id.profile_image));
		host.waitUntil(() -> shown(R.id.message), "the message button on Noa's profile");
		click(R.id.message);
		host.waitUntil(() -> shown(R.id.send), "the talk with Noa");
		type(R.id.edit, "Hi Noa");
		click(R.id.send);
		host.waitUntil(() -> find("Hi Noa") != null, "my message");
	}

	// ---- driving the UI ----------------------------------------------------------------------

	private void startFeed() {
		host.launch();
		host.waitForScreen(MainActivity.class);
		// Either list will do, as the app may open on the People tab or on the card list.
		host.waitUntil(() -> shown(R.id.list_people) || shown(R.id.list), "the feed");
	}

	/** Flips from the feed to Me, whose buttons answer a second after it loads. */
	private void openMe() {
		click(R.id.action_btn);
		host.waitUntil(() -> shown(R.id.talks), "Me");
		// Waits 1200 ms, past the second the buttons need.
		host.run(1200);
	}

	private void type(int id, String text) {
		((TextView) host.shown(id)).setText(text);
	}

	/** from asks to, and to approves, as their installed apps would. */
	private void befriend(JSONObject from, JSONObject to) throws Exception {
		// Status 2 from the one who asks, then status 6 from the one who approves.
		host.call(from, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(to)).put("friendshipStatus", 2));
		host.call(to, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(from)).put("friendshipStatus", 6));
	}

	/** I bubbled the member's card earlier on this install, so their full profile shows. */
	private void bubble(JSONObject member) throws Exception {
		// Sends a bubble of value 2 from me to the member's id.
		host.call(me, "/WCFUser.svc/setBubble", new JSONObject().put("friendValId", id(member)).put("bubbles", new JSONArray().put(2)));
	}

	private JSONArray blocked() throws Exception {
		return host.call(me, "/WCFUser.svc/getBlockedContacts", new JSONObject()).getJSONArray("contacts");
	}

	private JSONObject news(JSONObject member) throws Exception {
		// The member's news as JSON, read through a plain REST GET.
		return new JSONObject(host.http("GET", "/users/me/news", member, null));
	}

	/** A message from one member to another, sent as a second installed app would. */
	private void say(JSONObject from, JSONObject to, String text) throws Exception {
		host.call(from, "/WCFTalk.svc/setTalk", new JSONObject().put("friendObdarexId", id(to)).put("talkContent", text).put("talkType", 0));
	}

	private static String id(JSONObject member) {
		return member.optString("obdarexId");
	}

	private boolean shown(int id) {
		// True when host.shown finds any shown view with the id.
		return host.shown(id) != null;
	}

	private void click(int id) {
		host.click(host.shown(id));
	}

	private String text(int id) {
		return ((TextView) host.shown(id)).getText().toString();
	}

	/** The first shown text view of the top screen whose text contains s, or null. */
	private TextView find(String s) {
		// Searches only the top activity's window.
		return find(host.top().getWindow().getDecorView(), s);
	}

	private static TextView find(View v, String s) {
		// A hidden view ends the search of its whole subtree; the match is by contains, so a
		// longer text also matches.
		if (!v.isShown()) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = find(((ViewGroup) v).getChildAt(i), s);
			if (t != null) return t;
		}
		return null;
	}

	/** The view with that id in the list row (or card) that shows the text. */
	private View inRow(String s, int id) {
		host.waitUntil(() -> find(s) != null, s);
		// Walks up from the text view and returns the id's view from the first ancestor that holds
		// one, so the nearest row's own control wins over one elsewhere on screen.
		for (View p = find(s); p != null; p = (View) p.getParent()) {
			if (p.findViewById(id) != null) return p.findViewById(id);
		}
		throw new AssertionError("no view " + id + " by " + s);
	}

	/** Taps the text: its clickable view, or the list row holding it (a list takes a tap a second). */
	private void tap(String s) {
		host.waitUntil(() -> find(s) != null, s);
		tap(find(s));
	}

	private void tap(View v) {
		// Walks up from v: the first ancestor with a click listener gets a plain click; a direct
		// child of an AdapterView instead gets an item click at its own position, after a
		// one-second wait.
		for (View p = v; p != null; p = (View) p.getParent()) {
			if (p.hasOnClickListeners()) {
				host.click(p);
				return;
			}
			if (p.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p.getParent();
				int pos = list.getPositionForView(p);
				host.run(1000);
				list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
				host.run(50);
				return;
			}
		}
		// Reached the root with neither a click listener nor a list row.
		throw new AssertionError("nothing to tap at " + v);
	}

	@Test
	public void contactWithoutNameInContacts() throws Exception {
		// a member who has not given a name yet asked me; the list starts with that nameless row
		JSONObject voter = host.call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 0).put("valId", "303").put("token", "fb-303"));
		host.call(voter, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", id(me)).put("friendshipStatus", 2));
		befriend(noa, me);
		startFeed();
		openMe();
		tap("Friends");
		host.waitUntil(() -> find("Noa Levi") != null, "Noa below the nameless contact");
		// The nameless voter's row and the befriended member's row make exactly two entries.
		assertEquals(2, ((ListView) host.shown(R.id.list)).getCount());
	}
}
