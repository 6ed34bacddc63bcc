/*
 * Shows the user's news in two tabs, game invites and notifications, loaded by one GetNews call
 * into two adapters that share one swipe list. loadContent starts the call, and onLoadContentDone
 * fills or refreshes the adapters and picks the tab from the server's shouldShowNews flag. Results
 * that arrive while paused set mReloadOnResume so onResume reloads them. Each row can be swiped
 * open to reveal a remove button that sends DeleteNews. Tapping a row sends SetNewsView and
 * returns the item to the caller through RESULT_NEWS_ITEM before finishing.
 */
package com.obdarex.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.NewsItem;
import com.obdarex.api.methods.user.DeleteNews;
import com.obdarex.api.methods.user.GetNews;
import com.obdarex.api.methods.user.SetNewsView;
import com.obdarex.ui.views.swipelistview.BaseSwipeListViewListener;
import com.obdarex.ui.views.swipelistview.SwipeListView;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationActivity extends BaseActivity {

    /**
     * Intent extra key under which the tapped NewsItem is returned with RESULT_OK.
     */
    public static final String RESULT_NEWS_ITEM = "result_news_item";

    /**
     * Index 0 is the game invites tab and index 1 is the notifications tab; the click handler and
     * both switch methods rely on this order.
     */
    private View[] mTabs;
    private View mSelectedTab;
    private NotificationListAdapter mInviteAdapter;
    private NotificationListAdapter mNotificationAdapter;
    private SwipeListView mList;
    private View mEmpty;
    private View mLoading;
    /**
     * Set when a GetNews result arrives while the activity is paused, so the next onResume fetches
     * again without the overlay.
     */
    private boolean mReloadOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        mList = (SwipeListView) findViewById(R.id.list);
        mList.setSwipeActionLeft(0);
        // A row swipes open to 70% of the screen width, so 756 px on a 1080 px wide screen.
        mList.setOffsetLeft(ViewUtils.getScreenSize(this).x * 0.7f);
        mList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                // Closes any open row instead of removing it; rows are removed only through the
                // remove button.
                mList.closeOpenedItems();
            }
        });

        // Both tabs must exist before loadContent, since onLoadContentDone reads their indicators
        // and titles.
        mTabs = new View[2];
        mTabs[0] = initTab(R.id.game_invites_tab);
        mTabs[1] = initTab(R.id.notifications_tab);

        mEmpty = findViewById(R.id.empty);
        ((TextView) mEmpty.findViewById(R.id.you_have_no_notification_yet)).setTypeface(FontUtils.getFont(this, FontUtils.Font.COND_BOLD));

        View done = findViewById(R.id.done);
        done.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View arg0) {
                onBackPressed();
            }
        });

        mLoading = findViewById(R.id.loading);
        mLoading.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View arg0) {
                // just here so touches don't get propagated to listview
            }
        });
        // The first load shows the blocking overlay; later reloads keep the current list visible.
        loadContent(true);

        ((App) getApplication()).trackScreen("Notifications");

        // Mixpanel
        try {
            ((App) getApplication()).trackMixpanel("NewsView", new JSONObject());
        } catch (Exception ignore) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // this is where we reset the notification count
        Pref.setPrefInt("unread_notifications", 0);
        ((App) getApplication()).updateNotificationCount(0, null, 0);
        if (mReloadOnResume) {
            mReloadOnResume = false;
            loadContent(false);
        }
    }

    @Override
    public boolean onNotificationCounterUpdated(int count, String param, int type) {
        if (!isPaused()) {
            if ((mLoading != null) && (mLoading.getVisibility() != View.VISIBLE)) {
                loadContent(false);
            }
            return true;
        }
        return false;
    }

    private View initTab(int tabId) {
        View tab = findViewById(tabId);
        tab.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                // Hides the indicator of the tab that was selected before this click, using
                // mSelectedTab before a switch method changes it.
                if (mSelectedTab != null) {
                    ImageView indicator = (ImageView) mSelectedTab.findViewById(R.id.indicator);
                    indicator.setVisibility(View.INVISIBLE);
                }

                if (mTabs[0] == v) {
                    Pref.setPrefBoolean("new_notification_indicator", false);
                    switchToGameInvites();
                }
                else if (mTabs[1] == v) {
                    Pref.setPrefBoolean("new_game_invites_indicator", false);
                    switchToNotifications();
                }
            }
        });

        TextView title = (TextView) tab.findViewById(R.id.title);
        title.setTypeface(FontUtils.getFont(this, FontUtils.Font.COND_BOLD));

        return tab;
    }

    private void switchToGameInvites() {
        ListView list = (ListView) findViewById(R.id.list);
        // Both tabs share one list view and differ only in adapter; this may be null if no
        // non-empty result has arrived yet.
        list.setAdapter(mInviteAdapter);

        TextView title = (TextView) mTabs[0].findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.dark_gray_2));

        title = (TextView) mTabs[1].findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.light_gray_2));

        mSelectedTab = mTabs[0];

        // Opening the invites tab clears its new-item flag, so onLoadContentDone no longer shows
        // its indicator.
        Pref.setPrefBoolean("new_game_invites_indicator", false);
    }

    private void switchToNotifications() {
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(mNotificationAdapter);

        TextView title = (TextView) mTabs[0].findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.light_gray_2));

        title = (TextView) mTabs[1].findViewById(R.id.title);
        title.setTextColor(getResources().getColor(R.color.dark_gray_2));

        mSelectedTab = mTabs[1];

        Pref.setPrefBoolean("new_notification_indicator", false);
    }

    /**
     * Each call fires a new GetNews request without cancelling an earlier one, so overlapping
     * calls can each deliver a result.
     */
    private void loadContent(boolean showProgress) {

        if (showProgress) {
            mLoading.setVisibility(View.VISIBLE);
        }

        GetNews getNews = new GetNews(this);

        getNews.setListener(new APIMethod.APIMethodListener() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                // Results that arrive while paused are dropped and reloaded on resume, and the
                // overlay keeps its current state.
                if (!isPaused()) {
                    if (method.hasError()) {
                        handleError();
                    }
                    else {
                        mLoading.setVisibility(View.GONE);
                        GetNews gn = (GetNews) method;
                        // Both item lists are read from the finished call; onLoadContentDone calls
                        // isEmpty on them, so they must not be null.
                        onLoadContentDone(gn.getItems(), gn.getInvites(), gn.shouldShowNews());
                    }
                }
                else {
                    mReloadOnResume = true;
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        getNews.call();
    }

    private void onLoadContentDone(ArrayList<NewsItem> items, ArrayList<NewsItem> invites, boolean shouldShowNews) {

        // With nothing in either list, both new-item flags are cleared and the empty message
        // replaces the list.
        if (items.isEmpty() && invites.isEmpty()) {
            Pref.setPrefBoolean("new_notification_indicator", false);
            Pref.setPrefBoolean("new_game_invites_indicator", false);
            mEmpty.setVisibility(View.VISIBLE);
            mList.setVisibility(View.GONE);
        }
        else {
            mEmpty.setVisibility(View.GONE);
            mList.setVisibility(View.VISIBLE);

            // Indicators are only turned on here; they are hidden again by tab clicks on the
            // previously selected tab.
            if (Pref.getPrefBoolean("new_notification_indicator")) {
                ImageView indicator = (ImageView) mTabs[1].findViewById(R.id.indicator);
                indicator.setVisibility(View.VISIBLE);
            }

            if (Pref.getPrefBoolean("new_game_invites_indicator")) {
                ImageView indicator = (ImageView) mTabs[0].findViewById(R.id.indicator);
                indicator.setVisibility(View.VISIBLE);
            }

            // Adapters are created once, on the first non-empty result, and later results only
            // swap their lists, so the list's adapter objects stay the same.
            if (mNotificationAdapter == null) {
                mNotificationAdapter = new NotificationListAdapter(this, items);
                mInviteAdapter = new NotificationListAdapter(this, invites);
                switchToGameInvites();
            }
            else {
                mNotificationAdapter.update(items);
                mInviteAdapter.update(invites);
            }
        }

        // The server flag chooses the visible tab on every load, overriding both the user's
        // current tab and the invites tab chosen at adapter creation.
        if (shouldShowNews) {
            switchToNotifications();
        }
        else {
            switchToGameInvites();
        }
    }

    private void onNewsItemClicked(NewsItem item) {

        // The view report is sent with a listener that ignores the outcome, and the activity
        // finishes right after starting it.
        SetNewsView snv = new SetNewsView(this, item);
        snv.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
            }

            @Override
            public void onCancelled() {
            }
        });
        snv.call();

        Intent data = new Intent();
        data.putExtra(RESULT_NEWS_ITEM, item);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * On error only the overlay is hidden; the list keeps whatever it showed before.
     */
    private void handleError() {
        mLoading.setVisibility(View.GONE);
    }

    /**
     * Wraps one list of NewsItem for one tab; the activity keeps two instances, and each also
     * sends the server deletes for its rows.
     */
    private class NotificationListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<NewsItem> mItems;

        public NotificationListAdapter(Context context, ArrayList<NewsItem> items) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mItems = items;
        }

        /**
         * Replaces the backing list with the new list and redraws.
         */
        public void update(ArrayList<NewsItem> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        /**
         * Updates the list right away and sends DeleteNews without a listener, so a failed delete
         * is not reflected in the list. App context is used because the call may outlive this
         * screen.
         */
        public void removeItem(NewsItem item) {
            mList.closeOpenedItems();
            mItems.remove(item);
            notifyDataSetChanged();

            DeleteNews delete = new DeleteNews(getApplicationContext(), item);
            delete.call();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mItems.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // Ids are positions, so they change when a row above is removed.
            return arg0;
        }

        @Override
        public View getView(int arg0, View view, ViewGroup arg2) {
            if (mList != null) {
                // Every row bind closes any swiped-open row, so scrolling or a data change snaps
                // open rows shut.
                mList.closeOpenedItems();
            }

            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.list_item_notification, null);
                holder = new ViewHolder();
                holder.mDate = (TextView) view.findViewById(R.id.date);
                holder.mDate.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
                holder.mText = (TextView) view.findViewById(R.id.text);
                holder.mImage = (ImageView) view.findViewById(R.id.image);
                holder.mIcon = (ImageView) view.findViewById(R.id.unread);
                holder.mFront = new ArrayList<View>();
                holder.mFrontBg = (ViewGroup) view.findViewById(R.id.front);

                // Click listeners are attached once when the row view is created. They find their
                // item through the view tag, which is reset on every bind, so a recycled view acts
                // on the item it currently shows.
                for (int i = 0; i < holder.mFrontBg.getChildCount(); i++) {
                    View v = holder.mFrontBg.getChildAt(i);
                    v.setOnClickListener(new SafeOnClickListener() {

                        @Override
                        public void handleOnClick(View arg0) {
                            mList.closeOpenedItems();
                            // The tag is null only before the first bind, so taps in that state
                            // are ignored.
                            NewsItem item = (NewsItem) arg0.getTag();
                            if (item != null) {
                                onNewsItemClicked(item);
                            }
                        }
                    });
                    holder.mFront.add(v);
                }

                holder.mBack = view.findViewById(R.id.remove);
                holder.mBack.setOnClickListener(new SafeOnClickListener() {

                    @Override
                    public void handleOnClick(View v) {
                        NewsItem item = (NewsItem) v.getTag();
                        removeItem(item);
                    }
                });

                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            NewsItem item = mItems.get(arg0);

            // Tags must be set on every bind, not just at creation, or a recycled row would open
            // or delete the item it showed earlier.
            holder.mBack.setTag(item);
            for (int i = 0; i < holder.mFront.size(); i++) {
                holder.mFront.get(i).setTag(item);
            }

            int textColorType = item.isViewed() ? R.color.text_black : R.color.text_black;
            int boldColorType = item.isViewed() ? R.color.text_black : R.color.text_blue;
            // Unviewed items show their bold parts in blue and viewed items show them in black.
            SpannableStringBuilder ssb = StringUtils.buildFeedNotificationTitle(NotificationActivity.this, item.getContent(), textColorType, boldColorType);
            holder.mText.setText(ssb);
            holder.mDate.setText(StringUtils.getNotificationDateString(getApplicationContext(), item.getDate()));

            // The white background is reset on each bind because recycled views keep their
            // previous state.
            holder.mFrontBg.setBackgroundColor(getResources().getColor(R.color.white));
            if (item.isViewed()) {
                holder.mIcon.setVisibility(View.GONE);
            }
            else {
                holder.mIcon.setVisibility(View.VISIBLE);
            }

            // Items of type 9 or 11 show a fixed image; other types load the related user's photo.
            if ((9 == item.getType()) || (11 == item.getType())) {
                holder.mImage.setImageResource(R.drawable.g_150);
            }
            else {
                int errorResId = 0;
                // Math.random() is below 1, so rnd is 0 to 3 and one of the four cases always
                // matches; the placeholder color is picked again on each bind.
                int rnd = (int) (Math.random() * 4);
                switch (rnd) {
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

                // Requests an 80 px image for the user id on the item.
                String imageURL = Globals.getInstance().getUserImage(mContext, item.getObdarexId(), null, 80);
                ImageLoader.with(mContext.getApplicationContext()).load(imageURL).placeholder(errorResId).error(errorResId).into(holder.mImage);
                // Records which placeholder this image view got, as an Integer tag.
                holder.mImage.setTag(Integer.valueOf(errorResId));
            }

            return view;
        }

        /**
         * Caches the row's child views; mFront holds each child of the front layer so all of them
         * respond to taps, and mBack is the remove button under it.
         */
        private class ViewHolder {
            TextView mText;
            TextView mDate;
            ImageView mImage;
            ImageView mIcon;
            ViewGroup mFrontBg;
            ArrayList<View> mFront;
            View mBack;
        }
    }
}
