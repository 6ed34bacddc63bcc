/*
 * Shows the relationship status as a text label that opens and closes a dropdown list filled from
 * the "relationship_status" global list. Tapping the label toggles the list and flips the arrow
 * icon; choosing an entry copies it into the label and collapses the list. A saved answer is
 * restored either as an id looked up in that global list or as literal text, and is "Single" when
 * empty. saveAnswer writes the label's text back to the item. While resumed, the fragment listens
 * to Globals so that a refreshed list rebuilds the adapter.
 */
package com.obdarex.ui.fragments.signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.api.data.GlobalString;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

public class AddRelationshipFragment extends AddDetailsFragment implements Globals.GlobalsUpdateListener {

    public static AddRelationshipFragment newInstance(int index) {
        AddRelationshipFragment f = new AddRelationshipFragment();
        Bundle args = new Bundle();
        args.putInt("item_index", index);
        f.setArguments(args);
        return f;
    }

    private TextView mSelected;
    private ImageView mArrow;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        initEdit(v);
        ((App) getActivity().getApplication()).trackScreen("SignUpRelationship");
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Globals.getInstance().addGlobalsUpdateListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Globals.getInstance().removeGlobalsUpdateListener(this);
    }

    @Override
    public void onGlobalUpdate(String key, ArrayList<GlobalString> list) {
        if ("relationship_status".equals(key)) {
            // Null or empty updates are ignored, so the entries already shown are kept.
            if (list != null && !list.isEmpty()) {
                updateList(list);
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.frag_add_relationship;
    }

    @Override
    protected void saveAnswer() {
        // Saving before the view exists leaves the item's answer unchanged.
        if (mSelected != null)
            getItem().setAnswer(mSelected.getText().toString());
    }

    private void initEdit(View v) {
        mArrow = (ImageView) v.findViewById(R.id.dropdown_arrow);
        mSelected = (TextView) v.findViewById(R.id.text);
        mSelected.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        // This listener reads mListView only when clicked, and by then the field has been assigned
        // a few lines below.
        mSelected.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (mListView.getVisibility() == View.VISIBLE) {
                    mListView.setVisibility(View.GONE);
                    mArrow.setImageResource(R.drawable.dropdown_arrow_gray);
                } else {
                    mListView.setVisibility(View.VISIBLE);
                    // Opening the list scrolls it back to its first entry.
                    mListView.setSelectionAfterHeaderView();
                    mArrow.setImageResource(R.drawable.dropdown_arrow_up_gray);
                }
            }
        });
        mListView = (ListView) v.findViewById(R.id.items);
        ArrayList<GlobalString> list = Globals.getInstance().getList("relationship_status");
        if (list != null && !list.isEmpty()) {
            updateList(list);
        }
        // The list always starts collapsed, whatever was loaded into it.
        mListView.setVisibility(View.GONE);

        String answer = getItem().getAnswer();
        if (!TextUtils.isEmpty(answer)) {
            // A numeric answer such as "3" is shown as the value of entry id 3; non-numeric text
            // such as "Married" throws, and the catch also covers any failure of the lookup, so
            // the raw answer is shown.
            try {
                int index = Integer.parseInt(answer);
                mSelected.setText(Globals.getInstance().getListItemById("relationship_status", index).getValue());
            } catch (Exception e) {
                mSelected.setText(answer);
            }
        } else {
            mSelected.setText("Single");
        }
        // The label always holds some value, so the input is always valid.
        setValidInput(true);
    }

    private void updateList(ArrayList<GlobalString> list) {
        // Each call builds a new adapter and click listener from a copy of the list, replacing the
        // previous ones.
        GlobalString[] strings = new GlobalString[list.size()];
        list.toArray(strings);
        ArrayAdapter<GlobalString> adapter = new ArrayAdapter<GlobalString>(getActivity(), R.layout.list_item_dropdown, strings);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new SafeOnItemClickListener() {
            @Override
            public void handleOnClick(AdapterView<?> adapterView, View view, int position, long id) {
                GlobalString gStr = (GlobalString) adapterView.getItemAtPosition(position);
                // The label takes the entry's toString text, so saveAnswer stores display text,
                // not an id, and restoring it later takes the literal-text path.
                mSelected.setText(gStr.toString());
                mListView.setVisibility(View.GONE);
                mArrow.setImageResource(R.drawable.dropdown_arrow_gray);
            }
        });
    }
}
