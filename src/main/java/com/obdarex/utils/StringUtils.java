/*
 * Text helpers for a UI: they restrict what an EditText accepts, wrap text into lines, build
 * styled spans for notification titles and bubble lists, and format or parse dates and ages. The
 * span builders style runs of text with CustomTypefaceSpan and place icons as ImageSpan over
 * single placeholder spaces, keeping a running index equal to the builder's length so each span
 * covers just the text it appended. Date output goes through two static SimpleDateFormat instances
 * shared by every caller, and parseDateString hands numeric input to TimeUtils.tickToMs.
 * Calendar-based helpers compare against the device's current time and default time zone.
 */
package com.obdarex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.ObdarexBubble;
import com.obdarex.api.data.GlobalString;
import com.lorlalia.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	/**
	 * Characters EditorInputFilter accepts for single-line fields: letters, digits, apostrophe,
	 * hyphen, underscore, period and space.
	 */
	public static final String VALID_INPUT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ";
	/**
	 * Wider set for free text: adds common punctuation and symbols plus newline, so multi-line
	 * input passes.
	 */
	public static final String VALID_ABOUT_INPUT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_ ()*#!?%~&^\"+=<>:;|$,.\n";

	/**
	 * 'T' and 'Z' are quoted literals, so the time is written in the formatter's default time zone
	 * with a literal Z appended.
	 */
	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	private static final SimpleDateFormat sBubblingDateFormat = new SimpleDateFormat("MMM dd yyyy");

	/**
	 * Accepts an insertion only if every inserted character appears in mFilter; otherwise the
	 * whole insertion is dropped.
	 */
	private static class EditorInputFilter implements InputFilter {

		private String mFilter;

		public EditorInputFilter(String filter) {
			mFilter = filter;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {

			// Each character in [start, end) is looked up by a linear scan of mFilter; the !match
			// condition ends the scan at the first hit. A deletion has start == end, so the loop
			// does not run and null is returned.
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				boolean match = false;
				for (int j = 0; !match && j < mFilter.length(); j++) {
					if (mFilter.charAt(j) == c) {
						match = true;
					} else {
						match = false;
					}
				}
				if (!match) {
					// Returning "" discards the entire inserted chunk, so pasting "ab!" with
					// VALID_INPUT inserts nothing, not "ab".
					return "";
				}
			}

			// Per the InputFilter contract, null keeps the source text unchanged.
			return null;
		}
	}


	/**
	 * Strips the first <b>...</b> pair, trims the bold part and spans regular text before and
	 * after it and bold text inside; the color arguments are resource ids resolved through
	 * getColor. Example: "Hi <b> Ann </b>!" becomes "Hi Ann!" with bold over [3, 6). With "<b>"
	 * but no "</b>", the text is returned unstyled.
	 */
	public static SpannableStringBuilder buildFeedNotificationTitle(Context context, String text, int textColor, int boldTextColor) {
		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
		Logger.l("text: "+text);
		int ind0 = text.indexOf("<b>");
		if (-1 != ind0) {
			int ind1 = text.indexOf("</b>");
			if (-1 != ind1) {
				String pre = text.substring(0, ind0);
				String bold = text.substring(ind0+"<b>".length(), ind1).trim();
				String post = text.substring(ind1+"</b>".length());
				// Offsets are measured on the rebuilt string, not the tagged input, because the
				// tags and trimmed spaces are gone.
				int boldStart = pre.length();
				String new_text = new StringBuilder(pre).append(bold).toString();
				int boldEnd = new_text.length();
				if (post.length() > 0) {
					new_text = new StringBuilder(new_text).append(post).toString();
				}
				// The builder is recreated because its text no longer matches the original, tagged
				// one.
				ssb = new SpannableStringBuilder(new_text);
				if (pre.length() > 0) {
					CustomTypefaceSpan preTypeface = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.REGULAR));
					preTypeface.setColor(context.getResources().getColor(textColor));
					// SPAN_EXCLUSIVE_INCLUSIVE lets a span grow over text later inserted at its
					// end.
					ssb.setSpan(preTypeface, 0, boldStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				CustomTypefaceSpan boldTypeface = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.BOLD));
				boldTypeface.setColor(context.getResources().getColor(boldTextColor));
				ssb.setSpan(boldTypeface, boldStart, boldEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				if (post.length() > 0) {
					CustomTypefaceSpan preTypeface = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.REGULAR));
					preTypeface.setColor(context.getResources().getColor(textColor));
					ssb.setSpan(preTypeface, boldEnd, new_text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		} else {
			// Without a bold tag the whole text gets one regular span.
			CustomTypefaceSpan contentTitle = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.REGULAR));
			contentTitle.setColor(context.getResources().getColor(textColor));
			ssb.setSpan(contentTitle, 0, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		}

		return ssb;
	}


	/**
	 * Greedy wrapping on single spaces: each word but the last keeps a trailing space, and that
	 * space counts toward the line length. Example: "aa bb cc" with limit 5 gives "aa bb " (3 + 2
	 * is not over 5) and then "cc" (6 + 2 is over 5).
	 */
	public static ArrayList<String> splitText(String content, int maxCharsInLine) {
		ArrayList<String> retVal = new ArrayList<String>();

		String[] words = content.split(" ");

		StringBuilder sb = new StringBuilder();
		for (int i=0; i<words.length; i++) {
			if (sb.length()+words[i].length() > maxCharsInLine) {
				retVal.add(sb.toString());
				sb = new StringBuilder();
			} 
			sb.append(words[i]);
			if (i < words.length-1) {
				sb.append(" ");
			}
		}

		// The last line is added only if it holds text; an empty content string yields one word ""
		// and so no lines.
		if (sb.length() > 0) {
			retVal.add(sb.toString());
		}

		return retVal;
	}

	/**
	 * Joins the wrapped lines with "\n", with no newline after the last.
	 */
	public static String splitTextToString(String content, int maxCharsInLine) {
		StringBuilder sb = new StringBuilder();

		ArrayList<String> lines = splitText(content, maxCharsInLine);
		for (int i=0; i<lines.size(); i++) {
			sb.append(lines.get(i));
			if (i < lines.size()-1) {
				sb.append("\n");
			}
		}

		return sb.toString();
	}

	/**
	 * Replaces any filters already on the editor; a length of 0 means no length cap, otherwise a
	 * LengthFilter is added after the character filter.
	 */
	public static void addEditorFilter(EditText editor, String filterString, int length) {
		InputFilter[] filter;
		if (length == 0) {
			filter = new InputFilter[] { new StringUtils.EditorInputFilter(filterString)};
		} else { 
			filter = new InputFilter[] { new StringUtils.EditorInputFilter(filterString), new InputFilter.LengthFilter(length) };
		}
		editor.setFilters(filter);
	}

	public static String getLocalId(String id) {
		// Removes "+", "-", parentheses and spaces, e.g. "+1 (23) 4-5" becomes "12345".
		return id.replace("+", "").replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
	}

	/**
	 * Null-safe equality: two nulls are equal, and one null never equals a non-null string.
	 */
	public static boolean isEqual(String str1, String str2) {
		if (str1 == null && str2 == null) {
			return true;
		}
		if ((str1 == null && str2 != null) || (str1 != null && str2 == null)) { 
			return false;
		}
		return str1.equals(str2);
	}

	public static boolean isEmpty(String str) {
		// Besides null and "", the literal strings "null" and "<null>" count as empty.
		return (TextUtils.isEmpty(str) || str.equals("null") || str.equals("<null>") );
	}

	public static String getNowString() {
		return getDateString(System.currentTimeMillis());
	}

	public static String getDateString(long date) {
		return sDateFormat.format(new Date(date));
	}

	public static CharSequence getBubblingDateString(long date) {
		return sBubblingDateFormat.format(new Date(date));
	}

	/**
	 * Numeric input is taken as a tick count and converted by TimeUtils.tickToMs; anything else is
	 * read as "yyyy-MM-dd" with an optional "T" or space and "HH:mm". Empty or unparseable input
	 * returns 0 and is logged.
	 */
	public static long parseDateString(String date) {
		long retVal = 0;
		if (StringUtils.isEmpty(date)) {
			Logger.l("no date");
		} else {
			try {
				long ticks = Long.parseLong(date);
				retVal = TimeUtils.tickToMs(ticks);
			} catch (Exception ex) {
				try {
					// replace turns every "T" into a space, and the first space-separated token is
					// the date part.
					String[] dateTime = date.replace("T", " ").split(" ");
					String[] tokens = dateTime[0].split("-");
					int year = Integer.parseInt(tokens[0]);
					// Calendar months are zero-based, so "03" is stored as 2.
					int month = Integer.parseInt(tokens[1]) - 1;
					int day = Integer.parseInt(tokens[2]);
					int hours = 0;
					int minutes = 0;
					// Without a time part, hours and minutes stay 0.
					if (dateTime.length > 1) {
						tokens = dateTime[1].split(":");
						hours = Integer.parseInt(tokens[0]);
						minutes = Integer.parseInt(tokens[1]);
					}
					Calendar c = Calendar.getInstance();
					c.set(Calendar.YEAR, year);
					c.set(Calendar.MONTH, month);
					c.set(Calendar.DATE, day);
					c.set(Calendar.HOUR_OF_DAY, hours);
					c.set(Calendar.MINUTE, minutes);
					retVal = c.getTimeInMillis();
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		}
		return retVal;
	}

	public static boolean isValidEmail(String email) {
		boolean isValid = false;

		if (!TextUtils.isEmpty(email)) {
			String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
			CharSequence inputStr = email;

			Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(inputStr);
			if (matcher.matches()) {
				isValid = true;
			}
		}
		return isValid;
	}

	public static String pad(int i) {
		// Zero-pads single digits for clock display: 7 becomes "07", 12 stays "12".
		if (i < 10) return "0"+i;
		return String.valueOf(i);
	}

	public static String getMinSecString(int seconds) {
		// Example: 125 seconds gives 2 minutes and 5 seconds, shown as "2:05"; minutes are not
		// padded.
		int min = seconds / 60;
		int sec = seconds % 60;
		return new StringBuilder().append(min).append(":").append(pad(sec)).toString();
	}

	public static SpannableStringBuilder buildSpannableBubbleStringWithCount(Context context, GlobalString[] birthBubbles, int textColor, int textBoldColor) {
		// Uses " ;" as the separator, which becomes " ; " once the trailing space is added.
		return buildSpannableBubbleStringWithCount(context, birthBubbles, textColor, textBoldColor, " ;");
	}

	public static SpannableStringBuilder buildSpannableBubbleStringWithCount(Context context, GlobalString[] birthBubbles, int textColor, int textBoldColor, String divSeparator) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		for (int i=0; i<birthBubbles.length; i++) {
			GlobalString birthBubble = birthBubbles[i];
		}

		return ssb;
	}

	/**
	 * For each bubble, appends its count in bold, then its icon if the key is a URL or its
	 * capitalized key in regular type, with the separator between entries. Colors here are used as
	 * color values directly, not resource ids.
	 */
	public static SpannableStringBuilder buildSpannableBubbleStringWithCount(Context context, ObdarexBubble[] obdarexBubbles, int textColor, int textBoldColor, String divSeparator) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		int index = 0;
		for (int i=0; i<obdarexBubbles.length; i++) {
			ObdarexBubble obdarexBubble = obdarexBubbles[i];
			try {
				Bitmap bm = null;
				if (obdarexBubble.isURL()) {
					// The icon cache is keyed by the name with "b.png" replaced by ".png", e.g.
					// "iconb.png" becomes "icon.png"; replace changes every occurrence.
					String url = obdarexBubble.getKey().replace("b.png", ".png");
					bm = Globals.getInstance().getGlobalIcon(url);
					if (bm == null) {
						// A URL bubble whose icon is not cached is skipped whole, count included.
						continue;
					}
				}

				String count = String.valueOf(obdarexBubble.getValue());
				ssb.append(count);
				CustomTypefaceSpan boldTypeface = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.BOLD));
				boldTypeface.setColor(textBoldColor);
				// The span covers exactly the count just appended, because index equals the
				// builder length before the append.
				ssb.setSpan(boldTypeface, index, index+count.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				index+=String.valueOf(count).length();

				if (obdarexBubble.isURL()) {
					ssb.append(" ");
					// The appended space is a one-character placeholder that the ImageSpan draws
					// over.
					ssb.setSpan(new ImageSpan(context, bm, ImageSpan.ALIGN_BASELINE), index, index+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					index+=1;
				} else {
					String text = obdarexBubble.getKey();
					if (text.length() > 0) {
						// Upper-cases only the first character, e.g. "friends" becomes "Friends".
						text = text.substring(0, 1).toUpperCase()+text.substring(1);
					}
					ssb.append(text);
					CustomTypefaceSpan regularTypeface = new CustomTypefaceSpan("", FontUtils.getFont(context, FontUtils.Font.REGULAR));
					regularTypeface.setColor(textColor);
					ssb.setSpan(regularTypeface, index, index+text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					index+=text.length();
				}

				if (i < obdarexBubbles.length-1) {
					// The separator gets a trailing space and is appended after every bubble
					// except the one at the last array position.
					String divStr = new StringBuilder(divSeparator).append(" ").toString();
					ssb.append(divStr);
					index+=divStr.length();
				}
			} catch (Exception e) {
				Logger.l(e);
			}
		}

		return ssb;
	}


	/**
	 * Renders bubbles as cached icons for URL values or upper-cased text otherwise, optionally
	 * followed by a delete icon, with " ; " between entries; null entries are skipped. Example:
	 * "a", "b" with addDelete gives "A", x icon, " ; ", "B", x icon.
	 */
	public static SpannableStringBuilder buildSpannableBubbleString(Context context, GlobalString[] bubbles, boolean addDelete) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// The delete icon is loaded once per call and reused; the resource must be a
		// BitmapDrawable for the cast to succeed.
		Bitmap xIcon = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.bubble_x)).getBitmap();

		int index = 0;
		for (int i=0; i<bubbles.length; i++) {
			GlobalString bubble = bubbles[i];
			if (bubble != null) {
				Bitmap bm = null;
				if (bubble.isURL()) {
					String url = bubble.mValue.replace("b.png", ".png");
					bm = Globals.getInstance().getGlobalIcon(url);
					if (bm == null) {
						continue;
					}
				}

				if (bubble.isURL()) {
					ssb.append(" ");
					// ALIGN_BOTTOM aligns the icon with the line bottom, unlike the
					// baseline-aligned delete icon.
					ssb.setSpan(new ImageSpan(context, bm, DynamicDrawableSpan.ALIGN_BOTTOM), index, index+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					index+=1;
				} else {
					ssb.append(bubble.mValue.toUpperCase());
					index+=bubble.mValue.length();
				} 
				if (addDelete) {
					ssb.append(" ");
					ssb.setSpan(new ImageSpan(context, xIcon, DynamicDrawableSpan.ALIGN_BASELINE), index, index+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					index+=1;
				}
				if (i < bubbles.length-1) {
					String text = " ; ";
					ssb.append(text);
					index+=text.length();
				}
			}
		}

		return ssb;
	}

	public static SpannableStringBuilder buildSpannableBubbleString(Context context, int[] serverIds) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();

		return ssb;
	}

	/**
	 * Expects "yyyy-MM-dd" and returns whole years as a string: the year difference, less one if
	 * this year's birthday has not come yet, so a difference of 20 with the birth month still
	 * ahead gives "19". Empty or unparseable input gives "0".
	 */
	public static String getAge(String birthdate) {
		String age = "0";
		try {
			if (TextUtils.isEmpty(birthdate)) {
				age = "0";
			} else {
				String[] tokens = birthdate.split("-");
				int year = Integer.parseInt((tokens[0]));
				int month = Integer.parseInt((tokens[1]));
				int day = Integer.parseInt((tokens[2]));

				Calendar today = Calendar.getInstance();
				Calendar dob = Calendar.getInstance();
				dob.set(Calendar.YEAR, year);
				// Calendar months are zero-based, hence month - 1.
				dob.set(Calendar.MONTH, month-1);
				dob.set(Calendar.DAY_OF_MONTH, day);

				int myAge = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);

				if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
					myAge--;
				} else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)) {
					if (today.get(Calendar.DATE) < dob.get(Calendar.DATE)) {
						myAge--;
					}
				}

				age = String.valueOf(myAge);
			}
		} catch (Exception e) {
			Logger.l(e);
			try {
				age = "0";
			} catch (Exception ex) {
				Logger.l(ex);
			}
		}
		return age;
	}

	/**
	 * Messages from today show as "h:mm am/pm", from yesterday as the localized "yesterday"
	 * string, and older ones as a US short month and day.
	 */
	public static String getMessageDateString(Context context, long createDate) {
		String strCreateDate = "";

		Calendar nowCal = Calendar.getInstance();
		Calendar createCal = Calendar.getInstance();
		createCal.setTimeInMillis(createDate);

		int createYear = createCal.get(Calendar.YEAR);
		int createMonth = createCal.get(Calendar.MONTH);
		int createDay = createCal.get(Calendar.DAY_OF_MONTH);

		if (createYear == nowCal.get(Calendar.YEAR) && createMonth == nowCal.get(Calendar.MONTH) && createDay == nowCal.get(Calendar.DAY_OF_MONTH)) {

			// Calendar.HOUR is the 12-hour field, so 13:07 is shown as "1:07 pm".
			int hours12 = createCal.get(Calendar.HOUR);
			int mins = createCal.get(Calendar.MINUTE);
			int amPm = createCal.get(Calendar.AM_PM);

			strCreateDate = new StringBuilder().append(hours12).append(":").append(pad(mins)).append(" ").append((amPm == Calendar.AM) ? "am" : "pm").toString();
		} else {
			// Moving nowCal back a day tests for yesterday; DAY_OF_YEAR arithmetic rolls across
			// month and year boundaries.
			nowCal.add(Calendar.DAY_OF_YEAR, -1); 
			if (createYear == nowCal.get(Calendar.YEAR) && createMonth == nowCal.get(Calendar.MONTH) && createDay == nowCal.get(Calendar.DAY_OF_MONTH)) {
				strCreateDate = context.getString(R.string.yesterday);
			} else {
				// Restores nowCal to today before its year is compared.
				nowCal.add(Calendar.DAY_OF_YEAR, 1);
				if (createYear == nowCal.get(Calendar.YEAR)) {
					String month = createCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
					strCreateDate = new StringBuilder().append(month).append(" ").append(createCal.get(Calendar.DATE)).toString();
				} else {
					String month = createCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
					strCreateDate = new StringBuilder().append(month).append(" ").append(createCal.get(Calendar.DATE)).toString();
				}
			}
		}

		return strCreateDate;
	}

	/**
	 * Always starts with the 12-hour time, then adds the localized "today" or "yesterday" string,
	 * or ", day month year" with a US short month for older dates.
	 */
	public static String getNotificationDateString(Context context, long createDate) {
		String strCreateDate = "";

		Calendar nowCal = Calendar.getInstance();
		Calendar createCal = Calendar.getInstance();
		createCal.setTimeInMillis(createDate);

		int createYear = createCal.get(Calendar.YEAR);
		int createMonth = createCal.get(Calendar.MONTH);
		int createDay = createCal.get(Calendar.DAY_OF_MONTH);
		int hours12 = createCal.get(Calendar.HOUR);
		int mins = createCal.get(Calendar.MINUTE);
		String ampm = (createCal.get(Calendar.AM_PM) == Calendar.AM) ? "am" : "pm";
		String time = new StringBuilder().append(hours12).append(":").append(pad(mins)).append(" ").append(ampm).toString();

		if (createYear == nowCal.get(Calendar.YEAR) && createMonth == nowCal.get(Calendar.MONTH) && createDay == nowCal.get(Calendar.DAY_OF_MONTH)) {
			strCreateDate = new StringBuilder().append(time).append(" ").append(context.getString(R.string.today)).toString();
		} else {
			nowCal.add(Calendar.DAY_OF_YEAR, -1); 
			if (createYear == nowCal.get(Calendar.YEAR) && createMonth == nowCal.get(Calendar.MONTH) && createDay == nowCal.get(Calendar.DAY_OF_MONTH)) {
				strCreateDate = new StringBuilder().append(time).append(" ").append(context.getString(R.string.yesterday)).toString();
			} else {
				nowCal.add(Calendar.DAY_OF_YEAR, 1);
				String month = createCal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				strCreateDate = new StringBuilder().append(time).append(", ").append(createDay).append(" ").append(month).append(" ").append(createYear).toString();
			}
		}

		return strCreateDate;
	}

}
