/*
 * Same two-bar progress display as the complex view but without counter text: the constructor
 * inflates the simple layout, finds both bars and zeroes them. Counts are stored in fields and
 * pushed into the bars. The incorrect bar shows the correct plus incorrect count, so
 * setCorrectNumber alone leaves it stale until setIncorrectNumber runs again.
 */
package com.evnotra.qaplatform.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.evnotra.qaplatform.R;

public class VolumeProgressSimpleView extends RelativeLayout {

	private Context mContext;
	private ProgressBar mCorrectBar;
	private ProgressBar mIncorrectBar;

	private int mCorrectNumber;
	private int mIncorrectNumber;
	private long mMaxNumber;

	public VolumeProgressSimpleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.volume_progress_simple_layout, this);

		mCorrectBar = (ProgressBar) findViewById(R.id.progress_correct);
		mIncorrectBar = (ProgressBar) findViewById(R.id.progress_incorrect);

		// Default
		setMaxNumber(0);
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
		// Stored as a long although only int values arrive, and both bars share this maximum.
		mMaxNumber = number;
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

		if (mCorrectBar != null) {
			mCorrectBar.setProgress(mCorrectNumber);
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
		if (mIncorrectBar != null) {
			// With max 20, correct 12 and incorrect 5, this bar shows 17, ending where the
			// incorrect answers end.
			mIncorrectBar.setProgress(mIncorrectNumber + mCorrectNumber);
		}
	}

	public int getIncorrectNumber() {
		return mIncorrectNumber;
	}
}
