/*
 * Home screen that loads a banner ad, restores and saves one checkbox setting, and opens the
 * search screen, the library screen or the store page from three buttons. The checkbox state is
 * held both in the static MusicVariable.RECEIVER and in a private preferences file under the key
 * status, and every change updates both together. Back goes to the device home screen instead of
 * finishing this activity.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.rallalio.mp3.download.util.MusicVariable;

public class StartActivity extends Activity {
	private SharedPreferences preference;
	private Button btnSearch;
	private Button btnPingji;
	private Button btnLibrary;
	private CheckBox receive;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		AdView adView = (AdView) findViewById(R.id.adView);
		adView.loadAd(new AdRequest());
		
		btnSearch = (Button) findViewById(R.id.btnSearch);
		btnPingji = (Button) findViewById(R.id.btnPingji);
		btnLibrary = (Button) findViewById(R.id.btnLibrary);
		receive = (CheckBox)findViewById(R.id.receive);
		preference = getSharedPreferences(
				"com.rallalio.mp3.download.headsetControl", Context.MODE_PRIVATE);
		// An unset preference defaults to true, so on first launch the checkbox starts checked.
		MusicVariable.RECEIVER = preference.getBoolean("status", true);
		if (MusicVariable.RECEIVER) {
			receive.setChecked(true);
		} else {
			receive.setChecked(false);
		}
		receive.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preference = getSharedPreferences(
						"com.rallalio.mp3.download.headsetControl",
						Context.MODE_PRIVATE);
				// commit writes synchronously, so the stored value matches the static before the
				// callback returns.
				Editor edit = preference.edit();
				if (isChecked) {
					MusicVariable.RECEIVER = true;
					
				} else {
					MusicVariable.RECEIVER = false;
				
				}
				edit.putBoolean("status", MusicVariable.RECEIVER);
				edit.commit();

				
			}
			
		});
		
		
		btnSearch_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens search without extras, so SearchActivity waits for a keyword instead of
				// searching at once.
				Intent intentList = new Intent();
				intentList.setClass(StartActivity.this, SearchActivity.class);
				startActivity(intentList);
			}
		};
		btnSearch.setOnClickListener(btnSearch_listener);
		
		btnPingji_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens this package's store page through the market scheme; without an app that
				// handles market links, the tap opens nothing.
				String url = "market://details?id=com.rallalio.mp3.download";
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW,uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
				}
			}};
		btnPingji.setOnClickListener(btnPingji_listener);
		
		btnLibrary_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentList = new Intent();
				intentList.setClass(StartActivity.this, MusicListActivity.class);
				startActivity(intentList);
			}};
		btnLibrary.setOnClickListener(btnLibrary_listener);
		
	}

	/**
	 * Null until onCreate builds each listener and attaches it to its button.
	 */
	private View.OnClickListener btnSearch_listener = null;
	private View.OnClickListener btnPingji_listener = null;
	private View.OnClickListener btnLibrary_listener = null;

	@Override
	public void onBackPressed() { 
		// Launches the home screen in place of the default back handling, so this activity is not
		// finished and stays in its task.
		Intent home = new Intent(Intent.ACTION_MAIN); 
		home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		home.addCategory(Intent.CATEGORY_HOME); 
		startActivity(home); 
		}  

}
