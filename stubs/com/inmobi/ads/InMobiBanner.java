// Stand-in for the InMobi ad SDK's banner, which can't be had here: a blank view that shows no ad.
package com.inmobi.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class InMobiBanner extends View {
	public InMobiBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// with no ad to show, it takes no room
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	/**
	 * This does nothing here, while the InMobi banner requests an ad.
	 */
	public void load() {
	}
}
