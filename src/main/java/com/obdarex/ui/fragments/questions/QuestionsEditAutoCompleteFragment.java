/*
 * Edits a question whose answer comes from a global string list, with autocomplete on the main
 * answer editor and on three extra editors that hold wrong answers drawn from the same list.
 * onViewCreated reads the list name from validator 0 and uses the cached list from Globals when it
 * is present; otherwise it calls prepareValues. onPrepareValuesDone then attaches adapters and
 * builds the wrong-answer editors in mEditors, so those editors exist only after it runs.
 * Committing a valid main answer, by losing focus or picking from the dropdown, draws three random
 * wrong answers from the remaining values. Picker buttons open a list dialog, and mCurrEditDialog
 * and mCurrDialogValues carry the target editor and its list from the button click to the dialog's
 * item click.
 */
package com.obdarex.ui.fragments.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.AnswerValidation;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.api.methods.GetGlobals;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.SafeOnItemClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;

public class QuestionsEditAutoCompleteFragment extends QuestionsEditBaseFragment
{
	/**
	 * The picker flag is kept only in the arguments bundle, which initPicker reads back through
	 * getArguments.
	 */
	private static final String ARG_ENABLE_PICKER = "enable_picker";

    /**
     * Cast to CustomEditText in several places, so the layout's edit view must be a
     * CustomEditText.
     */
    private AutoCompleteTextView mValue;
	/**
	 * Keyed by the row container ids answer_1 to answer_3, and null until onPrepareValuesDone has
	 * run.
	 */
	private HashMap<Integer, CustomEditText> mEditors;
	/**
	 * The answer for which wrong answers were last generated, so committing the same value again
	 * keeps the current wrong answers.
	 */
	private String mLastAnswerEntered;
	/**
	 * Full list of allowed answers, either the cached global list or the loaded result, and
	 * possibly null if neither is available.
	 */
	private ArrayList<GlobalString> mAnswerValues;

	/**
	 * Set on each picker click and read back by the dialog's item listener, so the dialog index
	 * `which` maps into the same list the items were built from.
	 */
	private ArrayList<GlobalString> mCurrDialogValues;
	private AutoCompleteTextView mCurrEditDialog;
	private String mDialogTitle;


	public static QuestionsEditAutoCompleteFragment newInstance(QuestionsCategory gc, Question q, QuestionData qd, boolean enablePicker)
	{
		QuestionsEditAutoCompleteFragment fragment = new QuestionsEditAutoCompleteFragment(gc, q, qd, enablePicker);
		Bundle args = new Bundle();
		args.putBoolean(ARG_ENABLE_PICKER, enablePicker);
		fragment.setArguments(args);
		return fragment;
	}


	public QuestionsEditAutoCompleteFragment(QuestionsCategory gc, Question q, QuestionData qd, boolean enablePicker) 
	{
		super(gc, q, qd);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(getLayout(),  container, false);
	
		//	question editor
		//
		mValue = initEditor(view, R.id.value_container, getAnswer(), getHint());
		mValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		mValue.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					CustomEditText edit = (CustomEditText)v;
					onAnswerChanged(edit);
				}
			}
		});
		
		// findViewById returns the view itself when its id matches, so passing picker_btn directly
		// works like passing a row container.
		initPicker(view.findViewById(R.id.picker_btn));

		//	false answers V
		//
		initPicker(view.findViewById(R.id.answer_1));
		initPicker(view.findViewById(R.id.answer_2));
		initPicker(view.findViewById(R.id.answer_3));

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		//	prepare list
		AnswerValidation av = getData().getAnswerValidator(0);
		// Only the first semicolon-separated field names the list, so a validator value of
		// "colors;x" uses the list "colors".
		String[] gloablListValues = av.getValue().split(";");
		String globalList = gloablListValues[0];

		mAnswerValues = Globals.getInstance().getList(globalList);

		// A missing or empty cached list triggers loading; otherwise the adapters are built now,
		// and the null result tells onPrepareValuesDone to keep the cached list.
		if (mAnswerValues == null || mAnswerValues.isEmpty())
		{
			prepareValues(globalList);		
		}
		else
		{
			onPrepareValuesDone(view, null); 
		}
		
		// With no answer yet, the wrong-answer rows stay hidden until a valid answer is committed.
		if (TextUtils.isEmpty(getAnswer()))
		{
			showFalseAnswers(false);
		}

		mDialogTitle = getData().getTitle();
	}

	@Override
	public boolean onBackPressed() 
	{
		ViewUtils.hideKeyboard(mValue);
		return super.onBackPressed();
	}

	/**
	 * Returning false makes isValidAnswer accept only values present in mAnswerValues.
	 */
	protected boolean allowFreeText()
	{
		return true;
	}

	//	virtual
	protected ArrayList<GlobalString> getAnswers()
	{
		return mAnswerValues;
	}
	
	@Override
	protected boolean preSave() 
	{
		// The text is stored even when invalid, and the return value reports whether it passed
		// validation.
		setAnswer(mValue.getText().toString());

		return isValidAnswer((CustomEditText)mValue, mValue.getText().toString());
	}

	protected int getLayout()
	{
		return R.layout.frag_question_edit_open_list;
	}
	
	protected void setAnswer(String answer)
	{
		getData().setAnswer(answer);
	}
	
	protected String getHint()
	{
		return getData().getHint();
	}

	//	virtual
	protected CustomEditText getFalseEditor(int index)
	{
		// Only indexes 0 to 2 are valid; any other index throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.answer_1, R.id.answer_2, R.id.answer_3}; //-V218
		
		return mEditors.get(ids[index]);
	}

	/**
	 * Finds the edit view inside the row container and configures it. The editor and its clear
	 * button are linked through their tags: the editor's tag is the clear button and the clear
	 * button's tag is the editor.
	 */
	protected CustomEditText initEditor(View view, int id, String defValue, String hint)
	{
		final View editLine = view.findViewById(id);
		final CustomEditText editor = (CustomEditText)editLine.findViewById(R.id.edit);
		editor.setText(defValue);
		editor.setSingleLine();
		editor.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editor.setHint(hint);
		editor.setThreshold(1);		//	1 char is needed for autocomplete
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() 
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus) 
			{
				if (!hasFocus)
				{
					CustomEditText edit = (CustomEditText)v;
					String value = edit.getText().toString();
					markEditError(edit, !isValidAnswer((CustomEditText)v, value));
				}
			}
		});

		editor.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) 
			{
				// Relies on the editor's tag set at the end of initEditor; the initial setText
				// runs before this watcher is added, so it does not reach this code.
				View clear = (View)editor.getTag();
				clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){}

			@Override
			public void afterTextChanged(Editable s){}
		});
		editor.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				// Clearing focus fires the focus listener, which validates or commits the value;
				// returning false leaves the default Done handling in place.
				editor.clearFocus();
				return false;
			}
		});

		// Validator 5 is optional; when it is present, its value configures an input filter on the
		// editor.
		AnswerValidation av = getData().getAnswerValidator(5);
		if (av != null)
		{
			StringUtils.addEditorFilter(editor, av.getValue(), 0);
		}
		
		//	clear (x) button
		//
		View clear = editLine.findViewById(R.id.clear);
		clear.setTag(editor);
		// For wrong-answer rows, onPrepareValuesDone replaces this listener, so this one, which
		// clears the main answer, stays only on the main editor.
		clear.setOnClickListener(new SafeOnClickListener()	
		{
			@Override
			public void handleOnClick(View v) 
			{
				v.setVisibility(View.GONE);
				((EditText)v.getTag()).setText("");
				setAnswer("");
				showFalseAnswers(false);
			}
		});
		if (TextUtils.isEmpty(defValue))
		{
			clear.setVisibility(View.GONE);
		}
		editor.setTag(clear);

		return editor;
	}
	
	/**
	 * Removing each pick from the options keeps the three values distinct. With 5 options the
	 * first index is floor(random*5), in the range 0 to 4, and the next draw uses 4; this needs at
	 * least three options.
	 */
	protected void createFalseAnswers()
	{
		ArrayList<GlobalString> possibleAnswers = getWrongAnswerOptions();
		
		int[] ids = {R.id.answer_1, R.id.answer_2, R.id.answer_3}; //-V218
		GlobalString[] values =
		{
			possibleAnswers.remove((int)(Math.random() * possibleAnswers.size())),
			possibleAnswers.remove((int)(Math.random() * possibleAnswers.size())),
			possibleAnswers.remove((int)(Math.random() * possibleAnswers.size()))
		};
		
		for (int i = 0; i < ids.length; i++)
		{
			CustomEditText editor = mEditors.get(ids[i]);
		
			//	set value
			editor.setText(values[i].toString());
			// By this point the three picks have been removed, so each dropdown offers only the
			// options left over.
			editor.setAdapter(createStringsAdapter(possibleAnswers));
			
			setWrongAnswer(i, values[i].toString());
			
			markEditError(editor, false);
		}		
	}

	
	protected ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings)
	{
		// A null list gives an adapter with no entries.
		GlobalString[] array = new GlobalString[0];
		if (strings != null)
		{
			array = new GlobalString[strings.size()];
			strings.toArray(array);
		}
		
		return new ArrayAdapter<GlobalString>(getActivity(), android.R.layout.simple_dropdown_item_1line, array);		
	}
	
	@Override
	protected void onEditWrongAnswer(View v) 
	{
		//	nop. Answers are assigned by select in autocomplete
	}
	
	protected void onAnswerChanged(CustomEditText edit)
	{
		String value = edit.getText().toString();
		
		if (!isValidAnswer(edit, value))
		{
			markEditError(edit, true);
		}
		else
		{
			markEditError(edit, false);
			setAnswer(value);
			
			//	create false answers
			if (mLastAnswerEntered == null || !mLastAnswerEntered.equals(value))
			{
				mLastAnswerEntered = value;
				createFalseAnswers();	
			}
			
			showFalseAnswers(true);
		}
	}
	
	protected boolean isValidAnswer(CustomEditText edit, String answer)
	{
		// Empty text is never valid. With free text allowed, any non-empty text passes; otherwise
		// the text must equal a list value exactly, including case.
		boolean retVal = !answer.isEmpty();
		
		if (retVal && !allowFreeText() && mAnswerValues != null)
		{
			boolean foundInAdapter = false;
			for (int i = 0; !foundInAdapter && i < mAnswerValues.size(); i++)
			{
				GlobalString gs = mAnswerValues.get(i);
				if (gs.getValue().equals(answer))
				{
					foundInAdapter = true;
				}
			}
			
			retVal = foundInAdapter;
		}
		
		return retVal;
	}

	
	protected ArrayList<GlobalString> getWrongAnswerOptions()
	{
		// Excludes the current answer and the already chosen wrong answers, both compared without
		// regard to case, so a wrong answer "red" removes the option "Red".
		String selectedValue = getAnswer();
		
		//	preapare list of possible wrong answers
		ArrayList<GlobalString> options = new ArrayList<GlobalString>();
		for (int i = 0; i < mAnswerValues.size(); i++)
		{
			GlobalString gs = mAnswerValues.get(i);
			if (!gs.getValue().equalsIgnoreCase(selectedValue))
			{
				options.add(gs);	
			}
			else
			{
				Logger.l("remove possible value: " + gs.toString());
			}
		}
		
		//	remove wrong answer options
		String[] wrongsAnswers = getData().getWrongAnswers();
		// Removing through the iterator avoids a ConcurrentModificationException while scanning.
		ListIterator<GlobalString> iter = options.listIterator();
		while (iter.hasNext()) 
		{
			GlobalString value = iter.next();
			boolean exists = false;
			for (int j = 0; !exists && j < wrongsAnswers.length; j++)
			{
				if (wrongsAnswers[j] != null)
				{
					exists = wrongsAnswers[j].equalsIgnoreCase(value.toString());
				}
			}
			
			if (exists)
			{
				Logger.l("remove possible value: " + value.toString());
				iter.remove();
			}
		}
		
		return options;
	}
	
	@Override
	protected void onPrepareValuesDone(View view, GetGlobals.GlobalsStringsResult result) 
	{
		// A null result means the cached list in mAnswerValues is kept.
		if (result != null)
			mAnswerValues = result.mStrings;
		
		mValue.setAdapter(createStringsAdapter(mAnswerValues));								//	add auto complete values to main value edit
		mValue.setOnItemClickListener(new SafeOnItemClickListener() 
		{
			@Override
			public void handleOnClick(AdapterView<?> parent, View itemView, int position, long id) 
			{
				onAnswerChanged((CustomEditText)mValue);
			}
		});
		
		//	false answers V
		//
		mEditors = new HashMap<Integer, CustomEditText>();

		//	init false answers values
		mEditors.put(R.id.answer_1, initEditor(view, R.id.answer_1, getData().getWrongAnswers()[0], getData().getWrongHint()));		
		// getWrongAnswers must return at least three entries, one per row.
		mEditors.put(R.id.answer_2, initEditor(view, R.id.answer_2, getData().getWrongAnswers()[1], getData().getWrongHint()));
		mEditors.put(R.id.answer_3, initEditor(view, R.id.answer_3, getData().getWrongAnswers()[2], getData().getWrongHint()));
		
		//	init editor listeners
		int[] ids = {R.id.answer_1, R.id.answer_2, R.id.answer_3}; //-V218
		for (int i = 0; i < ids.length; i++)
		{
			CustomEditText editor = mEditors.get(ids[i]);
			// Replaces initEditor's focus listener. On gaining focus, the adapter is rebuilt so
			// suggestions exclude the current answer and the wrong answers chosen so far.
			editor.setOnFocusChangeListener(new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					if (hasFocus)
					{
						ArrayList<GlobalString> possibleAnswers = getWrongAnswerOptions();
						((CustomEditText)v).setAdapter(createStringsAdapter(possibleAnswers));
					}
					else
					{
						CustomEditText edit = (CustomEditText)v;
						String value = edit.getText().toString();
						
						markEditError(edit, !isValidAnswer((CustomEditText)v, value));	
					}
				}
			});
			editor.setOnItemClickListener(new AnswerOnItemClickListener(i));
			
			//	clear click
			View clear = ((View)editor.getParent()).findViewById(R.id.clear);
			clear.setOnClickListener(new AnswerClearOnClickListener(i));
		}
	}
	
	private void initPicker(View view)
	{
		View picker = view.findViewById(R.id.picker_btn);
		if (picker != null)
		{
			picker.setOnClickListener(new SafeOnClickListener() 
			{
				@Override
				public void handleOnClick(View v) 
				{
					View parent = (View)v.getParent();
					mCurrEditDialog = (AutoCompleteTextView)parent.findViewById(R.id.edit);
					// The main editor offers the whole list; a wrong-answer row offers only the
					// filtered options.
					mCurrDialogValues = mAnswerValues;
					if (mCurrEditDialog != mValue)
					{
						mCurrDialogValues = getWrongAnswerOptions();
					}

					Dialog dialog = createDialog(mCurrDialogValues, mDialogTitle); 
					if (dialog != null)	
						dialog.show();
				}
			});

			if (getArguments().getBoolean(ARG_ENABLE_PICKER))
			{
				enablePicker(picker);
			}
			else
			{
				picker.setVisibility(View.GONE);
			}
		}
		
	}

	private void enablePicker(View picker)
	{
		picker.setVisibility(View.VISIBLE);
		// 10 dp of padding on every side of the button, plus left padding on its container, when
		// the picker is shown.
		int pad = ViewUtils.dipToPixels(getActivity(), 10);
		picker.setPadding(pad, pad, pad, pad);
		View container = (View)picker.getParent();
		container.setPadding(pad, 0, 0, 0);
	}

	private Dialog createDialog(ArrayList<GlobalString> values, String title)
	{
		//	create items
		//
		String[] items = new String[values.size()]; 
		for (int i = 0; i < values.size(); i++)
		{
			items[i] = values.get(i).getValue();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setItems(items, new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				String answer = mCurrDialogValues.get(which).toString();
				// Choosing for the main editor sets the answer and reshuffles the wrong answers;
				// any other editor sets only its own wrong-answer slot.
				if (mCurrEditDialog == mValue)
				{
					getData().setAnswer(answer);
					mCurrEditDialog.setText(answer);
					
					updateWrongAnswers();
					showFalseAnswers(true);
					markEditError(mCurrEditDialog, false);
				}
				else
				{
					View parent = (View)mCurrEditDialog.getParent();
					// The slot comes from the container id; answer_1 or any unmatched id falls
					// back to slot 0.
					int index = 0;
					if (R.id.answer_2 == parent.getId())
						index = 1;
					else if (R.id.answer_3 == parent.getId())
						index = 2;
					
					getData().setWrongAnswer(index, answer);
					setWrongAnswer(index, answer);
				}

				mCurrEditDialog.dismissDropDown();
			}
		});

		return builder.create();
	}

	private void updateWrongAnswers()
	{
		// Takes every value that differs from the answer, ignoring case, then shuffles and keeps
		// the first three; this needs at least three such values.
		String answer = mValue.getText().toString();
		
		//	get all possible answers
		ArrayList<GlobalString> all = new ArrayList<GlobalString>();
		for (int i = 0; i < mAnswerValues.size(); i++)
		{
			GlobalString option = mAnswerValues.get(i);
			if (!answer.equalsIgnoreCase(option.getValue()))
			{
				all.add(option);	
			}
		}
		
		//	use only 3 first
		Collections.shuffle(all);
		for (int i = 0; i < 3; i++)
		{
			setWrongAnswer(i, all.get(i).getValue());
		}
	}

	/**
	 * Stores the slot index so a dropdown pick writes the chosen entry into that wrong-answer
	 * slot.
	 */
	private class AnswerOnItemClickListener extends SafeOnItemClickListener
	{
		private int mIndex;
		public AnswerOnItemClickListener(int index)
		{
			mIndex = index;
		}
		@Override
		public void handleOnClick(AdapterView<?> parent, View itemView, int position, long id) 
		{
			GlobalString value = (GlobalString)parent.getItemAtPosition(position);
		
			setWrongAnswer(mIndex, value.toString());
		}
	}
	
	/**
	 * The button's tag is the editor set in initEditor, so clearing empties that editor's text and
	 * its wrong-answer slot.
	 */
	private class AnswerClearOnClickListener extends SafeOnClickListener
	{
		private int mIndex;
		public AnswerClearOnClickListener(int index)
		{
			mIndex = index;
		}
		@Override
		public void handleOnClick(View v) 
		{
			v.setVisibility(View.GONE);
			((EditText)v.getTag()).setText("");
			setWrongAnswer(mIndex, "");
		}
	}
}
