/*
 * Shows the logo image filling its whole area; the panel has no key handling or close path of its
 * own.
 */
package com.misarel.happyfish.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.misarel.happyfish.R;

public class SplashActivityView extends ActivityView {
	private ImageView view;

	@Override
	String getName() {
		return "Splash";
	}

	@Override
	void init(Context context) {
		view = new ImageView(context);
		view.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// CENTER_CROP scales the logo to cover the full area and trims what overflows, keeping its
		// aspect ratio.
		view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		view.setImageResource(R.drawable.logo);
	}

	@Override
	View getView() {
		return view;
	}

}
