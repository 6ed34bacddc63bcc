/*
 * Holds the app's lookup lists (countries, interests, professions and similar) as entries of id,
 * value and key, plus a cache of icon bitmaps. init creates one instance; its constructor loads
 * the country-code list at once, then reloads every key constant from the private globals
 * SharedPreferences on a background thread. updateLists swaps lists in memory, notifies registered
 * listeners and writes the lists as JSON on another thread. Icons come from memory, then the
 * downloader's disk cache, then a background download that also makes white and gray tinted copies
 * cached under derived URLs.
 */
package com.obdarex;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obdarex.api.data.GlobalString;
import com.obdarex.utils.StringUtils;
import com.squareup.picasso.Downloader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Globals {

    /**
     * loadCache's reflection loop casts every final field declared here to String and uses it as a
     * list key, so each static final String is a key, and a final field of another type would stop
     * that loop and leave later lists unloaded. Keys also name the stored JSON and the asset key
     * plus .json.
     */
    public static final String KEY_COUNTRIES = "countries";
    public static final String KEY_RELATIONSHIP = "relationship_status";
    public static final String KEY_COUNTRY_CODES = "country_code_relation";
    public static final String KEY_CATEGORIES = "categories";
    public static final String KEY_INTRESETS = "interests";
    public static final String KEY_BUBBLES = "bubbles";
    public static final String KEY_BUBBLE_INDEXES = "bubble_indexes";
    public static final String KEY_PROFESSION = "profession";
    public static final String KEY_STATES = "usa_states";
    public static final String KEY_TV_MOVIE = "tv_movie";
    public static final String KEY_SINGER_BAND = "singer_band";

    public interface GlobalsUpdateListener {

        void onGlobalUpdate(String listType, ArrayList<GlobalString> values);
    }

    /**
     * Private preferences named globals, holding each list as a JSON string under its key.
     */
    private SharedPreferences mPref;
    private static Globals sInstance;
    /**
     * Maps a key to its list; each update replaces the whole list for that key.
     */
    private HashMap<String, ArrayList<GlobalString>> mLists;
    private ArrayList<GlobalsUpdateListener> mListeners;
    private ImageLoader.ObdarexImageDownloader mImageDownloader;
    /**
     * Bitmaps by URL; a concurrent map because DownloadIconThread writes to it from background
     * threads.
     */
    private ConcurrentHashMap<String, Bitmap> mIcons;
    private Context mContext;

    public static void init(Context context) {
        sInstance = new Globals(context);
    }

    public static Globals getInstance() {
        return sInstance;
    }

    /**
     * Empties memory and the stored JSON, drops listeners, then installs a new instance. With the
     * preferences empty, its constructor reloads the country codes from the bundled asset, and the
     * other keys come back as empty lists until updateLists supplies them. Code still holding the
     * old instance keeps a cleared object.
     */
    public synchronized void clear(Context context) {
        mLists.clear();
        mPref.edit().clear().commit();
        mListeners.clear();
        mIcons.clear();
        sInstance = new Globals(context);
    }

    /**
     * Returns null for a key that has no list.
     */
    public ArrayList<GlobalString> getList(String key) {
        return mLists.get(key);
    }

    /**
     * Linear search that returns the first item with that id, or null; list must not be null.
     */
    public GlobalString getListItemById(ArrayList<GlobalString> list, int id) {
        GlobalString retVal = null;
        for (GlobalString item : list) {
            if (item.getId() == id) {
                retVal = item;
                break;
            }
        }
        return retVal;
    }

    /**
     * The same search over the list stored under key; the key must already have a list, since a
     * missing one is null.
     */
    public GlobalString getListItemById(String key, int id) {
        ArrayList<GlobalString> list = getList(key);
        GlobalString retVal = null;
        for (GlobalString item : list) {
            if (item.getId() == id) {
                retVal = item;
                break;
            }
        }
        return retVal;
    }

    /**
     * keys and lists are parallel arrays. lists.length sets the count, so keys must be at least as
     * long. Null pairs are skipped in memory, but the whole arrays are still passed to
     * saveToCache.
     */
    public void updateLists(String[] keys, ArrayList<GlobalString>[] lists) {
        for (int i = 0; i < lists.length; i++) {
            if (keys[i] != null && lists[i] != null) {
                mLists.put(keys[i], lists[i]);
                Logger.l("update global cache: " + keys[i] + " values=" + lists[i].size());
                notifyListeners(keys[i], lists[i]);
            }
        }
        // The write runs on a new thread, so memory and listener callbacks are updated before the
        // data reaches SharedPreferences.
        saveToCache(keys, lists);
    }

    public synchronized void addGlobalsUpdateListener(GlobalsUpdateListener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeGlobalsUpdateListener(GlobalsUpdateListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Looks in memory first, then at the downloader's cached file, then starts a background
     * download. On a full miss the call returns null, and a later call finds the bitmap in mIcons.
     * URLs containing ~ are the tinted copies made by DownloadIconThread and are never downloaded
     * themselves.
     */
    public Bitmap getGlobalIcon(String url) {
        Logger.l("get: " + url);
        Bitmap bm = mIcons.get(url);
        if (null == bm) {
            // maybe we have it on the disk
            File cachedFile = mImageDownloader.getCachedFileName(url);
            if (null != cachedFile) {
                bm = BitmapFactory.decodeFile(cachedFile.getAbsolutePath());
                if (null != bm) {
                    mIcons.put(url, bm);
                    Logger.l("put(from-file): " + url + ", bm=" + bm);
                    return bm;
                }
            }
            if (!url.contains("~")) {
                DownloadIconThread thread = new DownloadIconThread(url);
                thread.start();
            }
        }
        return bm;
    }

    /**
     * Width becomes 200 for screens up to 200 and 400 above that: 180 gives 200 and 720 gives 400.
     * Width is used only in the profile URL template. A non-empty profileImageURL is returned
     * unchanged; an empty one with an empty bid returns an empty string.
     */
    public String getUserImage(Context context, String bid, String profileImageURL,
                               int screenWidth) {
        int width = screenWidth;
        if (width <= 150) {
            width = 200;
        } else if (width > 150 && width <= 200) {
            width = 200;
        } else if (width > 200) {
            width = 400;
        }

        String newURL = profileImageURL;
        if (StringUtils.isEmpty(profileImageURL)) {
            if (bid.isEmpty()) {
                return "";
            } else {
                // Ids beginning with br02, in any letter case, carry a phone number after those
                // four characters: BR025551234 looks up 5551234.
                if (bid.toLowerCase().startsWith("br02")) {
                    String phoneNumber = bid.substring(4);
                    Logger.l("looking for contact image: " + phoneNumber);

                    App app = (App) context.getApplicationContext();
                    ContactsManager cm = app.getContactsManager();
                    newURL = cm.findPhotoByPhonenumber(phoneNumber);
                    Logger.l("url: " + newURL);
                    if (TextUtils.isEmpty(newURL)) {
                        newURL = "";
                    }

                    // When the contacts query returns a cursor, its result replaces the
                    // ContactsManager photo URL: the contact lookup URI if a row matches,
                    // otherwise an empty string.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(phoneNumber));
                    Cursor c = context.getContentResolver().query(uri, null, null, null, null);
                    if (null != c) {
                        if (c.moveToFirst()) {
                            int id = c.getInt(c.getColumnIndex(ContactsContract.Contacts._ID));

                            final String lookupKey = c.getString(c
                                    .getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            uri = ContactsContract.Contacts.getLookupUri(id, lookupKey);
                            newURL = uri.toString();
                        } else {
                            Logger.l("could not find contact");
                            newURL = "";
                        }
                        c.close();
                    }
                    Logger.l("contact url: " + newURL);
                } else {
                    // Other ids fill the [BID] and [WIDTH] placeholders of the stored template;
                    // with no template, newURL stays the empty profileImageURL.
                    String imageBaseUrl = Pref.getPrefString("profile_url");
                    if (!StringUtils.isEmpty(imageBaseUrl)) {
                        newURL = imageBaseUrl.replace("[BID]", bid).replace(
                                "[WIDTH]", String.valueOf(width));
                    }
                }
            }
        }

        Logger.l("image-url: " + newURL);
        return newURL;
    }

    /**
     * Keeps the application context, not the caller's, for the singleton's lifetime. loadCache
     * comes last because it fills the maps created above.
     */
    private Globals(Context context) {
        mContext = context.getApplicationContext();
        mPref = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        mLists = new HashMap<String, ArrayList<GlobalString>>();
        mListeners = new ArrayList<GlobalsUpdateListener>();
        mImageDownloader = new ImageLoader.ObdarexImageDownloader(context);
        mIcons = new ConcurrentHashMap<String, Bitmap>();
        loadCache();
    }

    /**
     * Synchronized like add and remove, so the listener list cannot change during the loop;
     * callbacks run on the caller's thread.
     */
    private synchronized void notifyListeners(String listType, ArrayList<GlobalString> values) {
        for (GlobalsUpdateListener listener : mListeners) {
            listener.onGlobalUpdate(listType, values);
        }
    }

    private void loadInitialCache() {
        loadStringAsset(KEY_BUBBLES);
        loadStringAsset(KEY_COUNTRIES);
        loadStringAsset(KEY_INTRESETS);
        loadStringAsset(KEY_PROFESSION);
        loadStringAsset(KEY_RELATIONSHIP);
        loadStringAsset(KEY_SINGER_BAND);
        loadStringAsset(KEY_TV_MOVIE);
        loadStringAsset(KEY_STATES);
    }

    /**
     * Joins the asset's lines with no separators between them; a missing or unreadable asset is
     * logged and gives whatever was read so far, or an empty string.
     */
    private String loadAsset(String fileName) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader buffer = new BufferedReader(new InputStreamReader(mContext.getAssets()
                    .open(fileName), "UTF-8"));
            String str;
            if (buffer != null) {
                str = buffer.readLine();
                while (str != null) {
                    sb.append(str);
                    str = buffer.readLine();
                }
                buffer.close();
            }
        } catch (Exception e) {
            Logger.l(e);
        }

        return sb.toString();
    }

    /**
     * Prefers the stored JSON. When that is empty, it reads the asset key plus .json, such as
     * countries.json, and stores it, so later starts read the preferences copy. An empty result
     * leaves the key with no list.
     */
    private void loadStringAsset(String fileName) {
        String data = mPref.getString(fileName, null);
        if (TextUtils.isEmpty(data)) {
            data = loadAsset(fileName + ".json");
            mPref.edit().putString(fileName, data).commit();
        }

        if (!TextUtils.isEmpty(data)) {
            mLists.put(fileName, createStringList(data));
        }
    }

    /**
     * A missing id becomes 0 and a missing value or key becomes empty text through optInt and
     * optString. A parse error partway through returns the items read so far.
     */
    private ArrayList<GlobalString> createStringList(String data) {
        ArrayList<GlobalString> list = new ArrayList<GlobalString>();
        try {
            JSONArray jsonArray = new JSONArray(data);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                int id = jsonObj.optInt("id");
                String value = jsonObj.optString("value");
                String key = jsonObj.optString("key");
                GlobalString item = new GlobalString(id, value);
                item.setKey(key);
                list.add(item);
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return list;
    }

    /**
     * Only the country codes are ready when the constructor returns. The other keys arrive when
     * the thread finishes, and until then getList returns null for them; keys with nothing stored
     * get an empty list.
     */
    private void loadCache() {
        loadStringAsset(KEY_COUNTRY_CODES);
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // every final field of this class is a list key
                    Field[] fields = Globals.class.getDeclaredFields();
                    String type;
                    ArrayList<GlobalString> strings;
                    for (int i = 0; i < fields.length; i++) {
                        fields[i].setAccessible(true);
                        if (Modifier.isFinal(fields[i].getModifiers())) {
                            // The fields are static, so get ignores the instance argument.
                            type = (String) fields[i].get(Globals.this);
                            strings = doLoadList(type);
                            Logger.l("load global cache: " + type + " values=" + strings.size());
                            mLists.put(type, strings);
                        }
                    }

                } catch (Exception e) {
                    Logger.l(e);
                }
            }
        });
        t.start();
    }

    /**
     * The loop runs over lists.length and includes pairs that updateLists skipped as null.
     */
    private void saveToCache(final String[] keys, final ArrayList<GlobalString>[] lists) {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                for (int i = 0; i < lists.length; i++) {
                    doSaveList(keys[i], lists[i]);
                }
            }
        });
        t.start();
    }

    /**
     * Rewrites the whole list as a JSON array of id, value and key, the format that doLoadList and
     * createStringList read back.
     */
    private void doSaveList(String key, ArrayList<GlobalString> strings) {
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < strings.size(); i++) {
                GlobalString item = strings.get(i);
                JSONObject obj = new JSONObject();
                obj.put("id", item.mId);
                obj.put("value", item.mValue);
                obj.put("key", item.getKey());

                array.put(obj);
            }
            mPref.edit().putString(key, array.toString()).commit();
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * Parses like createStringList, but reads only the preferences copy; absent or empty data
     * gives an empty list.
     */
    private ArrayList<GlobalString> doLoadList(String key) {
        ArrayList<GlobalString> list = new ArrayList<GlobalString>();
        String data = mPref.getString(key, null);
        boolean isEmpty = TextUtils.isEmpty(data);
        try {
            if (!isEmpty) {
                JSONArray jsonArray = new JSONArray(data);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    int id = jsonObj.optInt("id");
                    String value = jsonObj.optString("value");
                    String _key = jsonObj.optString("key");
                    GlobalString item = new GlobalString(id, value);
                    item.setKey(_key);

                    list.add(item);
                }
            }
        } catch (Exception e) {
            Logger.l(e);
        }
        return list;
    }

    /**
     * Downloads one icon, caches it in mIcons and derives two tinted copies from it.
     */
    private class DownloadIconThread extends Thread {

        private String mImageURL;

        public DownloadIconThread(String imageURL) {
            mImageURL = imageURL;
        }

        @Override
        public void run() {
            try {
                Downloader.Response res = mImageDownloader.load(Uri.parse(mImageURL), false);
                if (null != res) {
                    final Bitmap bm = res.getBitmap();
                    if (null != bm) {
                        mIcons.put(mImageURL, bm);

                        // White
                        saveCopy(bm, Color.WHITE, "~white.png");

                        // Gray
                        saveCopy(bm, 0xFF686868, "~gray.png");
                    }
                }
            } catch (Exception e) {
                Logger.l(e);
            }
        }

        /**
         * The copy's URL replaces every .png in the original with the suffix, so icon.png becomes
         * icon~white.png. The copy goes into both ImageLoader and mIcons, and https URLs are also
         * stored under their http form.
         */
        private void saveCopy(Bitmap originalBitmap, int color, String suffix) {
            final Bitmap copy = createCopy(originalBitmap, color);
            String imageURL = mImageURL.replace(".png", suffix);

            ImageLoader.addToCache(imageURL, copy);
            mIcons.put(imageURL, copy);

            // this is for old images loaded as http instead of https
            if (imageURL.startsWith("https")) {
                imageURL = imageURL.replace("https", "http");

                ImageLoader.addToCache(imageURL, copy);
                mIcons.put(imageURL, copy);
            }
        }

        /**
         * Keeps each pixel's alpha and replaces its color, giving a flat one-color silhouette:
         * with the gray color, a half-transparent red pixel becomes alpha 128 with red, green and
         * blue each 0x68. The result is ARGB_8888 at the source size.
         */
        private Bitmap createCopy(Bitmap src, int replaceColor) {
            int rColor = Color.red(replaceColor);
            int gColor = Color.green(replaceColor);
            int bColor = Color.blue(replaceColor);
            Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                    Bitmap.Config.ARGB_8888);
            int srcX = 0;
            int srcY = 0;
            while (srcY < src.getHeight()) {
                while (srcX < src.getWidth()) {
                    int srcColor = src.getPixel(srcX, srcY);
                    int alpha = Color.alpha(srcColor);
                    result.setPixel(srcX, srcY, Color.argb(alpha, rColor, gColor, bColor));
                    srcX++;
                }

                srcX = 0;
                srcY++;
            }

            return result;
        }
    }
}
