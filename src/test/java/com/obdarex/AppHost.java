package com.obdarex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.Session;
import com.obdarex.api.APIMethod;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

	public static final String FB_ID = "100000000000001";
	public static final String FB_TOKEN = "fb-token-1";

	public final Server server;
	public final Application app;
	/** The simple names of the screens reached, in order. */
	public final List<String> screens = new ArrayList<String>();

	private AddressBook addressBook;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Integer> requestCodes = new ArrayList<Integer>();

	public AppHost() throws Exception {
		server = new Server(0);
		server.start();
		APIMethod.updateBaseURL(server.baseUrl());
		// each test is a fresh process: no Facebook session is active yet
		Session.setActiveSession(null);
		Session.setLocalAccount(FB_ID, "Dana Local", FB_TOKEN, server.baseUrl() + "/fb");
		app = RuntimeEnvironment.getApplication();
	}

	public void stop() {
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
		JSONObject init = call(null, "/WCFUser.svc/userInit", new JSONObject().put("loginType", 0).put("valId", fbId).put("token", "fb-" + fbId));
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		call(init, "/WCFUser.svc/setProfileImage", new JSONObject().put("fileContent", android.util.Base64.encodeToString(jpeg.toByteArray(), 0)));
		JSONArray items = new JSONArray();
		for (int i = 0; i < answers.length; i += 2) {
			items.put(new JSONObject().put("qType", answers[i]).put("answer", answers[i + 1]));
		}
		call(init, "/WCFUser.svc/register", new JSONObject().put("selectedRegistrationItems", items));
		return init;
	}

	/** Stores a member's credentials in the app, as an earlier login on this install would have. */
	public void signIn(JSONObject member) {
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
			body.put("valId", member.optString("obdarexId")).put("token", member.optString("obdarexToken")).put("device", "other-device");
		}
		return new JSONObject(http("POST", path, member, body.toString()));
	}

	/** A plain request to the server as that member (REST paths take the credentials as headers). */
	public String http(String method, String path, JSONObject member, String body) throws Exception {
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
		if (c.getResponseCode() != 200) {
			throw new AssertionError(method + " " + path + " answered " + c.getResponseCode());
		}
		InputStream in = c.getInputStream();
		String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		in.close();
		return text;
	}

	/**
	 * A person in the device's address book, with these numbers (mobile, home, work, in that
	 * order; none is fine), served as the contacts provider serves them.
	 */
	public void addressBookEntry(String name, String... numbers) {
		if (addressBook == null) {
			addressBook = new AddressBook();
			ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, addressBook);
		}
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
			if (selection != null) {
				throw new UnsupportedOperationException("selection " + selection);
			}
			String table = uri.getPathSegments().get(0);
			boolean phones = "data".equals(table), lookup = "phone_lookup".equals(table);
			String[] columns = projection != null ? projection : new String[] {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME,
					Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.PHOTO_URI, Phone.LOOKUP_KEY, Phone.HAS_PHONE_NUMBER};
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Object[] p : people) {
				String[] numbers = (String[]) p[2];
				for (int i = 0; i < (phones || lookup ? numbers.length : 1); i++) {
					if (lookup && !digits(numbers[i]).equals(digits(uri.getLastPathSegment()))) {
						continue;
					}
					Object[] row = new Object[columns.length];
					for (int c = 0; c < columns.length; c++) {
						switch (columns[c]) {
							case Phone._ID: row[c] = phones ? (Long) p[0] * 10 + i : p[0]; break;
							case Phone.CONTACT_ID: row[c] = p[0]; break;
							case Phone.DISPLAY_NAME: row[c] = p[1]; break;
							case Phone.NUMBER: row[c] = numbers.length > i ? numbers[i] : null; break;
							case Phone.TYPE: row[c] = new int[] {Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK}[i % 3]; break;
							case Phone.LOOKUP_KEY: row[c] = "person-" + p[0]; break;
							case Phone.HAS_PHONE_NUMBER: row[c] = numbers.length > 0 ? 1 : 0; break;
							default: row[c] = null; break;
						}
					}
					cursor.addRow(row);
					if (lookup) {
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
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(intent, -1);
		return top();
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T waitForScreen(Class<T> cls) {
		waitUntil(() -> cls.isInstance(top()), cls.getSimpleName());
		return (T) top();
	}

	/** Runs the main looper, and starts what the app asks for, until the condition holds (60 s at most). */
	public void waitUntil(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				step();
				return;
			}
			if (System.currentTimeMillis() > end) {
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
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	public void click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + view);
		}
		step();
	}

	public void click(int id) {
		click(top().findViewById(id));
	}

	public void back() {
		top().onBackPressed();
		step();
	}

	/** The dialog on top, or null. */
	public Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void clickDialogButton(int which) {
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
			List<View> disappearing = ReflectionHelpers.getField(group, "mDisappearingChildren");
			boolean ended = true;
			for (int i = 0; disappearing != null && i < disappearing.size(); i++) {
				ended &= disappearing.get(i).getAnimation() == null;
			}
			if (disappearing != null && ended) {
				group.clearDisappearingChildren();
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				dropEndedDisappearingViews(group.getChildAt(i));
			}
		}
	}

	private void step() {
		ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		followTheApp();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void followTheApp() {
		while (true) {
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
			Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void start(Intent intent, int requestCode) {
		ComponentName component = intent.getComponent();
		if (component == null) {
			// an outside app (a browser, the camera): nothing here answers
			screens.add("outside:" + intent.getAction());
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
		if (!clearTask && top != null && top.getClass() == cls && ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || singleTop(component))) {
			// singleTop (from the manifest): the running one gets the intent
			stack.get(stack.size() - 1).pause().newIntent(intent).resume();
			return;
		}
		if (clearTask) {
			while (!stack.isEmpty()) {
				finishTop();
			}
		} else if (top != null) {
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

	private boolean singleTop(ComponentName component) {
		try {
			return app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void finishTop() {
		finishAt(stack.size() - 1);
	}

	private void finishAt(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		Activity finished = c.get();
		boolean wasTop = i == stack.size();
		if (wasTop) {
			c.pause();
		}
		c.stop().destroy();
		if (wasTop && !stack.isEmpty()) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				ShadowActivity shadow = shadowOf(finished);
				shadowOf(below.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
			}
			below.restart().resume();
		}
	}
}
