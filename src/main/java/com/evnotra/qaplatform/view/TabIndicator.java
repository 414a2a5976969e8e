/*
 * Tab header view whose two public constructors first inflate the tab layout into the view itself
 * through the private constructor. They then set the title view found in that layout, from either
 * a string or a string resource.
 */
package com.evnotra.qaplatform.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evnotra.qaplatform.R;

public class TabIndicator extends RelativeLayout {

	public TabIndicator(Context context, String title) {
		this(context);

		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(title);
	}

	public TabIndicator(Context context, int titleResourceId) {
		this(context);

		TextView titleTextView = (TextView) findViewById(R.id.title);
		titleTextView.setText(titleResourceId);
	}

	private TabIndicator(Context context) {
		super(context, null);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children, which is what lets the public
		// constructors find R.id.title.
		inflater.inflate(R.layout.tab_indicator_layout, this);
	}

	@Override
	public void setSelected(boolean selected) {
		// Selection is shown only by swapping the image between the selected and normal drawables.
		ImageView imageView = (ImageView) findViewById(R.id.image);
		int drawableId = selected ? R.drawable.tab_indicator_drawable_selected
				: R.drawable.tab_indicator_drawable;
		imageView.setImageResource(drawableId);
	}
}
