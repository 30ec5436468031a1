/*
 * Lists the titles of the phone's songs and, on a tap, starts the music service with every song id
 * and the tapped position. The shared MusicVariable arrays are cleared and refilled by
 * RemoteControlReceiver.setListData on every create. When setListData leaves TITLES null, onCreate
 * returns before any adapter or click handler is set.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.rallalio.mp3.download.util.Globals;
import com.rallalio.mp3.download.util.MusicVariable;

/**
 * The phone's music library: lists its songs' titles, and a tap plays one through the music
 * service. An empty library shows the empty dialog.
 */
public class MusicListActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		// Scanned anew, so songs that are gone are not listed.
		MusicVariable.IDS = null;
		MusicVariable.TITLES = null;
		RemoteControlReceiver.setListData(this);
		// A null TITLES after setListData means the list gets no adapter and taps do nothing.
		if (MusicVariable.TITLES == null) {
			return;
		}
		ListView songsList = (ListView) findViewById(R.id.songsList);
		songsList.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, MusicVariable.TITLES));
		songsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(Globals.MUSIC_SERVICE);
				intent.setPackage(getPackageName());
				// The service reads ids[position], where position indexes TITLES, so IDS and
				// TITLES must hold the same songs in the same order.
				intent.putExtra("_ids", MusicVariable.IDS);
				intent.putExtra("position", position);
				intent.putExtra("op", Globals.MUSIC_PLAY);
				startService(intent);
			}
		});
	}
}
