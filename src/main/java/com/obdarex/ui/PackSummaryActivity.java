/*
 * Shows the end-of-pack summary from a PackSummary passed as an intent extra: game and league
 * texts, hit and miss counts, a badge, and a horizontal strip of league members. onCreate fills
 * the texts and builds the strip, and inflateLeagueMembers records the scroll offset of the
 * current user's card. A one-time global layout listener then applies work that needs measured
 * sizes: the blurred background taken from the snapshot the app holds, the hits/misses container
 * height, and the initial scroll. Back is disabled, so only the new pack button closes the screen,
 * and onStop releases the background bitmap.
 */
package com.obdarex.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Pref;
import com.obdarex.api.data.PackSummary;
import com.obdarex.utils.BlurBackgroundDrawable;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class PackSummaryActivity extends BaseActivity {

	public static final String EXTRA_PACK_SUMMARY = "pack_summary";
	private PackSummary mPackSummary;
	private Bitmap mBackground;
	/**
	 * Pixel x offset used to scroll the league strip; set in inflateLeagueMembers and used later
	 * in the layout listener.
	 */
	private int mInitialScrollOffset;
	private View mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pack_summary);

		// The extra is required: every method reads mPackSummary without a null check.
		mPackSummary = getIntent().getParcelableExtra(EXTRA_PACK_SUMMARY);

		// Only registers the layout callback here; it runs after inflateLeagueMembers has set
		// mInitialScrollOffset.
		initBackground();

		TextView popupTitle = (TextView) findViewById(R.id.popup_title);
		popupTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
        

		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		title.setText(mPackSummary.getGameTitle());

		TextView subTitle = (TextView) findViewById(R.id.subtitle);
		subTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		subTitle.setText(mPackSummary.getGameText());

		TextView bottomTitle = (TextView) findViewById(R.id.bottom_title);
		bottomTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		bottomTitle.setText(mPackSummary.getLeagueTitle());

		TextView bottomSubTitle = (TextView) findViewById(R.id.bottom_subtitle);
		bottomSubTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		bottomSubTitle.setText(mPackSummary.getLeagueText());

		TextView getNewPack = (TextView) findViewById(R.id.get_new_pack);
		getNewPack.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
		getNewPack.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View arg0) {
				finish();
			}
		});

		TextView hitsLabel = (TextView) findViewById(R.id.hits_label);
		hitsLabel.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

		TextView hits = (TextView) findViewById(R.id.hits_count);
		hits.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		hits.setText(String.valueOf(mPackSummary.getHits()));

		TextView missesLabel = (TextView) findViewById(R.id.misses_label);
		missesLabel.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

		TextView misses = (TextView) findViewById(R.id.misses_count);
		misses.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
		misses.setText(String.valueOf(mPackSummary.getMiss()));

		inflateLeagueMembers();
		
		// On smaller devices we reduce top padding.
		if (ViewUtils.getScreenSize(getApplicationContext()).x <= 480) {
			View spacer = findViewById(R.id.top_padding);
			RelativeLayout.LayoutParams spacerParams = (RelativeLayout.LayoutParams) spacer.getLayoutParams();
			// Halves the spacer on screens up to 480 px wide, for example 40 px becomes 20 px.
			spacerParams.height = spacerParams.height / 2;
			spacer.setLayoutParams(spacerParams);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The background is replaced with plain white before the bitmap is recycled, so the blur
		// drawable is not drawn again from a recycled bitmap.
		mContent.setBackgroundColor(0xffffffff);
		if (mBackground != null) {
			mBackground.recycle();
			mBackground = null;
		}
	}

	@Override
	public void onBackPressed() {
	}

	private void initBackground() {
		mContent = findViewById(R.id.popup);
		mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				// Removes itself first so this setup runs only on the first layout pass.
				mContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				mBackground = (Bitmap) ((App) getApplicationContext()).removeObject("snapshot");
				if (mBackground != null) {
					// Take background from previous activity and blur it.
					int offsetX = findViewById(R.id.left_padding).getWidth();
					// The blur offsets place the card over the matching area of the snapshot: the
					// left padding width and the top padding height plus 10 px.
					int offsetY = findViewById(R.id.top_padding).getHeight() + 10;

					BlurBackgroundDrawable bg = new BlurBackgroundDrawable(mBackground, offsetX, offsetY);
					// Alpha 200 of 255 puts a mostly opaque white wash over the blurred snapshot.
					bg.setOverlayColor(Color.argb(200, 255, 255, 255));
					mContent.setBackgroundDrawable(bg);
				}

				View hitsMissesContainer = findViewById(R.id.hits_misses_container);
				ImageView badge = (ImageView) findViewById(R.id.badge);
				// Badge values 0 to 3 each pick an image; any other value leaves the layout's
				// image unchanged.
				switch (mPackSummary.getBadge()) {
				case 0:
					badge.setImageResource(R.drawable.obdarex_user_beginner);
					break;
				case 1:
					badge.setImageResource(R.drawable.obdarex_user_novice);
					break;
				case 2:
					badge.setImageResource(R.drawable.obdarex_user_enlightened);
					break;
				case 3:
					badge.setImageResource(R.drawable.obdarex_user_guru);
					break;
				}

				// size the hits/misses container from the badge and hits/misses heights
				View hitsMisses = findViewById(R.id.hits_misses);
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) hitsMissesContainer.getLayoutParams();
				// Needs measured heights, which is why it runs here. For example, a 120 px badge
				// and a 60 px hits/misses view give 99.6 + 60 = 159 px.
				lp.height = (int) ((badge.getHeight() * 0.83f) + hitsMisses.getHeight());
				hitsMissesContainer.setLayoutParams(lp);

				HorizontalScrollView scroller = (HorizontalScrollView) findViewById(R.id.league_scroller);
				// Applies the offset of the current user's card found during inflation.
				scroller.scrollBy(mInitialScrollOffset, 0);
			}
		});
	}

	private void inflateLeagueMembers() {
		ViewGroup league = (ViewGroup) findViewById(R.id.league);

		LayoutInflater inflater = LayoutInflater.from(this);

		// Used to find the current user's card in the strip.
		String meObdarexId = Pref.getPrefString("obdarex_user_id");

		PackSummary.LeagueMember[] members = mPackSummary.getLeagueMembers();
		int[] viewPositions = new int[members.length];
		// Running x position of the next card's outer left edge, margins included, used to compute
		// scroll targets.
		int currViewX = 0; 

		for (int i = 0; i < members.length; i++) {
			PackSummary.LeagueMember m = members[i];

			View view = inflater.inflate(R.layout.list_item_league, null);
			view.setTag(m);

			int viewSize = ViewUtils.dipToPixels(this, 85);
			// The frame takes 90% of the 85 dp card; the photo and label sizes below are fractions
			// of the frame.
			int frameSize = (int) (viewSize * 0.9f);

			ImageView frame = (ImageView) view.findViewById(R.id.frame);
			RelativeLayout.LayoutParams frameLP = (RelativeLayout.LayoutParams) frame.getLayoutParams();
			frameLP.width = frameSize;
			frameLP.height = frameSize;

            int cardWidth = (int) (ViewUtils.getScreenSize(this).x * 0.15f);
            String imageURL = Globals.getInstance().getUserImage(this, m.getObdarexId(), m.getUserImage(), cardWidth);
            
			ImageView photo = (ImageView) view.findViewById(R.id.image);
			if (!StringUtils.isEmpty(imageURL)) {
				ImageLoader.with(this).load(imageURL).into(photo);
			}
			RelativeLayout.LayoutParams photoLP = (RelativeLayout.LayoutParams) photo.getLayoutParams();
			// The photo is square, at 90.24% of the frame width, lifted and shifted by small
			// frame-relative margins to sit inside it.
			photoLP.width = (int) (frameSize * 0.9024f);
			photoLP.height = photoLP.width;
			photoLP.bottomMargin = (int) (frameSize * 0.06097);
			photoLP.leftMargin = (int) (frameSize * 0.03658);

			TextView memberHits = (TextView) view.findViewById(R.id.hits);
			memberHits.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));
			memberHits.setText(m.getHits() + " " + getString(R.string.hits));
			RelativeLayout.LayoutParams textLP = (RelativeLayout.LayoutParams) memberHits.getLayoutParams();
			// The hits label spans the photo's width and left margin so it lines up under the
			// photo.
			textLP.width = photoLP.width;
			textLP.leftMargin = photoLP.leftMargin;
			textLP.bottomMargin = (int) (frameSize * 0.06097);

			if (m.getObdarexId().equals(meObdarexId)) {
				// me
				memberHits.setBackgroundColor(0xCC4E96E2);
				// The scroll target is the card visibleLocation places before the user's card,
				// clamped at the first card. For example, i = 5 and visibleLocation = 2 scroll to
				// card 3's recorded x, plus 40% of the frame.
				int viewLocation = i - mPackSummary.getVisibleLocation();
				if (viewLocation < 0) {
					viewLocation = 0;
				}
				mInitialScrollOffset = (int) (viewPositions[viewLocation] + frameSize * 0.4f);
			}

			// Only the last member in the array gets the badge and gold label, and this may also
			// recolor the user's label if the user is last.
			if (i == members.length - 1) {
				// Last member gets a badge.
				memberHits.setBackgroundColor(0xCC88782B);
				view.findViewById(R.id.badge).setVisibility(View.VISIBLE);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(viewSize, viewSize);
			lp.rightMargin = ViewUtils.dipToPixels(this, 5);

			// Outer cards get a wider edge margin, 10 dp or 20 dp on screens over 480 px. A lone
			// member matches i == 0 first, so it gets only the left edge margin.
			if (i == 0) {
				lp.leftMargin = ViewUtils.dipToPixels(this, 10);
				if (ViewUtils.getScreenSize(this).x > 480) {
					lp.leftMargin = ViewUtils.dipToPixels(this, 20);
				}
			}
			else if (i == members.length - 1) {
				lp.rightMargin = ViewUtils.dipToPixels(this, 10);
				if (ViewUtils.getScreenSize(this).x > 480) {
					lp.rightMargin = ViewUtils.dipToPixels(this, 20);
				}
			}

			viewPositions[i] = currViewX;
			// At 2 px per dip on a wide screen, the first card (left 40, size 170, right 10) moves
			// the next card to x = 220.
			currViewX += lp.rightMargin + viewSize + lp.leftMargin;

			league.addView(view, lp);
		}
	}
}
