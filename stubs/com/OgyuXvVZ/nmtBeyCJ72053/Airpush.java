/*
 * startSmartWallAd only logs under the tag Airpush, where the real SDK shows an ad.
 */
package com.OgyuXvVZ.nmtBeyCJ72053;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Airpush ad SDK, which no registry serves: it shows no ad and fetches nothing.
 */
public class Airpush {
	public Airpush(Activity activity) {
	}

	public void startSmartWallAd() {
		Log.i("Airpush", "stand-in: startSmartWallAd");
	}
}
