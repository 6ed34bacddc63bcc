/*
 * Shows the user's conversation list and keeps it current. Each load runs through a
 * LoadInboxThread, and its callback goes to onLoadContentDone, which switches between the spinner,
 * the list and the empty view, then creates the adapter once or hands later results to it. Loads
 * start when the view is created, when the fragment is shown again, and when a notification
 * message arrives. Tapping a row marks it read, saves it, and opens a TalkFragment. The header's
 * add button opens ContactsFragment, and picking a contact there opens a talk with that contact's
 * stored inbox entry or a new one.
 */
package com.obdarex.ui.fragments.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.data.Contact;
import com.obdarex.api.data.InboxItem;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.fragments.contacts.ContactsFragment;
import com.obdarex.ui.fragments.contacts.ContactsFragment.OnContactSelectedListener;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.LoadInboxThread;
import com.obdarex.utils.LoadInboxThread.OnLoadInboxDoneListener;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class InboxFragment extends BaseFragment {

    /**
     * Request code checked in onActivityResult, together with RESULT_OK.
     */
    private static final int REQUEST_CONTACTS = 1;

    /**
     * Created on the first load result and then reused; later loads only replace the list it
     * holds.
     */
    private InboxListAdapter mAdapter;
    /**
     * Holds only the most recent loader, because each loadContent call overwrites it, so onPause
     * cancels just that one.
     */
    private LoadInboxThread mLoader;

    /**
     * Empty-state container, shown in place of the list when a load returns no items.
     */
    private View mEmpty;

    /**
     * Sets an empty arguments bundle, so getArguments returns a bundle rather than null.
     */
    public static InboxFragment newInstance() {
        InboxFragment fragment = new InboxFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_inbox, container, false);

        // The regular font is applied to every child first, so the condensed bold set on the
        // no-messages label just after overrides it; swapping the order would lose the bold.
        FontUtils.setFontForChilds((ViewGroup) view, Font.REGULAR);

        mEmpty = view.findViewById(R.id.empty);
        TextView you_have_no_messages_yet = (TextView) mEmpty.findViewById(R.id.you_have_no_messages_yet);
        you_have_no_messages_yet.setTypeface(FontUtils.getFont(getActivity(), Font.COND_BOLD));

	
        // Only the first load passes true, so the spinner covers the list until results arrive;
        // later reloads update in place.
        loadContent(view, true);

        ((App) getActivity().getApplication()).trackScreen("Inbox");

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Still null if loadContent never ran with a non-null view.
        if (null != mLoader) {
            mLoader.cancel();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads every time the fragment becomes visible again; a null view is tolerated because
        // loadContent checks for it.
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public boolean onBackPressed() {

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful contacts request is handled; the spinner is shown and the list hidden
        // before the returned contacts are read off the UI thread.
        if (REQUEST_CONTACTS == requestCode && Activity.RESULT_OK == resultCode) {

            // The view may already be gone when the result is delivered, so it is checked before
            // use.
            if (null != getView()) {
                getView().findViewById(R.id.loading).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.list).setVisibility(View.GONE);
            }

            AsyncTask<Intent, Void, Void> task = new AsyncTask<Intent, Void, Void>() {
                ArrayList<Contact> mItems;

                @Override
                protected Void doInBackground(Intent... intents) {

                    // The extra key has to match the one the contacts screen puts into its result
                    // intent.
                    mItems = intents[0].getParcelableArrayListExtra("result_contacts");

                    if (null != getActivity()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != getView()) {

                                }
                            }
                        });
                    }
                    return null;
                }
            };

            task.execute(data);
        }
    }

    @Override
    protected boolean shouldUpdateNotificationCounter(String message) {
        // Any notification message triggers a reload without the spinner, and the method always
        // returns false.
        boolean cancelBroadcast = false;
        if (getView() != null) {
            loadContent(getView(), false);
        }
        return cancelBroadcast;
    }

    /**
     * Reloads without the spinner; does nothing when the view is null.
     */
    public void refresh() {
        loadContent(getView(), false);
    }

    @Override
    protected void updateHeader() {
        // Cleared first so that buttons set by another fragment do not carry over into this
        // header.
        getHeader().clear();

        getHeader().showBackButton(true, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                ((BaseActivity) getActivity()).onBackPressed();
            }
        });

        getHeader().showActionButton(true, R.drawable.action_add, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                ContactsFragment fragment = ContactsFragment.newInstance();
                fragment.setOnContactSelectedListener(new OnContactSelectedListener() {

                    @Override
                    public void onContactSelected(Context context, Contact c) {
                        try {
                            // Looks up a stored inbox entry for the chosen contact. When there is
                            // none, a new InboxItem is built from the contact's toString output
                            // parsed as JSON. Any exception, including a parse failure, is logged
                            // and no fragment switch happens.
                            InboxItem ii = ((App) context.getApplicationContext()).getTalksDB().getInboxById(c.getObdarexId());
                            if (ii == null) {
                            	ii = new InboxItem(new JSONObject(c.toString()));
                            }
                            // Uses the context passed to the callback, cast to Activity, and
                            // passes this class's name as TalkFragment's second argument, unlike
                            // the row-click path, which passes null.
                            switchToFragment((Activity)context, TalkFragment.newInstance(ii, InboxFragment.class.getName(), null, null));
                        } catch (Exception e) {
                        	Logger.l(e);
                        }
                    }
                });
                // The selection listener is attached before the contacts fragment is shown.
                switchToFragment(fragment);
            }
        });

        getHeader().showNotificationCount(true);

        getHeader().setTitle(R.string.inbox, false);

    }

    private void loadContent(View view, boolean showProgress) {
        // A null view is skipped silently, so no loader is created and mLoader keeps its previous
        // value.
        if (null != view) {

            if (showProgress) {
                view.findViewById(R.id.loading).setVisibility(View.VISIBLE);
                view.findViewById(R.id.list).setVisibility(View.GONE);
            }

            // Each call makes a new loader; an earlier one still running is not cancelled here, so
            // its results can also reach onLoadContentDone.
            mLoader = new LoadInboxThread(view.getContext());
            mLoader.setOnLoadInboxDoneListener(new OnLoadInboxDoneListener() {

                @Override
                public void onLoadInboxDoneListener(ArrayList<InboxItem> items) {
                    onLoadContentDone(items);
                }
            });
            mLoader.start();
        }
    }

    private void onLoadContentDone(ArrayList<InboxItem> items) {
        // Results that arrive after the view is destroyed are dropped. items must not be null,
        // since isEmpty is called on it.
        if (null != getView()) {
            getView().findViewById(R.id.loading).setVisibility(View.GONE);

            if (items.isEmpty()) {
                getView().findViewById(R.id.list).setVisibility(View.GONE);
                mEmpty.setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.list).setVisibility(View.VISIBLE);
                mEmpty.setVisibility(View.GONE);
            }

            // The first result creates the adapter and wires the click listener; later results go
            // through update. Example: a first load of 3 items builds the adapter, then a reload
            // of 5 swaps in the new list and notifies the ListView.
            if (null == mAdapter) {
                mAdapter = new InboxListAdapter(getView().getContext(), items);

                ListView list = (ListView) getView().findViewById(R.id.list);
                list.setVisibility(View.VISIBLE);
                list.setAdapter(mAdapter);
                list.setOnItemClickListener(new SafeOnItemClickListener() {
                    @Override
                    public void handleOnClick(AdapterView<?> parent, View view, int position, long dataId) {
                        // getItemAtPosition goes through the adapter's getItem, so the result is
                        // an InboxItem or null.
                        InboxItem selectedItem = (InboxItem) parent.getItemAtPosition(position);
                        if (null != selectedItem) {
                            onInboxItemClicked(selectedItem);
                        }
                    }
                });
            } else {
                mAdapter.update(items);
            }
        }
    }

    private void onInboxItemClicked(InboxItem item) {
        // Only unread items are changed. The in-memory flag is cleared first so that the refresh
        // hides the unread icon at once, and then the item is saved to the talks database.
        if (item.isNew()) {
            item.markAsOld();
            mAdapter.refresh();

            ((App) getActivity().getApplication()).getTalksDB().update(item);
        }

        switchToFragment(TalkFragment.newInstance(item, null, null, null));
    }

    private class InboxListAdapter extends BaseAdapter {
        /**
         * Caches a row's child views in the row's tag, so recycled rows skip findViewById and font
         * setup.
         */
        private final class ViewHolder {
            TextView mName;
            TextView mDate;
            TextView mText;
            ImageView mIcon;
            ImageView mImage;
        }

        private LayoutInflater mInflater;
        /**
         * Keeps the list reference it is given; update replaces the reference rather than merging.
         */
        private ArrayList<InboxItem> mItems;
        private Context mContext;

        public InboxListAdapter(Context context, ArrayList<InboxItem> items) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        public void update(ArrayList<InboxItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        public void refresh() {
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids do not follow items across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // Only freshly inflated rows get fonts set and a holder attached; recycled rows reuse
            // the holder from their tag.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.list_item_inbox, null);

                holder = new ViewHolder();
                holder.mName = (TextView) convertView.findViewById(R.id.name);
                holder.mName.setTypeface(FontUtils.getFont(mContext, Font.BOLD));

                holder.mDate = (TextView) convertView.findViewById(R.id.date);
                holder.mDate.setTypeface(FontUtils.getFont(mContext, Font.SEMI_BOLD));

                holder.mText = (TextView) convertView.findViewById(R.id.text);
                holder.mText.setTypeface(FontUtils.getFont(mContext, Font.REGULAR));

                holder.mImage = (ImageView) convertView.findViewById(R.id.image);
                holder.mIcon = (ImageView) convertView.findViewById(R.id.unread);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            InboxItem item = mItems.get(position);

            // Joins first and last name with one space, e.g. "Ann" and "Lee" give "Ann Lee".
            holder.mName.setText(new StringBuilder().append(item.getUserFirstName()).append(" ").append(item.getUserLastName()).toString());
            holder.mDate.setText(StringUtils.getMessageDateString(getActivity(), item.getTalkDate()));
            // A non-zero talk type is shown as bubbles in blue, parsed from ids such as "3;17"
            // into {3, 17}; any part that is not numeric throws NumberFormatException here. Type 0
            // shows the raw text in black.
            if (item.getTalkType() != 0) {
            	// Bubble messages carry a ';'-separated list of bubble ids
            	String[] idsStrings = item.getTalkContent().split(";");
            	int[] ids = new int[idsStrings.length];
            	for (int x = 0; x < ids.length; x++) {
            		ids[x] = Integer.parseInt(idsStrings[x]);
            	}
            	holder.mText.setText(StringUtils.buildSpannableBubbleString(getActivity(), ids));
            	holder.mText.setTextColor(getResources().getColor(R.color.text_blue));
            } else {
            	holder.mText.setText(item.getTalkContent());
            	holder.mText.setTextColor(getResources().getColor(R.color.text_black));
            }
            

            // Every row gets the same background and blue name; only the unread icon depends on
            // isNew.
            convertView.setBackgroundResource(R.drawable.inbox_unread_item_bg);
            holder.mName.setTextColor(getResources().getColor(R.color.text_blue));

            if (item.isNew()) {
                holder.mIcon.setVisibility(View.VISIBLE);
            } else {
                holder.mIcon.setVisibility(View.GONE);
            }

            // Picks one of four contact drawables on each bind: Math.random()*4 is truncated to
            // 0–3, e.g. 0.6*4 = 2.4 becomes 2, which selects red. The same drawable serves as both
            // placeholder and error image.
            int errorResId = 0;
            switch ((int) (Math.random() * 4)) {
                case 0:
                    errorResId = R.drawable.empty_contact_blue;
                    break;
                case 1:
                    errorResId = R.drawable.empty_contact_dblue;
                    break;
                case 2:
                    errorResId = R.drawable.empty_contact_red;
                    break;
                case 3:
                    errorResId = R.drawable.empty_contact_yellow;
                    break;
            }
            // Requests the friend's image at size 80.
            String imageURL = Globals.getInstance().getUserImage(mContext, item.getFriendObdarexId(), null,80);

            ImageLoader.with(mContext.getApplicationContext()).load(imageURL)
                    .placeholder(errorResId).error(errorResId).into(holder.mImage);
	
			
            // Stores the chosen drawable's resource id as the image view's tag.
            holder.mImage.setTag(errorResId);
            return convertView;
        }
    }
}
