/*
 * Drives the app under Robolectric through an AppHost harness to test photos: the Facebook login
 * up to the feed, then Me, then the camera icon's three sources for a new profile photo, then
 * cropping and upload. It also covers photo posts with their bubbles, pictures shared from another
 * app, and zooming in the photo viewer. Each test gets a fresh host and member from setUp, and
 * tearDown stops the host. Helpers must run in order: login before openMe, and pick before
 * saveCrop or the crop screen's own clicks. Results are checked on the server's copies of images
 * and feeds, and on the display's last frame.
 */
package com.obdarex;

import static com.obdarex.SignUpTest.assertColour;
import static com.obdarex.SignUpTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlalia.R;
import com.obdarex.api.data.FeedItem;
import com.obdarex.ui.AddPhotoPostActivity;
import com.obdarex.ui.CropPhotoActivity;
import com.obdarex.ui.FacebookGalleryActivity;
import com.obdarex.ui.ImageGalleryActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.ShareImageActivity;
import com.obdarex.ui.WelcomeActivity;
import com.obdarex.ui.fragments.feed.FeedFragment;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.ui.views.CropOverlayView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.stream.IntStream;

/** Photos: the profile photo from Facebook, the gallery or the camera, cropping, photo posts, viewing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {

	/**
	 * Built anew for every test and stopped after it, so no server data, files or preferences
	 * carry from one test to the next.
	 */
	private AppHost host;
	/**
	 * The signed-up member whose obdarexId keys the profile and feed calls; it is made with
	 * AppHost.FB_ID, so the Facebook login in login() finds an existing member.
	 */
	private JSONObject me;

	@Before
	public void setUp() throws Exception {
		host = new AppHost();
		me = host.member(AppHost.FB_ID, 7, "Dana;Local", 12, "1", 5, "1991-06-01");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The start's Facebook login, for a member already signed up, up to the feed. */
	private void login() {
		// Each step waits for its screen before the next click, since clicks on a screen that
		// isn't up yet would miss.
		host.launch();
		host.waitForScreen(WelcomeActivity.class);
		host.click(R.id.start);
		host.click(R.id.ok);
		host.waitUntil(() -> screen() instanceof FeedFragment, "the feed");
	}

	/** The login, then Me. */
	private void toMe() {
		login();
		openMe();
	}

	/** From the feed to Me (the header's button). */
	private void openMe() {
		host.click(R.id.action_btn);
		// Waits for the camera button to be shown as well as for MeFragment, because pick() clicks
		// that button.
		host.waitUntil(() -> screen() instanceof MeFragment && host.top().findViewById(R.id.camera).isShown(), "Me");
	}

	@Test
	public void changeMyProfilePhoto() throws Exception {
		// Stored before launch, so the gallery lists exactly this one picture; the wait below
		// checks for a count of 1.
		host.galleryPicture(picture(0xffcc3322, 300));
		toMe();

		// Facebook: the profile album's photo
		pick(0);
		host.waitForScreen(FacebookGalleryActivity.class);
		host.waitUntil(() -> ((GridView) host.top().findViewById(R.id.container)).getCount() > 0, "the album");
		((GridView) host.top().findViewById(R.id.container)).performItemClick(null, 0, 0);
		saveCrop();
		// The reference is the server's Facebook image at the same pixel (5, 5) that
		// profileColour() reads, so the two colours compare like for like.
		int fb = host.image(host.server.baseUrl() + "/fb/" + AppHost.FB_ID + ".jpg").getPixel(5, 5);
		assertColour(fb, profileColour());

		// the gallery
		pick(1);
		host.waitForScreen(ImageGalleryActivity.class);
		host.waitUntil(() -> ((GridView) host.top().findViewById(R.id.container)).getCount() == 1, "the gallery");
		((GridView) host.top().findViewById(R.id.container)).performItemClick(null, 0, 0);
		saveCrop();
		assertColour(0xffcc3322, profileColour());

		// the camera, cancelled: nothing changes
		host.camera = null;
		pick(2);
		host.run(1500);
		assertTrue(host.top() instanceof MainActivity);
		assertColour(0xffcc3322, profileColour());

		host.camera = picture(0xff22aa44, 300);
		pick(2);
		saveCrop();
		assertColour(0xff22aa44, profileColour());
		// Me shows it
		host.run(500);
		// Checks the drawn frame, not only the server, so the new photo has reached the Me screen
		// too.
		assertColour(0xff22aa44, centre(host.top().findViewById(R.id.photo)));
	}

	@Test
	public void cropAPhoto() throws Exception {
		toMe();
		Bitmap halves = picture(0xffcc3322, 300);
		// Paints the right half, columns 150 to 299, green, so the seam sits in the picture's
		// middle.
		for (int x = 150; x < 300; x++) for (int y = 0; y < 300; y++) halves.setPixel(x, y, 0xff22aa44);
		host.camera = halves;
		pick(2);
		host.waitForScreen(CropPhotoActivity.class);
		host.run(500);
		// the square dragged to the left edge
		CropOverlayView overlay = host.top().findViewById(R.id.overlay);
		// The drag starts at x 200 and ends at x 0 on the same row, so the square can only move
		// sideways; it stops at the overlay's left edge, which the next assertion checks.
		int y = overlay.getRect().centerY();
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, y, 0));
		overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 0, y, 0));
		Rect square = new Rect(overlay.getRect());
		assertEquals(0, square.left);
		host.click(R.id.save);
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> host.top().findViewById(R.id.camera).isShown(), "the upload");
		Bitmap saved = BitmapFactory.decodeFile(new File(host.app.getExternalCacheDir(), "profile.jpg").getPath());
		// The saved file has exactly the square's on-screen size, so its pixels map one to one
		// onto the overlay's.
		assertEquals(square.width() + "x" + square.height(), saved.getWidth() + "x" + saved.getHeight());
		// With the square's left at 0 and sizes equal, a saved column is the same overlay column,
		// so 8 pixels either side of the overlay's middle fall on the red and green halves.
		int middle = overlay.getWidth() / 2; // where the picture's halves meet on the screen
		assertColour(0xffcc3322, saved.getPixel(middle - 8, saved.getHeight() / 2));
		assertColour(0xff22aa44, saved.getPixel(middle + 8, saved.getHeight() / 2));
		Bitmap stored = host.image(profileUrl());
		assertEquals(square.width(), stored.getWidth());

		// Cancel: no result, nothing uploaded, and the camera's file goes
		host.camera = picture(0xff3344cc, 300);
		pick(2);
		host.waitForScreen(CropPhotoActivity.class);
		// The camera's shot waits in this cache file while the crop screen is open; cancel must
		// delete it, as checked after the wait.
		assertTrue(new File(host.app.getExternalCacheDir(), "temp_profile.jpg").exists());
		host.click(R.id.cancel);
		host.waitForScreen(MainActivity.class);
		host.run(1000);
		assertFalse(new File(host.app.getExternalCacheDir(), "temp_profile.jpg").exists());
		// Still red from the first crop, which kept the picture's left half, so the cancel
		// uploaded nothing.
		assertColour(0xffcc3322, host.image(profileUrl()).getPixel(5, 5));

		// a wide picture, saved as the square comes: the square keeps to the picture's rows, no black bands
		host.camera = Bitmap.createBitmap(1000, 380, Bitmap.Config.ARGB_8888);
		host.camera.eraseColor(0xff3344cc);
		pick(2);
		saveCrop();
		saved = BitmapFactory.decodeFile(new File(host.app.getExternalCacheDir(), "profile.jpg").getPath());
		assertColour(0xff3344cc, saved.getPixel(saved.getWidth() / 2, 0));
		assertColour(0xff3344cc, saved.getPixel(saved.getWidth() / 2, saved.getHeight() - 1));
	}

	@Test
	public void postAPhoto() throws Exception {
		JSONObject friend = host.member("300", 7, "Noa;Levi", 12, "1");
		JSONObject stranger = host.member("400", 7, "Ben;Cohen", 12, "0");
		host.call(friend, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", me.getString("obdarexId")).put("friendshipStatus", 2));
		host.call(me, "/WCFUser.svc/setFriendshipStatus", new JSONObject().put("friendObdarexId", friend.getString("obdarexId")).put("friendshipStatus", 6));
		host.galleryPicture(picture(0xffcc3322, 1200));
		// The blue picture is stored last, so it is newest and comes first after the camera item;
		// that is why position 1 is picked and the sent image is blue.
		host.galleryPicture(picture(0xff3344cc, 1200));
		login();
		// The login also saves the post options, which the option button below relies on.
		assertTrue(Pref.getPrefString("last_post_options").contains("Ask anything"));

		host.click(R.id.tab_content); // a new install starts on People
		host.waitUntil(() -> host.top().findViewById(R.id.add_post).isShown(), "the + button");
		host.click(R.id.add_post);
		host.click((View) host.shown("ASK ANYTHING").getParent()); // the option button around its label
		Gallery latest = host.top().findViewById(R.id.gallery);
		// One camera item plus the two stored pictures.
		assertEquals(3, latest.getCount()); // the camera, then the pictures, newest first
		latest.performItemClick(null, 1, 1);
		host.waitForScreen(PhotoViewActivity.class);
		host.click(R.id.check);
		host.waitForScreen(AddPhotoPostActivity.class);
		host.type(R.id.edit, "Which one?");
		host.click(R.id.post_to_line);
		((AlertDialog) host.dialog()).getListView().performItemClick(null, 1, 1); // friends
		// the default bubbles, then fewer than 2: Post is off with "2/8 Min"
		assertEquals("3/8", host.text(R.id.bubble_counter));
		ViewGroup bubbles = host.top().findViewById(R.id.bubbles);
		host.click(bubbles.getChildAt(0));
		host.run(1000);
		host.click(bubbles.getChildAt(0));
		assertEquals("2/8\nMin", host.text(R.id.bubble_counter));
		assertFalse(host.top().findViewById(R.id.post).isEnabled());
		host.type(R.id.custom_bubble_edit, "Blue");
		((TextView) host.top().findViewById(R.id.custom_bubble_edit)).onEditorAction(6);
		assertEquals("2/8", host.text(R.id.bubble_counter));
		host.click(R.id.post);
		host.waitForScreen(MainActivity.class);

		JSONObject post = post(me);
		ListView feed = (ListView) host.shown(R.id.list);
		// Polls the feed list until one of its FeedItems carries the new post's itemId.
		host.waitUntil(() -> IntStream.range(0, feed.getCount()).anyMatch(i -> feed.getItemAtPosition(i) instanceof FeedItem
				&& ((FeedItem) feed.getItemAtPosition(i)).getItemId().equals(post.optString("itemId"))), "my post in my feed");
		assertEquals("Which one?", post.getString("description"));
		JSONArray words = host.call(friend, "/WCFObdarex.svc/getItemBubbles", new JSONObject().put("itemId", post.getString("itemId"))).getJSONArray("bubbleOptions");
		// The one bubble left from the defaults, then the custom one, both stored in capitals.
		assertEquals("HMM BLUE", words.getJSONObject(0).getString("name") + " " + words.getJSONObject(1).getString("name"));
		Bitmap sent = host.image(post.getJSONObject("itemContent").getString("imageUrl"));
		// The 1200 pixel picture is sent scaled to 600 by 600, so (300, 300) is its centre.
		assertEquals("600x600", sent.getWidth() + "x" + sent.getHeight());
		assertColour(0xff3344cc, sent.getPixel(300, 300));
		assertTrue("a friend sees it", post(friend) != null);
		assertTrue("friends only", post(stranger) == null);
	}

	@Test
	public void shareAPictureFromAnotherApp() throws Exception {
		File shot = host.galleryPicture(picture(0xff3344cc, 1200));
		JSONObject stranger = host.member("400", 7, "Ben;Cohen", 12, "0");
		host.signIn(me);
		host.facebookSignedIn();
		host.launch();
		// The shared post takes the first saved option, so sharing must wait until the options are
		// stored.
		host.waitUntil(() -> Pref.getPrefString(Pref.LAST_POST_OPTIONS) != null, "the post options");
		// a gallery app shares the picture; the post takes the first option, uploaded in the background
		host.deliver(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shot)));
		host.waitForScreen(ShareImageActivity.class);
		assertColour(0xff3344cc, centre(host.top().findViewById(R.id.image)));
		host.click(R.id.post);
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload runs in the background and reports through notification 0; the test waits for
		// its text to say the upload is complete.
		host.waitUntil(() -> shadowOf(notifications).getNotification(0) != null
				&& "Upload complete".equals(shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TEXT)), "the upload");
		assertEquals("Picture Upload", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
		JSONObject post = post(stranger);
		// The description and image subtitle come from the first post option; the post is read
		// from a stranger's feed.
		assertEquals("How do I look today?|Rate my look", post.getString("description") + "|" + post.getJSONObject("itemContent").getString("imageSubtitle"));
		Bitmap sent = host.image(post.getJSONObject("itemContent").getString("imageUrl"));
		assertEquals("600x600", sent.getWidth() + "x" + sent.getHeight());
	}

	@Test
	public void viewAPhoto() throws Exception {
		toMe();
		host.click(R.id.photo);
		host.waitForScreen(PhotoViewActivity.class);
		ImageView photo = host.top().findViewById(R.id.image);
		// The MATRIX scale type shows the viewer has taken over the image for zooming.
		host.waitUntil(() -> photo.getScaleType() == ImageView.ScaleType.MATRIX, "the zoomable photo");
		assertEquals(View.GONE, host.top().findViewById(R.id.check).getVisibility());
		float before = scale(photo);
		// a double tap zooms in
		for (long t : new long[] {0, 150}) {
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		}
		host.run(500);
		// The zoom must more than scale the photo by 1.5 against its scale before the taps.
		assertTrue(scale(photo) > before * 1.5f);
		host.click(R.id.close);
		host.waitForScreen(MainActivity.class);
	}

	@Test
	public void viewMyPhotoKeptOnTheDevice() throws Exception {
		host.camera = picture(0xff22aa44, 300);
		toMe();
		pick(2);
		saveCrop();
		// the app started again shows the photo kept on the device, and opens it
		host.launch();
		host.waitUntil(() -> screen() instanceof FeedFragment, "the feed");
		openMe();
		host.run(1000);
		host.click(R.id.photo);
		host.waitForScreen(PhotoViewActivity.class);
		host.run(500);
		assertColour(0xff22aa44, centre(host.top().findViewById(R.id.image)));
	}

	private static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// Reads only the horizontal scale from the 3 by 3 matrix; the double tap's zoom shows
		// there.
		return values[Matrix.MSCALE_X];
	}

	/** The type 9 card on top of that member's feed, or null. */
	private JSONObject post(JSONObject member) throws Exception {
		// Feed type 2 is the member's feed; the first type 9 item found is taken, so a feed
		// holding several gives the topmost.
		JSONArray items = host.call(member, "/WCFUser.svc/getFeed", new JSONObject().put("feedType", 2)).getJSONArray("feedItems");
		for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getInt("feedItemType") == 9) return items.getJSONObject(i);
		return null;
	}

	/** The colour the display's last frame shows at a view's centre. */
	private int centre(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Window coordinates plus half the view's size give its centre in the frame's pixels.
		return host.frame().getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	private Object screen() {
		// Returns null when another activity is on top, so waits on the feed or on Me keep polling
		// rather than fail.
		return host.top() instanceof MainActivity
				? ((MainActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container) : null;
	}

	/** The camera icon's choice: 0 Facebook, 1 the gallery, 2 the camera. */
	private void pick(int source) {
		// Lets the previous screen settle before the camera button and its dialog are used.
		host.run(1000);
		host.click(R.id.camera);
		((AlertDialog) host.dialog()).getListView().performItemClick(null, source, source);
		host.run(100);
	}

	private void saveCrop() throws Exception {
		// After the save the app returns to MainActivity; the camera button is shown again only
		// once the upload has finished.
		host.waitForScreen(CropPhotoActivity.class);
		host.run(500);
		host.click(R.id.save);
		host.waitForScreen(MainActivity.class);
		host.waitUntil(() -> host.top().findViewById(R.id.camera).isShown(), "the upload");
	}

	private String profileUrl() throws Exception {
		// Reads my own profile from the server and returns its image URL.
		return host.call(me, "/WCFUser.svc/getProfile", new JSONObject().put("friendObdarexId", me.getString("obdarexId"))).getString("userImage");
	}

	private int profileColour() throws Exception {
		// A pixel near the corner, far from any edge effects of scaling.
		return host.image(profileUrl()).getPixel(5, 5);
	}

	@Test
	public void cropAPhotoTakenUpsideDown() throws Exception {
		// the camera held upside down keeps its pixels as shot and notes the turn in the EXIF orientation
		Bitmap shot = picture(0xffcc3322, 300);
		// Green in the bottom half, red in the top half, as shot.
		for (int x = 0; x < 300; x++) for (int y = 150; y < 300; y++) shot.setPixel(x, y, 0xff22aa44);
		ExifInterface exif = new ExifInterface(host.galleryPicture(shot).getPath());
		// Orientation 3 in EXIF means the image must be turned 180 degrees to display upright.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "3");
		exif.saveAttributes();
		toMe();
		pick(1);
		host.waitForScreen(ImageGalleryActivity.class);
		host.waitUntil(() -> ((GridView) host.top().findViewById(R.id.container)).getCount() == 1, "the gallery");
		((GridView) host.top().findViewById(R.id.container)).performItemClick(null, 0, 0);
		saveCrop();
		Bitmap saved = BitmapFactory.decodeFile(new File(host.app.getExternalCacheDir(), "profile.jpg").getPath());
		// Green now sits in the top quarter and red in the bottom quarter, so the crop applied the
		// EXIF turn.
		assertColour(0xff22aa44, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4));
		assertColour(0xffcc3322, saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
	}
}
