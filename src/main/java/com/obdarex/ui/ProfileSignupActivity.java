/*
 * Shows a read-only profile summary built from the user init response that the App object holds
 * under "init_response". onCreate passes that one response through the header, photo, name and
 * gender, four detail rows, interests and message setup in turn. Each detail row goes through
 * initDetailItem, which looks up a numbered item among the registration items, then the collected
 * items, then falls back to the first default value or the missing string, and hands the result to
 * a DetailsParser for formatting. A row with no matching item is hidden.
 */
package com.obdarex.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.api.methods.user.UserInit.UserInitResponse.RegisterationItem;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FileUtils;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.io.File;

public class ProfileSignupActivity extends BaseActivity {

	private View mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_signup);
		// The cast assumes whatever was stored under this key is a UserInitResponse, and every
		// init method below reads from this same object.
		UserInit.UserInitResponse initResponse = (UserInit.UserInitResponse) ((App) getApplicationContext())
				.getObject("init_response");
		initHeader();
		initPhoto(initResponse);
		initName(initResponse);
		initDetails(initResponse);
		initIntresets(initResponse);
		initMessage();
	}

	private void initHeader() {
		((TextView) findViewById(R.id.profile)).setTypeface(FontUtils
				.getFont(this, Font.SEMI_BOLD));
		TextView close = (TextView) findViewById(R.id.close);
		close.setTypeface(FontUtils.getFont(this, Font.SEMI_BOLD));
		close.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// The pending transition is overridden after finish so the screen closes with a
				// fade instead of the default exit animation.
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
		});
	}

	private void initPhoto(UserInit.UserInitResponse initResponse) {
		ImageView iv = (ImageView) findViewById(R.id.photo);
		File file = FileUtils.getOutputMediaFile(this, "profile.jpg", false);
		// A local profile.jpg is preferred and loaded without the memory cache, so the file is
		// read again each time. Otherwise the Facebook image is requested at 23% of screen width,
		// e.g. a 1080 px wide screen gives (int) 248.4 = 248 px.
		if (file != null) {
			ImageLoader.with(getApplicationContext()).load(file)
					.skipMemoryCache().into(iv);
		} else {
			int cardWidth = (int) (ViewUtils.getScreenSize(this).x * 0.23f);
			ViewUtils.setFacebookProfileImage(iv, initResponse.getObdarexId(),
					cardWidth, null);
		}
	}

	private void initName(UserInit.UserInitResponse initResponse) {
		String name = initResponse.getFirstName() + " "
				+ initResponse.getLastName();
		// Item 7 is looked up in the registration items first, then in the collected items. A
		// non-empty answer replaces the first and last name, with semicolons turned into spaces,
		// e.g. "Ann;Lee" becomes "Ann Lee".
		RegisterationItem item = initResponse
				.getRegisterationItem(7);
		if (item == null) {
			item = initResponse.getCollectedItem(7);
		}
		if (item != null) {
			String answer = item.getAnswer();
			if (!TextUtils.isEmpty(answer)) {
				name = answer.replace(";", " ");
			}
		}
		TextView nameView = (TextView) findViewById(R.id.first_name);
		nameView.setTypeface(FontUtils.getFont(this, Font.BOLD));
		nameView.setText(name);

		initGender(initResponse);
	}

	private void initGender(UserInit.UserInitResponse initResponse) {
		TextView gender = (TextView) findViewById(R.id.gender);
		gender.setTypeface(FontUtils.getFont(this, Font.REGULAR));
		RegisterationItem item = initResponse
				.getRegisterationItem(12);
		// With no item 12, the numeric gender decides: 0 shows male, any other value shows female.
		if (item == null) {
			String genderString;
			if (initResponse.getGender() == 0) {
				genderString = getString(R.string.male);
			} else {
				genderString = getString(R.string.female);
			}
			gender.setText(genderString);
		} else {
			String answer = item.getAnswer();
			if (TextUtils.isEmpty(answer) && item.getDefaultValues() != null
					&& item.getDefaultValues().length > 0) {
				answer = item.getDefaultValues()[0];
			}
			if (TextUtils.isEmpty(answer)) {
				answer = getString(R.string.missing);
			}
			// Only the answer "0" maps to male; every other value, the missing string included,
			// maps to female.
			gender.setText("0".equals(answer) ? getString(R.string.male)
					: getString(R.string.female));
		}
	}

	private void initMessage() {
		((TextView) findViewById(R.id.profile_message)).setTypeface(FontUtils
				.getFont(this, Font.SEMI_BOLD));
	}

	/**
	 * Shared lookup for one detail row: the view's font is set, then the item is resolved and its
	 * answer passed to the parser.
	 */
	private void initDetailItem(UserInit.UserInitResponse initResponse,
			int viewId, int itemId, final DetailsParser parser) {
		TextView view = (TextView) findViewById(viewId);
		view.setTypeface(FontUtils.getFont(this, Font.REGULAR));
		RegisterationItem item = initResponse.getRegisterationItem(itemId);
		if (item == null) {
			item = initResponse.getCollectedItem(itemId);
		}
		// The parent is hidden rather than the text view, so the whole row disappears when neither
		// lookup finds the item.
		if (item == null) {
			((View) view.getParent()).setVisibility(View.GONE);
		} else {
			String answer = item.getAnswer();
			if (TextUtils.isEmpty(answer) && item.getDefaultValues() != null
					&& item.getDefaultValues().length > 0) {
				answer = item.getDefaultValues()[0];
			}
			if (TextUtils.isEmpty(answer)) {
				answer = getString(R.string.missing);
			}
			// By this point the parser always receives a non-empty string.
			view.setText(parser.getDisplayText(answer));
		}
	}

	private void initBirthdate(UserInit.UserInitResponse initResponse) {
		initDetailItem(initResponse, R.id.age, 5, new DetailsParser() {
			@Override
			public String getDisplayText(String answer) {
				// Unless the answer equals "missing" (ignoring case), it is read as a birthdate
				// and shown as an age followed by the years-old string.
				if (!answer.equalsIgnoreCase("missing")) {
					answer = StringUtils.getAge(answer) + " " + getString(R.string.years_old);
				}
				return answer;
			}
		});
	}

	private void initHomeTown(UserInit.UserInitResponse initResponse) {
		initDetailItem(initResponse, R.id.hometown, 1,
				new DetailsParser() {
					@Override
					public String getDisplayText(String answer) {
						// Up to three semicolon-separated parts are joined with ", ", and empty
						// second or third parts are skipped, e.g. "Paris;;France" becomes "Paris,
						// France". Parts after the third are dropped.
						StringBuilder sb = new StringBuilder();
						if (!TextUtils.isEmpty(answer)) {
							String[] tokens = answer.split(";");
							if (tokens.length > 0) {
								sb.append(tokens[0]);
							}
							if (tokens.length > 1
									&& !TextUtils.isEmpty(tokens[1])) {
								sb.append(", " + tokens[1]);
							}
							if (tokens.length > 2
									&& !TextUtils.isEmpty(tokens[2])) {
								sb.append(", " + tokens[2]);
							}
						}
						return sb.toString();
					}
				});
	}

	private void initRelationship(UserInit.UserInitResponse initResponse) {
		initDetailItem(initResponse, R.id.relationship,
				2, new DetailsParser() {
					@Override
					public String getDisplayText(String answer) {
						try {
							// A numeric answer is replaced by its entry in the
							// "relationship_status" list. Any exception, such as a non-numeric
							// answer or a missing entry, leaves the answer unchanged.
							int id = Integer.parseInt(answer);
							GlobalString gs = Globals.getInstance()
									.getListItemById(
											"relationship_status",
											id);
							answer = gs.getValue();
						} catch (Exception e) {
							// ignore
						}
						return answer;
					}
				});
	}

	private void initJobship(UserInit.UserInitResponse initResponse) {
		initDetailItem(initResponse, R.id.job, 0, new DetailsParser() {
			@Override
			public String getDisplayText(String answer) {
				// The job answer is shown unchanged.
				return answer;
			}
		});
	}

	private void initDetails(UserInit.UserInitResponse initResponse) {
		initBirthdate(initResponse);
		initHomeTown(initResponse);
		initRelationship(initResponse);
		initJobship(initResponse);
	}

	private void initIntresets(UserInit.UserInitResponse initResponse) {
		String label = getString(R.string.intersets);
		String intersetsString = "";
		// Items 3 and 4 follow the usual registration-then-collected lookup. Only a collected item
		// whose answer is "none" (ignoring case) is discarded; a registration item with that
		// answer is still shown.
		RegisterationItem musicItem = initResponse.getRegisterationItem(3);
		if (musicItem == null) {
			musicItem = initResponse.getCollectedItem(3);
			// do not show information contain none
			if (musicItem != null
					&& "none".equalsIgnoreCase(musicItem.getAnswer())) {
				musicItem = null;
			}
		}
		RegisterationItem tvItem = initResponse.getRegisterationItem(4);
		if (tvItem == null) {
			tvItem = initResponse.getCollectedItem(4);
			// do not show information contain none
			if (tvItem != null && "none".equalsIgnoreCase(tvItem.getAnswer())) {
				tvItem = null;
			}
		}
		if (musicItem != null) {
			String answer = musicItem.getAnswer();
			if (TextUtils.isEmpty(answer) && musicItem.getDefaultValues() != null) {
				int length = musicItem.getDefaultValues().length;
			}
			if (!TextUtils.isEmpty(answer)) {
				intersetsString += answer;
			}
		}
		if (tvItem != null) {
			String answer = tvItem.getAnswer();
			if (TextUtils.isEmpty(answer) && tvItem.getDefaultValues() != null) {
				int length = tvItem.getDefaultValues().length;
			}
			if (!TextUtils.isEmpty(answer)) {
				// The second answer gets a ", " separator only when the first one produced text,
				// e.g. "Jazz" and "News" become "Jazz, News".
				intersetsString += (TextUtils.isEmpty(intersetsString) ? ""
						: ", ") + answer;
			}
		}
		String text = label + " " + intersetsString;
		TextView intresets = ((TextView) findViewById(R.id.intresets));
		// The row is hidden when neither item gave a non-empty answer, so a bare label is never
		// shown.
		if (TextUtils.isEmpty(intersetsString)) {
			intresets.setVisibility(View.GONE);
		} else {
			Typeface normal = FontUtils.getFont(this, Font.REGULAR);
			Typeface bold = FontUtils.getFont(this, Font.BOLD);
			SpannableStringBuilder ssb = new SpannableStringBuilder(text);
			// The label is set in bold, and everything from the end of the label onward is regular
			// weight, including the separating space and the joined answers.
			ssb.setSpan(new CustomTypefaceSpan("", bold), 0, label.length(),
					Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			ssb.setSpan(new CustomTypefaceSpan("", normal), label.length(),
					text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			intresets.setText(ssb);
		}
	}

	/**
	 * Turns a resolved non-empty answer into the text shown in a detail row; each row supplies its
	 * own formatting.
	 */
	protected interface DetailsParser {

		public String getDisplayText(String answer);

	}

}
