/*
 * Shows contacts as a grid of square tiles, three per row, loaded on a LoadContactsThread whose
 * type comes from the fragment arguments. loadGrid starts the load, and the callback stores the
 * full list in mContacts. updateContactsGrid then binds mVisibleContacts onto the fixed tile views
 * already in the layout and hides the tiles left over. Each change to the search text filters
 * mContacts by name and rebinds the same tiles. Each tile shows the contact's photo, or a coloured
 * name block, plus a bubbling-date bar. An OK result from the add-contacts screen reloads the
 * whole grid.
 */
package com.obdarex.ui.fragments.bubbles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.data.Contact;
import com.obdarex.ui.AddContactsActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.ui.views.ObdarexLoading;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.LoadContactsThread;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BubbleFragment extends BaseFragment {

    /**
     * Request codes for startActivityForResult; onActivityResult reloads the grid for either one
     * when the result is RESULT_OK.
     */
    public static final int REQUEST_CONTACTS = 1, REQUEST_BUBBLES = 2;

    private static final String ARG_TYPE = "type";

    private ViewGroup mGrid;
    private View mNoContactsImage;
    private ObdarexLoading mLoading;
    /**
     * mContacts holds the full loaded list and is the source that filter searches;
     * mVisibleContacts is the subset currently bound to tiles.
     */
    private ArrayList<Contact> mContacts, mVisibleContacts;
    /**
     * Tile edge in pixels, recomputed on each grid update and also passed as the size hint when
     * resolving a contact's image.
     */
    private int mItemSize;

    private View mSearchBar;
    private CustomEditText mSearchEdit;

    /**
     * The type is kept in the arguments rather than a field so it survives re-creation;
     * onCreateView and loadGrid both read it back from there.
     */
    public static BubbleFragment newInstance(int type) {
        BubbleFragment fragment = new BubbleFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    public BubbleFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_bubble, container, false);
        
        // Clears actions left by the previous screen before adding this screen's buttons.
        getHeader().clear();

        getHeader().showBackButton(true, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                BubbleFragment.this.onBackPressed();
            }
        });

        // Type 1 passes false so no add button is shown; any other type gets an add action that
        // opens AddContactsActivity.
        if (1 == getArguments().getInt(ARG_TYPE)) {
            getHeader().showActionButton(false, 0, null);
        }
        else {
            getHeader().showActionButton(true, R.drawable.action_add, new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    onAddContact();
                }
            });
        }

        getHeader().showActionButton(true, R.drawable.action_search, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                showSearchBar();
            }
        });

        getHeader().showActionButton(true, R.drawable.action_flip, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                flip(MeFragment.newInstance(0));
            }
        });

        getHeader().showNotificationCount(true);
        getHeader().setTitle(R.string.dropdown_bubble, true);
        
        mGrid = (ViewGroup) view.findViewById(R.id.grid);
        mLoading = (ObdarexLoading) view.findViewById(R.id.loading);
        mNoContactsImage = view.findViewById(R.id.no_contacts);
        ((TextView) mNoContactsImage).setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));

        // Must run before loadGrid, because loadGrid hides mSearchBar and would fail if the field
        // were still null.
        initSearchBar(view);

        loadGrid();

        // The screen name reported to App depends on the same type value that chose the header
        // buttons.
        if (1 == getArguments().getInt(ARG_TYPE)) {
            ((App) getActivity().getApplication()).trackScreen("BubbleGetYouContacts");
        } else {
            ((App) getActivity().getApplication()).trackScreen("BubblePhoneContacts");
        }

        return view;
    }

    @Override
    public boolean onBackPressed() {
        // Reports the press as handled only while the fragment is attached to an activity.
        return getActivity() != null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CONTACTS == requestCode || REQUEST_BUBBLES == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                loadGrid();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the user left with the search bar open, filter("") matches every contact, so the full
        // list is restored before the bar is hidden. The typed text itself is left in the field.
        if (View.VISIBLE == mSearchBar.getVisibility()) {
            filter("");
            hideSearchBar();
        }
    }
    
    private void initSearchBar(View view) {
        mSearchBar = view.findViewById(R.id.search_bar_container);
        mSearchEdit = (CustomEditText) mSearchBar.findViewById(R.id.edit);
        
        // Any editor action, such as the keyboard's done key, closes both the keyboard and the
        // bar.
        mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ViewUtils.hideKeyboard(mSearchEdit);
                hideSearchBar();
                return true;
            }
        });
        
        mSearchEdit.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                hideSearchBar();
            }
        });
        
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke; an empty string shows all contacts again.
                filter(s.toString());
            }
            
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        View clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // Setting empty text fires the TextWatcher above, which refilters and shows every
                // contact.
                mSearchEdit.setText("");
            }
        });
    }
    
    private void filter(String text) {
        // Before the first load finishes there is nothing to filter, so typing has no effect.
        if (mContacts != null) {
            String s = text.toLowerCase();
            ArrayList<Contact> contacts = new ArrayList<Contact>();
            
            for (Contact c : mContacts) {
                // A null first or last name is concatenated as the text "null". That text is then
                // matched like any other name.
                String name = (c.getFirstName() + " " + c.getLastName()).toLowerCase();
                
                // Matching works in both directions. For example, query "ann" matches "Ann Lee"
                // through the name containing it, and query "ann lee jr" also matches through the
                // query containing the whole name.
                if (name.contains(s) || s.contains(name)) {
                    contacts.add(c);
                }
            }
            
            updateContactsGrid(contacts);
        }
    }

    private void showSearchBar() {
        mSearchBar.setVisibility(View.VISIBLE);
        ViewUtils.showKeyboard(mSearchEdit);
        mSearchEdit.requestFocus();
    }

    private void hideSearchBar() {
        mSearchBar.setVisibility(View.GONE);
    }

    /**
     * Shows the spinner and hides the grid and the search bar until the thread's callback delivers
     * a result.
     */
    private void loadGrid() {
        mLoading.setVisibility(View.VISIBLE);
        mGrid.setVisibility(View.GONE);
        mSearchBar.setVisibility(View.GONE);

        LoadContactsThread thread = new LoadContactsThread(getActivity(), getArguments().getInt(ARG_TYPE));
        thread.setOnLoadContactsDoneListener(new LoadContactsThread.OnLoadContactsDoneListener() {
            @Override
            public void onLoadContactsDone(LoadContactsThread thread, ArrayList<Contact> contacts) {
                // The callback can arrive after the fragment is detached; without this check,
                // getActivity() calls further on would return null.
                if (getActivity() != null) {
                    initContactsGrid(contacts);
                }
            }
        });
        thread.start();
    }

    private void handleGetContactsError() {
        if (getActivity() == null) return;
    }

    private void updateContactsGrid(ArrayList<Contact> contacts) {
        // Stored before posting, so the runnable binds the most recently requested list even if
        // calls overlap.
        mVisibleContacts = contacts;
        // Posted to the UI thread because this is reached from the loader thread's callback as
        // well as from filter.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) return;

                mLoading.setVisibility(View.GONE);
                mGrid.setVisibility(View.VISIBLE);

                int padding = ViewUtils.dipToPixels(getActivity(), 5);
                // Three tiles and four gaps fill the screen width: each tile has a left margin and
                // one gap is left at the right edge. For example, with a 1080 px width and a 15 px
                // padding, the tile size is (1080 - 60) / 3 = 340.
                mItemSize = (ViewUtils.getScreenSize(getActivity()).x - padding * 4) / 3;
                // The layout supplies a fixed number of tile views, and only whole rows of three
                // are used. Contacts beyond 3 × linesCount are not shown.
                int linesCount = mGrid.getChildCount()/3;
                int itemIndex = 0;
                View prevLine = null;

                ArrayList<View> views = getContactViews();
                for (int iLine = 0; iLine < linesCount; ++iLine) {
                    for (int iCol = 0; iCol < 3; ++iCol) {
                        View view = views.get(itemIndex);
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        lp.topMargin = padding;
                        // Only the last row gets a bottom margin, so the spacing below the grid
                        // matches the spacing between rows.
                        if (iLine == linesCount - 1) {
                            lp.bottomMargin = padding;
                        }
                        lp.width = mItemSize;
                        lp.height = mItemSize;
                        lp.leftMargin = padding;

                        // Every tile in a row is positioned below the last tile of the previous
                        // row; the first row sits at the top.
                        if (prevLine != null) {
                            lp.addRule(RelativeLayout.BELOW, prevLine.getId());
                        }
                        if (iCol > 0) {
                            lp.addRule(RelativeLayout.RIGHT_OF, views.get(itemIndex-1).getId());
                        } else {
                            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        }
                        view.setLayoutParams(lp);

                        // Tiles past the end of the visible list are hidden rather than removed,
                        // so a later filter can show them again.
                        if (itemIndex < mVisibleContacts.size()) {
                            view.setVisibility(View.VISIBLE);
                            final Contact c = mVisibleContacts.get(itemIndex);
                            initContact(view, c);
                        }
                        else {
                            view.setVisibility(View.GONE);
                        }

                        ++itemIndex;
                    }

                    // Records the row's last tile as the anchor for the row below.
                    prevLine = views.get(itemIndex - 1);
                }
            }
        });
    }

    private void initContactsGrid(ArrayList<Contact> contacts) {
        mContacts = contacts;
        // An empty load shows the no-contacts view instead of the grid. A non-empty load hides
        // that view, since an earlier load may have shown it.
        if (mContacts.isEmpty()) {
            mLoading.setVisibility(View.GONE);
            mGrid.setVisibility(View.GONE);
            mNoContactsImage.setVisibility(View.VISIBLE);
        }
        else {
            mNoContactsImage.setVisibility(View.GONE);
            updateContactsGrid(mContacts);
        }
    }

    private ArrayList<Contact> sortContacts(ArrayList<Contact> contacts) {
        Collections.sort(contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact lhs, Contact rhs) {
                return (lhs.getBubblingDate() < rhs.getBubblingDate())? -1 : ((lhs.getBubblingDate() > rhs.getBubblingDate()) ? 1 : 0);
            }
        });
        return contacts;
    }

    private void onContactClicked(View v, final Contact c) {
    }

    private ViewPropertyAnimator moveGridItemBack(ArrayList<View> views, int index) {
        View view = views.get(index);
        int[] viewLoc = new int[2];
        view.getLocationInWindow(viewLoc);

        View prevView = views.get(index - 1);
        int[] prevViewLoc = new int[2];
        prevView.getLocationInWindow(prevViewLoc);

        ViewPropertyAnimator anim = ViewPropertyAnimator.animate(view);
        anim.translationXBy(prevViewLoc[0] - viewLoc[0]);
        anim.translationYBy(prevViewLoc[1] - viewLoc[1]);

        anim.setDuration(1000);
        return anim;
    }

    private ArrayList<View> getContactViews() {
        ArrayList<View> retVal = new ArrayList<View>();
        int linesCount = mGrid.getChildCount()/3;
        for (int iLine = 0; iLine < linesCount; ++iLine) {
            for (int iCol = 0; iCol < 3; ++iCol) {
                // Within each row the children are read in reverse order. For row 1, columns 0, 1
                // and 2 take children 5, 4 and 3.
                View view = mGrid.getChildAt(iLine * 3 + 2 - iCol);
                retVal.add(view);
            }
        }

        return retVal;
    }

    private void initContact(View view, Contact c) {
        // The contact is kept in the tag, so the click listener reads whichever contact the reused
        // tile currently shows.
        view.setTag(c);
        view.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                Contact c = (Contact) v.getTag();
                onContactClicked(v, c);
            }
        });

        ImageView image = (ImageView) view.findViewById(R.id.image);

        TextView name = (TextView) view.findViewById(R.id.name);
        // The name tag stores the chosen colour, so each tile picks one of four random colours
        // once and keeps it across rebinds and filters.
        if (name.getTag() == null) {
            int bgColor = 0x00000000;
            switch ((int)(Math.random() * 4)) {
                case 0: bgColor = 0xff62a7f4; break;
                case 1: bgColor = 0xff00396f; break;
                case 2: bgColor = 0xfff1c40f; break;
                case 3: bgColor = 0xffdb5146; break;
            }
            name.setBackgroundColor(bgColor);
            name.setTag(bgColor);
        }

        String nameText = c.getFirstName() + " " + c.getLastName();
        name.setText(nameText.toUpperCase());
        name.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));

        String userImage = c.getUserImage();
        // An empty result means there is no photo, and the coloured name block is shown instead.
        userImage = Globals.getInstance().getUserImage(getActivity(), c.getObdarexId(), userImage, mItemSize);
        if (!TextUtils.isEmpty(userImage)) {
            image.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);

            // Tagging the image with the contact id lets PhotoLoadTarget drop a late result after
            // the tile has been rebound to another contact.
            image.setTag(c.getId());
            ImageLoader.with(getActivity()).load(userImage).into(new PhotoLoadTarget(c.getId(), image, name));
        }
        else {
            image.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
        }

        // A bubbling date of 0 hides the date bar. Because tiles are reused, any other value must
        // set the bar visible again.
        if (0 == c.getBubblingDate()) {
            view.findViewById(R.id.bar).setVisibility(View.GONE);
        }
        else {
            TextView date = (TextView) view.findViewById(R.id.text);
            date.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
            date.setText(StringUtils.getBubblingDateString(c.getBubblingDate()));
            view.findViewById(R.id.bar).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Image-load target that writes to its tile only while the tile's image tag still equals the
     * contact id recorded when the load started.
     */
    private class PhotoLoadTarget implements Target {

        private int mContactId;
        private ImageView mImage;
        private TextView mText;

        public PhotoLoadTarget(int contactId, ImageView iv, TextView tv) {
            mContactId = contactId;
            mImage = iv;
            mText = tv;
        }

        @Override
        public void onBitmapFailed() {
            // If the tile was rebound meanwhile, the tag differs and the failure is ignored.
            // Otherwise the tile falls back to the name text.
            Integer id = (Integer) mImage.getTag();
            if (id != null && id == mContactId) {
                mImage.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Integer id = (Integer) mImage.getTag();
            if (id != null && id == mContactId) {
                mImage.setImageBitmap(bitmap);
            }
        }
    }

    private void onAddContact() {
        Intent intent = new Intent(getActivity(), AddContactsActivity.class);
        // REQUEST_CONTACTS routes the result back to onActivityResult, which reloads the grid on
        // RESULT_OK.
        startActivityForResult(intent, REQUEST_CONTACTS);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
