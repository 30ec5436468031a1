/*
 * loadAd only logs under the tag AdView, where the real banner requests and shows an ad.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner, which no registry serves: an empty view that layouts can hold.
 * It takes no room, shows no ad and fetches nothing.
 */
public class AdView extends FrameLayout {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.i("AdView", "stand-in: loadAd");
	}
}
