/*
 * Shows a horizontal row of search filter buttons fetched from the server, lets the user open one
 * filter's option panel, edits the chosen option in place, then saves all filters and runs a
 * people search. GetFilters fills mFilters once after inflation, and initFilters builds one header
 * button per Filter, with that Filter as the button's tag. Tapping a button opens a panel of
 * option rows, each tagged with its FilterDetails. mSelectedFilterView and
 * mSelectedFilterDetailsView track the open button and the chosen row. The Filter button runs
 * SetFilters and then PeopleSearch, whose items go to the OnSearchResultListener, and the header
 * is then rebuilt from the updated state.
 */
package com.obdarex.ui.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.Filter;
import com.obdarex.api.data.FilterDetails;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.methods.filter.GetFilters;
import com.obdarex.api.methods.filter.PeopleSearch;
import com.obdarex.api.methods.filter.SetFilters;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class FeedFilters extends FrameLayout {

	/**
	 * Takes focus away from the text fields so that the soft keyboard can be hidden through it.
	 */
	private EditText 			mFocusGrabber;
	/**
	 * Header row. Child 0 is kept, and every filter button is inserted after it.
	 */
	private ViewGroup 			mHeader;
	/**
	 * Option panel. Child 0 is kept across rebuilds, and option rows and dividers are inserted
	 * after it.
	 */
	private ViewGroup 			mContent;
	/**
	 * Header button whose panel is open, or null. Its tag is the Filter it shows.
	 */
	private View 				mSelectedFilterView;
	/**
	 * Option row chosen in the open panel, or null. Its tag is the FilterDetails it edits.
	 */
	private View 				mSelectedFilterDetailsView;
	private View 				mOverlay;
	private TextView 			mFilterBtn;
	private ArrayList<Filter>	mFilters;
	private OnSearchResultListener	mOnSearchResultListener;
	private Handler				mHandler = new Handler();
	private View 				mProgress;
	private View 				mCountryFilter;
	
	public FeedFilters(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setOnSearchResultListener(OnSearchResultListener l) {
		mOnSearchResultListener = l;
	}
	
	/**
	 * Both entry points run only the PeopleSearch step. They pass the flag straight to
	 * PeopleSearch and never call SetFilters.
	 */
	public void doNewSearch() {
		doSearch(true);
	}
	
	public void doOldSearch() {
		doSearch(false);
	}
	
	/**
	 * Must be called before any filter button is tapped or a search completes, because showing and
	 * hiding the panel both dereference mOverlay.
	 */
	public void setOverlay(View overlay) {
		mOverlay = overlay;
		mOverlay.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				hideFilterDetails();
			}
		});
	}

	/**
	 * Only hides the panel. The selected header button is left as it is, so callers that want it
	 * cleared reset mSelectedFilterView themselves.
	 */
	public void hideFilterDetails() {
		mOverlay.setVisibility(GONE);
		mContent.setVisibility(GONE);
		mFilterBtn.setVisibility(GONE);
	}
	
	/**
	 * Joins the question types of active filters with commas, in mFilters order. A filter is
	 * active when its selected details carry a non-empty query param, so active types 5 and 1 give
	 * "5,1", and none gives "". It needs mFilters to be loaded already.
	 */
	public String getSelectedQuestionTypes() {
		
		StringBuilder sb = new StringBuilder();
		
		for (Filter f : mFilters) {
			FilterDetails fd = f.getSelectedFilterDetails();
			if (fd != null && !TextUtils.isEmpty(fd.getQueryParam())) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(f.getQuestionType());
			}
		}
		
		return sb.toString();
	}

	/**
	 * After the layout's children exist, it looks them up, wires the Filter button and starts
	 * loading the filter list. The header stays empty until GetFilters calls back.
	 */
	@Override
	protected void onFinishInflate() {

		FontUtils.setFontForChilds(this, FontUtils.Font.COND_BOLD);
		
		mContent = (ViewGroup) findViewById(R.id.filter_content);
		mHeader = (ViewGroup) findViewById(R.id.filters_line_container);
		mFocusGrabber = (EditText) findViewById(R.id.focus_grabber);
		mProgress = findViewById(R.id.progress);
		
		mFilterBtn = (TextView) findViewById(R.id.filter);
		mFilterBtn.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				doFilter();
			}
		});
		
		GetFilters get = new GetFilters(getContext());
		get.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				// The reply replaces the whole list, and the header buttons are rebuilt from it.
				mFilters = ((GetFilters)method).getItems();
				initFilters();
			}
			
			@Override
			public void onCancelled() {
			}
		});
		get.call();
	}
	
	/**
	 * Needs both selections set. It redraws the open header button from its Filter and the
	 * currently chosen FilterDetails.
	 */
	private void refreshCurrFilterButton() {
	
		Filter filter = (Filter)mSelectedFilterView.getTag();
		FilterDetails fd = (FilterDetails)mSelectedFilterDetailsView.getTag();
		TextView text = (TextView)mSelectedFilterView.findViewById(R.id.text);
		ImageView icon = (ImageView)mSelectedFilterView.findViewById(R.id.icon);
		updateFilterButton(filter, fd, text, icon);
	}
	
	/**
	 * Shows just the upper-cased filter name with no icon, unless the given details carry a
	 * non-empty query param. In that case it adds an icon and replaces the label with a summary of
	 * the chosen value.
	 */
	private void updateFilterButton(Filter f, FilterDetails fd, TextView text, ImageView icon) {
		
		icon.setVisibility(GONE);
		text.setText(f.getName().toUpperCase());
		
		if (fd != null && !TextUtils.isEmpty(fd.getQueryParam())) {
			
			icon.setVisibility(VISIBLE);

			// A server icon for this filter id wins, drawn at 15dp. Otherwise a bundled drawable
			// is picked by question type, and types not listed keep whatever image the view
			// already had.
			String iconURL = f.getIcon(fd.getFilterId());
			if (!TextUtils.isEmpty(iconURL)) {
				
				int size = ViewUtils.dipToPixels(getContext(), 15);

				ImageLoader.with(getContext())
						.load(iconURL)
						.resize(size, size).centerInside()
						.into(icon);
				
			} else {
			
				switch (f.getQuestionType()) {
					case 5: {
						icon.setImageResource(R.drawable.filter_age);
						break;
					}
					case 1: {
						icon.setImageResource(R.drawable.filter_country);
						break;
					}
					case 3: {
						icon.setImageResource(R.drawable.filter_music);
						break;
					}
					case 0: {
						icon.setImageResource(R.drawable.filter_pro);
						break;
					}
					case 4: {
						icon.setImageResource(R.drawable.filter_tv);
						break;
					}
				}
			}
			
			String type = fd.getType();
			if ("text".equalsIgnoreCase(type)) {
				
				String value = fd.getDefault().toUpperCase();
				
				// age values end with " YEARS", which is cut off for the button
				if (5 == f.getQuestionType()) {
					// An age default of "18 YEARS" gives indexOf 3, and substring(0, 2) leaves
					// "18". The - 1 also drops the space before the word.
					int cutIndex = value.indexOf("YEARS");
					value = value.substring(0, cutIndex - 1);
				}
				
				text.setText(value);
			} else if ("range".equalsIgnoreCase(type)) {
				// Range details hold [from, to], so [18, 35] is shown as "18 - 35".
				int[] values = fd.getValues();
				text.setText(new StringBuilder(String.valueOf(values[0])).append(" - ").append(values[1]).toString());
			} else if ("textfield".equalsIgnoreCase(type)) {
				String value = fd.getValuesString();
				// An empty typed value leaves the filter name as the label.
				if (!TextUtils.isEmpty(value)) {
					text.setText(value);
				}
			} else if ("slider".equalsIgnoreCase(type)) {
				// Slider details hold [min, current, max]. Only the current value is shown,
				// truncated to an int, so 12.7 becomes "12KM".
				float value = fd.getValuesFloat()[1];
				String text1 = String.valueOf((int)value);
				text.setText(new StringBuilder(String.valueOf(text1)).append("KM").toString());
			} else if ("icon".equalsIgnoreCase(type)) {
				// The filter id "2" gives FEMALE, and every other id gives MALE.
				if ("2".equalsIgnoreCase(fd.getFilterId())) {
					text.setText("FEMALE");
				} else {
					text.setText("MALE");
				}
			}
		}
	}
	
	private void initFilters() {
		
		// Each button is a quarter of the screen width, so a screen 1080 px wide gives buttons 270
		// px wide.
		int width = (int)(ViewUtils.getScreenSize(getContext()).x * 0.25f);
		
		// Clears the buttons from a previous build, keeping child 0.
		while (mHeader.getChildCount() > 1) {
			mHeader.removeViewAt(1);
		}
		
		if (mFilters != null) {
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			for (int i = 0; i < mFilters.size(); i++) {
				
				ViewGroup view = (ViewGroup)inflater.inflate(R.layout.view_filter_line_item, null);
						
				Filter f = mFilters.get(i);
				
				ImageView icon = (ImageView)view.findViewById(R.id.icon);
				TextView 	text = (TextView)view.findViewById(R.id.text);
				text.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.COND_BOLD));
				
				// The label and icon reflect whatever details the server or earlier edits marked
				// as selected.
				FilterDetails fd = f.getSelectedFilterDetails();
				updateFilterButton(f, fd, text, icon);
				
				view.setTag(f);
				view.setOnClickListener(new SafeOnClickListener() {
					@Override
					public void handleOnClick(View v) {
						
						// Tapping the open button again closes the panel and clears the selection.
						// Tapping another button moves the highlight to it and rebuilds the panel
						// for its Filter.
						if (checkFilterCountLimit(v)) {
						
							if (mSelectedFilterView != null) {
								mSelectedFilterView.setBackgroundResource(R.drawable.filter_list_item_disable);
								
								if (mSelectedFilterView == v) {
									hideFilterDetails();
									mSelectedFilterView = null;
									return;
								}
							}
							
							mSelectedFilterView = v;
							mSelectedFilterView.setBackgroundResource(R.drawable.filter_list_item);
							mFilterBtn.setEnabled(true);
							mFilterBtn.setBackgroundColor(mFilterBtn.getResources().getColor(R.color.light_blue_1));
							ViewUtils.hideKeyboard(mFocusGrabber);
							showFilterDetails((Filter)v.getTag());
						}
						
					}
				});
				
				// Each button is inserted at index 1, ahead of the ones before it, so the header
				// shows mFilters in reverse order after child 0.
				mHeader.addView(view, 1);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = ViewUtils.dipToPixels(getContext(), 5);
				view.setLayoutParams(lp);
			}
		}
	}

	/**
	 * Opening a filter that is already active, or one of question type 12, is always allowed.
	 * Otherwise it counts active filters other than type 12, and at 3 or more it shows a dialog
	 * and refuses. With three such filters active, a fourth inactive one cannot be opened, but any
	 * of the three can still be edited.
	 */
	private boolean checkFilterCountLimit(View v) {
		
		Filter filter = (Filter)v.getTag();
		FilterDetails fd = filter.getSelectedFilterDetails();
		
		if (fd != null && !TextUtils.isEmpty(fd.getQueryParam())) {
			return true;
		}
		
		// question type 12 does not count towards the limit
		if (12 == filter.getQuestionType()) {
			return true;
		}
		int count = 0;
		for (int i = 0; i < mFilters.size(); i++) {
			Filter f = mFilters.get(i);
			if (12 != f.getQuestionType()) {
				FilterDetails ffd = f.getSelectedFilterDetails();
				if (ffd != null && !TextUtils.isEmpty(ffd.getQueryParam())) {
					++count;
				}
			}
		}
		
		if (count >= 3) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle(R.string.hold_on_there);
			builder.setMessage(R.string.your_can_only_use_up_to_3_filters_per_search);
			builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			return false;
		}
		
		return true;
	}

	/**
	 * Runs before SetFilters. Any filter whose selected textfield details hold an empty typed
	 * value is passed to restoreToDefault. The type match here is case-sensitive, unlike the
	 * equalsIgnoreCase checks elsewhere.
	 */
	private void validateEditFilters() {
		
		for (Filter f : mFilters) {
			
			for (int i = 0; i < f.getDetailsCount(); i++) {
				
				FilterDetails fd = f.getFilterDetails(i);
				if (fd.isSelected() && fd.getType().equals("textfield")) {
					String value = fd.getValuesString();
					if (TextUtils.isEmpty(value)) {
						f.restoreToDefault();
					}
				}
			}
		}
	}
	
	private void doFilter() {
		
		// Moving focus to the grabber takes it out of any edit field before the keyboard is
		// hidden.
		mFocusGrabber.requestFocus();
		ViewUtils.hideKeyboard(mFocusGrabber);
		
		// Sizes the progress view to this view's current height so it covers the whole filter
		// area.
		mProgress.getLayoutParams().height = getHeight();
		mProgress.setVisibility(VISIBLE);
		
		validateEditFilters();
		
		SetFilters setFilters = new SetFilters(getContext(), mFilters);
		setFilters.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
			}
			
			@Override
			public void onPostCall(APIMethod method) {

				// On error only the progress view is cleared. On success the search that follows
				// clears it when it completes.
				if (method.hasError()) {
					mProgress.setVisibility(GONE);
				} else {
					doSearch(false);
				}
			}
			
			@Override
			public void onCancelled() {
			}
		});
		setFilters.call();
	}
	
	/**
	 * Runs PeopleSearch with the flag. The progress view is hidden whatever the outcome.
	 */
	private void doSearch(boolean isNew) {
		
		PeopleSearch search = new PeopleSearch(getContext(), isNew);
		search.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				mProgress.setVisibility(GONE);
				
				// On success the panel closes, the selection is cleared and the header is rebuilt,
				// so the buttons show the newly saved state. On error the panel stays open as it
				// was.
				if (!method.hasError()) {
					
					PeopleSearch ps = (PeopleSearch)method;
					if (mOnSearchResultListener != null) {
						mOnSearchResultListener.onSearchResult(ps.getItems());
					}
					
					hideFilterDetails();
					if (mSelectedFilterView != null) {
						mSelectedFilterView.setBackgroundResource(R.drawable.filter_list_item_disable);
						mSelectedFilterView = null;
					}
					initFilters();
				}
			}
			
			@Override
			public void onCancelled() {
			}
		});
		search.call();
	}
	
	/**
	 * Rebuilds the panel for the given filter from scratch and forgets the previously chosen row.
	 * Details of a type it doesn't recognise get no row.
	 */
	private void showFilterDetails(Filter filter) {
		
		mOverlay.setVisibility(VISIBLE);
		mContent.setVisibility(VISIBLE);
		mFilterBtn.setVisibility(VISIBLE);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		while (mContent.getChildCount() > 1) {
			mContent.removeViewAt(1);
		}
		
		mSelectedFilterDetailsView = null;
		
		TextView title = (TextView)mContent.findViewById(R.id.filter_title); 
		title.setText(filter.getTitle());
		
		for (int i = 0; i < filter.getDetailsCount(); i++) {
			
			FilterDetails fd = filter.getFilterDetails(i);
			
			View v = null;
			
			String type = fd.getType();
			if ("text".equalsIgnoreCase(type)) {
				v = inflateTextFilter(inflater, fd);
			} else if ("range".equalsIgnoreCase(type)) {
				v = inflateRangeFilter(inflater, fd);
			} else if ("textfield".equalsIgnoreCase(type)) {
				v = inflateEditFilter(inflater, fd, filter);
			} else if ("icon".equalsIgnoreCase(type)) {
				v = inflateIconFilter(inflater, fd);
			} else if ("slider".equalsIgnoreCase(type)) {
				v = inflateSliderFilter(inflater, fd);
				// A proximity slider also checks that GPS is on, because the distance filter is
				// shown together with that prompt.
				if (filter.getDefaultName().equalsIgnoreCase("proximity")) {
					checkAndShowGPSAlert();
				}
			}
			
			if (v != null) {
				
				v.setTag(fd);
				
				v.setOnClickListener(new SafeOnClickListener() {
					
					@Override
					public void handleOnClick(View v) {
						selectFilterDetails(v); 
					}
				});
				
				ImageView checkbox = (ImageView)v.findViewById(R.id.checkbox);
				// Records the last row whose details are already marked selected, so the next
				// choice can clear it.
				if (fd.isSelected()) {
					mSelectedFilterDetailsView = v;
					checkbox.setImageResource(R.drawable.radio_on);
				} else {
					checkbox.setImageResource(R.drawable.radio_off);
				}
				
				// Rows and dividers are both inserted at index 1. For details A and B the panel
				// becomes child 0, B, divider, A, so rows appear in reverse order with a divider
				// between each pair.
				if (i > 0) {
					View div = inflater.inflate(R.layout.view_filter_item_div, null);
					mContent.addView(div, 1);
				}
				
				mContent.addView(v, 1);
			}
		}
		
		FontUtils.setFontForChilds(mContent, FontUtils.Font.REGULAR);
	}

	/**
	 * Only prompts when the GPS provider is disabled. OK opens the system location settings, and
	 * any exception from starting that screen is ignored.
	 */
	private void checkAndShowGPSAlert() {
		
		LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(R.string.no_gps_message);
			builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						getContext().startActivity(gpsOptionsIntent);
					} catch (Exception e) {
						
					}
				}
			});
			builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
		}
	}

	/**
	 * Acts as a radio group. The previously chosen details are unselected and their icon switched
	 * off before the new row is selected, so at most one row per panel is chosen. It then redraws
	 * the open header button, so mSelectedFilterView must be set.
	 */
	private void selectFilterDetails(View v) {
		
		if (mSelectedFilterDetailsView != null) {
			FilterDetails oldfd = (FilterDetails)mSelectedFilterDetailsView.getTag();
			oldfd.setSelected(false);
			ImageView oldIcon = (ImageView)mSelectedFilterDetailsView.findViewById(R.id.checkbox);
			oldIcon.setImageResource(R.drawable.radio_off);
		}
		
		mSelectedFilterDetailsView = v;
		ImageView checkbox = (ImageView)v.findViewById(R.id.checkbox);
		FilterDetails fd = (FilterDetails)v.getTag();
		fd.setSelected(true);
		checkbox.setImageResource(R.drawable.radio_on);
		
		refreshCurrFilterButton();
	}
	
	private View inflateTextFilter(LayoutInflater inflater, FilterDetails fd) {
		
		View retVal = inflater.inflate(R.layout.view_filter_item_text, null);
		TextView text = (TextView)retVal.findViewById(R.id.text);
		text.setText(fd.getDefault());
		return retVal;
	}
	
	/**
	 * The details' default value is loaded as an image URL, sized to 25dp.
	 */
	private View inflateIconFilter(LayoutInflater inflater, FilterDetails fd) {
		
		View retVal = inflater.inflate(R.layout.view_filter_item_icon, null);
		int size = ViewUtils.dipToPixels(getContext(), 25);
		ImageView icon = (ImageView)retVal.findViewById(R.id.icon);
		ImageLoader.with(getContext())
				.load(fd.getDefault())
				.resize(size, size).centerInside()
				.into(icon);
		return retVal;
	}
	
	private View inflateSliderFilter(LayoutInflater inflater, FilterDetails fd) {

		View retVal = inflater.inflate(R.layout.view_filter_item_slider, null);
		
		float[] values = fd.getValuesFloat();
		
		// The slider is tagged with its row so that the change callback can reach the row and its
		// FilterDetails.
		Slider slider = (Slider)retVal.findViewById(R.id.slider);
		slider.setTag(retVal);
		slider.setMinValue(values[0]);
		slider.setMaxValue(values[2]);
		slider.setValue(values[1]);
		slider.setOnSliderChangeListener(new Slider.OnSliderChangeListener() {
			@Override
			public void onSliderChange(Slider slider, float value) {
				
				View itemView = (View)slider.getTag();
				
				selectFilterDetails(itemView);
				
				FilterDetails fd = (FilterDetails)itemView.getTag();
				float[] values = fd.getValuesFloat();
				// Writes only the current value, at index 1, and leaves min and max alone. For [0,
				// 25, 100] moved to 40, the stored values become [0, 40, 100].
				values[1] = value;
				fd.setValuesFloat(values);
			}
		});
		
		return retVal;
	}
	
	private View inflateRangeFilter(LayoutInflater inflater, FilterDetails fd) {
		
		View retVal = inflater.inflate(R.layout.view_filter_item_range, null);
		int[] values = fd.getValues();
		// Both pickers are bounded to 13 through 121, whatever the details hold.
		final int[] rangeValues = new int[] {13, 121};
		
		View filterFrom	= retVal.findViewById(R.id.picker_from);
		// Tagged with the row so the click handler can select the row before opening the picker.
		filterFrom.setTag(retVal);
		filterFrom.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				
				View itemView = (View)v.getTag();
				selectFilterDetails(itemView);
				
				final Filter filter = (Filter)mSelectedFilterView.getTag();
				final FilterDetails fd = (FilterDetails)mSelectedFilterDetailsView.getTag();
				showPicker(
						new StringBuilder(
								getContext().getString(R.string.from)).append(" ")
								.append(filter.getDefaultName()).toString(), 
						rangeValues, 
						fd.getValues()[0], new OnRangeChangeListener() {
							
							@Override
							public void onRangeChanged(int value) {
								
								FilterDetails fd = (FilterDetails)mSelectedFilterDetailsView.getTag();
								// Index 0 is the lower end of the range, and the "to" picker below
								// writes index 1. The label and header button are refreshed after
								// the change.
								fd.setValue(0, value);
								TextView fromText = 
										(TextView)mSelectedFilterDetailsView
												.findViewById(R.id.picker_from)
												.findViewById(R.id.value);
								fromText.setText(String.valueOf(fd.getValues()[0]));
								
								refreshCurrFilterButton();
							}
						});
			}
		});
		
		TextView fromText = (TextView)filterFrom.findViewById(R.id.value);
		fromText.setText(String.valueOf(values[0]));
		
		View filterTo	= retVal.findViewById(R.id.picker_to);
		filterTo.setTag(retVal);
		filterTo.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				
				View itemView = (View)v.getTag();
				selectFilterDetails(itemView);
				
				final Filter filter = (Filter)mSelectedFilterView.getTag();
				final FilterDetails fd = (FilterDetails)mSelectedFilterDetailsView.getTag();
				showPicker(new StringBuilder(
						getContext().getString(R.string.to)).append(" ")
						.append(filter.getDefaultName()).toString(), 
						rangeValues, 
						fd.getValues()[1], new OnRangeChangeListener() {
							
							@Override
							public void onRangeChanged(int value) {
								
								FilterDetails fd = (FilterDetails)mSelectedFilterDetailsView.getTag();
								fd.setValue(1, value);
								TextView fromText = 
										(TextView)mSelectedFilterDetailsView
												.findViewById(R.id.picker_to)
												.findViewById(R.id.value);
								fromText.setText(String.valueOf(fd.getValues()[1]));
								
								refreshCurrFilterButton();
							}
						});
			}
		});
		TextView toText = (TextView)filterTo.findViewById(R.id.value);
		toText.setText(String.valueOf(values[1]));

		return retVal;
	}
	
	/**
	 * The listener is stored as the picker's tag and called only when OK is pressed. Cancel leaves
	 * the details unchanged. NumberPicker clamps a start value outside the bounds when wrapping is
	 * off, so a stored 10 opens at 13.
	 */
	private void showPicker(String title, int[] values, int value, final OnRangeChangeListener l) {
		
		final NumberPicker np = new NumberPicker(getContext());
		np.setMinValue(values[0]);
		np.setMaxValue(values[1]);
		np.setValue(value);
		np.setWrapSelectorWheel(false);
		np.setTag(l);
		// Stops the picker's inner text field from taking focus, so it is used only by scrolling.
		np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(title);
		builder.setView(np);
		builder.setPositiveButton(R.string.ok, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int value = np.getValue();
				OnRangeChangeListener l = (OnRangeChangeListener)np.getTag();
				l.onRangeChanged(value);
			}
		});
		builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	private View inflateEditFilter(LayoutInflater inflater, FilterDetails fd, Filter filter) {
		
		View retVal = inflater.inflate(R.layout.view_filter_item_edit, null);
		final CustomEditText edit = (CustomEditText)retVal.findViewById(R.id.edit);
		edit.setSingleLine();
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Suggestions from the adapter set below start after a single typed character.
		edit.setThreshold(1);
		
		// Starts from the typed value saved earlier, falling back to the default text.
		String value = fd.getValuesString();
		if (TextUtils.isEmpty(value)) {
			value = fd.getDefault();
		}
		edit.setText(value);
		edit.setHint(fd.getHint());
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus selects this row. It also sets the Done button from the current
				// text, grey and disabled when empty, until the validator's watcher takes over on
				// the next edit.
				if (hasFocus) {
					
					View itemView = (View)v.getTag();
					selectFilterDetails(itemView);
					
					TextView done = (TextView)itemView.findViewById(R.id.done);
					
					String text = edit.getText().toString();
					if (TextUtils.isEmpty(text)) {
						done.setEnabled(false);
						done.setBackgroundColor(done.getResources().getColor(R.color.light_gray_1));
					} else {
						done.setEnabled(true);
						done.setBackgroundColor(done.getResources().getColor(R.color.light_blue_1));
					}
				}
			}
		});
		edit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View itemView = (View)v.getTag();
				selectFilterDetails(itemView);
			}
		});
		// Picking a suggestion stores the field's text as the typed value and updates the header
		// button.
		edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				View itemView = (View)edit.getTag();
				FilterDetails fd = (FilterDetails)itemView.getTag();
				fd.setValueString(edit.getText().toString());
				refreshCurrFilterButton();
				ViewUtils.hideKeyboard(edit);
			}
		});
		edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				View itemView = (View)v.getTag();
				selectFilterDetails(itemView);
				EditText edit = (EditText)itemView.findViewById(R.id.edit);
				FilterDetails fd = (FilterDetails)itemView.getTag();
				fd.setValueString(edit.getText().toString());
				refreshCurrFilterButton();
				ViewUtils.hideKeyboard(edit);
				// Returning false lets the system's own editor action handling carry on after the
				// value is stored.
				return false;
			}
		});
		
		if (1 == filter.getQuestionType()) {
			mCountryFilter = retVal;
		}
		
		TextView done = (TextView)retVal.findViewById(R.id.done);
		done.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.SEMI_BOLD));
		done.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				View itemView = (View)v.getTag();
				selectFilterDetails(itemView);
				EditText edit = (EditText)itemView.findViewById(R.id.edit);
				FilterDetails fd = (FilterDetails)itemView.getTag();
				fd.setValueString(edit.getText().toString());
				refreshCurrFilterButton();
				ViewUtils.hideKeyboard(edit);
			}
		});
		
		// Every listener above finds its row through these tags, so they are set before the row is
		// returned and shown.
		edit.setTag(retVal);
		done.setTag(retVal);
		
		// the country filter is validated against the main filter button
		TextView btn = done;
		if (1 == filter.getQuestionType()) {
			btn = mFilterBtn;
		}
		
		// Added after setText, so the initial value does not run the validator. The same
		// validator's value list also feeds the suggestion adapter.
		FilterDetailsEditValidator validator = new FilterDetailsEditValidator(fd, filter.getQuestionType(), btn);
		edit.addTextChangedListener(validator);
		edit.setAdapter(createStringsAdapter(validator.getValues()));
		
		return retVal;
	}
	
	/**
	 * The validator always passes a list, which is empty for question types without a named list.
	 */
	private ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings) {
		
		GlobalString[] array = new GlobalString[0];
		if (strings != null) {
			array = new GlobalString[strings.size()];
		}
		
		strings.toArray(array);
		
		ArrayAdapter<GlobalString> adapter = new ArrayAdapter<GlobalString>(getContext(), 
				android.R.layout.simple_dropdown_item_1line, 
				array);
		
		return adapter;
	}
	
	/**
	 * Enables or disables one button as the field's text changes, and supplies the suggestion
	 * values for the field's question type.
	 */
	private class FilterDetailsEditValidator implements TextWatcher {
		
		private ArrayList<GlobalString> mValues;
		private TextView 			mDoneButton;
		private int					mQuestionType;
		
		public FilterDetailsEditValidator(FilterDetails fd, int qType, TextView doneButton) {
			
			mDoneButton = doneButton;
			mQuestionType = qType;
			
			mValues = new ArrayList<GlobalString>();
			// The lists come from Globals by name. Country (type 1) merges two lists, and any
			// other type gets an empty list.
			switch (qType) {
				case 3: {
					mValues.addAll(Globals.getInstance().getList("singer_band"));
					break;
				}
				case 0: {
					mValues.addAll(Globals.getInstance().getList("profession"));
					break;
				}
				case 4: {
					mValues.addAll(Globals.getInstance().getList("tv_movie"));
					break;
				}
				case 1: {
					mValues.addAll(Globals.getInstance().getList("countries"));
					mValues.addAll(Globals.getInstance().getList("usa_states"));
					break;
				}
			}
		}
		
		public ArrayList<GlobalString> getValues() {
			return mValues;
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			String text = s.toString();
			
			boolean enabled = false;
			
			// the country filter only accepts one of the known values
			if (1 == mQuestionType) {
				// For the country field the text must equal a known value, ignoring case. Every
				// other type accepts any text that is not empty.
				for (GlobalString gs : mValues) {
					if (text.equalsIgnoreCase(gs.mValue)) {
						enabled = true;
						break;
					}
				}
			} else {
				enabled = true;
			}
			
			if (enabled && !TextUtils.isEmpty(text)) {
				// When the country field drives mFilterBtn, the whole Filter button stays disabled
				// until a known country or state is typed.
				mDoneButton.setEnabled(true);
				mDoneButton.setBackgroundColor(mDoneButton.getResources().getColor(R.color.light_blue_1));
			} else {
				mDoneButton.setEnabled(false);
				mDoneButton.setBackgroundColor(mDoneButton.getResources().getColor(R.color.light_blue_3));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}
	}
	
	/**
	 * Receives the items of a successful PeopleSearch.
	 */
	public interface OnSearchResultListener {
		public void onSearchResult(ArrayList<FeedItem> items);
	}
	
	/**
	 * Receives the number picked when a range picker's OK is pressed.
	 */
	public interface OnRangeChangeListener {
		public void onRangeChanged(int value);
	}
}
