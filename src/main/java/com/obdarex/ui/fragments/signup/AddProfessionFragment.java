/*
 * Presents one free-text sign-up field for a profession, with autocomplete suggestions taken from
 * the "profession" global list. When the view is built, the field is prefilled from the item's
 * saved answer, or else from its first default value. While the fragment is resumed it listens to
 * Globals, so a later update of that list replaces the suggestions. Every text change recomputes
 * whether the input is valid, and saveAnswer copies the current text back to the item. If no item
 * is available when the view is created, the app restarts at SplashActivity instead of building
 * the field.
 */
package com.obdarex.ui.fragments.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.SplashActivity;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class AddProfessionFragment extends AddDetailsFragment implements Globals.GlobalsUpdateListener {

    /**
     * Puts the index in the arguments bundle so that it survives when the system re-creates the
     * fragment.
     */
    public static AddProfessionFragment newInstance(int index) {
        AddProfessionFragment f = new AddProfessionFragment();
        Bundle args = new Bundle();
        args.putInt("item_index", index);
        f.setArguments(args);
        return f;
    }

    private CustomEditText mEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // With no item to edit, the screen is replaced by SplashActivity and finished with a
        // zero-duration transition, so no animation shows.
        if (getItem() == null) {
            //redirect to splash
            Intent i = new Intent(getActivity(), SplashActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        } else {
            initEdit(v);
            ((App) getActivity().getApplication()).trackScreen("SignUpProfession");
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering only while resumed keeps list updates away from a paused fragment; onPause
        // removes the same listener.
        Globals.getInstance().addGlobalsUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.getInstance().removeGlobalsUpdateListener(this);
    }

    @Override
    public void onGlobalUpdate(String key, ArrayList<GlobalString> list) {
        // Updates for any other key are ignored.
        if ("profession".equals(key)) {
            updateAdapter(mEdit, list);
        }
    }

    @Override
    protected void saveAnswer() {
        // Stores the raw text as typed, including an empty string.
        getItem().setAnswer(mEdit.getText().toString());
    }

    @Override
    protected int getLayout() {
        return R.layout.frag_add_profession;
    }

    /**
     * Only emptiness is checked, so whitespace-only text such as " " counts as valid.
     */
    private boolean checkValidInput() {
        String text = mEdit.getText().toString();
        if (TextUtils.isEmpty(text))
            return false;

        return true;
    }

    private void initEdit(View v) {
        mEdit = (CustomEditText) v.findViewById(R.id.edit);
        mEdit.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        // Suggestions begin after the first typed character.
        mEdit.setThreshold(1);
        // Priority is saved answer, then first default value, then nothing; e.g. an empty answer
        // with defaults ["Teacher"] shows "Teacher" and is valid. Text is set before the watcher
        // is attached, so validity is set directly here.
        if (!TextUtils.isEmpty(getItem().getAnswer())) {
            mEdit.setText(getItem().getAnswer());
            setValidInput(true);
        } else if (getItem().getDefaultValues() != null && getItem().getDefaultValues().length > 0) {
            mEdit.setText(getItem().getDefaultValues()[0].toString());
            setValidInput(true);
        } else {
            setValidInput(false);
        }
        // The list can still be missing here; the field then has no adapter until onGlobalUpdate
        // supplies one.
        ArrayList<GlobalString> list = Globals.getInstance().getList("profession");
        if (list != null) {
            mEdit.setAdapter(createStringsAdapter(list));
        }
        StringUtils.addEditorFilter(mEdit, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789\'-_. ", 0);
        // Only afterTextChanged does work, so validity follows each edit, paste or deletion.
        mEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                setValidInput(checkValidInput());
            }
        });
        mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Logger.l("profession edit focus: " + hasFocus);
                // The isOnEditMode guard keeps onEditStart from running again when focus returns
                // during the same edit.
                if (hasFocus && !isOnEditMode()) {
                    onEditStart();
                }
            }
        });

        // Hiding the keyboard and any editor action both end editing the same way; returning true
        // consumes the action.
        mEdit.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
            @Override
            public void onKeyboardHidden() {
                onEditFinished();
                ViewUtils.hideKeyboard(mEdit);
            }
        });
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onEditFinished();
                ViewUtils.hideKeyboard(mEdit);
                return true;
            }
        });
        // Clearing focus here keeps the field from starting in edit mode when the view first
        // appears.
        mEdit.clearFocus();
    }
}
