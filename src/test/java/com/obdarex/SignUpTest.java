/*
 * Drives the app under Robolectric from a first launch through the sign-up wizard, the photo step
 * and the terms. It then reads the user back from host.server to check what each step sent. Every
 * test gets a fresh AppHost in setUp, which is stopped in tearDown. The helpers all work on that
 * host's top screen, its dialog and its server: login brings a launch to the first step, next
 * paces the navigation clicks, start gets past the terms to the feed, and profileImage asks the
 * server for the current photo URL.
 */
package com.obdarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.ui.CropPhotoActivity;
import com.obdarex.ui.ImageGalleryActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.ProfileSignupActivity;
import com.obdarex.ui.WelcomeActivity;
import com.obdarex.ui.fragments.feed.FeedFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

/** The sign-up wizard after the first Facebook login, its profile preview, and the photo step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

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
	public void signUpFromTheStart() throws Exception {
		// The wizard is ready once the first-name field exists.
		login(R.id.first_name);
		host.type(R.id.first_name, "Dana");
		host.type(R.id.last_name, "Local");
		// Next follows the name fields as they change: it is on with both names, and off again as
		// soon as one is cleared.
		assertTrue(nextEnabled());
		host.type(R.id.last_name, "");
		assertFalse("Next with no last name", nextEnabled());
		host.type(R.id.last_name, "Local");
		next(R.id.next);
		// The date picker's month is zero-based, so updateDate(1990, 3, 2) is 2 April 1990, which
		// the answers below hold as 1990-04-02.
		host.click(R.id.edit);
		((DatePickerDialog) host.dialog()).updateDate(1990, 3, 2);
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		next(R.id.next);
		host.click(R.id.female);
		next(R.id.next);
		next(R.id.back); // back at the gender, female is still the choice
		next(R.id.next);
		// The country must match an entry of the list: free text keeps Next off, while "united
		// states" is replaced by the list's own spelling, and then a state is still needed.
		host.type(R.id.country, "Atlantis");
		assertFalse("a country that is not in the list", nextEnabled());
		host.type(R.id.country, "united states");
		assertEquals("United States", host.text(R.id.country));
		assertFalse("no state yet", nextEnabled());
		host.type(R.id.state, "texas");
		host.type(R.id.city, "Austin");
		next(R.id.next);
		// Position 3 is the fourth item of the list that opens from the text, which the answers
		// below store as Married.
		host.click(R.id.text);
		((ListView) host.top().findViewById(R.id.items)).performItemClick(null, 3, 3);
		next(R.id.next);
		host.type(R.id.edit, "Pilot");
		next(R.id.next);
		host.click(host.shown("Queen"));
		next(R.id.next);
		host.click(R.id.other_activator);
		host.type(R.id.other, "Dark");
		((TextView) host.top().findViewById(R.id.other)).onEditorAction(6);
		next(R.id.next);
		start();

		// The record is found by the id the app stored in its prefs. Hometown is stored as
		// country;state;city with the list's spellings (Texas from texas), and gender 1 follows
		// the female click.
		JSONObject user = host.server.user(Pref.getPrefString(Pref.OBDAREX_USER_ID));
		assertEquals(4, user.getInt("registrationStatus"));
		assertEquals("Dana Local 1", user.getString("fName") + " " + user.getString("lName") + " " + user.getInt("gender"));
		assertEquals("{\"0\":\"Pilot\",\"1\":\"United States;Texas;Austin\",\"2\":\"Married\",\"3\":\"Queen\",\"4\":\"Dark\",\"5\":\"1990-04-02\"}",
				user.getJSONObject("answers").toString());
		// the profile photo is the Facebook picture
		int fb = host.image(host.server.baseUrl() + "/fb/" + AppHost.FB_ID + ".jpg").getPixel(5, 5);
		// The two pictures are compared by one pixel, and the match must be exact here, unlike the
		// colour tolerance used for the camera and gallery photos.
		assertEquals(fb, host.image(profileImage()).getPixel(5, 5));

		// a later start goes straight to the feed
		int screens = host.screens.size();
		// Only the screens recorded after this relaunch are compared, so the splash must go
		// straight to MainActivity, with no welcome screen and no wizard.
		host.launch();
		host.waitUntil(this::feed, "the feed again");
		assertEquals("[SplashActivity, MainActivity]", host.screens.subList(screens, host.screens.size()).toString());
	}

	@Test
	public void previewTheSignUpProfile() throws Exception {
		login(R.id.first_name);
		host.type(R.id.first_name, "Noa");
		host.type(R.id.last_name, "Levi");
		next(R.id.next);
		host.click(R.id.edit);
		Calendar born = Calendar.getInstance(); // 20 tomorrow
		// One day ahead and twenty years back puts the 20th birthday tomorrow, so the preview must
		// still say 19; an age counted by year alone would give 20.
		born.add(Calendar.DAY_OF_MONTH, 1);
		born.add(Calendar.YEAR, -20);
		((DatePickerDialog) host.dialog()).updateDate(born.get(Calendar.YEAR), born.get(Calendar.MONTH), born.get(Calendar.DAY_OF_MONTH));
		host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		next(R.id.next);
		next(R.id.next); // male, preselected
		host.type(R.id.country, "united states");
		host.type(R.id.state, "tex"); // half a state, then another country
		host.type(R.id.country, "FRANCE");
		// After the switch to France the state field is GONE, and the half-typed "tex" must not
		// reach the answer, which is France;;Paris below with an empty middle part.
		assertEquals(View.GONE, host.top().findViewById(R.id.state).getVisibility());
		host.type(R.id.city, "Paris");
		assertTrue("the hidden state's text is gone", nextEnabled());
		next(R.id.next);
		next(R.id.back); // Back shows the hometown as it was given
		assertEquals("France Paris", host.text(R.id.country) + " " + host.text(R.id.city));
		next(R.id.next);
		next(R.id.next); // Single, the default
		next(R.id.skip); // no profession
		host.click(host.shown("Adele"));
		next(R.id.next);
		next(R.id.skip); // no TV show
		// the photo from the camera button instead of the Facebook picture
		host.camera = picture(0xff22aa44, 300);
		// Position 2 of the camera dialog's list leads, with host.camera set to the 300-pixel
		// green square, to the crop screen.
		host.click(R.id.camera);
		((AlertDialog) host.dialog()).getListView().performItemClick(null, 2, 2);
		host.waitForScreen(CropPhotoActivity.class);
		host.click(R.id.save);
		host.waitUntil(() -> Pref.getPrefBoolean("profile_image_uploaded"), "the photo's upload");

		host.waitUntil(() -> host.top().findViewById(R.id.profile) != null && host.top().findViewById(R.id.profile).isShown(), "the terms");
		host.click(R.id.profile);
		// The preview strings the answers together: the age counted from the birthday, the
		// hometown without the empty state, and "missing" for the skipped job.
		host.waitForScreen(ProfileSignupActivity.class);
		assertEquals("Noa Levi|Male|19 years old|France, Paris|Single|missing|Interests: Adele",
				host.text(R.id.first_name) + "|" + host.text(R.id.gender) + "|" + host.text(R.id.age) + "|" + host.text(R.id.hometown) + "|"
						+ host.text(R.id.relationship) + "|" + host.text(R.id.job) + "|" + host.text(R.id.intresets));
		host.click(R.id.close);
		host.waitForScreen(MainActivity.class);
		start();

		JSONObject user = host.server.user(Pref.getPrefString(Pref.OBDAREX_USER_ID));
		assertEquals("Noa Levi 0", user.getString("fName") + " " + user.getString("lName") + " " + user.getInt("gender"));
		// %tF formats the Calendar as yyyy-MM-dd. Keys 0 and 4 are absent because those steps were
		// skipped, and gender 0 is the preselected male.
		assertEquals(String.format("{\"1\":\"France;;Paris\",\"2\":\"Single\",\"3\":\"Adele\",\"5\":\"%tF\"}", born), user.getJSONObject("answers").toString());
		assertColour(0xff22aa44, host.image(profileImage()).getPixel(5, 5));
	}

	@Test
	public void addTheMissingPhoto() throws Exception {
		// signed up on another device, which sent no photo: the photo is the one item missing
		JSONObject me = host.call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 0).put("valId", AppHost.FB_ID).put("token", AppHost.FB_TOKEN));
		host.call(me, "/WCFUser.svc/register", new JSONObject().put("selectedRegistrationItems",
				new JSONArray().put(new JSONObject().put("qType", 7).put("answer", "Dana;Local"))));
		// The gallery shows the newest picture first, so position 0 is the blue one and position 1
		// is the red one.
		host.galleryPicture(picture(0xffcc3322, 300));
		host.galleryPicture(picture(0xff3344cc, 300));
		// With a name already registered, the login reaches the photo step, and Done stays off
		// until a photo is uploaded.
		login(R.id.gallery);
		assertFalse(host.top().findViewById(R.id.done).isEnabled());

		host.click(R.id.gallery);
		pickFromGallery(1);
		host.back(); // Back on the crop screen: nothing is uploaded
		host.waitForScreen(MainActivity.class);
		// A second of app time passes first, so an upload started in the background would reach
		// the server before imageBytes is read.
		host.run(1000);
		assertEquals(0, host.server.user(me.getString("obdarexId")).getInt("imageBytes"));
		assertFalse(host.top().findViewById(R.id.done).isEnabled());

		host.click(R.id.gallery);
		pickFromGallery(0); // the newest
		host.click(R.id.save);
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> host.top().findViewById(R.id.done).isEnabled(), "Done after the upload");
		// The photo must be the blue one chosen at position 0, not the red one that was opened and
		// then left with Back.
		assertColour(0xff3344cc, host.image(profileImage()).getPixel(5, 5));
		host.click(R.id.done);
		host.waitUntil(this::feed, "the feed");
	}

	/**
	 * The grid is clicked only once both pictures are listed, since a click on an empty grid has
	 * no item to pick.
	 */
	private void pickFromGallery(int position) {
		host.waitForScreen(ImageGalleryActivity.class);
		host.waitUntil(() -> ((GridView) host.top().findViewById(R.id.container)).getCount() == 2, "the gallery's pictures");
		((GridView) host.top().findViewById(R.id.container)).performItemClick(null, position, position);
		host.waitForScreen(CropPhotoActivity.class);
	}

	/** The start's login ("start", OK on the approval layer) up to the first step: the name (the wizard) or the photo. */
	private void login(int step) {
		host.launch();
		host.waitForScreen(WelcomeActivity.class);
		host.click(R.id.start);
		host.click(R.id.ok);
		host.waitForScreen(MainActivity.class);
		// The step's view is either the wizard's first-name field or the photo step's gallery
		// button.
		host.waitUntil(() -> host.top().findViewById(step) != null, "the first step");
	}

	/** Start on the terms, then the feed once Register is through. */
	private void start() {
		host.waitUntil(() -> host.top().findViewById(R.id.start) != null && host.top().findViewById(R.id.start).isShown(), "the terms");
		host.click(R.id.start);
		host.waitUntil(this::feed, "the feed");
	}

	/**
	 * True only while MainActivity is on top with a FeedFragment in its container.
	 */
	private boolean feed() {
		return host.top() instanceof MainActivity
				&& ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof FeedFragment;
	}

	/**
	 * Logs in again with type 1 and the stored id and token, so the URL is the photo the server
	 * kept rather than what the app shows.
	 */
	private String profileImage() throws Exception {
		return host.call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 1)
				.put("valId", Pref.getPrefString(Pref.OBDAREX_USER_ID)).put("token", Pref.getPrefString(Pref.OBDAREX_USER_TOKEN))).getString("userImage");
	}

	/** JPEG keeps a colour within a few steps. */
	static void assertColour(int expected, int actual) {
		// Blue, green and red are checked one byte each (shifts 0, 8 and 16) and alpha is left
		// out. Each may differ by at most 7, so 0xff22aa44 against 0xff23a846 passes with
		// differences 2, 2 and 1.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual) + " for " + Integer.toHexString(expected), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
		}
	}

	static Bitmap picture(int colour, int size) {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(colour);
		return b;
	}

	/** Next, Skip or Back: their listener takes one click a second, as a finger would. */
	private void next(int id) {
		// A second of app time runs before each click, so that the one-a-second listener takes it.
		host.run(1000);
		host.click(id);
	}

	private boolean nextEnabled() {
		return host.top().findViewById(R.id.next).isEnabled();
	}
}
