/*
 * Covers the app's start: the splash's server calls, the welcome screen, the Facebook approval
 * layer, the update and error dialogs, and the exit question. Each test launches on a fresh
 * AppHost built in setUp and stopped in tearDown. The checks read the screens that host.screens
 * records in order, the open dialog, the prefs and the server's users.
 */
package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.facebook.Session;
import com.lorlalia.R;
import com.obdarex.api.APIMethod;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.WelcomeActivity;
import com.obdarex.ui.fragments.signup.SignUpFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void newInstallReachesWelcome() throws Exception {
		host.launch();
		host.waitForScreen(WelcomeActivity.class);
		// The screen list and a screenshot path are printed for a look by hand; nothing asserts on
		// them.
		System.out.println("screens: " + host.screens);
		System.out.println("picture: " + host.screenshot("start"));
		host.click(R.id.watch_the_video);
		// A link that leaves the app is recorded as "outside:" plus the intent's action, so the
		// video button must have fired ACTION_VIEW.
		assertEquals("outside:" + Intent.ACTION_VIEW, host.screens.get(host.screens.size() - 1));
		// The splash must have loaded the global lists, countries among them, before the welcome
		// screen showed.
		assertTrue(Globals.getInstance().getList("countries").size() > 0);
	}

	/** Start with a stored user, then the exit question on Back: No stays, Yes finishes. */
	@Test
	public void storedUserGoesStraightToMainAndBackAsksToExit() throws Exception {
		// host.member takes qType and answer pairs, here the name as first;last under 7 and the
		// birthday under 5.
		host.signIn(host.member("200", 7, "Noa;Levi", 12, "1", 5, "1990-04-02"));
		host.launch();
		MainActivity main = host.waitForScreen(MainActivity.class);
		// Three seconds let the main screen settle before the screenshot and Back.
		host.run(3000);
		System.out.println("picture: " + host.screenshot("main"));
		host.back();
		assertEquals(main.getString(R.string.exit_popup), shadowOf((AlertDialog) host.dialog()).getMessage().toString());
		host.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		// No closes the dialog and leaves the same MainActivity on top, not finishing.
		assertSame(main, host.top());
		assertFalse(main.isFinishing());
		host.back();
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertNull(host.top());
	}

	/** The server's update message: the dialog shows both buttons; "skip" (empty value) goes on with init. */
	@Test
	public void updateMessageSkipGoesOnToWelcome() throws Exception {
		host.server.setUpdateMessage("A new version is out");
		host.launch();
		host.waitUntil(() -> host.dialog() != null, "the update dialog");
		AlertDialog d = (AlertDialog) host.dialog();
		assertEquals("A new version is out", shadowOf(d).getMessage().toString());
		assertEquals("Update", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// The negative button is the skip. After it the start goes on, with one splash and then
		// the welcome screen.
		host.clickDialogButton(AlertDialog.BUTTON_NEGATIVE);
		host.waitForScreen(WelcomeActivity.class);
		assertEquals(Arrays.asList("SplashActivity", "WelcomeActivity"), host.screens);
	}

	/** Nothing answers on the port: after the retries the error dialog shows; Retry starts the splash over. */
	@Test
	public void noServerShowsErrorAndRetryStartsOver() throws Exception {
		// Binding port 0 and then closing the socket gives a loopback port that was just free,
		// with nothing listening on it.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		// The base URL points at that port for the first start and back at host.server before
		// Retry, so the second splash succeeds; hence the two SplashActivity entries.
		APIMethod.updateBaseURL("http://127.0.0.1:" + closed.getLocalPort() + "/api.v1");
		host.launch();
		host.waitUntil(() -> host.dialog() != null, "the error dialog");
		assertEquals(host.app.getString(R.string.error_default_message), shadowOf((AlertDialog) host.dialog()).getMessage().toString());
		APIMethod.updateBaseURL(host.server.baseUrl());
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		host.waitForScreen(WelcomeActivity.class);
		assertEquals(Arrays.asList("SplashActivity", "SplashActivity", "WelcomeActivity"), host.screens);
	}

	/** Cancel on the "we never publish" layer sends nothing; OK signs in with Facebook and opens the sign-up wizard. */
	@Test
	public void facebookLoginOpensSignUp() throws Exception {
		host.launch();
		WelcomeActivity welcome = host.waitForScreen(WelcomeActivity.class);
		View layer = welcome.findViewById(R.id.approve);
		// Start shows the approval layer. Cancel must leave no trace: no approval flag, no stored
		// Facebook id and no server user for FB_ID.
		host.click(R.id.start);
		assertEquals(View.VISIBLE, layer.getVisibility());
		host.click(layer.findViewById(R.id.cancel));
		host.run(1500);
		assertEquals(View.GONE, layer.getVisibility());
		assertFalse(Pref.getPrefBoolean(Pref.APPROVED_FACEBOOK));
		assertNull(Pref.getPrefString(Pref.FB_USER_ID));
		assertNull(host.server.userForFacebookId(AppHost.FB_ID));

		host.click(R.id.start);
		// This time OK is pressed: the session opens, and the app must store the id and token the
		// server made for FB_ID.
		host.click(layer.findViewById(R.id.ok));
		MainActivity main = host.waitForScreen(MainActivity.class);
		assertTrue(Pref.getPrefBoolean(Pref.APPROVED_FACEBOOK));
		assertTrue(Session.getActiveSession().isOpened());
		assertEquals(AppHost.FB_ID, Pref.getPrefString(Pref.FB_USER_ID));
		JSONObject user = host.server.user(host.server.userForFacebookId(AppHost.FB_ID));
		assertEquals(user.optString("obdarexId"), Pref.getPrefString(Pref.OBDAREX_USER_ID));
		assertEquals(user.optString("obdarexToken"), Pref.getPrefString(Pref.OBDAREX_USER_TOKEN));
		// A new user has no answers yet, so MainActivity must show the SignUpFragment wizard.
		host.waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SignUpFragment, "the sign-up wizard");
	}

	/** A stored login the server no longer accepts (403): the app logs out and starts over at the splash with the server's message. */
	@Test
	public void rejectedLoginStartsOverWithTheMessage() throws Exception {
		JSONObject member = host.member("201", 7, "Ron;Bar", 12, "0", 5, "1989-02-03");
		// The stored token differs from the server's, so the stored login is refused at start.
		host.signIn(member.put("obdarexToken", "not-the-token"));
		host.launch();
		// Two screens means the splash has started a second time after the refusal. Its dialog
		// then carries the message, and the stored id is gone.
		host.waitUntil(() -> host.screens.size() == 2, "the splash again");
		assertEquals("Please sign in again.", shadowOf((AlertDialog) host.dialog()).getMessage().toString());
		assertNull(Pref.getPrefString(Pref.OBDAREX_USER_ID));
		host.waitForScreen(WelcomeActivity.class);
		assertEquals(Arrays.asList("SplashActivity", "SplashActivity", "WelcomeActivity"), host.screens);
	}
}
