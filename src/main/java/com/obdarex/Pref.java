/*
 * Wraps two private SharedPreferences files as a key-value store in which each key and value is
 * encrypted with password-based DES and kept as Base64 text. init must run first, because it
 * builds the salt from the device's Android ID and opens both files. Keys beginning with "s_" go
 * to the second file. The typed setters write decimal or boolean text through setPrefString, and
 * the typed getters decrypt and parse it, falling back to 0, false or a given default when the
 * entry is missing or unreadable. The per-language bubble helpers build keys by appending the
 * language id.
 */
package com.obdarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Pref 
{
	/**
	 * Base name of both files; the static file adds the suffix "_static".
	 */
	private static final String PREF_NAME = "com.obdarex";
	
	public static final String IS_TERMS_ACCEPTED = "is_terms_accepted";
	public static final String VERSION_CHECK = "version_check";
	public static final String APPROVED_FACEBOOK = "approved_facebook";
	public static final String OBDAREX_USER_ID = "obdarex_user_id";
	public static final String OBDAREX_USER_TOKEN = "obdarex_user_token";
	public static final String FB_USER_ID = "fb_user_id";
	public static final String INSTALL_TIME = "install_time";
	/**
	 * This is the only key constant here whose value begins with "s_", so it is kept across
	 * clear().
	 */
	public static final String WELCOME_WAS_SEEN = "s_welcome_was_seen";
	public static final String FIRST_PACK_REQUESTED = "first_pack_requested";
	public static final String SEND_UPDATE_TOKEN = "send_update_token";
	public static final String ANSWER_TIP_IN_COMMON_SHOWED = "answer_in_Cmmon_tip_showed";
	public static final String GET_NEW_PACK = "get_new_pack";
	public static final String NEW_PACK_REQUESTED = "new_pack_requested";
	public static final String TIP_FLIP_SEEN = "tip_flip_seen";
	public static final String TIP_PROFILE_SEEN = "tip_profile_seen";
	public static final String FEED_TIP_INTUATION_SHOWED = "feed_tip_intutation_showed";
	public static final String FEED_TIP_LEAGUE_SHOWED = "feed_tip_league_showed";
	public static final String FEED_TIP_PLAY_SHOWED = "feed_tip_play_showed";
	public static final String FEED_TIP_FEEDBACK_SHOWED = "feed_tip_feedback_showed";
	public static final String FEED_TIP_REMOVE_SHOWED = "feed_tip_remove_showed";
	public static final String FEED_TIP_BUBBLE_SHOWED = "feed_tip_bubble_showed";
	public static final String FEED_TIP_ADD_QUESTION_SHOWED = "feed_tip_add_question_showed";
	public static final String UNREAD_NOTIFICATIONS = "unread_notifications";
	public static final String PROPERTY_REG_ID = "gmc_reg_id";
	public static final String PROPERTY_APP_VERSION = "app_version";
	public static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "server_exp_time";
	public static final String CUSTOM_BUBBLES = "custom_bubbles";
	public static final String CUSTOM_BUBBLES_CHARS = "custom_bubbles_chars";
	public static final String CUSTOM_BUBBLES_DEFAULT = "custom_bubbles_default";
	public static final String CUSTOM_BUBBLES_ENALBED = "custom_bubbles_enabled";
	public static final String HINT_FLIP_PERSON = "hint_person_shown";
	public static final String HINT_FLIP_BUBBLE = "hint_bubble_shown";
	public static final String HINT_FLIP_PERSON_COUNT = "hint_person_shown_count";
	public static final String HINT_FLIP_BUBBLE_COUNT = "hint_bubble_shown_count";
	public static final String HINT_FLIP_SHOWN = "hint_flip_shown";
	public static final String HINT_FLIP_SHOWN_COUNT = "hint_flip_shown_count";
	public static final String MY_QUESTIONS_COUNT = "my_questions_count";
	public static final String LAST_POST_OPTIONS = "last_post_options";
	public static final String VIDEO_URL = "video_url";
	public static final String LAST_INBOX_HASH = "last_inbox_hash";
	public static final String NEW_NOTIFICATION_INDICATOR = "new_notification_indicator";
	public static final String NEW_GAME_INVITES_INDICATOR = "new_game_invites_indicator";
	public static final String LAST_FEED_TAB = "last_feed_tab";
	public static final String LOADED_GLOBALS_FROM_CACHE = "load_globals_from_cache";
	public static final String LAST_SEARCH_RESULT = "last_search_result";
	public static final String USE_DIALOG_SIGNUP = "use_dialog_signup";
	public static final String HASH = "hash_";
	public static final String HASH_CONTACTS = "hash_contacts";
	public static final String SHOW_START_OBDAREX_HELP = "show_start_obdarex_help";
	public static final String FEEDBACK_NOTIFICATION_RETREIVED = "feedback_notification_retreived";
	public static final String PROFILE_URL = "profile_url";
	public static final String PROFILE_ALBUM_ID = "profile_album_id";
	public static final String PROFILE_IMAGE_UPLOADED = "profile_image_uploaded";
	public static final String SAVED_USER_INIT_RESPONSE = "saved_user_init_response";
	public static final String REFRESH_FEED = "refresh_feed";
	public static final String HANDLED_FIRST_TIME = "handled_first_time";
	public static final String GAMES_PLAYED = "games_played";
	public static final String INVITE_TO_OBDAREX = "invite_to_obdarex_";
	public static final String SHOW_ADD_TO_PACK = "show_add_to_pack_";
	public static final String SEEN_VIRAL_INVITE_POPUP = "seen_viral_invite_popup";
	public static final String LAST_PLAYED_FNAME = "last_played_first_name";
	public static final String LAST_PLAYED_LNAME = "last_played_last_name";
	

	private static SharedPreferences sPref;
	private static SharedPreferences sPrefStatic;
	/**
	 * Holds the salt and iteration count that encrypt and decrypt share. Because the salt comes
	 * from the device's Android ID, stored entries decrypt only with that same ID.
	 */
	private static PBEParameterSpec sPBEParamSpec;
	
	public static void init(Context context)
	{
		try
		{
			// The UTF-8 bytes of the Android ID string become the salt, with 20 iterations. If
			// this throws, the failure is only logged and both files are still opened.
			sPBEParamSpec = new PBEParameterSpec(Settings.Secure.getString(
					context.getContentResolver(), 
					Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
		}
		catch(Exception ex)
		{
			Logger.l(ex);
		}

		sPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);		
		sPrefStatic = context.getSharedPreferences(PREF_NAME + "_static", Context.MODE_PRIVATE);
	}
	
	public static void clear()
	{
		// Commits synchronously and empties only the main file, so "s_" entries in the static file
		// stay.
		sPref.edit().clear().commit();
	}
	
	public static boolean isMyObdarexId(String obdarexId)
	{
		// Returns false when either id is null, including before any user id has been stored.
		String bid = getPrefString(OBDAREX_USER_ID);
		
		return bid != null && obdarexId != null && bid.equals(obdarexId);
	}
	
	public static String[] getDefaultCustomBubbles(int languageId)
	{
		String[] retVal = null;
		
		// Keys get the language id appended; for example, language 2 reads
		// "custom_bubbles_default2".
		String chars = getPrefString(Pref.CUSTOM_BUBBLES_DEFAULT + languageId);
		
		if (chars != null)
		{
			// Entries are separated by ';'. split drops trailing empty strings, so "a;b;" gives
			// two entries.
			retVal = chars.split(";");
		}
		
		return retVal;
	}
	
	public static String getCustomBubblesValidChars(int languageId)
	{
		String retVal = getPrefString(Pref.CUSTOM_BUBBLES_CHARS + languageId);
		
		// This fallback is used when no list was saved for this language or the saved value could
		// not be decrypted.
		if (retVal == null)
		{
			retVal = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'!&+><=$ `";
		}
		
		return retVal;
	}
	
	public static boolean isCustomBubbleEnabled(int languageId)
	{
		// Returns false when nothing is stored, because getPrefBoolean defaults to false.
		return getPrefBoolean(Pref.CUSTOM_BUBBLES_ENALBED + languageId);
	}
	
	public static void saveCustomBubbles(int languageId, String bubbles)
	{
		Pref.setPrefString(Pref.CUSTOM_BUBBLES + languageId, bubbles);
	}
	
	public static String[] getCustomBubbles(int languageId)
	{
		String[] retVal = null;
		
		String bubbles = Pref.getPrefString(Pref.CUSTOM_BUBBLES + languageId);
		
		if (bubbles != null)
		{
			retVal = bubbles.split(";");
		}
		
		return retVal;
	}
	
	public static void setListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		// Only the main file is watched, so changes to "s_" keys do not reach the listener. The
		// listener also receives the encrypted key names, not the plain ones.
		sPref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	public static boolean isEncKey(String name, String value)
	{
		// Tells whether a stored, encrypted key name, such as one a listener receives, equals
		// value once encrypted. This works because encryption here is deterministic: a fixed
		// password, salt and iteration count give the same output for the same input.
		return encrypt(value).equals(name);
	}
	
	public static void setPrefString(String key, String val)
	{
		// Only the key name is logged, never the value.
		Logger.l("setPrefString " + key);
		
		setPrefStringEnc(key, val);
	}	
	
	public static void setPrefLong(String key, long val)
	{
		// Numbers and booleans are stored as text, so any typed getter can read any setter's
		// entry; for example, setPrefInt(k, 7) followed by getPrefLong(k) gives 7.
		setPrefString(key, String.valueOf(val));
	}
	
	public static void setPrefBoolean(String key, boolean val)
	{
		setPrefString(key, String.valueOf(val));
	}
	
	public static void setPrefInt(String key, int val)
	{
		setPrefString(key, String.valueOf(val));
	}
	
	public static String getPrefString(String key)
	{
		return getPrefStringEnc(key);
	}
	
	public static boolean getPrefBoolean(String key)
	{
		return getPrefBoolean(key, false);
	}
	
	public static boolean getPrefBoolean(String key, boolean defVal)
	{
		String str = getPrefStringEnc(key);
		
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				// parseBoolean never throws and returns true only for "true" in any letter case.
				// Any other stored text therefore reads as false, not as defVal.
				defVal = Boolean.parseBoolean(str);
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
		}
		
		return defVal;
	}
	
	public static long getPrefLong(String key)
	{
		String str = getPrefStringEnc(key);
		
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				// Missing, empty, undecryptable or non-numeric values all give 0, so a stored 0
				// cannot be told apart from absence.
				return Long.parseLong(str);
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
		}
		
		return 0;
	}
	
	public static int getPrefInt(String key)
	{
		String str = getPrefStringEnc(key);
		
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				return Integer.parseInt(str);
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
		}
		
		return 0;
	}
	
	public static int getPrefInt(String key, int defVal)
	{
		String str = getPrefStringEnc(key);
		
		if (!TextUtils.isEmpty(str))
		{
			try
			{
				// Only a value that parses replaces defVal; stored "abc", for example, logs the
				// error and returns defVal.
				defVal = Integer.parseInt(str);
			}
			catch(Exception ex)
			{
				Logger.l(ex);
			}
		}
		
		return defVal;
	}	
	
	// keys starting with "s_" go to the static preferences, which clear() keeps
	private static void setPrefStringEnc(String key, String val)
	{
		SharedPreferences.Editor editor;		
		
		if (!key.startsWith("s_"))
		{
			editor = sPref.edit();
		}
		else
		{
			editor = sPrefStatic.edit();
		}
		
		// Both key and value are encrypted. A null value is encrypted as zero bytes, so it reads
		// back as an empty string, not null.
		editor.putString(encrypt(key), encrypt(val));
		editor.commit();
	}
	
	private static String getPrefStringEnc(String key)
	{
		String strDef = null;
		// The key is encrypted exactly as it was when written, so it matches the stored name.
		String encKey = encrypt(key);
		
		String strVal;
		
		if (!key.startsWith("s_"))
		{
			strVal = sPref.getString(encKey, strDef);
		}
		else
		{
			strVal = sPrefStatic.getString(encKey, strDef);
		}
		
		if (strVal != null)
		{
			// A value that fails to decrypt comes back as null, the same as a missing entry.
			strVal = decrypt(strVal);
		}
		
		return strVal;
	}
	
	private static String encrypt(String text)
	{
		try
		{
			// The password is rebuilt from a fixed formula on every call, so together with the
			// salt from init it yields the same key each time.
			char[] pass = new char[32];
			
			for (int i = 0; i < pass.length; i++)
				pass[i] = (char)((int)'('+i*2-i/2);
			
			byte[] buff = (text != null) ? text.getBytes("utf-8") : new byte[0];
			
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey sec = skf.generateSecret(new PBEKeySpec(pass));
			Cipher pbe = Cipher.getInstance("PBEWithMD5AndDES"); 
			// Uses the salt and iteration count from init; encrypt and decrypt must share them for
			// a value to round-trip.
			pbe.init(Cipher.ENCRYPT_MODE, sec, sPBEParamSpec);
			
			byte[] enc = pbe.doFinal(buff);
			
			// NO_WRAP keeps the Base64 output on one line, so the result can serve as a preference
			// key.
			text = new String(Base64.encode(enc, Base64.NO_WRAP),"utf-8");			
		}
		catch(Exception err)
		{
			Logger.l(err);
			
			// Any failure is logged and gives null.
			text = null;
		}
		
		return text;
	}
	
	private static String decrypt(String text)
	{
		try
		{
			char[] pass = new char[32];
			
			for (int i = 0; i < pass.length; i++)
				pass[i] = (char)((int)'('+i*2-i/2);
			
			// Flag 0 is Base64.DEFAULT, which accepts the single-line form that encrypt writes.
			byte[] buff = (text != null) ? Base64.decode(text, 0) : new byte[0];
			
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey sec = skf.generateSecret(new PBEKeySpec(pass));
			Cipher pbe = Cipher.getInstance("PBEWithMD5AndDES"); 
			pbe.init(Cipher.DECRYPT_MODE, sec, sPBEParamSpec);
			
			byte[] dec = pbe.doFinal(buff);
			// The decrypted bytes are read as UTF-8, matching how encrypt encoded them.
			text = new String(dec,"utf-8");
		}
		catch(Exception err)
		{
			Logger.l(err);
			
			text = null;
		}
		
		return text;
	}
}
