/*
 * Turns four parallel result lists into list rows, one row per index, and counts rows by the
 * song-name list. The constructor keeps the caller's own lists rather than copies, so each of them
 * must be at least as long as the song-name list. Each getView call inflates a new row and fills
 * its four text views.
 */
package com.rallalio.mp3.download;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalio.mp3.download.util.Util;

import java.util.ArrayList;

public class SearchListAdapter extends BaseAdapter {

	private Context myCon;
	private ArrayList<String> mySongnameArray;
	private ArrayList<String> mySingerArray;
	private ArrayList<String> myAlbumArray;
	private ArrayList<String> mySizeArray;

	public SearchListAdapter(Context con, ArrayList<String> songnameArray, ArrayList<String> singerArray,ArrayList<String> albumArray, ArrayList<String> sizeArray) {
		myCon = con;
		mySongnameArray = songnameArray;
		mySingerArray = singerArray;
		myAlbumArray = albumArray;
		mySizeArray = sizeArray;
	}

	public int getCount() {
		return mySongnameArray.size();
	}

	/**
	 * The item is simply its own position, and so is its id.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(myCon).inflate(R.layout.searchadapter, null);
		TextView tv_music = (TextView) view.findViewById(R.id.music);
		// Names longer than 24 characters are shortened by Util.bSubstring; if that throws, the
		// title view keeps whatever the layout set.
		if(mySongnameArray.get(position).length()>24){
			try{
				String musicTitle = Util.bSubstring(mySongnameArray.get(position).trim(),24);
				tv_music.setText(musicTitle);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}	
		}else{
			tv_music.setText(mySongnameArray.get(position));
		}
		TextView tv_singer = (TextView) view.findViewById(R.id.singer);
		tv_singer.setText(mySingerArray.get(position));
		TextView tv_album = (TextView) view.findViewById(R.id.album);
		tv_album.setText(myAlbumArray.get(position));
		TextView tv_size = (TextView) view.findViewById(R.id.size);
		tv_size.setText(mySizeArray.get(position));
		return view;
	}
}
