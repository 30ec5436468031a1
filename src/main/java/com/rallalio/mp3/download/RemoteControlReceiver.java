/*
 * Handles headset and media-button broadcasts and turns them into commands for the app's music
 * service. When headset control is enabled, it consumes the broadcast and loads the song list from
 * the media store if it is not loaded yet. Key-down events for the hook, next and previous keys
 * then become service intents that carry the id list, the current position and an op code. All of
 * this state lives in static MusicVariable fields shared with the rest of the app, so the list and
 * position read here depend on what other code last wrote.
 */
package com.rallalio.mp3.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Media;
import android.view.KeyEvent;
import android.widget.Toast;

import com.rallalio.mp3.download.util.Globals;
import com.rallalio.mp3.download.util.MusicVariable;
import com.rallalio.mp3.download.util.Util;

public class RemoteControlReceiver extends BroadcastReceiver {

	private static final String MUSIC_CONTROL = "com.rallalio.mp3.download.headsetControl";
	private static final String MUSIC_SERVICE = "com.rallalio.mp3.download.MUSIC_SERVICE";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {

			// 得到share中的状态来判断是否开启耳机控制
			SharedPreferences preferences = context.getSharedPreferences(
					MUSIC_CONTROL, Context.MODE_PRIVATE);
			// The preference defaults to true, so headset control stays on until something stores
			// false under "status"; it is re-read on every broadcast.
			MusicVariable.RECEIVER = preferences.getBoolean("status", true);

			// 判断是否是耳机控制 == true
			if (MusicVariable.RECEIVER) {
				// abortBroadcast only affects ordered broadcasts; here it keeps lower-priority
				// receivers from also acting on the same key.
				abortBroadcast(); // 终止广播

				// 如果mp3资源为空,则扫描存储器,初始化mp3资源
				if (MusicVariable.IDS == null) {
					setListData(context);
				}

				// 如果扫描存储器后,获得的mp3资源依旧是空,则提示音乐库为空
				if (MusicVariable.IDS == null) {
					Toast.makeText(context, "Music library is empty!",
							Toast.LENGTH_LONG).show();
				} else if (MusicVariable.IDS != null) {

					KeyEvent event = (KeyEvent) intent
							.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					int keyCode = event.getKeyCode();
					// A press arrives as a down event and an up event, so acting only on down runs
					// each command once per press.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
						case KeyEvent.KEYCODE_HEADSETHOOK: // 播放/暂停按钮的处理
							Intent playPauseIntent = new Intent(MUSIC_SERVICE);
							// Binding the action-string intent to this package makes it explicit,
							// which recent Android requires for starting services.
							playPauseIntent.setPackage(context.getPackageName());
							playPauseIntent.putExtra("_ids", MusicVariable.IDS);
							playPauseIntent.putExtra("position", MusicVariable.POSITION);
							// MUSIC_PLAY is sent unless FLAG is STATE_PLAY or CALLIN is set;
							// otherwise MUSIC_PAUSE goes out with stop set to true.
							if (MusicVariable.FLAG != Globals.STATE_PLAY
									&& !MusicVariable.CALLIN) {
								MusicVariable.stop = false;
								playPauseIntent.putExtra("op", Globals.MUSIC_PLAY);
							} else {
								MusicVariable.stop = true;
								playPauseIntent.putExtra("op", Globals.MUSIC_PAUSE);
							}
							context.startService(playPauseIntent);
							break;
						case KeyEvent.KEYCODE_MEDIA_NEXT:
							// This is called before POSITION is copied into the extras, so any
							// change it makes to the position is what the service gets.
							Util.next();
							// 启动服务Service，播放下一个
							Intent nextIntent = new Intent(MUSIC_SERVICE);
							nextIntent.setPackage(context.getPackageName());
							nextIntent.putExtra("_ids", MusicVariable.IDS);
							nextIntent.putExtra("position", MusicVariable.POSITION);
							nextIntent.putExtra("op", Globals.MUSIC_PLAY);
							context.startService(nextIntent);
							break;
						case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
							// As with next, the position change must happen before the intent is
							// built.
							Util.previous();
							// 启动服务Service，播放前一个
							Intent previousIntent = new Intent(MUSIC_SERVICE);
							previousIntent.setPackage(context.getPackageName());
							previousIntent.putExtra("_ids", MusicVariable.IDS);
							previousIntent.putExtra("position", MusicVariable.POSITION);
							previousIntent.putExtra("op", Globals.MUSIC_PLAY);
							context.startService(previousIntent);
							break;
						}
					}
				}
			}
		}
	}

	// 初始化音乐文件
	static void setListData(Context context) {
		Cursor cursor = context.getContentResolver().query(
				Media.EXTERNAL_CONTENT_URI,
				new String[] { Media.TITLE, Media.DURATION, Media.ARTIST,
						Media._ID, Media.DISPLAY_NAME, Media.DATA }, null,
				null, MusicVariable.SORT);
		// IDS stays null here, so the caller shows its empty-library toast. Only a screen has a
		// window to show the dialog in; a receiver's context has none.
		if (cursor == null || cursor.getCount() == 0) {
			if (cursor != null) {
				cursor.close();
			}
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
			alertBuilder.setMessage(context.getString(R.string.empty))
					.setPositiveButton("OK", null);
			AlertDialog ad = alertBuilder.create();
			if (context instanceof Activity) {
				ad.show();
			}
			return;
		}
		cursor.moveToFirst();
		// Both arrays are sized from the row count; in the projection, column 3 is _ID and column
		// 0 is TITLE.
		MusicVariable.IDS = new int[cursor.getCount()];
		MusicVariable.TITLES = new String[cursor.getCount()];
		for (int i = 0; i < cursor.getCount(); i++) {
			MusicVariable.IDS[i] = cursor.getInt(3);
			MusicVariable.TITLES[i] = cursor.getString(0);
			cursor.moveToNext();
		}
		cursor.close();
		// After a rescan, playback restarts from the first track in SORT order.
		MusicVariable.POSITION = 0;
	}

}
