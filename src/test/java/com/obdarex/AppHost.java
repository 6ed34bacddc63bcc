/*
 * Runs the app inside Robolectric the way a device would, against a local backend, for end-to-end
 * tests. The constructor starts the backend, points the app and the Facebook session at it, and
 * registers an in-memory media store. `launch` or `deliver` puts the first activity on `stack`.
 * Every test action then calls `step`: it idles the main looper, turns each activity or service
 * the app asked for into a real controller, draws a frame, and sleeps so the app's worker threads
 * can post back. `stack` and `requestCodes` are index-aligned. `stop` must run last to destroy
 * every activity and stop the server.
 */
package com.obdarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.obdarex.api.APIMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import backend.Server;

/**
 * The host's part of starting the app, as the system would do it: the replacement backend on a
 * free loopback port with the app pointed at it, the launcher activity started from the manifest,
 * every activity (and service) the app asks for started in turn, results handed back, and the main
 * looper kept running in real time while the app's own threads work.
 */
public class AppHost {

	/**
	 * The same token goes to the local account in the constructor and into the cached session
	 * written by facebookSignedIn, so the two agree.
	 */
	public static final String FB_ID = "100000000000001";
	public static final String FB_TOKEN = "fb-token-1";

	public final Server server;
	public final Application app;
	/** The simple names of the screens reached, in order. */
	public final List<String> screens = new ArrayList<String>();

	private AddressBook addressBook;
	/**
	 * Activity controllers from bottom to top; requestCodes holds, at the same index, the request
	 * code each one was started with, or -1 when no result is expected.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();
	/**
	 * Counts gallery pictures so each one's DATE_TAKEN is later than the one before.
	 */
	private int pictures;
	/**
	 * Reused between steps while the top screen keeps the same size.
	 */
	private Bitmap frame;
	/** What the device's camera shoots when the app opens it; null: the user cancels the camera. */
	public Bitmap camera;

	/**
	 * The server is started before its baseUrl is read, so the URL given to APIMethod and the
	 * local account is the one it listens on.
	 */
	public AppHost() throws Exception {
		server = new Server(0);
		server.start();
		APIMethod.updateBaseURL(server.baseUrl());
		// each test is a fresh process: no Facebook session is active yet
		Session.setActiveSession(null);
		Session.setLocalAccount(FB_ID, "Dana Local", FB_TOKEN, server.baseUrl() + "/fb");
		app = RuntimeEnvironment.getApplication();
		// the device's shared storage is mounted, as on a phone
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registered under the real MediaStore authority, so galleryPicture's inserts and the
		// app's queries reach the same in-memory table.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	public void stop() {
		// Finishing from the top down runs pause, stop and destroy on every screen and hands each
		// result to the one below, before the server goes away.
		while (!stack.isEmpty()) {
			finishTop();
		}
		server.stop();
	}

	/**
	 * Another member, made through the server's own HTTP API as a second installed app would:
	 * Facebook sign-in, a profile photo, and registration with these answers (qType, answer, ...).
	 * The answer has obdarexId and obdarexToken.
	 */
	public JSONObject member(String fbId, Object... answers) throws Exception {
		// The userInit answer carries the credentials that the later calls send, and it is what
		// the method returns.
		JSONObject init = call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 0).put("valId", fbId).put("token", "fb-" + fbId));
		// An 8x8 single-colour JPEG is enough for the server to accept a profile photo.
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		call(init, "/WCFUser.svc/setProfileImage", new JSONObject().put("fileContent", android.util.Base64.encodeToString(jpeg.toByteArray(), 0)));
		JSONArray items = new JSONArray();
		// Answers are read in pairs, so member(id, 1, "a", 2, "b") sends two items; an odd count
		// fails on answers[i + 1].
		for (int i = 0; i < answers.length; i += 2) {
			items.put(new JSONObject().put("qType", answers[i]).put("answer", answers[i + 1]));
		}
		call(init, "/WCFUser.svc/register", new JSONObject().put("selectedRegistrationItems", items));
		return init;
	}

	/** Stores a member's credentials in the app, as an earlier login on this install would have. */
	public void signIn(JSONObject member) {
		// optString gives an empty string when the member object lacks a field.
		Pref.setPrefString(Pref.OBDAREX_USER_ID, member.optString("obdarexId"));
		Pref.setPrefString(Pref.OBDAREX_USER_TOKEN, member.optString("obdarexToken"));
	}

	/** The device's last known fix (GPS), as the location service gives it to the app. */
	public void location(double lat, double lon) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/** Leaves the local Facebook account's session cached (in the stand-in's store), as an earlier Facebook sign-in on this install would have. */
	public void facebookSignedIn() {
		app.getSharedPreferences("com.facebook.Session", 0).edit().putString("token", FB_TOKEN).commit();
	}

	/** A .svc call to the server as that member (null: no credentials); the answer's JSON. */
	public JSONObject call(JSONObject member, String path, JSONObject body) throws Exception {
		if (member != null) {
			// The credentials are written into the caller's body object, which is changed in
			// place; the "other-device" marker sends them as from a second device.
			body.put("valId", member.optString("obdarexId")).put("token", member.optString("obdarexToken")).put("device", "other-device");
		}
		return new JSONObject(http("POST", path, member, body.toString()));
	}

	/** A plain request to the server as that member (REST paths take the credentials as headers). */
	public String http(String method, String path, JSONObject member, String body) throws Exception {
		// Non-200 answers fail the test with the method, path and code; a null body sends no
		// request body.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (member != null) {
			c.setRequestProperty("valId", member.optString("obdarexId"));
			c.setRequestProperty("token", member.optString("obdarexToken"));
		}
		if (body != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		// getResponseCode is what sends the request; the connection is not reused afterwards.
		if (c.getResponseCode() != 200) {
			throw new AssertionError(method + " " + path + " answered " + c.getResponseCode());
		}
		InputStream in = c.getInputStream();
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return text;
	}

	/** The picture at this URL (the server's images, the Facebook pictures), decoded. */
	public Bitmap image(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// BitmapFactory gives null when the bytes are not a picture it can decode, and that
			// null is returned as is.
			return BitmapFactory.decodeStream(in);
		}
	}

	/**
	 * A person in the device's address book, with these numbers (mobile, home, work, in that
	 * order; none is fine), served as the contacts provider serves them.
	 */
	public void addressBookEntry(String name, String... numbers) {
		// The provider is made and registered only on the first entry, so later entries add to the
		// same list.
		if (addressBook == null) {
			addressBook = new AddressBook();
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, addressBook);
		}
		// Each row is {id, name, numbers}; ids count from 1 in the order added, so the third
		// person gets 3L.
		addressBook.people.add(new Object[] {addressBook.people.size() + 1L, name, numbers});
	}

	/**
	 * The device's contacts provider, read-only: people (contacts), their numbers (data/phones,
	 * one row a number) and the people with a number (phone_lookup/number). It answers queries
	 * without a selection, in the order the people were added.
	 */
	private static final class AddressBook extends ContentProvider {

		final List<Object[]> people = new ArrayList<Object[]>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any selection fails the test, so only unfiltered queries are answered; lookups
			// filter on the number in the Uri instead.
			if (selection != null) {
				throw new UnsupportedOperationException("selection " + selection);
			}
			String table = uri.getPathSegments().get(0);
			// The first path segment picks the table: "data" gives one row per number,
			// "phone_lookup" gives matching people, and anything else gives one row per person.
			boolean phones = "data".equals(table), lookup = "phone_lookup".equals(table);
			String[] columns = projection != null ? projection : new String[] {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
					Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_URI, Phone.LOOKUP_KEY, Phone.HAS_PHONE_NUMBER};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] p : people) {
				String[] numbers = (String[]) p[2];
				// For person rows the loop runs once even when there are no numbers; NUMBER is
				// then null and HAS_PHONE_NUMBER is 0. The data table gives no row for such a
				// person.
				for (int i = 0; i < (phones || lookup ? numbers.length : 1); i++) {
					// Only the digits are compared, so "(02) 123-45" matches a lookup for
					// "0212345".
					if (lookup && !digits(numbers[i]).equals(digits(uri.getLastPathSegment()))) {
						continue;
					}
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++) {
						switch (columns[c]) {
							// A phone row's id is the person's id times ten plus the number's
							// index (person 2's third number gives 22), which stays unique while a
							// person has fewer than ten numbers.
							case Phone._ID: row[c] = phones ? (Long) p[0] * 10 + i : p[0]; break;
							case Phone.CONTACT_ID: row[c] = p[0]; break;
							case Phone.DISPLAY_NAME: row[c] = p[1]; break;
							case Phone.NUMBER: row[c] = numbers.length > i ? numbers[i] : null; break;
							// Types follow the order given and cycle, so a fourth number counts as
							// mobile again.
							case Phone.TYPE: row[c] = new int[] {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK}[i % 3]; break;
							case Phone.LOOKUP_KEY: row[c] = "person-" + p[0]; break;
							case Phone.HAS_PHONE_NUMBER: row[c] = numbers.length > 0 ? 1 : 0; break;
							// LABEL, PHOTO_URI and any other column asked for come back null.
							default: row[c] = null; break;
						}
					}
					cursor.addRow(row);
					if (lookup) {
						// A person shows up once in a lookup even when several of their numbers
						// match.
						break;
					}
				}
			}
			return cursor;
		}

		private static String digits(String number) {
			return number.replaceAll("[^0-9]", "");
		}

		@Override
		public String getType(Uri uri) {
			// Unknown types and all writes reject, which keeps the address book read-only.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	/** Starts the app from its launcher entry and runs until its first screen settles. */
	public Activity launch() {
		// start sets up the launcher activity synchronously (create through resume), so top() is
		// already that screen; nothing here waits for the app's background work.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent, -1);
		return top();
	}

	/** Another app's intent (a share), as the system delivers it: to the exported activity whose manifest filter takes it. */
	public void deliver(Intent intent) {
		// Only MATCH_DEFAULT_ONLY filters count, as for an implicit intent; the chosen class name
		// is written into the intent so start treats it as one of the app's own activities.
		ResolveInfo taker = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (taker == null || !taker.activityInfo.exported) {
			throw new AssertionError("nothing in the app takes " + intent);
		}
		start(intent.setClassName(app, taker.activityInfo.name), -1);
	}

	public Activity top() {
		// Null when no activity is running.
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForScreen(Class<T> cls) {
		// The cast is unchecked; it returns whatever is on top after waitUntil's last step.
		waitUntil(() -> cls.isInstance(top()), cls.getSimpleName());
		return (T) top();
	}

	/** Runs the main looper, and starts what the app asks for, until the condition holds (60 s at most). */
	public void waitUntil(BooleanSupplier condition, String what) {
		// The 60-second deadline is wall-clock time and is checked after each step. When the
		// condition holds, one more step lets the app react before the caller goes on.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				step();
				return;
			}
			if (System.currentTimeMillis() > end) {
				// When HOST_DUMP is set, a timeout first prints every thread's stack and the
				// looper's next task time beside the current uptime.
				if (System.getenv("HOST_DUMP") != null) {
					for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
						System.out.println("THREAD " + t.getKey().getName() + " " + java.util.Arrays.toString(t.getValue()).replace(", ", "\n    "));
					}
					System.out.println(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime() + " " + android.os.SystemClock.uptimeMillis());
				}
				throw new AssertionError("timed out waiting for " + what + "; screens: " + screens);
			}
		}
	}

	/** Runs the looper for a while (ms of real time), for things that must not happen. */
	public void run(long ms) {
		// Every step sleeps about 20 ms, so run(1000) gives roughly fifty rounds of looper work
		// and starting what the app asked for.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	public void click(View view) {
		// performClick returns false when no click listener is set, and that fails the test; the
		// step lets the app act on the click.
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + view);
		}
		step();
	}

	public void click(int id) {
		click(top().findViewById(id));
	}

	/** Taps the view all over, as a finger would, frame after frame, until the condition holds (so what floats by in the drawn frames gets hit). */
	public void tapAllOver(View view, BooleanSupplier done) {
		waitUntil(() -> {
			// Taps fall on a 20-pixel grid from 10 px in; a 100x50 view gets x = 10, 30, 50, 70,
			// 90 and y = 10, 30, which makes ten taps. Each waitUntil round sweeps the grid once,
			// and the steps between rounds move animated targets.
			for (int x = 10; x < view.getWidth(); x += 20) {
				// The inner loop stops once done holds, so no further taps land after the target
				// has been hit.
				for (int y = 10; y < view.getHeight() && !done.getAsBoolean(); y += 20) {
					long t = SystemClock.uptimeMillis();
					// Down and up share one timestamp, so each tap takes no time.
					view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
				}
			}
			return done.getAsBoolean();
		}, "taps to hit");
	}

	/** Types into a text field (replacing what it holds), as the keyboard would. */
	public void type(int id, String text) {
		((TextView) top().findViewById(id)).setText(text);
		// setText replaces the content without key events; the step lets watchers and posted work
		// run.
		step();
	}

	public String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	/** The shown view on the top screen whose text is exactly this (a chip, a list row, a button). */
	public TextView shown(String text) {
		// findViewsWithText matches any view whose text contains this text, ignoring case; the
		// loop keeps only views that are visible and whose text matches exactly.
		ArrayList<View> found = new ArrayList<View>();
		top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown() && text.equals(((TextView) v).getText().toString())) {
				return (TextView) v;
			}
		}
		throw new AssertionError("nothing shows " + text);
	}

	/** The first shown view with this id on the top screen (screens below may hold the same ids), or null. */
	public View shown(int id) {
		// Starting from the top screen's decor view skips the same ids on screens below.
		return top() == null ? null : shown(top().getWindow().getDecorView(), id);
	}

	private static View shown(View v, int id) {
		// isShown is false for every descendant of a hidden view, so a hidden branch is pruned
		// whole; the search is depth-first in child order.
		if (!v.isShown()) return null;
		if (v.getId() == id) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = shown(((ViewGroup) v).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	public void back() {
		// If the activity finishes, the following step takes it off the stack and gives its result
		// to the screen below.
		top().onBackPressed();
		step();
	}

	/** The dialog on top, or null. */
	public Dialog dialog() {
		// Only the most recently created dialog is checked, so an older dialog still showing under
		// a dismissed newer one gives null.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void clickDialogButton(int which) {
		// which is one of the DialogInterface button constants; dialogs that are not AlertDialogs
		// fail on the cast.
		AlertDialog d = (AlertDialog) dialog();
		if (d == null) {
			throw new AssertionError("no dialog is showing");
		}
		d.getButton(which).performClick();
		step();
	}

	/** Saves a picture of the top screen as PNG (Robolectric's native graphics draw it). */
	public File screenshot(String name) throws Exception {
		View root = top().getWindow().getDecorView();
		dropEndedDisappearingViews(root);
		// A root not yet laid out has zero size, and createBitmap rejects zero, hence at least
		// 1x1; the file goes under target in the working directory.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Robolectric runs view animations without drawing and leaves a view removed while animating
	 * (a fragment sliding out) among its parent's disappearing views: once its animation has ended
	 * it goes, as a frame drawn on the device would drop it.
	 */
	private static void dropEndedDisappearingViews(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// The private field is read by reflection; it is null when the group has no such
			// views.
			List<View> disappearing = ReflectionHelpers.getField(group, "mDisappearingChildren");
			boolean ended = true;
			for (int i = 0; disappearing != null && i < disappearing.size(); i++) {
				ended &= disappearing.get(i).getAnimation() == null;
			}
			// One view still animating keeps all of that group's disappearing views in place.
			if (disappearing != null && ended) {
				group.clearDisappearingChildren();
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				dropEndedDisappearingViews(group.getChildAt(i));
			}
		}
	}

	private void step() {
		// Runs the main looper's tasks due within the next 20 ms of its clock, then starts
		// whatever the app requested and draws a frame.
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		followTheApp();
		drawFrame();
		try {
			// The real-time sleep lets the app's own threads finish network or disk work and post
			// to the main looper; the final idle runs those posts.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so a caller can still see it.
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The top screen as the display last drew it. */
	public Bitmap frame() {
		return frame;
	}

	/** Draws the top screen, as the device's display does (views that set themselves up in onDraw need it). */
	private void drawFrame() {
		View root = top() == null ? null : top().getWindow().getDecorView();
		// A root with no width has not been laid out yet, so it is not drawn.
		if (root != null && root.getWidth() > 0) {
			if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
				frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			}
			root.draw(new Canvas(frame));
		}
	}

	private void followTheApp() {
		while (true) {
			// Services go first, so one an activity started in the same step exists before any new
			// activity runs.
			Intent service = shadowOf(app).getNextStartedService();
			if (service == null) {
				break;
			}
			startService(service);
		}
		while (true) {
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null) {
				break;
			}
			int requestCode = -1;
			Activity top = top();
			if (top != null) {
				// The request code is used only when the queued for-result intent is this very
				// object; startActivityForResult(i, 7) yields 7, while a plain startActivity keeps
				// -1.
				ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
				if (forResult != null && forResult.intent == next) {
					shadowOf(top).getNextStartedActivityForResult();
					requestCode = forResult.requestCode;
				}
			}
			start(next, requestCode);
		}
		// finished activities leave the stack, handing their result to the one below
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				finishAt(i);
			}
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startService(Intent intent) {
		try {
			Class cls = Class.forName(intent.getComponent().getClassName());
			// A new service instance is created for every start and receives onStartCommand with
			// flags 0 and start id 1; it is never destroyed.
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void start(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		// Intents with no component are recorded in screens as "outside:" plus the action; only a
		// camera capture asked for with a result gets an answer.
		if (component == null) {
			// an outside app (a browser): nothing here answers; the camera answers as below
			screens.add("outside:" + intent.getAction());
			if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction()) && requestCode >= 0) {
				shoot((Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), requestCode);
			}
			return;
		}
		Class cls;
		try {
			cls = Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		Activity top = top();
		// The same activity class on top with FLAG_ACTIVITY_SINGLE_TOP or a singleTop manifest
		// entry reuses the running instance; nothing is added to stack or screens.
		if (!clearTask && top != null && top.getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || singleTop(component))) {
			// singleTop (from the manifest): the running one gets the intent
			stack.get(stack.size() - 1).pause().newIntent(intent).resume();
			return;
		}
		if (clearTask) {
			// Every activity is finished and destroyed before the new one is set up, so no result
			// goes back from them.
			while (!stack.isEmpty()) {
				finishTop();
			}
		} else if (top != null) {
			// As on a device, the old screen pauses before the new one is created and stops only
			// afterwards. A finishing one is left for followTheApp, whose finishAt stops and
			// destroys it.
			stack.get(stack.size() - 1).pause();
		}
		ActivityController controller = Robolectric.buildActivity(cls, intent).setup();
		if (top != null && !clearTask && !top.isFinishing()) {
			stack.get(stack.size() - 1).stop();
		}
		stack.add(controller);
		requestCodes.add(requestCode);
		screens.add(cls.getSimpleName());
	}

	/** The device's camera app: writes its shot as a JPEG to the Uri it was given, or is cancelled. */
	private void shoot(Uri output, int requestCode) {
		// The camera shot does not join the stack; the requester pauses and stops while the camera
		// covers it, then gets its result with no data intent and comes back through restart and
		// resume.
		ActivityController<? extends Activity> requester = stack.get(stack.size() - 1);
		requester.pause().stop();
		// No camera bitmap, or no output Uri, counts as the user cancelling.
		boolean shot = camera != null && output != null;
		if (shot) {
			try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
				camera.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(requester.get()).callOnActivityResult(requestCode, shot ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		requester.restart().resume();
	}

	/**
	 * Puts a picture into the device's gallery, as a camera or a download would: a JPEG file in
	 * the shared pictures folder and its MediaStore row, taken after the ones before. Returns the file.
	 */
	public File galleryPicture(Bitmap picture) throws Exception {
		// The nanoTime name keeps files apart; DATE_TAKEN is now plus the counter, so two pictures
		// added in the same millisecond t get t + 1 and t + 2.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dir.mkdirs();
		File file = new File(dir, "IMG_" + System.nanoTime() + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, file.getPath());
		row.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis() + ++pictures);
		row.put(MediaStore.Images.Media.WIDTH, picture.getWidth());
		row.put(MediaStore.Images.Media.HEIGHT, picture.getHeight());
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		return file;
	}

	/** The device's media store: its images table, which galleries and pickers query, and scan_file. */
	private static final class MediaProvider extends ContentProvider {
		/**
		 * The in-memory database lives as long as the provider; every query and insert uses the
		 * images table whatever the Uri.
		 */
		private final SQLiteDatabase db = SQLiteDatabase.create(null);
		private int scanned;

		@Override
		public boolean onCreate() {
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, datetaken INTEGER, width INTEGER, height INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given Uri with the new row id appended, so the first insert ends in /1.
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		/** scan_file (a file Uri handed to the camera turns into a content Uri): a Uri that writes to that file. */
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Each call gets a new files Uri numbered 1, 2 and so on, whose output stream writes
			// to the given path; method and extras are ignored.
			Uri uri = MediaStore.Files.getContentUri("external", ++scanned);
			shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(uri, () -> {
				try {
					return new FileOutputStream(path);
				} catch (FileNotFoundException e) {
					throw new AssertionError(e);
				}
			});
			Bundle out = new Bundle();
			// The Uri is returned under EXTRA_STREAM in the result Bundle.
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			throw new UnsupportedOperationException();
		}
	}

	private boolean singleTop(ComponentName component) {
		try {
			// An activity missing from the manifest fails the test.
			return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void finishTop() {
		finishAt(stack.size() - 1);
	}

	/**
	 * The entry is removed from both lists at the same index. Afterwards, i equal to the new size
	 * means it was the top.
	 */
	private void finishAt(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		Activity finished = c.get();
		boolean wasTop = i == stack.size();
		if (wasTop) {
			// Only the top is paused here, since start already paused the ones below.
			c.pause();
		}
		c.stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			// A result goes back only when the finished activity was on top, was started for a
			// result and has a screen below; the screen below then restarts and resumes.
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(finished);
				shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
			}
			below.restart().resume();
		}
	}
}
