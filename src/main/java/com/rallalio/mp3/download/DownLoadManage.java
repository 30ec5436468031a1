/*
 * Lists the download queue held in the shared QueueList.queueList map and lets the user act on one
 * entry. The list is built from the map in onCreate and rebuilt from each queue broadcast the
 * download service sends while the screen is resumed. Tapping a row opens an action dialog whose
 * choices edit the same map that the service's download loop reads, so Delete, ReSearch and
 * ReDownload take effect on its next pass.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.rallalio.mp3.download.util.Queue;
import com.rallalio.mp3.download.util.QueueList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

public class DownLoadManage extends Activity {
	/**
	 * Filled from each service broadcast; channel carries the cancel flags but is not passed to
	 * the adapter.
	 */
	private ArrayList<String> songName;
	private int titleBarHeight;
	/**
	 * Set on each row tap and read again by the dialog's handler when the user picks an action.
	 */
	private int deleteQueueId;
	private ArrayList<Integer> queueId, progress, channel, downing, error;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadmanage);

		// google ad
		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());

		try {
			getDownloadList();
		} catch (Exception e) {
		}
	}

	// Get Download List
	private void getDownloadList() {
		// With an empty map nothing is set, so rows already shown stay until the next broadcast
		// replaces them.
		if (QueueList.queueList.size() > 0) {

			Set<Integer> keysSet = QueueList.queueList.keySet();
			ArrayList<String> songNames = new ArrayList<String>();
			ArrayList<Integer> queueIds = new ArrayList<Integer>();
			ArrayList<Integer> percents = new ArrayList<Integer>();
			ArrayList<Integer> cancelFlags = new ArrayList<Integer>();
			ArrayList<Integer> downingFlags = new ArrayList<Integer>();
			ArrayList<Integer> errorFlags = new ArrayList<Integer>();


			// Builds parallel lists in which index i of each describes the same queue entry, the
			// layout DownloadAdapter expects.
			Iterator iter = keysSet.iterator();

			while (iter.hasNext()) {
				int cancelFlag, downingFlag, errorFlag;
				cancelFlag = 0;
				downingFlag = 0;
				errorFlag = 0;
				Object key = iter.next();

				Queue data = QueueList.queueList.get(key);

				songNames.add(data.getName());
				queueIds.add(data.getId());
				percents.add(data.getNowPercent());

				if (data.isCancel()) {
					cancelFlag = 1;
				}
				if (data.isDowning()) {
					downingFlag = 1;
				}
				if (data.getError()) {
					errorFlag = 1;
				}

				cancelFlags.add(cancelFlag);
				downingFlags.add(downingFlag);
				errorFlags.add(errorFlag);

			}

			ListView downloadList = (ListView) this
					.findViewById(R.id.downloadList);
			// Adapter
			if (songNames.size() > 0) {
				DownloadAdapter adapter = new DownloadAdapter(this, songNames,
						queueIds, percents, downingFlags, errorFlags);
				downloadList.setAdapter(adapter);
				downloadList.setOnItemClickListener(new ListItemClickListener());
			}
		}
	}

	// BroadcastReceiver for Service
	@Override
	protected void onResume() {
		// Registered here and removed in onPause, so broadcasts only redraw the list while the
		// screen is in front.
		try {
			IntentFilter downFilter = new IntentFilter(
					DownLoadService.HIPPO_SERVICE_IDENTIFIER);
			downServiceReceiver = new DownServiceReceiver();
			this.registerReceiver(downServiceReceiver, downFilter); // Register

		} catch (Exception e) {
			e.getStackTrace();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		try {
			this.unregisterReceiver(downServiceReceiver); // unregister
		} catch (Exception e) {
		}
		super.onPause();
	}

	// Receiver for getting from Service
	private DownServiceReceiver downServiceReceiver;

	public class DownServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				Bundle bundle = intent.getExtras();
				songName = bundle.getStringArrayList("songName");
				queueId = bundle.getIntegerArrayList("id");
				progress = bundle.getIntegerArrayList("progress");
				channel = bundle.getIntegerArrayList("channel");
				downing = bundle.getIntegerArrayList("downing");
				error = bundle.getIntegerArrayList("error");

				ListView downloadList = (ListView) DownLoadManage.this
						.findViewById(R.id.downloadList);
				// Adapter
				if (songName.size() > 0 || QueueList.queueList.size() <= 0) {
					DownloadAdapter adapter = new DownloadAdapter(
							DownLoadManage.this, songName, queueId, progress,
							downing, error);
					downloadList.setAdapter(adapter);
					downloadList
							.setOnItemClickListener(new ListItemClickListener());
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}

	}

	// ListItemClick of ListView
	class ListItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DownLoadManage.this);
			builder.setTitle("Actions");

			TextView tvQueueId = (TextView) view
					.findViewById(R.id.downloadQueueId);
			// The id comes from the row's hidden queue-id text view, filled by DownloadAdapter.
			deleteQueueId = Integer.valueOf(tvQueueId.getText().toString());
			// The item may have finished and left the queue since the rows were last refreshed, or
			// leave it while the actions are shown.
			final Queue clicked = QueueList.queueList.get(deleteQueueId);
			if (clicked == null) {
				return;
			}
			CharSequence[] items;

			// ReDownload is offered only for failed entries, since the loop skips only those.
			if (!QueueList.queueList.get(deleteQueueId).getError()) {
				items = new CharSequence[] { "Delete", "ReSearch" };
			} else {
				items = new CharSequence[] { "Delete", "ReSearch", "ReDownload" };
			}

			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						try {
							Queue delQueue = QueueList.queueList
									.get(deleteQueueId);
							if (delQueue != null) {
								// Failed or idle entries are removed at once; the entry being
								// downloaded is only flagged, and the loop then stops it, deletes
								// the partial file and removes it.
								if (delQueue.getError()) {
									QueueList.queueList.remove(deleteQueueId);
								} else {
									if (delQueue.isDowning()) {
										QueueList.queueList
												.get(deleteQueueId)
												.setCancel(true);
									} else {
										QueueList.queueList
												.remove(deleteQueueId);
									}
								}
							}
							getDownloadList();
						} catch (Exception e) {
						}
						break;
					case 1:
						Intent searchIntent = new Intent(DownLoadManage.this,
								SearchActivity.class);
						searchIntent.putExtra("songname",
								clicked.getName());
						DownLoadManage.this.startActivity(searchIntent);
						// The search screen replaces this one rather than stacking on top of it.
						DownLoadManage.this.finish();
						break;
					case 2:
						// Clearing both flags lets the loop pick this entry again on a later pass.
						QueueList.queueList.get(deleteQueueId).setError(false);
						QueueList.queueList.get(deleteQueueId)
								.setDowning(false);
						break;
					}
					dialog.cancel();
				}

			});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
}
