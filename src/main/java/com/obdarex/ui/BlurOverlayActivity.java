/*
 * Abstract overlay activity that puts a blurred screen snapshot behind its popup view. Once the
 * popup is laid out, it takes the "snapshot" bitmap from the App object store and wraps it in a
 * BlurBackgroundDrawable. The drawable is offset by the sizes of the padding views and tinted with
 * translucent white. On stop, the popup background becomes plain white and the bitmap is recycled.
 */
package com.obdarex.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.obdarex.App;
import com.obdarex.utils.BlurBackgroundDrawable;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.lorlalia.R;

public abstract class BlurOverlayActivity extends BaseActivity {
    
    private Bitmap mBackground;
    private View mContent;
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's onCreate has set the content view, so R.id.popup
        // can be found.
        initBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The plain colour replaces the drawable before recycling, so the view no longer draws
        // from a recycled bitmap.
        mContent.setBackgroundColor(Color.WHITE);
        if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
    }
    
    private void initBackground() {
        
        mContent = findViewById(R.id.popup);
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(mContent) {
            
            @Override
            public void onGlobalLayout() {
                super.onGlobalLayout();
                
                // take the stored screen snapshot and use it as a blurred background
                mBackground = (Bitmap)((App)getApplicationContext()).removeObject("snapshot");
                // With no stored snapshot, the popup keeps its own background.
                if (mBackground != null) {
                       
                    final int leftPadding = findViewById(R.id.left_padding).getWidth();
                    // The top offset is the top padding view's height plus 10 pixels.
                    final int topPadding = findViewById(R.id.top_padding).getHeight() + 10;
                    
                    BlurBackgroundDrawable backgroundDrawable = new BlurBackgroundDrawable(mBackground, leftPadding, topPadding);
                    // An alpha of 200 out of 255 is about 78% opaque white over the blurred image.
                    backgroundDrawable.setOverlayColor(Color.argb(200, 255, 255, 255));
                    
                    mContent.setBackgroundDrawable(backgroundDrawable);
                }
            }
        });
    }
}
