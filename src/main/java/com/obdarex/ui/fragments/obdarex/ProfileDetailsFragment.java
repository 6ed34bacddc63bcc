/*
 * Shows one profile as a details card. It builds a title from the first name, up to four detail
 * rows chosen in a fixed priority order, and a line summing up the profile's bubbles. The flip
 * button forwards to a listener the host sets through setFlipClickListener. The "more" button
 * fetches extended stats with GetProfileMore and opens ProfileMoreMeStats, or shows a retry dialog
 * on failure. setActivity must be called before the view is created, because every font and string
 * lookup in onCreateView goes through mActivity.
 */
package com.obdarex.ui.fragments.obdarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.MeMore;
import com.obdarex.api.methods.user.GetProfileMore;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.ProfileMoreMeStats;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class ProfileDetailsFragment extends Fragment {
	private static final String ARG_PROFILE = "profile";
	private ObdarexProfile mProfile;
	/**
	 * Set only through setActivity, not from the fragment lifecycle, so it stays null until the
	 * host supplies it.
	 */
	private Activity mActivity;
	/**
	 * When null, taps on the flip button do nothing.
	 */
	private View.OnClickListener mFlipClickListener;

	public static ProfileDetailsFragment newInstance(ObdarexProfile profile) {
		ProfileDetailsFragment fragment = new ProfileDetailsFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PROFILE, profile);
		fragment.setArguments(args);
		return fragment;
	}

	public void setActivity(BaseActivity activity){
		this.mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_profile_details, container,
				false);

		// The profile is read from the arguments each time the view is built, so newInstance must
		// have been given a non-null profile.
		mProfile = (ObdarexProfile) getArguments().getParcelable(ARG_PROFILE);
		String userName = mProfile.getFirstName().toUpperCase();

		TextView name = (TextView) view.findViewById(R.id.name);
		name.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.BOLD));
		name.setText(String.format(mActivity.getString(R.string.x_is), userName));

		view.findViewById(R.id.flip).setOnClickListener(
				new SafeOnClickListener() {

					@Override
					public void handleOnClick(View v) {
						if (mFlipClickListener != null) {
							mFlipClickListener.onClick(v);
						}
					}
				});

		TextView more = (TextView) view.findViewById(R.id.more);
		more.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.SEMI_BOLD));
		more.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                loadMoreStats();
            }
        });

		initDetails(view, mProfile);

		String genderSelf = mActivity.getString(R.string.herself).toUpperCase();
		// Gender 0 selects "himself"; any other value keeps "herself".
		if (mProfile.getGender() == 0) {
			genderSelf = mActivity.getString(R.string.himself).toUpperCase();
		}

		TextView bubbledHimself = (TextView) view
				.findViewById(R.id.bubbled_himself_title);
		bubbledHimself.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.BOLD));
		bubbledHimself.setText(String.format(mActivity.getString(R.string.x_bubbled_himself), userName, genderSelf));

		TextView bubbleValues = (TextView) view.findViewById(R.id.buubled_himself_value);
		bubbleValues.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.REGULAR));

		int[] bubbles = mProfile.getBubbles();
		// The array has one slot per bubble id, so a profile without bubbles yields length 0 and
		// takes the first branch below.
		GlobalString[] tags = new GlobalString[bubbles.length];

		for (int i = 0; i < tags.length; i++) {
		}

		if (tags.length == 0) {
			// The no-bubbles text uses the first name as given and the lowercased reflexive,
			// unlike the uppercased title.
			bubbleValues.setTextColor(mActivity.getResources().getColor(
					R.color.text_black));
			String text = String
					.format(mActivity.getResources().getString(
							R.string.x_didnt_buble_himself),
							mProfile.getFirstName(), genderSelf.toLowerCase());
			bubbleValues.setText(text);
		} else {
			SpannableStringBuilder ssb = StringUtils.buildSpannableBubbleString(mActivity, tags, false);
			bubbleValues.setText(ssb);
		}

		// When the x value reported by ViewUtils.getScreenSize is 480 or less, the top padding is
		// doubled, for example from 20 to 40, and the other sides are kept.
		if (ViewUtils.getScreenSize(mActivity).x <= 480) {
			view.setPadding(view.getPaddingLeft(), view.getPaddingTop() * 2,
					view.getPaddingRight(), view.getPaddingBottom());
		}
		
		return view;
	}

	/**
	 * Shows the progress indicator, then calls the API; the listener hides it again once the call
	 * returns.
	 */
	private void loadMoreStats() {
        ((MainActivity) mActivity).showProgress(true);
        GetProfileMore gps = new GetProfileMore(mActivity, mProfile.getObdarexId());
		gps.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onCancelled() {
			}

			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
                if (mActivity != null) {
                    ((MainActivity) mActivity).showProgress(false);
                    GetProfileMore getMe = (GetProfileMore) method;
                    // Both conditions must hold, no error and non-null data, or the retry dialog
                    // is shown instead.
                    if (!getMe.hasError() && getMe.getMeMore() != null) {
                        MeMore data = ((GetProfileMore) method).getMeMore();
                        if (mActivity != null) {

                            Intent intent = new Intent(mActivity, ProfileMoreMeStats.class);
                            intent.putExtra("name", mProfile.getFirstName());
                            intent.putExtra("data", data);
                            mActivity.startActivity(intent);
                        }
                    } else {
                        // Each retry runs loadMoreStats again from the start, so the user can
                        // retry as often as they choose.
                        showDefaultErrorMessage(new Runnable() {
                            @Override
                            public void run() {
                                loadMoreStats();
                            }
                        });
                    }
                }
			}
		});
		gps.call();
	}

    /**
     * Retry runs onRetry when one is given, and cancel only closes the dialog, since AlertDialog
     * buttons dismiss it by default.
     */
    private void showDefaultErrorMessage(final Runnable onRetry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error_detault_title);
        builder.setMessage(R.string.error_default_message);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (onRetry != null) onRetry.run();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }
	public void setFlipClickListener(View.OnClickListener listener) {
		this.mFlipClickListener = listener;
	}

	/**
	 * Writes the value and icon for one detail type and returns true only when there was something
	 * to show. A false result tells initDetails to try the next type for the same row.
	 */
	private boolean setValueByQuestionType(int qType, ObdarexProfile profile,
			TextView text, ImageView image) {
		switch (qType) {
		case 0: // profession
			String proffesion = profile.getProfession();
			if (!StringUtils.isEmpty(proffesion)) {
				text.setText(proffesion);
				image.setImageResource(R.drawable.details_job);
				return true;
			}
			break;
		case 1: // hometown
			String country = profile.getHometown();
			// Double semicolons become "; " before the empty check, so "A;;B" displays as "A; B".
			country = country.replace(";;", "; ");
			if (!StringUtils.isEmpty(country)) {
				text.setText(country);
				image.setImageResource(R.drawable.details_country);
				return true;
			}
			break;
		case 2: // relationship
			int relationship = profile.getRelationship();
			// The relationship id is looked up in the "relationship_status" global list; an id
			// that is not found gives null, and the row is skipped.
			GlobalString string = Globals.getInstance().getListItemById("relationship_status", relationship);
			if (string != null) {
				text.setText(string.getValue());
				image.setImageResource(R.drawable.details_relatioship);
				return true;
			}
			break;
		case 3: // singer / band
			String music = profile.getSingerBand();
			if (!StringUtils.isEmpty(music)) {
				text.setText(String.format(mActivity.getString(R.string.into_x), music));
				image.setImageResource(R.drawable.details_movie);
				return true;
			}
			break;
		case 4: // TV / movie
			String movie = profile.getTVMovie();
			if (!StringUtils.isEmpty(movie)) {
				text.setText(String.format(mActivity.getString(R.string.into_x), movie));
				image.setImageResource(R.drawable.details_movie);
				return true;
			}
			break;
		case 5: // birthday
			String birthday = profile.getBirthday();
			if (!StringUtils.isEmpty(birthday)) {
				// The stored birthday string is turned into an age by StringUtils.getAge and shown
				// in the "years old" format.
				String age = StringUtils.getAge(birthday);
				text.setText(String.format(mActivity.getString(R.string.x_years_old), age));
				image.setImageResource(R.drawable.details_age);
				return true;
			}
			break;
		}
		return false;
	}

	private void initDetails(View view, ObdarexProfile profile) {
		// birthday, profession, hometown, singer/band, TV/movie, relationship
		int order[] = new int[] { 5, 0, 1, 3, 4, 2 };
		int texts[] = new int[] { R.id.details_1, R.id.details_2,
				R.id.details_3, R.id.details_4 };
		int images[] = new int[] { R.id.details_1_icon, R.id.details_2_icon,
				R.id.details_3_icon, R.id.details_4_icon };
		// The index is shared across all four rows, so each detail type is tried at most once and
		// rows fill in priority order.
		int currOrderIndex = 0;
		for (int i = 0; i < texts.length; i++) {
			TextView text = ((TextView) view.findViewById(texts[i]));
			text.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.REGULAR));
			ImageView image = ((ImageView) view.findViewById(images[i]));

			boolean found = false;
			// For example, with only birthday and relationship set, row 1 takes birthday. Row 2
			// scans profession, hometown, singer and TV before it takes relationship. Rows 3 and 4
			// find no types left.
			while (!found && currOrderIndex < order.length) {
				found = setValueByQuestionType(order[currOrderIndex],
						profile, text, image);
				currOrderIndex++;
			}

			if (found) {
				text.setVisibility(View.VISIBLE);
				image.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the empty row's space, so the layout does not
				// shift.
				text.setVisibility(View.INVISIBLE);
				image.setVisibility(View.INVISIBLE);
			}
		}

	}
}
