/*
 * Plays media-store songs through one MediaPlayer held for the life of the service. Each start
 * intent is handled in onStart, whose op chooses between play and pause. The service shares its
 * state with other code through the static MusicVariable fields: PLAYID and FLAG decide whether a
 * play resumes or restarts, and POSITION is where Util.next and previous move from. The player is
 * released only when it is replaced or when the service is destroyed.
 */
package com.rallalio.mp3.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.provider.MediaStore.Audio.Media;
import android.util.Log;

import com.rallalio.mp3.download.util.Globals;
import com.rallalio.mp3.download.util.MusicVariable;

/**
 * Plays the phone's songs for the music library and the headset buttons. Each start carries the
 * media-store ids (_ids), the position to play and the op: Globals.MUSIC_PLAY or MUSIC_PAUSE.
 */
public class MusicService extends Service {
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		int[] ids = intent.getIntArrayExtra("_ids");
		int position = intent.getIntExtra("position", 0);
		// Any op other than the two handled here is ignored.
		switch (intent.getIntExtra("op", 0)) {
		case Globals.MUSIC_PLAY:
			play(ids, position);
			break;
		case Globals.MUSIC_PAUSE:
			if (player != null) {
				player.pause();
			}
			MusicVariable.FLAG = Globals.STATE_PAUSE;
			break;
		}
	}

	// The paused song resumes where it stopped; any other song starts from the beginning.
	private void play(int[] ids, int position) {
		// A new player is built unless a player exists, the requested id is the last one played
		// and the state is paused. For example, paused on id 31, a play of 31 resumes. A play of
		// 32, or a play of 31 while it is already playing, starts from the beginning.
		if (player == null || ids[position] != MusicVariable.PLAYID
				|| MusicVariable.FLAG != Globals.STATE_PAUSE) {
			if (player != null) {
				// The old player is released before it is replaced, which frees it and stops its
				// sound.
				player.release();
			}
			player = new MediaPlayer();
			try {
				player.setDataSource(this, ContentUris.withAppendedId(
						Media.EXTERNAL_CONTENT_URI, ids[position]));
				player.prepare();
			} catch (Exception e) {
				// Returning here skips start, so PLAYID, POSITION and FLAG keep the values of the
				// last song that played.
				Log.e("MusicService", "cannot play song " + ids[position], e);
				return;
			}
		}
		player.start();
		MusicVariable.PLAYID = ids[position];
		MusicVariable.POSITION = position;
		MusicVariable.FLAG = Globals.STATE_PLAY;
	}

	@Override
	public void onDestroy() {
		// player is still null when no song was ever played.
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}
}
