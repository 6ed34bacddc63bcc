/*
 * Composes an image post from an image handed over in an intent and queues it for upload. onCreate
 * first checks that a user id is stored, then resolves the post option (from the intent extra or
 * the first cached option) and the image path (from the EXTRA_STREAM uri), and shows a scaled
 * preview beside the question field. The audience and the Facebook toggle are kept as view tags,
 * and optional custom bubbles are kept as child views of a FlowLayout that must hold 2 to 8
 * entries. Posting either starts UploadPostImageService at once or first runs an asynchronous
 * Facebook permission check, possibly followed by a server token update, before startPost runs.
 */
package com.obdarex.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.UploadPostImageService;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.PostOption;
import com.obdarex.api.methods.obdarex.SetImagePost;
import com.obdarex.api.methods.user.UpdateToken;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.ui.views.FlowLayout;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.ImageUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Share screen that subclasses can reuse: getLayout and the protected getters let them swap the
 * layout and read the form's values, and hideCustomBubbles gives AddPhotoPostActivity a fixed
 * image height.
 */
public class ShareImageActivity extends BaseActivity {
    /**
     * Intent key for a parcelable PostOption; when it is absent, onCreate falls back to the first
     * option cached in Pref.LAST_POST_OPTIONS.
     */
    public static final String EXTRA_POST_OPTION = "post_option";

    private TextView mShareOnFacebook;
    private EditText mEdit;
    private Bitmap mImage;
    private View mPublishPermissionProgress;
    /**
     * Set by onActivityResult just before checkPublishPermission runs, so finishCheckPermission
     * can tell a failed permission screen from a first check; cleared at the end of each
     * finishCheckPermission.
     */
    private boolean mRetruendFromFacebookPermission;
    /**
     * Full path of the resolved image, passed unscaled to the upload service; null when no path
     * could be found or the path lies inside the app's data directory.
     */
    private String mImageFileName;
    private TextView mPostToText;
    private TextView mPostButton;
    /**
     * Each child is a bubble TextView, so the child count is the bubble count checked against the
     * 2 to 8 range.
     */
    private FlowLayout mBubbles;
    private PostOption mPostOption;
    private CustomEditText mCustomBubbleEdit;
    private TextView mResetBubbles;
    private TextView mBubbleCounter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if user is logged in
        if (StringUtils.isEmpty(Pref.getPrefString("obdarex_user_id"))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.app_name);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(R.string.login_to_share);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            setContentView(getLayout());

            mPostOption = getIntent().getParcelableExtra(EXTRA_POST_OPTION);
            // Another app's share carries no option: the first of the options cached by GetPostOptions.
            if (mPostOption == null) {
                try {
                    // Expects JSON such as {"options":[{...},...]}; a missing pref, malformed JSON
                    // or an empty array throws, is logged and leaves mPostOption null, which
                    // finishes the activity below.
                    mPostOption = new PostOption(new JSONObject(Pref.getPrefString(Pref.LAST_POST_OPTIONS)).getJSONArray("options").getJSONObject(0));
                } catch (Exception ex) {
                    Logger.l(ex);
                }
                if (mPostOption == null) {
                    finish();
                    return;
                }
            }

            mPublishPermissionProgress = findViewById(R.id.publish_progress);
            // The overlay is shown while the permission check and the token update run, and this
            // listener takes taps so they don't reach the form beneath it.
            mPublishPermissionProgress.setOnClickListener(new SafeOnClickListener() {

                @Override
                public void handleOnClick(View view) {
                    // just read the click here to cancel it.
                }
            });

            String imageFromIntent = null;
            Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            String uriStr = uri.toString().toLowerCase();
            if (uriStr.endsWith(".jpg") || uriStr.endsWith(".gif") || uriStr.endsWith(".png")) {
                imageFromIntent = uri.toString().replace("file://", "");
                try {
                    imageFromIntent = URLDecoder.decode(imageFromIntent, "utf-8");
                } catch (Exception ex) {

                }
            } else {
                // For other uris, the DATA column of the first row is read. If it is empty,
                // ImageUtils.getKitKatGalleryImage is tried, and its failures are only logged. A
                // null cursor leaves the path null without that fallback.
                Cursor cursor = getContentResolver().query(uri, new String[] {
                        MediaStore.Images.ImageColumns.DATA
                }, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        imageFromIntent = cursor.getString(0);
                    }
                    cursor.close();
                    if (TextUtils.isEmpty(imageFromIntent)) {
                        // probably on kitkat
                        try {
                            imageFromIntent = ImageUtils.getKitKatGalleryImage(this, uri);
                        } catch (Exception ex) {
                            Logger.l(ex);
                        }
                    }
                }
            }
            // Canonical paths inside the app's own data directory are dropped, so neither the
            // preview nor the upload service receives them.
            if (imageFromIntent != null && isPrivateAppFile(imageFromIntent)) {
                imageFromIntent = null;
            }
            // The preview is decoded at half the screen width and height, while mImageFileName
            // keeps the original path for the upload.
            Point size = ViewUtils.getScreenSize(this);
            mImage = ImageUtils.getScaledImage(imageFromIntent, size.x / 2, size.y / 2);
            mImageFileName = imageFromIntent;

            ImageView iv = (ImageView)findViewById(R.id.image);
            iv.setImageBitmap(mImage);

            mEdit = (EditText)findViewById(R.id.edit);
            mEdit.setTypeface(FontUtils.getFont(this, Font.REGULAR));
            mEdit.setHint(mPostOption.getQuestion());
            // For a non-editable option the question becomes the field's content and the field
            // can't take focus, so getText and the upload send the question itself; otherwise it
            // is only a hint.
            if (!mPostOption.isEditable()) {
                mEdit.setFocusable(false);
                mEdit.setText(mPostOption.getQuestion());
            }

            TextView title = (TextView)findViewById(R.id.header_title);
            title.setTypeface(FontUtils.getFont(this, Font.SEMI_BOLD));
            title.setText(mPostOption.getName());

            mPostButton = (TextView)findViewById(R.id.post);
            mPostButton.setTypeface(FontUtils.getFont(this, Font.BOLD));
            mPostButton.setOnClickListener(new SafeOnClickListener() {

                @Override
                public void handleOnClick(View v) {
                    // Disabling first stops a second tap from starting another post while the
                    // Facebook check runs; the error paths in finishCheckPermission, and
                    // updateBubblesCounter, enable it again.
                    enablePostButton(false);
                    onPost();
                }
            });

            View close = findViewById(R.id.close);
            if (close instanceof TextView) {
                TextView closeText = (TextView)close;
                closeText.setTypeface(FontUtils.getFont(this, Font.REGULAR));
            }
            close.setOnClickListener(new SafeOnClickListener() {

                @Override
                public void handleOnClick(View arg0) {
                    onCancel();
                }
            });

            mShareOnFacebook = (TextView)findViewById(R.id.share_on_facebook);
            mShareOnFacebook.setTypeface(FontUtils.getFont(this, Font.SEMI_BOLD));
            // The Boolean tag is the share flag, on by default; each click flips it and swaps the
            // check icon, and onPost and shouldShareToFacebook read it.
            mShareOnFacebook.setTag(true);
            mShareOnFacebook.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Boolean enabled = (Boolean)v.getTag();
                    if (enabled) {
                        v.setTag(false);
                        mShareOnFacebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_check_disable, 0, 0, 0);
                    } else {
                        v.setTag(true);
                        mShareOnFacebook.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_check, 0, 0, 0);
                    }
                }
            });

            // post to
            mPostToText = (TextView)findViewById(R.id.post_to);
            // The tag holds the privacy value sent with the post: SetImagePost.PRIVACY_ALL or
            // PRIVACY_FRIENDS.
            mPostToText.setTag(SetImagePost.PRIVACY_ALL);
            mPostToText.setText(R.string.post_to_all);
            mPostToText.setTypeface(FontUtils.getFont(this, Font.BOLD));
            mPostToText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all_on, 0, 0, 0);
            findViewById(R.id.post_to_line).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    onChangeAudiance();
                }
            });

            // Runs last because updateBubblesCounter calls enablePostButton and the keyboard
            // listener focuses mEdit, so both fields must already be set.
            initCustomBubbles();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            Pref.setPrefBoolean("send_update_token", true);
            mRetruendFromFacebookPermission = true;
            checkPublishPermission(Session.getActiveSession());
        }
    }

    /**
     * Subclasses may return another layout, but it must contain every view id that onCreate looks
     * up.
     */
    protected int getLayout() {
        return R.layout.activity_share_image;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Matching the
     * directory itself or dataDir plus a separator keeps a sibling such as "/data/data/appX" from
     * matching "/data/data/app". If resolution throws, the path is treated as private.
     */
    private boolean isPrivateAppFile(String path) {
        try {
            String canonical = new File(path).getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return canonical.equals(dataDir) || canonical.startsWith(dataDir + File.separator);
        } catch (IOException ex) {
            return true;
        }
    }

    protected PostOption getPostOption() {
        return mPostOption;
    }

    /**
     * Every form value travels as an intent extra, so the activity can finish at once while the
     * service carries on; EXTRA_BUBBLES is null when custom bubbles are disabled.
     */
    protected void startPost() {
        // start the service
        final String oid = mPostOption.getOptionId();
        Intent intent = new Intent(this, UploadPostImageService.class);

        intent.putExtra(UploadPostImageService.EXTRA_IMAGE, mImageFileName);
        intent.putExtra(UploadPostImageService.EXTRA_QUESTION, mEdit.getText().toString());
        intent.putExtra(UploadPostImageService.EXTRA_FACEBOOK_SHARE, shouldShareToFacebook());
        intent.putExtra(UploadPostImageService.EXTRA_PRIVACY, (Integer)mPostToText.getTag());
        intent.putExtra(UploadPostImageService.EXTRA_OID, oid);
        intent.putExtra(UploadPostImageService.EXTRA_BUBBLES, getBubbles());

        startService(intent);

        finish();
    }
    protected void onCancel() {
        finish();
    }

    protected void enablePostButton(boolean enabled) {
        mPostButton.setEnabled(enabled);
        // 0x77ffffff is white with partial alpha, used as the disabled text color.
        mPostButton.setTextColor(enabled ? Color.WHITE : 0x77ffffff);
    }

    protected String getImageFileName() {
        return mImageFileName;
    }

    protected String getText() {
        return mEdit.getText().toString();
    }

    protected int getPrivacy() {
        return (Integer)mPostToText.getTag();
    }

    protected boolean shouldShareToFacebook() {
        return (Boolean)mShareOnFacebook.getTag();
    }

    /**
     * Returns null when the custom bubble pref is off, which hasBubble and saveCustomBubbles both
     * test for. Otherwise it returns the bubble texts in display order, uppercased by
     * addCustomBubble.
     */
    protected String[] getBubbles() {

        if (Pref.isCustomBubbleEnabled(9)) {

            String[] bubbles = new String[mBubbles.getChildCount()];
            for (int i = 0; i < mBubbles.getChildCount(); i++) {
                TextView v = (TextView)mBubbles.getChildAt(i);
                bubbles[i] = v.getText().toString();
            }

            return bubbles;
        } else {
            return null;
        }
    }

    /**
     * Hides only the bubble rows; getBubbles still reads mBubbles whenever the pref is enabled.
     */
    protected void hideCustomBubbles() {

        int[] ids = new int[] {
                R.id.custom_bubbles_edit_row,
                R.id.mid_div,
                R.id.bubbles,
                R.id.reset_bubbles,
                R.id.bottom_div
        };

        for (int i = 0; i < ids.length; i++) {
            findViewById(ids[i]).setVisibility(View.GONE);
        }

        // use a fixed image height
        if (this instanceof AddPhotoPostActivity) {
            View image = findViewById(R.id.image);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)image.getLayoutParams();
            // 250dp is converted to pixels for the screen density and written into the existing
            // layout params.
            lp.height = ViewUtils.dipToPixels(this, 250);
        }
    }

    /**
     * Waits 200 ms after the tap or focus change, then scrolls the content down by 100dp; the view
     * is looked up again inside the Runnable.
     */
    private void scrollContent() {

        ScrollView scroller = (ScrollView)findViewById(R.id.content_scroller);
        scroller.postDelayed(new Runnable() {

            @Override
            public void run() {
                ScrollView scroller = (ScrollView)findViewById(R.id.content_scroller);

                scroller.scrollBy(0, ViewUtils.dipToPixels(getApplicationContext(), 100));
                Logger.l("scroll");
            }
        }, 200L);
    }

    /**
     * Runs only when the layout has the bubble field; otherwise mBubbles, mBubbleCounter and
     * mResetBubbles stay null. A threshold of 1 shows suggestions after one typed character.
     */
    private void initCustomBubbles() {
        mCustomBubbleEdit = (CustomEditText)findViewById(R.id.custom_bubble_edit);

        if (mCustomBubbleEdit != null) {

            mCustomBubbleEdit.setThreshold(1);

            mCustomBubbleEdit.setOnClickListener(new SafeOnClickListener() {

                @Override
                public void handleOnClick(View v) {

                    Logger.l("click");
                    scrollContent();
                }
            });

            mCustomBubbleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.l("onFocusChange " + hasFocus);

                    if (hasFocus) {

                        scrollContent();
                    }
                }
            });

            mCustomBubbleEdit.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {

                @Override
                public void onKeyboardHidden() {
                    Logger.l("keyboard hidden");
                    // Moving focus to mEdit takes it off the bubble field, so the next tap there
                    // fires the focus listener and scrolls again.
                    ViewUtils.hideKeyboard(mCustomBubbleEdit);
                    mEdit.requestFocus();
                }
            });

            mCustomBubbleEdit.setTypeface(FontUtils.getFont(getApplicationContext(), Font.REGULAR));
            mCustomBubbleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int arg1, KeyEvent arg2) {
                    // Adds non-empty text that is not yet a bubble (case-insensitive) while fewer
                    // than 8 exist, then clears the field. Returning true keeps the action
                    // handled; when this add made the eighth bubble (count was 7) it returns
                    // false, so the default editor action runs. Example: with 7 bubbles, typing
                    // "fun" adds "FUN" and returns false. Empty, duplicate or over-limit text
                    // stays in the field.
                    String bubbleTxt = textView.getText().toString();
                    if (!TextUtils.isEmpty(bubbleTxt) && !hasBubble(bubbleTxt)) {
                        int count = mBubbles.getChildCount();
                        if (count < 8) {
                            addCustomBubble(bubbleTxt);
                            mCustomBubbleEdit.setText("");
                            if (7 == count) {
                                return false;
                            }
                        }
                    }

                    return true;
                }
            });

            // add filter
            StringUtils.addEditorFilter(mCustomBubbleEdit, Pref.getCustomBubblesValidChars(9), 15);

            mBubbleCounter = (TextView)findViewById(R.id.bubble_counter);
            mBubbleCounter.setTypeface(FontUtils.getFont(getApplicationContext(), Font.BOLD));

            mBubbles = (FlowLayout)findViewById(R.id.bubbles);

            mResetBubbles = (TextView)findViewById(R.id.reset_bubbles);
            mResetBubbles.setTypeface(FontUtils.getFont(getApplicationContext(), Font.REGULAR));
            mResetBubbles.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    resetBubbles();
                }
            });

            // Saved bubbles are restored when present, and the defaults are loaded otherwise; each
            // addCustomBubble also refreshes the counter and the suggestions.
            String[] bubbles = Pref.getCustomBubbles(9);
            if (bubbles != null) {
                for (int i = 0; i < bubbles.length; i++) {
                    addCustomBubble(bubbles[i]);
                }
                updateBubblesCounter();
            } else {
                resetBubbles();
            }

            // check if enabled
            if (!Pref.isCustomBubbleEnabled(9)) {
                hideCustomBubbles();
            }

            if (!mPostOption.isCustom()) {
                hideCustomBubbles();
            }
        }
    }

    private void initBubbleAutoComplete() {

        ArrayList<GlobalString> words = new ArrayList<GlobalString>();
        ArrayList<GlobalString> allWords = Globals.getInstance().getList("bubbles");
        ArrayList<GlobalString> indecies = Globals.getInstance().getList("bubble_indexes");

        String mOption = "photofeedback";

        int[] selectedWordsIds = null;

        if (indecies != null) {
            // Stops at the first key that matches, ignoring case.
            for (int i = 0; selectedWordsIds == null && i < indecies.size(); i++) {

                if (indecies.get(i).getKey().equalsIgnoreCase(mOption)) {
                    String indexesStr = indecies.get(i).getValue();
                    String[] idsStr = indexesStr.split(";");
                    selectedWordsIds = new int[idsStr.length];

                    for (int j = 0; j < selectedWordsIds.length; j++) {
                        selectedWordsIds[j] = Integer.parseInt(idsStr[j]);
                    }
                }
            }
        }
        // get options
        if (selectedWordsIds != null) {
            for (int i = 0; i < selectedWordsIds.length; i++) {
                int id = selectedWordsIds[i];
                GlobalString gstr = null;

                for (int j = 0; gstr == null && j < allWords.size(); j++) {
                    if (allWords.get(j).getId() == id) {
                        gstr = allWords.get(j);
                    }
                }

                if (gstr != null && !hasBubble(gstr.getValue())) {
                    words.add(gstr);
                }
            }
        }

        // The array is sized to the kept words so toArray fills it exactly.
        GlobalString[] arr = new GlobalString[0];
        if (words != null) {
            arr = new GlobalString[words.size()];
        }
        words.toArray(arr);

        ArrayAdapter<GlobalString> adapter = new ArrayAdapter<GlobalString>(this, android.R.layout.simple_dropdown_item_1line, arr);
        mCustomBubbleEdit.setAdapter(adapter);
        // A chosen suggestion is added only while fewer than 8 bubbles exist; duplicates are
        // already left out of the list.
        mCustomBubbleEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                String bubble = parent.getItemAtPosition(position).toString();
                if (mBubbles.getChildCount() < 8) {
                    addCustomBubble(bubble);
                    mCustomBubbleEdit.setText("");
                }
            }
        });
    }

    private boolean hasBubble(String b) {

        String[] bubbles = getBubbles();
        if (bubbles != null) {
            for (int i = 0; i < bubbles.length; i++) {
                if (bubbles[i].equalsIgnoreCase(b)) {
                    return true;
                }
            }
        }

        return false;
    }

    private void updateBubblesCounter() {

        int count = mBubbles.getChildCount();
        mBubbleCounter.setText(count + "/8");
        initBubbleAutoComplete();

        if (count < 2) {
            mBubbleCounter.setText("2/8\nMin");
            mBubbleCounter.setTextColor(getResources().getColor(R.color.red));
            mBubbleCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            enablePostButton(false);
        } else {
            mBubbleCounter.setTextColor(getResources().getColor(R.color.light_blue_1));
            mBubbleCounter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            enablePostButton(true);
        }

        mCustomBubbleEdit.setEnabled(count < 8);

        if (mCustomBubbleEdit.isEnabled()) {
            ViewHelper.setAlpha(mCustomBubbleEdit, 1.5f);
        } else {
            // The field is dimmed to half opacity when it is disabled at 8 bubbles.
            ViewHelper.setAlpha(mCustomBubbleEdit, 0.5f);
        }
    }

    private void addCustomBubble(String b) {
        // No limit is checked here: the editor action and suggestion paths check for fewer than 8
        // themselves, while restoring and resetting add every entry they get.
        TextView tv = (TextView)(LayoutInflater.from(this).inflate(R.layout.view_bubble_item, null));
        tv.setBackgroundResource(R.drawable.bubble_pick_bg_light);
        tv.setTypeface(FontUtils.getFont(this, Font.COND_BOLD));

        // Screens at least 720 pixels wide get 14sp bubble text.
        if (ViewUtils.getScreenSize(this).x >= 720) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        }

        tv.setText(b.toUpperCase());
        tv.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                // Tapping a bubble removes it, and the counter then updates the post button and
                // the suggestions.
                ViewGroup vg = (ViewGroup)v.getParent();
                vg.removeView(v);
                updateBubblesCounter();
            }
        });

        mBubbles.addView(tv);
        updateBubblesCounter();
    }

    private void resetBubbles() {
        // Replaces all bubbles with the defaults; the final counter update also covers null
        // defaults, where no addCustomBubble call refreshes it.
        mBubbles.removeAllViews();

        String[] bubbles = Pref.getDefaultCustomBubbles(9);
        if (bubbles != null) {
            for (int i = 0; i < bubbles.length; i++) {
                addCustomBubble(bubbles[i]);
            }
        }

        updateBubblesCounter();
    }

    private void onChangeAudiance() {
        // Index 0 is the "all" audience and index 1 is "friends"; the same index picks the privacy
        // tag below.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(new CharSequence[] {
                getString(R.string.post_to_all),
                getString(R.string.post_to_friends)
        }, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case 0:
                    mPostToText.setText(R.string.post_to_all);
                    mPostToText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.all_on, 0, 0, 0);
                    break;
                case 1:
                    mPostToText.setText(R.string.post_to_friends);
                    mPostToText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.contacts_on, 0, 0, 0);
                    break;
                }

                // The chosen audience becomes the privacy tag read by startPost and getPrivacy.
                mPostToText.setTag(which == 0 ? SetImagePost.PRIVACY_ALL : SetImagePost.PRIVACY_FRIENDS);
            }
        });
        builder.show();
    }

    private void onPost() {
        // With Facebook sharing on, the post waits for checkPublishPermission and
        // finishCheckPermission, starting only if a session is active or can be opened from the
        // cache. With sharing off, the bubbles are saved and the post starts at once.
        ViewUtils.hideKeyboard(mEdit);

        if ((Boolean)mShareOnFacebook.getTag()) {
            Session session = Session.getActiveSession();

            if (session == null || !session.isOpened()) {
                session = Session.openActiveSessionFromCache(this);
            }

            if (session != null) {
                checkPublishPermission(session);
            }
        } else {

            saveCustomBubbles();

            startPost();
        }
    }

    private void saveCustomBubbles() {
        // Joins the bubbles with ";", so ["FUN","COOL"] is saved as "FUN;COOL"; nothing is saved
        // when getBubbles is null.
        String[] bubbles = getBubbles();
        if (bubbles != null) {

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bubbles.length; i++) {
                if (sb.length() > 0) {
                    sb.append(";");
                }

                sb.append(bubbles[i]);
            }
            Pref.saveCustomBubbles(9, sb.toString());
        }
    }

    private void finishCheckPermission(boolean publishPermissionGranted) {

        mPublishPermissionProgress.setVisibility(View.GONE);

        if (publishPermissionGranted) {
            if (Pref.getPrefBoolean("send_update_token")) {
                mPublishPermissionProgress.setVisibility(View.VISIBLE);

                UpdateToken request = new UpdateToken(this, Session.getActiveSession().getAccessToken());
                request.setListener(new APIMethod.APIMethodListener() {

                    @Override
                    public void onPreCall() {
                    }

                    @Override
                    public void onPostCall(APIMethod method) {
                        mPublishPermissionProgress.setVisibility(View.GONE);
                        if (!method.hasError()) {
                            Pref.setPrefBoolean("send_update_token", false);
                            startPost();
                        } else {
                            enablePostButton(true);
                        }
                    }

                    @Override
                    public void onCancelled() {
                    }
                });

                request.call();
            } else {

                startPost();
            }
        } else {
            
            if (mRetruendFromFacebookPermission) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.could_not_post_to_fb);
                builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // request permission again
                        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ShareImageActivity.this, Arrays.asList("publish_actions"));
                        Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        enablePostButton(true);
                    }
                });
                builder.show();
            } else {
                // request permission
                Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, Arrays.asList("publish_actions"));
                Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
            }
        }

        // Cleared here even while the retry dialog is open; a new request result sets it again in
        // onActivityResult.
        mRetruendFromFacebookPermission = false;
    }

    private void checkPublishPermission(Session session) {
        // Asks the Graph API for "me/permissions" asynchronously. Permission is granted only when
        // the "data" array has an entry with "permission" "publish_actions" and "status"
        // "granted". For example, [{"permission":"publish_actions","status":"declined"}] leads to
        // finishCheckPermission(false).
        mPublishPermissionProgress.setVisibility(View.VISIBLE);
        Request request = Request.newGraphPathRequest(session, "me/permissions", new Request.Callback() {

            @Override
            public void onCompleted(Response response) {

                // A response that arrives while the activity is paused is dropped, and the
                // progress overlay stays visible.
                if (!isPaused()) {
                    boolean publishPermissionGranted = false;

                    if (response != null && response.getGraphObject() != null) {
                        JSONArray permissions = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                        if (permissions != null) {
                            try {
                                for (int i = 0; i < permissions.length(); i++) {
                                    JSONObject permission = permissions.optJSONObject(i);
                                    if (permission != null) {
                                        String name = permission.optString("permission");

                                        if (name != null && name.equals("publish_actions")) {
                                            String status = permission.optString("status");

                                            if (status != null && status.equals("granted")) {
                                                finishCheckPermission(true);
                                                return;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception ex) {

                            }
                        }
                    }

                    finishCheckPermission(publishPermissionGranted);
                }
            }
        });

        request.executeAsync();
    }
}
