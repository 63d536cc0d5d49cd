/*
 * A compound text field that inflates a layout holding an EditText and two hint labels, then wires
 * them together. The attribute constructors read the input type and the two hint strings first;
 * init then builds the views and applies those values, so initAttributes must run before init. The
 * left label darkens while the field has focus. Both labels hide once the field holds any text and
 * come back when it is emptied.
 */
package com.fenvotec.space.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvotec.space.android.R;

public class SpaceEditText extends LinearLayout {

	private static final int FOCUSED_COLOR = Color.parseColor("#000000");
	private static final int UNFOCUSED_COLOR = Color.parseColor("#A9A9A9");

	private EditText mEditText;
	private TextView mLeftTextHint;
	private TextView mRightTextHint;

	private int mInputType = InputType.TYPE_CLASS_TEXT;
	private String mLeftHintString = "";
	private String mRightHintString = "";

	/**
	 * Only the left label reacts to focus; the right one keeps the color set in the layout.
	 */
	private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mLeftTextHint.setTextColor(FOCUSED_COLOR);
			} else {
				mLeftTextHint.setTextColor(UNFOCUSED_COLOR);
			}
		}
	};

	// remove texthint if user enters something
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The length check covers deletions that leave text behind, where count is 0. For
			// example, deleting one of three characters gives count 0 and length 2, so the labels
			// stay hidden.
			if ((count > 0) || (s.length() > 0)) {
				mLeftTextHint.setVisibility(View.GONE);
				mRightTextHint.setVisibility(View.GONE);
			} else {
				mLeftTextHint.setVisibility(View.VISIBLE);
				mRightTextHint.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};

	/**
	 * Built from code without attributes, both hints stay empty and the input type stays plain
	 * text.
	 */
	public SpaceEditText(Context context) {
		super(context);
		init();
	}

	public SpaceEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
		init();
	}

	public SpaceEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
		init();
	}

	public void initAttributes(AttributeSet attrs) {
		TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.SpaceEditText, 0, 0);
		try {
			mInputType = ta.getInteger(R.styleable.SpaceEditText_android_inputType, InputType.TYPE_CLASS_TEXT);
			// getString returns null when the attribute is absent, and setText in init then shows
			// no text.
			mLeftHintString = ta.getString(R.styleable.SpaceEditText_edit_text_left_hint);
			mRightHintString = ta.getString(R.styleable.SpaceEditText_edit_text_right_hint);
		} finally {
			ta.recycle();
		}
	}

	public void init() {
		setLayoutParams(new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
		// Attaches the inflated layout under this LinearLayout, so the lookups below find its
		// children.
		inflate(getContext(), R.layout.widget_space_edit_text, this);

		mEditText = (EditText) findViewById(R.id.edit_text);
		mLeftTextHint = (TextView) findViewById(R.id.left_text_hint);
		mRightTextHint = (TextView) findViewById(R.id.right_text_hint);

		mLeftTextHint.setText(mLeftHintString);
		mRightTextHint.setText(mRightHintString);
		mEditText.setInputType(mInputType);
		mEditText.setOnFocusChangeListener(mOnFocusChangeListener);
		mEditText.addTextChangedListener(mTextWatcher);
	}

	/**
	 * Reads the live text; mEditText is set by init, which every constructor calls.
	 */
	public String getEditTextString() {
		return mEditText.getEditableText().toString();
	}

}
