/*
 * Backs a contacts ListView. It keeps the full contact list plus a separate filtered copy, and
 * every BaseAdapter method reads from that copy. Each visible row is bound with a section letter,
 * the name, truncated network tags with an expand toggle, a remote image with a random coloured
 * placeholder, and an icon the subclass chooses. update and fliter both rebuild the visible list
 * from the full one and call notifyDataSetChanged, so the last filter text survives a data swap.
 * Rows are recycled through a ViewHolder kept in the row's tag.
 */
package com.obdarex.ui.fragments.contacts;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.data.Contact;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public abstract class ContactsBaseListAdapter extends BaseAdapter {
	
	/**
	 * Tag text longer than this is cut to this many characters plus "..." and gets a view-all
	 * toggle; e.g. a 42-character string shows its first 30 characters followed by "...".
	 */
	private static final int MAX_CHARS_IN_LINE = 30;

	private Context mContext;
	private LayoutInflater mInflater;
	private ArrayList<Contact> mContacts;
	private String mFilter;
	private ArrayList<Contact> mVisibileContacts;
	private int mItemLayout;
	
	public ContactsBaseListAdapter(Context context, int itemLayout, ArrayList<Contact> contacts)	{
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mContacts = contacts;
		mItemLayout = itemLayout;
		// The visible list is its own ArrayList, so the clear() in fliter never empties the
		// caller's list; it starts as an unfiltered copy.
		mVisibileContacts = new ArrayList<Contact>();
		for (Contact c : mContacts) {
			mVisibileContacts.add(c);
		}
	}
	
	protected ArrayList<Contact> getContacts() {
		return mContacts;
	}
	
	/**
	 * Replaces the full list and reapplies the last filter text; if no filter has been set yet
	 * (null), every contact is shown.
	 */
	public void update(ArrayList<Contact> contacts) {
		mContacts = contacts;
		fliter(mFilter);
	}
	
	/**
	 * Keeps a contact when its lowercased "first last" name contains the query, or the query
	 * contains the whole name; e.g. "ann" matches "Anna Smith", and so does "anna smith jr". A
	 * null or empty query restores every contact.
	 */
	public void fliter(String text) {
		mFilter = text;
		mVisibileContacts.clear();
		if (TextUtils.isEmpty(text)) {
			for (Contact c : mContacts) {
				mVisibileContacts.add(c);
			}
		} else {
			String s = text.toLowerCase();
			for (Contact c : mContacts) {
				String name = c.getFirstName() + " " + c.getLastName();
				name = name.toLowerCase();
				if (name.contains(s) || s.contains(name)) {
					mVisibileContacts.add(c);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mVisibileContacts.size();
	}

	@Override
	public Object getItem(int position) {
		return mVisibileContacts.get(position);
	}

	/**
	 * The id is the position in the filtered list, so it changes whenever the filter does.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		// A freshly inflated row gets its child views and fonts set up once; a recycled row takes
		// the holder back from its tag.
		if (null == convertView) {
			convertView = mInflater.inflate(mItemLayout, null);
			
			holder = new ViewHolder();
			holder.mLetter = (TextView) convertView.findViewById(R.id.letter);
			holder.mLetter.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.SEMI_BOLD));
			holder.mName = (TextView) convertView.findViewById(R.id.name);
			holder.mName.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
			holder.mTags = (TextView) convertView.findViewById(R.id.tags);
			holder.mTags.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
			holder.mImage = (ImageView) convertView.findViewById(R.id.image);
			holder.mIcon = (TextView) convertView.findViewById(R.id.icon);
			holder.mIcon.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
			holder.mViewMore = (TextView) convertView.findViewById(R.id.view_all);
			holder.mViewMore.setTypeface(FontUtils.getFont(mContext, FontUtils.Font.REGULAR));
			// This listener is attached once per inflated row, so it cannot hold a contact. It
			// reads the current contact from the tags view's tag and the expanded state from its
			// own Boolean tag; getView resets both on every bind.
			holder.mViewMore.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView viewMore = (TextView) v;
					TextView tags = (TextView) ((View) v.getParent()).findViewById(R.id.tags);
					Contact c = (Contact) tags.getTag();
					Boolean isOpen = (Boolean) v.getTag();
					if (isOpen) {
						tags.setText(c.getNetworksString().substring(0, MAX_CHARS_IN_LINE) + "...");
						viewMore.setText(R.string.view_all);
					} else {
						tags.setText(c.getNetworksString());
						viewMore.setText(R.string.view_less);
					}
					v.setTag(!isOpen);
				}
			});
			
			
			convertView.setTag(holder);
		} else {		
			holder = (ViewHolder) convertView.getTag();
		}
						
		Contact c = mVisibileContacts.get(position);
		
		// The section letter shows on the first row and wherever the initial differs from the
		// previous row's; e.g. Adam, Alice, Bob shows A, hides it, then shows B. Grouping only
		// holds when contacts with the same initial are adjacent.
		if (0 == position) {
			holder.mLetter.setVisibility(View.VISIBLE);
			holder.mLetter.setText(firstLetter(c));
		} else {
			Contact prevC = mVisibileContacts.get(position - 1);
			// A missing or empty first name counts as an empty initial.
			String currFirstChar = firstLetter(c);
			String prevFirstChar = firstLetter(prevC);
			if (!prevFirstChar.equals(currFirstChar)) {
				holder.mLetter.setVisibility(View.VISIBLE);
				holder.mLetter.setText(currFirstChar);
			} else {
				holder.mLetter.setVisibility(View.GONE);
			}
		}
		
		String name = c.getFirstName() + " " + c.getLastName();
		holder.mName.setText(name);
		
		String tags = c.getNetworksString();
		if (tags.length() > MAX_CHARS_IN_LINE) {
			tags = tags.substring(0, MAX_CHARS_IN_LINE) + "...";
			// Resets the toggle to collapsed, because a recycled row may have been left expanded.
			holder.mViewMore.setTag(false);
			holder.mViewMore.setText(R.string.view_all);
			holder.mViewMore.setVisibility(View.VISIBLE);
		} else {
			holder.mViewMore.setVisibility(View.GONE);
		}
		holder.mTags.setText(tags);
		// The tags view carries the contact so the shared view-more listener can rebuild the full
		// text for whichever contact the row now shows.
		holder.mTags.setTag(c);
		
		// Random placeholder color for the contact image
		int errorResId = 0;
		// Math.random() returns a value in [0,1), so the cast yields 0 to 3 and one of the four
		// cases always sets the placeholder.
		int randomImage = (int) (Math.random() * 4);
		switch (randomImage) {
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
		String imageURL = Globals.getInstance().getUserImage(mContext, c.getObdarexId(), c.getUserImage(), ViewUtils.dipToPixels(mContext, 75));
		Uri imageUri = Uri.parse(imageURL);
		ImageLoader.with(mContext.getApplicationContext()).load(imageUri).placeholder(errorResId).error(errorResId).into(holder.mImage);
		// The chosen placeholder is stored on the image view; ContactsFragment reads it back from
		// there when a row is tapped.
		holder.mImage.setTag(errorResId);		
		updateIcon(c, holder.mIcon);
		return convertView;
	}
	
	/**
	 * Called at the end of every bind so the subclass can style the icon view for that contact.
	 */
	protected abstract void updateIcon(Contact contact, TextView icon);
	
	/**
	 * Returns the uppercased first character of the first name, or an empty string when it is null
	 * or empty, so rows without a first name group together.
	 */
	private static String firstLetter(Contact c) {
		String first = c.getFirstName();
		return TextUtils.isEmpty(first) ? "" : first.substring(0, 1).toUpperCase();
	}
	
	private class ViewHolder {
		TextView mLetter;
		TextView mName;
		TextView mTags;
		TextView mIcon;
		TextView mViewMore;
		ImageView mImage;
	}
}
