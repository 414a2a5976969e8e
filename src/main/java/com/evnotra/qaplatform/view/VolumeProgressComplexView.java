/*
 * Shows answered-question counts as two progress bars plus three counters, all inflated from one
 * layout in the constructor. Each setter stores a count, writes it into its text view and updates
 * the bars. The incorrect bar is driven by the sum of both counts, so after changing the correct
 * count, setIncorrectNumber must be called again to keep that bar current.
 */
package com.evnotra.qaplatform.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnotra.qaplatform.R;

public class VolumeProgressComplexView extends RelativeLayout {

	private Context mContext;
	private ProgressBar mCorrectBar;
	private ProgressBar mIncorrectBar;
	private TextView mNumCorrectTitle;
	private TextView mNumIncorrectTitle;
	private TextView mNumAllTitle;

	private int mCorrectNumber;
	private int mIncorrectNumber;
	private long mMaxNumber;

	public VolumeProgressComplexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.volume_progress_complex_layout, this);

		mCorrectBar = (ProgressBar) findViewById(R.id.progress_correct);
		mIncorrectBar = (ProgressBar) findViewById(R.id.progress_incorrect);
		mNumCorrectTitle = (TextView) findViewById(R.id.num_correct);
		mNumIncorrectTitle = (TextView) findViewById(R.id.num_incorrect);
		mNumAllTitle = (TextView) findViewById(R.id.num_all);

		// Default
		setMaxNumber(0);
		// The maximum is set first, so the zero progress values that follow fall within the bars'
		// range.
		setCorrectNumber(0);
		setIncorrectNumber(0);
	}

	/**
	 * Changes the max number of all questions number
	 * 
	 * @param number
	 *            number to set
	 */
	public void setMaxNumber(int number) {
		mMaxNumber = number;
		// Each setter checks for null in case the layout lacks a view with the expected id.
		if (mNumAllTitle != null) {
			mNumAllTitle.setText(String.format("%d", number));
		}
		if (mCorrectBar != null) {
			mCorrectBar.setMax(number);
		}
		if (mIncorrectBar != null) {
			mIncorrectBar.setMax(number);
		}
	}

	public long getMaxNumber() {
		return mMaxNumber;
	}

	/**
	 * Set the number of correctly answered questions
	 * 
	 * @param number
	 */
	public void setCorrectNumber(int number) {
		mCorrectNumber = number;
		if (mNumCorrectTitle != null) {
			mNumCorrectTitle.setText(String.format("%d", mCorrectNumber));
		}
		if (mCorrectBar != null) {
			mCorrectBar.setProgress(number);
		}

	}

	public int getCorrectNumber() {
		return mCorrectNumber;
	}

	/**
	 * Set the number of incorrectly answered questions
	 * 
	 * @param number
	 */
	public void setIncorrectNumber(int number) {
		mIncorrectNumber = number;
		if (mNumIncorrectTitle != null) {
			mNumIncorrectTitle.setText(String.format("%d", mIncorrectNumber));
		}
		if (mIncorrectBar != null) {
			// Example: max 10, correct 3 and incorrect 2 give the correct bar 3 and this bar 5, so
			// the stretch past the correct count spans the 2 wrong answers.
			mIncorrectBar.setProgress(mIncorrectNumber + mCorrectNumber);
		}
	}

	public int getIncorrectNumber() {
		return mIncorrectNumber;
	}
}
