/*
 * Base fragment that works with a host BaseActivity or MainActivity. It refreshes the header when
 * its view is created and again whenever it is shown after being hidden. It passes one-shot resume
 * data through the activity and sends navigation requests to MainActivity.switchFragment. It can
 * show error dialogs and tell a listener once its view has been laid out. Every activity access
 * goes through getActivitySafe, so a reference stored with setActivity still works after the
 * fragment is detached.
 */
package com.obdarex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.obdarex.Logger;
import com.obdarex.ui.views.Header;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.lorlalia.R;

public class BaseFragment extends Fragment {

    /**
     * Consulted only if it is set before onViewCreated runs, because the layout listener is
     * registered only then.
     */
    private OnFragmentInflatedListener mOnFragmentInflatedListener;
    private OnFragmentReloadListener mOnFragmentReloadListener;

    /**
     * in case our owner has been destroyed during paused (and thus detached), 
     * we still want to keep an activity reference
     */
    private Activity mActivity;
        
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        
        super.onViewCreated(view, savedInstanceState);
        
        // update header once view is created
        updateHeader();
        
        // Setting the inflated listener after this point does not register a layout listener for
        // this view.
        if (mOnFragmentInflatedListener != null) {
            listenForViewInflate(view);
        }
        
        Logger.l("fragment: " + getClass().getSimpleName() + " Created");
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        
        // hidden becomes false when this fragment is shown again, for example when the back stack
        // pops a transaction in which doSwitchFragment had hidden it.
        if (!hidden) { // fragment is shown again
            
            // fragment has been shown, update header
            updateHeader();
            
            // read if data was sent on resume
            Object resumeData = getResumeFragmentData();
            if (resumeData != null) {
                handleOnResume(resumeData);
            }
            
            Logger.l("fragment: " + getClass().getSimpleName() + " Resumed");
        } else {
            Logger.l("fragment: " + getClass().getSimpleName() + " Paused");
        }
    }
    
    /**
     * The empty body skips super, so no fragment state is written to the bundle, matching
     * BaseActivity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // instance state is not saved
    }

    /**
     * @return true if we handled it, false if not.
     */
    public boolean onBackPressed() {
        // Returning false by default makes BaseActivity.handleFragmentBackPressed report the press
        // as unhandled.
        return false;
    }
    
    public void setOnFragmentInflatedListener(OnFragmentInflatedListener listener) {
        mOnFragmentInflatedListener = listener;
    }
    
    public void setOnFragmentReloadListener(OnFragmentReloadListener listener) {
        mOnFragmentReloadListener = listener;
    }
    
    public interface OnFragmentInflatedListener {
        void onFragmentInflated(View view);
    }
    
    public interface OnFragmentReloadListener {
        void onFragmentReload(BaseFragment fragment);
    }
    
    /**
     * so we can interact with activity being paused. this reference shouldn't be used
     * when fragment is actually visible, use 'getActivity()' instead.
     */
    public void setActivity(Activity activity) {
        mActivity = activity;
    }
    
    /**
     * always use this method if you want to interact with activity,
     * we don't want NPEs.
     */
    public Activity getActivitySafe() {
        // Prefers the stored reference and falls back to getActivity(), which is null while
        // detached; if neither is set, the result is null.
        return mActivity != null ? mActivity : getActivity();
    }
    
    protected void updateHeader() {}
    
    protected void handleOnResume(Object resumeFragmentData) {}
    
    protected void setResumeFragmentData(Object data) {
        
        // If no activity is reachable, the data is silently dropped.
        if (getActivitySafe() != null) {
            ((BaseActivity)getActivitySafe()).setResumeFragmentData(data);
        }
    }
    
    protected Object getResumeFragmentData() {
        // Reading consumes the value, so calling this again returns null.
        return getActivitySafe() == null ? null : ((BaseActivity)getActivitySafe()).getResumeFragmentData();
    }
    
    protected void reloadFragment(BaseFragment fragment) {
        
        // Nothing happens if no reload listener was set.
        if (mOnFragmentReloadListener != null) {
            mOnFragmentReloadListener.onFragmentReload(fragment);
        }
    }
    
    protected void switchToFragment(Activity activity, BaseFragment newFragment) {
        
        if (getActivitySafe() != null) {
            ((MainActivity)activity).switchFragment(newFragment);
        }
    }
    
    protected void switchToFragment(BaseFragment newFragment) {
        
        // Assumes the host is a MainActivity; any other activity fails the cast.
        if (getActivitySafe() != null) {
            ((MainActivity)getActivitySafe()).switchFragment(newFragment);
        }
    }
    
    protected void switchToFragment(BaseFragment newFragment, int inAnim, int outAnim) {
        
        if (getActivitySafe() != null) {
            ((MainActivity)getActivitySafe()).switchFragment(newFragment, inAnim, outAnim);
        }
    }
    
    protected void flip(BaseFragment newFragment) {
        // Passes zero for both the in and out animation arguments.
        switchToFragment(newFragment, 0, 0);
    }
        
    protected Header getHeader() {
        return getActivitySafe() != null ? ((MainActivity)getActivitySafe()).getHeader() : null;
    }
    
    protected void showErrorMessage(int title, int desc) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivitySafe());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(desc);
        // The OK listener is empty, so the button only closes the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        builder.show();
    }

    /**
     * Nothing is shown when no activity is reachable; Retry runs onRetry if it is not null, and
     * Cancel only closes the dialog.
     */
    protected void showDefaultErrorMessage(final Runnable onRetry) {
        
        if (getActivitySafe() != null) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivitySafe());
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
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.show();
        }
    }
    
    protected boolean shouldUpdateNotificationCounter(String filter) {
        // Returns true for every filter unless a subclass overrides it.
        return true;
    }
    
    private void listenForViewInflate(View view) {
        
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(view) {
            
            @Override
            public void onGlobalLayout() {
                super.onGlobalLayout();
                
                // Checking getView() skips the callback once the fragment's view has been
                // destroyed, and the listener is checked again because it may have been cleared
                // after registration.
                if (BaseFragment.this.getView() != null && mOnFragmentInflatedListener != null) {
                    mOnFragmentInflatedListener.onFragmentInflated(getInflatedView());
                }
            }
        });
    }
}
