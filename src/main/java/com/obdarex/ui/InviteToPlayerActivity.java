/*
 * Lets the user pick which networks or hashtags to send a player to with an invite or friend
 * request, then submits the choice. onCreate reads the required user extra, sets up the title,
 * text and buttons, and starts a GetNetworks call; its result fills two lists, offered networks in
 * mList and the user's own tags in mOtherList, shown one at a time. Each list's NetworkListAdapter
 * keeps its own selection set, and every toggle refreshes the Done button's alpha. Done merges
 * both selections into a SetNetworks call and, when it reports no error, finishes with RESULT_OK.
 */
package com.obdarex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.data.Networks;
import com.obdarex.api.methods.user.GetNetworks;
import com.obdarex.api.methods.user.SetNetworks;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The back button walks out of nested states: first the tag editor, then the other-tags list, then
 * the activity itself.
 */
public class InviteToPlayerActivity extends BaseActivity {
    private Handler mHandler;
    private ObdarexUser mObdarexUser;
    private TextView mInviteText;
    private View mListFrame;
    private View mContactFrame;
    private View mSelectedPhoneView;
    private TextView mDoneButton;
    /**
     * Stays null until the other list's header is inflated after loading, so onBackPressed checks
     * it for null before reading its visibility.
     */
    private CustomEditText mAddTagEditor;
    /**
     * Both adapters stay null until networks load; onDone returns early until then, and
     * updateDoneButton must not run before mNetworkListAdapter exists.
     */
    private NetworkListAdapter mNetworkListAdapter;
    private NetworkListAdapter mOtherNetworkListAdapter;
    private ListView mList;
    private ListView mOtherList;
    private View mLoading;

    /**
     * The EXTRA_TYPE values; a missing extra falls back to TYPE_INVITE.
     */
    public final static int TYPE_INVITE = 0;
    public final static int TYPE_ADD_TO_FRIENDS = 1;
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_USER = "user";
    public static final String RESULT_CONTACTS = "result_contacts";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_to_play);

        final TextView title = (TextView) findViewById(R.id.title);
        title.setTypeface(FontUtils.getFont(this, FontUtils.Font.COND_BOLD));

        // EXTRA_USER is required. Without it mObdarexUser is null and the next line throws.
        mObdarexUser = getIntent().getParcelableExtra(EXTRA_USER);
        Logger.l("inviteUser: " + mObdarexUser.getObdarexId() + ", " + mObdarexUser.getFirstName());

        mInviteText = (TextView) findViewById(R.id.invite_to_play_text);
        mInviteText.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

        // Only TYPE_ADD_TO_FRIENDS changes the title; any other value, including an unknown one,
        // takes the invite branch.
        if (TYPE_ADD_TO_FRIENDS == getIntent().getIntExtra(EXTRA_TYPE, TYPE_INVITE)) {
            title.setText(R.string.add_to_friends);
            mInviteText.setText(getString(R.string.add_x_to_your_friends_list_as).replace("X", mObdarexUser.getFirstName()));
        } else {
            String text = getString(R.string.invite_to_play_text).replace("X", mObdarexUser.getFirstName());
            // When getGender() returns 1 every "him" in the built text becomes "her"; other values
            // keep the resource text as is.
            if (1 == mObdarexUser.getGender()) {
                text = text.replace("him", "her");
            }
            mInviteText.setText(" " + (text));
        }

        TextView back = (TextView) findViewById(R.id.back);
        back.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
        back.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onBackPressed();
            }
        });
        mDoneButton = (TextView) findViewById(R.id.done);
        mDoneButton.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
        mDoneButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onDone();
            }
        });
        mList = (ListView) findViewById(R.id.list);
        mOtherList = (ListView) findViewById(R.id.other_list);
        mLoading = findViewById(R.id.loading);
        // The empty listener makes the loading overlay clickable, so it consumes taps and keeps
        // them from reaching the lists beneath it.
        mLoading.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
            }
        });
        loadContent();
    }

    @Override
    public void onBackPressed() {
        // The order matters: an open tag editor closes first, then a visible other list returns to
        // the invite list, and only then does the activity close.
        if (mAddTagEditor != null && mAddTagEditor.getVisibility() == View.VISIBLE) {
            stopEditNewTag();
        } else {
            if (View.GONE != mOtherList.getVisibility()) {
                switchToInvite();
            } else {
                closeMe();
            }
        }
    }

    private void closeMe() {
        // Calls the inherited back handling directly, since this class's own onBackPressed would
        // loop back through the state checks instead of closing.
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void loadContent() {
        mLoading.setVisibility(View.VISIBLE);
        final GetNetworks g = new GetNetworks(this, mObdarexUser.getObdarexId());
        g.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                mLoading.setVisibility(View.GONE);
                GetNetworks get = (GetNetworks) method;
                // A null result is handled like an error, so onLoadContentDone always gets a
                // non-null Networks. Retry in the dialog starts the whole load again, overlay
                // included.
                if (!get.hasError() && null != get.getResult()) {
                    onLoadContentDone(get.getResult());
                } else {
                    showDefaultErrorMessage(new Runnable() {
                        @Override
                        public void run() {
                            loadContent();
                        }
                    });
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        g.call();
    }

    private void onLoadContentDone(Networks networks) {
        // The footer is added before setAdapter, which ListView requires on older platform
        // versions; the header below follows the same order.
        addOtherFooter(mList);
        mNetworkListAdapter = new NetworkListAdapter(this, networks.getOffered());
        mList.setAdapter(mNetworkListAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For a plain ListView the id equals the adapter position, and the footer has its
                // own click listener, so id can index the adapter directly.
                String network = (String) mNetworkListAdapter.getItem((int) id);
                mNetworkListAdapter.toggleSelect(network);
            }
        });

        //select all except peopleilike
        for (int i = 0; i < networks.getOffered().size(); i++) {
            String n = networks.getOffered().get(i);
            if (!n.equalsIgnoreCase("#peopleilike")) {
                mNetworkListAdapter.toggleSelect(n);
            }
        }

        mOtherNetworkListAdapter = new NetworkListAdapter(this, networks.getMine());
        addAddTagHeader(mOtherList);
        mOtherList.setAdapter(mOtherNetworkListAdapter);
        mOtherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // HeaderViewListAdapter reports id -1 for the add-tag header, so taps on it are
                // ignored here, and real rows arrive with ids already shifted past the header.
                if (id < 0) {
                    return;
                }
                String network = (String) mOtherNetworkListAdapter.getItem((int) id);
                mOtherNetworkListAdapter.toggleSelect(network);
            }
        });
        // Run once more so the alpha is right even when the loop selected nothing, for example if
        // only #peopleilike was offered.
        updateDoneButton();
    }

    private void stopEditNewTag() {
        // The editor, the tap_to_add label and the sign label share one parent in the header
        // layout, so they are looked up through it.
        View parent = (View) mAddTagEditor.getParent();
        parent.findViewById(R.id.tap_to_add).setVisibility(View.VISIBLE);
        mAddTagEditor.setVisibility(View.GONE);
        ((TextView) parent.findViewById(R.id.sign)).setText("+");
        ViewUtils.hideKeyboard(mAddTagEditor);
    }

    private void addAddTagHeader(ListView list) {
        ViewGroup header = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.list_item_network_add, null);
        FontUtils.setFontForChilds(header, FontUtils.Font.REGULAR);
        list.addHeaderView(header);

        mAddTagEditor = (CustomEditText) header.findViewById(R.id.edit);
        mAddTagEditor.setPadding(0, ViewUtils.dipToPixels(this, 12), 0, ViewUtils.dipToPixels(this, 12));
        // Any editor action, not only Done, adds the tag. Text "abc" becomes "#abc" at the top of
        // the other list and is toggled, so a tag already there and selected would be deselected,
        // since the selection is a set.
        mAddTagEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mOtherNetworkListAdapter.add("#" + v.getText().toString());
                View parent = (View) v.getParent();
                parent.findViewById(R.id.tap_to_add).setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                ((TextView) parent.findViewById(R.id.sign)).setText("+");
                ViewUtils.hideKeyboard((EditText) v);
                return true;
            }
        });

        InputFilter filter = new InputFilter() {
            final String kCharacterSetLettersOnly = "ABCDEFGHIJKLKMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
            final String kCharacterSetHashtag =     "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-><";

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // An empty source is a deletion, which is always allowed.
                if (source.length() > 0) {
                    if (dstart == 0) {
                        for (int i = 0; i < kCharacterSetLettersOnly.length(); i++) {
                            if (kCharacterSetLettersOnly.charAt(i) == source.charAt(0)) {
                                return null;
                            }
                        }
                        return "";
                    } else {
                        for (int i = start; i < end; i++) {
                            char c = source.charAt(i);
                            boolean found = false;
                            for (int j = 0; !found && j < kCharacterSetHashtag.length(); j++) {
                                if (c == kCharacterSetHashtag.charAt(j)) {
                                    found = true;
                                } else {
                                    found = false;
                                }
                            }
                            if (!found) {
                                return "";
                            }
                        }
                        return null;
                    }
                } else {
                    return null;
                }
            }
        };
        // Filters run in array order, so characters are checked before the 140-character cap trims
        // the result.
        mAddTagEditor.setFilters(new InputFilter[]{
                filter,
                new InputFilter.LengthFilter(140)
        });

        TextView tapToAdd = (TextView) header.findViewById(R.id.tap_to_add);
        tapToAdd.setPadding(0, ViewUtils.dipToPixels(this, 12), 0, ViewUtils.dipToPixels(this, 12));
        tapToAdd.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                View parent = (View) v.getParent();
                EditText edit = (EditText) parent.findViewById(R.id.edit);
                edit.setVisibility(View.VISIBLE);
                // The editor is cleared each time it opens, so text from an earlier, cancelled
                // edit is not reused.
                edit.setText("");
                edit.requestFocus();
                ViewUtils.showKeyboard(edit);
                v.setVisibility(View.GONE);
                ((TextView) parent.findViewById(R.id.sign)).setText("#");
            }
        });
    }

    private void addOtherFooter(ListView list) {

        // The footer reuses the network row layout, with the label set to "other" and an arrow
        // icon in place of the check.
        View footer = LayoutInflater.from(this).inflate(R.layout.list_item_network, null, true);
        footer.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                switchToOther();
            }
        });
        list.addFooterView(footer);

        TextView footerText = (TextView) footer.findViewById(R.id.name);
        footerText.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
        footerText.setPadding(0, ViewUtils.dipToPixels(this, 12), 0, ViewUtils.dipToPixels(this, 12));
        footerText.setText(R.string.other);

        ((TextView) footer.findViewById(R.id.icon)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_audiance, 0, 0, 0);
    }

    private void switchToOther() {
        mInviteText.setText(R.string.choose_or_add_a_tag);
        mOtherList.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
    }

    private void switchToInvite() {
        // Rebuilds the invite text from the invite string alone, without the gender swap or the
        // add-to-friends wording set in onCreate.
        mInviteText.setText(" " + getString(R.string.invite_to_play_text).replace("X", mObdarexUser.getFirstName()));
        mOtherList.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }


    /**
     * The result is the offered selection followed by the own-tag selection; the order within each
     * part comes from HashSet iteration, and a string selected in both lists appears twice.
     */
    private ArrayList<String> getAllSelected() {
        ArrayList<String> selectedNetworks = mNetworkListAdapter.getSelected();
        ArrayList<String> selectedOtherNetworks = mOtherNetworkListAdapter.getSelected();
        ArrayList<String> allSelected = new ArrayList<>();
        int i = 0;
        for (i = 0; i < selectedNetworks.size(); i++) {
            allSelected.add(selectedNetworks.get(i));
        }
        for (i = 0; i < selectedOtherNetworks.size(); i++) {
            allSelected.add(selectedOtherNetworks.get(i));
        }
        return allSelected;
    }

    private void onDone() {
        // nothing to send until the networks have been loaded
        if (mNetworkListAdapter == null || mOtherNetworkListAdapter == null) {
            return;
        }

        final ArrayList<String> selectedNetworks = getAllSelected();
        // With nothing selected, Done does nothing at all; the dimmed button is only a visual
        // hint.
        if (!selectedNetworks.isEmpty()) {
            mLoading.setVisibility(View.VISIBLE);
            final SetNetworks set = new SetNetworks(this, mObdarexUser.getObdarexId(), selectedNetworks);
            set.setListener(new APIMethod.APIMethodListener() {
                @Override
                public void onPreCall() {
                }

                @Override
                public void onPostCall(APIMethod method) {
                    // The activity closes with RESULT_OK only when the call reported no error.
                    mLoading.setVisibility(View.GONE);
                    if (method.hasError()) {
                        showDefaultErrorMessage(new Runnable() {
                            @Override
                            public void run() {
                                // Retry runs onDone again, so it sends the selection as it stands
                                // at that moment, not a stored copy.
                                onDone();
                            }
                        });
                        return;
                    }
                    onInviteSentDone();
                }

                @Override
                public void onCancelled() {
                }
            });
            set.call();
        }
    }

    private void updateDoneButton() {
        // Called from toggleSelect during the first selection loop, before
        // mOtherNetworkListAdapter exists; once a network is selected the first operand is true,
        // so the second is not read.
        if (mNetworkListAdapter.hasSelected() || mOtherNetworkListAdapter.hasSelected()) {
            ViewHelper.setAlpha(mDoneButton, 1.0f);
        } else {
            ViewHelper.setAlpha(mDoneButton, 0.5f);
        }
    }

    private void onInviteSentDone() {
        setResult(RESULT_OK);
        closeMe();
    }

    /**
     * The dialog's Cancel just closes it, leaving the screen as it is with the overlay already
     * hidden; a null onRetry makes Retry act the same way.
     */
    private void showDefaultErrorMessage(final Runnable onRetry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error_detault_title);
        builder.setMessage(R.string.error_default_message);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (null != onRetry) {
                    onRetry.run();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * Non-static so that toggleSelect can call the activity's updateDoneButton and getView can use
     * its getResources.
     */
    private class NetworkListAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<String> mNetworks;
        private HashSet<String> mSelected;
        private LayoutInflater mInflater;

        public NetworkListAdapter(Context context, ArrayList<String> networks) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            // Keeps the passed list itself, so add inserts straight into the Networks data from
            // the load.
            mNetworks = networks;
            mSelected = new HashSet<String>();
        }

        public void toggleSelect(String network) {
            if (mSelected.contains(network)) {
                mSelected.remove(network);
            } else {
                mSelected.add(network);
            }
            // notifyDataSetChanged redraws the check icons, and updateDoneButton refreshes the
            // Done alpha, after every change to the selection.
            notifyDataSetChanged();
            updateDoneButton();
        }

        public boolean hasSelected() {
            return !mSelected.isEmpty();
        }

        public ArrayList<String> getSelected() {
            // Returns a new list built from the set, so callers can change it without affecting
            // the selection.
            ArrayList<String> retVal = new ArrayList<String>();
            Iterator<String> iter = mSelected.iterator();
            while (iter.hasNext()) {
                retVal.add(iter.next());
            }
            return retVal;
        }

        public void add(String network) {
            // New tags go to index 0, so they appear first under the header.
            mNetworks.add(0, network);
            toggleSelect(network);
        }

        @Override
        public int getCount() {
            return mNetworks.size();
        }

        @Override
        public Object getItem(int i) {
            return mNetworks.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is the position, which the click listeners rely on to call getItem.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated and given a ViewHolder only when
            // convertView is null; otherwise the saved holder is reused.
            if (null == view) {
                view = mInflater.inflate(R.layout.list_item_network, null);
                holder = new ViewHolder();
                holder.mName = (TextView) view.findViewById(R.id.name);
                holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
                holder.mIcon = (TextView) view.findViewById(R.id.icon);
                holder.mIcon.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            String name = mNetworks.get(i);
            // #peopleilike is matched ignoring case for its red color, but selection uses the
            // set's exact-case matching.
            if (name.equalsIgnoreCase("#peopleilike")) {
                holder.mName.setTextColor(getResources().getColor(R.color.red));
            } else {
                holder.mName.setTextColor(getResources().getColor(R.color.light_blue_1));
            }
            holder.mName.setText(mNetworks.get(i));
            if (mSelected.contains(name)) {
                holder.mIcon.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned whether
                // or not they are checked.
                holder.mIcon.setVisibility(View.INVISIBLE);
            }
            return view;
        }

        private class ViewHolder {
            TextView mName;
            TextView mIcon;
        }
    }
}
