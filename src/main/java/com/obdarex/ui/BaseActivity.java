package com.obdarex.ui;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.gcm.NotificationCounterListener;
import com.obdarex.ui.fragments.feed.FeedFragment;
import com.obdarex.ui.fragments.me.MeFragment;
import com.obdarex.utils.FontUtils;
import com.lorlalia.R;

import java.util.Iterator;
import java.util.Stack;

/**
 * Keeps its own stack of the fragments it adds, parallel to the fragment manager's back stack. The
 * top of mStack is treated as the current fragment, so every push or pop here must match a
 * fragment transaction.
 */
public class BaseActivity extends FragmentActivity implements NotificationCounterListener, FragmentManager.OnBackStackChangedListener {
    
    private Object mResumeFragmentData;
    
    public static final int TRANS_FADE  = 0;
    public static final int TRANS_SLIDE = 1;
    public static final int TRANS_NONE  = -1;
    public static final int TRANS_FLIP  = 2;
    
    private Stack<BaseFragment> mStack;
    private boolean mPaused;
    private boolean mSwitchAnimStarted;
    private String mPrevFragmentName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // onBackStackChanged reads mStack, so the stack is created before this activity registers
        // as a back-stack listener.
        mStack = new Stack<BaseFragment>();
        getSupportFragmentManager().addOnBackStackChangedListener(this);
                
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // While paused, switches and replaces are dropped, back-stack callbacks are ignored and
        // notification updates are refused.
        mPaused = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        ((App)getApplication()).setNotificationCounterListener(this);
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindow().setFormat(PixelFormat.RGBA_8888);
        
    }
    
    /**
     * super is not called, so the fragment manager's state is not saved either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // instance state is not saved
    }

    /**
     * most of the times, this method is called when user press the back button.
     * using this method we can intercept this action and properly hide and remove
     * the current fragment
     */
    @Override
    public void onBackStackChanged() {
        
        // A callback raised by doSwitchFragment is skipped once through mSwitchAnimStarted. Any
        // other callback is taken as a pop, so the top fragment is removed and dropped from
        // mStack.
        Logger.l("onBackStackChanged");
        
        // ignore BackStackChanged when activity is paused
        if (isPaused()) {
            Logger.l("activity is paused - abort onBackStackChanged");
        } else if (mSwitchAnimStarted) {
            // ignore BackStackChanged raised by our switchFragment
            mSwitchAnimStarted = false;
        } else {
            Logger.l("comming back from previous fragment");
            
            BaseFragment currFragment = getCurrFragment();
            if (currFragment != null) {
                
                // Records the fragment being left, so getPrevFragmentName() returns it until the
                // next pop.
                mPrevFragmentName = currFragment.getClass().getSimpleName();
                Logger.l("prev fragmnet:" + mPrevFragmentName);
                
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(currFragment);
                ft.commit();
                mStack.pop();
            }
        }
    }
        
    @Override
    public boolean onNotificationCounterUpdated(int num, String filter, int uid) {
        // Returns false while paused and true otherwise; num, filter and uid are not used here.
        return !isPaused();
    }

    /**
     * Stack iterates from the bottom, so this is the lowest FeedFragment in the stack, or null if
     * there is none.
     */
    public FeedFragment getFeedFragment() {
        
        Iterator<BaseFragment> iter = mStack.iterator();
        while (iter.hasNext()) {
            
            BaseFragment f = iter.next();
            if (f instanceof FeedFragment) {
                return (FeedFragment)f;
            }
        }
        
        return null;
    }

    public String getPrevFragmentName() {
        return mPrevFragmentName;
    }
    
    /**
     * Only resets the stack bookkeeping; no fragment transaction is made.
     */
    public void setRootFragment(BaseFragment fragment) {
        mStack.clear();
        mStack.add(fragment);
    }
    
    /**
     * switch between fragments in a hierarchical order.
     * This non static switch responsible for adding and hiding the views
     * 
     * @param container identifier of container we are about to fill with this fragment
     */
    public void doSwitchFragment(BaseFragment fragment, int container, int transType) {
        
        // Nothing is committed and mStack is unchanged when the activity is paused.
        if (isPaused()) {
            return;
        }
        
        // feed and profile fragments are switched without animation
        if (fragment instanceof MeFragment || fragment instanceof FeedFragment) {
            // This overrides whatever transType the caller passed.
            transType = TRANS_NONE;
        }
        
        Logger.l("switchFragment: " + fragment.getClass().getSimpleName());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        // hide current fragment and add it to the back stack
        BaseFragment currFragment = getCurrFragment();
        if (currFragment != null) {
            
            // TRANS_FLIP and any other value set no animation here.
            if (TRANS_NONE != transType) {
                
                if (TRANS_SLIDE == transType) {
                    // The first two animations run on this switch, the last two when the back
                    // stack reverses it.
                    ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in_back, R.anim.slide_out_back);
                } else if (transType == TRANS_FADE) {
                    ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }
            
            Logger.l(currFragment.getClass().getSimpleName());
            // Hiding keeps the view and state, so reversing this transaction shows the fragment
            // again.
            ft.hide(currFragment);
        }
        
        ft.add(container, fragment);
        ft.addToBackStack(null); // add transaction to stack so its reversable
        mStack.add(fragment);
        // The next onBackStackChanged, raised by this commit, clears this flag instead of popping.
        mSwitchAnimStarted = true;
        
        ft.commit();
    }
    
    /**
     * replace of a fragment, with a slide or fade animation depending on transType
     */
    public void replaceFragment(int container, BaseFragment fragment, int transType) {
        
        if (isPaused()) {
            return;
        }
        
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        
        if (TRANS_SLIDE == transType) {
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.slide_in_back, R.anim.slide_out_back);
        } else if (transType == TRANS_FADE) {
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
        }
        
        // Not added to the back stack, so back presses do not reverse a replace.
        ft.replace(container, fragment);
       
        // if main container, we need to clean the stack
        if (R.id.container == container) {
            // For the main container the stack restarts with just this fragment. The flag is
            // cleared so the next back-stack callback counts as a pop.
            mStack.clear();
            mSwitchAnimStarted = false;
            setRootFragment(fragment);
        }
        
        ft.commit();
    }
    
    protected void restartApp() {
        
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        // Called right after finish() so that no closing animation plays.
        overridePendingTransition(0, 0);
    }
    
    /**
     * programatically set the title of the header
     */
    protected void setHeaderTitle(int titleResId) {
        
        // The layout must contain header_title, or tv is null.
        TextView tv = (TextView)findViewById(R.id.header_title);
        tv.setText(titleResId);
        tv.setTypeface(FontUtils.getFont(this, FontUtils.Font.REGULAR));
    }
    
    protected void showHeaderBack(boolean show) {
        findViewById(R.id.header_back).setVisibility(show ? View.VISIBLE : View.GONE);
    }
    
    protected boolean isPaused() {
        return mPaused;
    }

    /**
     * handle back presses for currently active fragment (if available).
     * @return true if fragment handled the back press, false if not
     */
    protected boolean handleFragmentBackPressed() {
        
        BaseFragment currFragment = getCurrFragment();
        // Returns false when the stack is empty.
        return currFragment != null ? currFragment.onBackPressed() : false;
    }
    
    protected BaseFragment getCurrFragment() {
        return !mStack.isEmpty() ? mStack.peek() : null;
    }
    
    protected int getStackSize() {
        return mStack.size();
    }
    
    protected void setResumeFragmentData(Object data) {
        mResumeFragmentData = data;
    }
    
    protected Object getResumeFragmentData() {
        Object retVal = mResumeFragmentData;
        // One-shot: data set once is delivered to a single reader.
        mResumeFragmentData = null; // NULL is returned when calling again to getResumeFragmentData()
        return retVal;
    }
}
