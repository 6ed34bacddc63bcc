/*
 * Shows a popup that asks the user to add or approve the profile passed in the intent as a
 * contact, drawn over a blurred snapshot of the previous screen. onCreate reads the profile, picks
 * the wording and the status to send from its friendship status, and sizes the top padding. The
 * blurred background is built later, once layout has given the padding views their sizes. The main
 * button calls updateFriendshipStatus, which sends the status through SetFriendshipStatus and
 * closes with RESULT_OK on success; onStop swaps the background to white and recycles the
 * snapshot.
 */
package com.obdarex.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.methods.user.SetFriendshipStatus;
import com.obdarex.utils.BlurBackgroundDrawable;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class AddContactToTalkActivity extends BaseActivity {
	
	/**
	 * Intent extra key for the ObdarexProfile parcelable; onCreate dereferences it at once, so the
	 * extra must be present.
	 */
	public static final String EXTRA_PROFILE = "profile"; 
	
	private ObdarexProfile mProfile;
	/**
	 * Snapshot taken from App when layout completes; recycled and cleared in onStop.
	 */
	private Bitmap mBackground;
	private View mContent;
    private View mAddProgress;
    private TextView mAddText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_contact_to_talk);
		
		mProfile = getIntent().getParcelableExtra(EXTRA_PROFILE);

		initBackground();
		
		((TextView)findViewById(R.id.title)).setTypeface(FontUtils.getFont(this, 
				FontUtils.Font.BOLD));

        mAddText = (TextView)findViewById(R.id.add);
        mAddText.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
        mAddProgress = findViewById(R.id.add_progress);

		TextView subTitle = (TextView)findViewById(R.id.subtitle);
		subTitle.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));

        String himHer;
        // Gender 0 picks the him/he strings; any other value picks the her/she strings.
        if ( mProfile.getGender() == 0 ) {
            himHer = getString(R.string.him);
        } else {
            himHer = getString(R.string.her);
        }
        String heShe;
        if ( mProfile.getGender() == 0 ) {
            heShe = getString(R.string.he);
        } else {
            heShe = getString(R.string.she);
        }
        int status = mProfile.getFriendshipStatus();
        // A friendship status of 3 shows the approve wording and sends status 6; every other
        // status shows the add wording and sends status 2.
        if ( 3 == status ) {
            subTitle.setText(String.format(getString(R.string.approve_x_as_contact), himHer));
            mAddText.setText(R.string.approve);
            mAddText.setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View view) {
                    updateFriendshipStatus(6);
                }
            });
        } else {
            subTitle.setText(String.format(getString(R.string.add_x_as_contact), himHer, heShe));
            mAddText.setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View view) {
                    updateFriendshipStatus(2);
                }
            });
        }

		TextView cancel = (TextView)findViewById(R.id.cancel);
		cancel.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
		cancel.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View view) {
				finish();
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});
		
		View topPadding = findViewById(R.id.top_padding);
		RelativeLayout.LayoutParams topPadLP = 
			(RelativeLayout.LayoutParams)topPadding.getLayoutParams();  
		// Puts the popup near the vertical middle: half the screen height less 60 dp, so a 1920 px
		// screen at density 3 gives 960 - 180 = 780 px.
		topPadLP.height = ViewUtils.getScreenSize(this).y / 2 -
				ViewUtils.dipToPixels(this, 60);
		topPadding.setLayoutParams(topPadLP);
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The white background replaces the blur drawable before the bitmap it draws from is
		// recycled.
		mContent.setBackgroundColor(Color.WHITE);
		if ( mBackground != null ) {
			mBackground.recycle();
			mBackground = null;
		}
	}

	/**
	 * Runs in a global layout listener because the padding views have real width and height only
	 * after layout.
	 */
	private void initBackground() {
		mContent = findViewById(R.id.popup);
		mContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewOnGlobalLayoutListener(mContent) {
					@Override
					public void onGlobalLayout() {
						super.onGlobalLayout();
						
						// removeObject takes the snapshot out of App, so a later layout pass gets
						// null and leaves the background alone.
						mBackground = (Bitmap)((App)
                                getApplicationContext()).removeObject(
                                        "snapshot");
						if ( mBackground != null ) {
							int padX = findViewById(R.id.left_padding).getWidth();
							
							// The blur is offset by the left padding width and by the top padding
							// height plus 10 px, lining the snapshot up with where the popup sits.
							int padY = findViewById(R.id.top_padding).getHeight() + 10;
							BlurBackgroundDrawable bg = new BlurBackgroundDrawable(
									mBackground, padX, padY);
							
							bg.setOverlayColor(Color.argb(200, 255, 255, 255));
							mContent.setBackgroundDrawable(bg);
						}
					}
		});
	}

    private void updateFriendshipStatus( int status ) {
        // Clearing the label lets the progress view show in its place while the request runs.
        mAddText.setText("");
        mAddProgress.setVisibility(View.VISIBLE);
        SetFriendshipStatus method = new SetFriendshipStatus(
                this, mProfile.getObdarexId(), status);
        method.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                mAddProgress.setVisibility(View.INVISIBLE);
                // On failure the label comes back from the profile's unchanged status, matching
                // the text onCreate chose, and the popup stays open for another try.
                if ( method.hasError() ) {
                    if ( 3 == mProfile.getFriendshipStatus() ) {
                        mAddText.setText(R.string.approve);
                    } else {
                        mAddText.setText(R.string.add);
                    }
                } else {
                    setResult(RESULT_OK);
                    finish();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        method.call();
    }
}
