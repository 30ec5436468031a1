package com.rallalio.mp3.download;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows one row per queue entry from parallel lists, where index i of each list describes the same
 * entry. getCount uses the song-name list alone, so every other list must be at least as long.
 * Each call to getView inflates a fresh row and fills its name, percent, progress bar and hidden
 * queue id, and it changes the icon and text for idle or failed entries.
 */
public class DownloadAdapter extends BaseAdapter {
	private Context myCon;
	private ArrayList<String> mySongName;
	private ArrayList<Integer> myProgress, myQueueId, myDowning, myError;

	public DownloadAdapter(Context con, ArrayList<String> songName,
			ArrayList<Integer> queueId, ArrayList<Integer> progress,
			ArrayList<Integer> downing, ArrayList<Integer> error) {
		myCon = con;
		mySongName = songName;
		myQueueId = queueId;
		myProgress = progress;
		myError = error;
		myDowning = downing;
	}

	@Override
	public int getCount() {

		return mySongName.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listView = LayoutInflater.from(myCon).inflate(
				R.layout.downloadprogress, null);
		
		
		    // A flag of 0 marks an entry that is not downloading, and it gets the idle icon.
		    if(myDowning.get(position)==0){
				ImageView img= (ImageView) listView.findViewById(R.id.downloadImg);
				
				img.setImageResource(android.R.drawable.presence_away);						
			}
           
		
		TextView downQueueId = (TextView) listView
				.findViewById(R.id.downloadQueueId);
		// The manage screen's click listener reads this id to find the entry in the queue map.
		downQueueId.setText(myQueueId.get(position).toString());
		TextView downName = (TextView) listView
				.findViewById(R.id.downloadText);
		downName.setText(mySongName.get(position));
		downName.setTextColor(Color.WHITE);
		TextView percetText = (TextView) listView
				.findViewById(R.id.percetText);
		percetText.setText(myProgress.get(position) + "%");
		ProgressBar progress = (ProgressBar) listView
				.findViewById(R.id.downloadProgress);
		progress.setProgress(myProgress.get(position));
		// A failed entry replaces the percent text and the icon, so the row shows the warning even
		// though the percent is set above.
		if (myError.get(position) == 1) {
			ImageView img= (ImageView) listView.findViewById(R.id.downloadImg);
			
				img.setImageResource(android.R.drawable.stat_sys_warning);						
			percetText.setText("File not found");
			percetText.setTextColor(Color.RED);
			
		}
		
		return listView;
	}
}
