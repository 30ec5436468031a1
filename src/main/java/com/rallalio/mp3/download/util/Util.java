/*
 * Static helpers for the search, download and music screens. They check whether a service is
 * running and whether a network is up, and fetch site pages with a GET decoded as gb2312. Other
 * helpers cut the real file link and the lyric out of those pages by searching for fixed HTML
 * markers, and shorten text to a byte-like width. The last pair moves the play position in the
 * shared MusicVariable state.
 */
package com.rallalio.mp3.download.util;

import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Random;

/**
 * Helpers shared by the search, download and music screens.
 */
public class Util {
	/**
	 * One shared generator serves every shuffle step.
	 */
	private static final Random RANDOM = new Random();

	/**
	 * Whether one of the running services has the given class name.
	 */
	public static boolean ServiceIsStart(List<RunningServiceInfo> serviceList,
			String className) {
		// This is a linear scan by class name; an empty list gives false.
		for (RunningServiceInfo info : serviceList) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, so the result is false.
		return info != null && info.isConnected();
	}

	/**
	 * The body of a GET request. The site's pages are gb2312, the encoding the keyword is sent in.
	 */
	public static String requestByGet(String path) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		try {
			// An HTTP error status makes getInputStream throw, so callers get an exception rather
			// than the error page.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int numread;
			// The whole body is buffered and then decoded once, so a multi-byte gb2312 character
			// split across two reads is still decoded whole.
			while ((numread = in.read(buf)) != -1) {
				body.write(buf, 0, numread);
			}
			in.close();
			return new String(body.toByteArray(), "gb2312");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * The real file link, read from the site's download page for downloadUrl.
	 */
	public static String getRealUrl(String downloadUrl) throws Exception {
		String reStr = Util.requestByGet(Globals.HOMEURL + downloadUrl);
		int start = reStr.indexOf("class=\"dlinfo\"");
		// 9 is the length of <a href= plus the opening quote.
		reStr = reStr.substring(reStr.indexOf("<a href=", start) + 9);
		// end is the first quote after the link's start. For <a href="x.mp3">, the cut leaves
		// x.mp3">, and the result is x.mp3. With no quote, substring throws to the caller.
		int end = reStr.indexOf("\"");
		return reStr.substring(0, end);
	}

	/**
	 * The lyric text of the site's lyric page for lyricUrl; "" when there is none.
	 */
	public static String getLyric(String lyricUrl) {
		String lyric = "";
		if (lyricUrl != "") {
			try {
				lyric = Util.requestByGet(Globals.HOMEURL + lyricUrl);
				// A failed lyric fetch or parse leaves lyric empty and does not stop the
				// download.
				int start = lyric.indexOf("class=\"lyrbox\"");
				// With no lyric box on the page, start is -1 and substring throws, so the catch
				// below returns "".
				lyric = lyric.substring(start);
				// The cut starts at the first <br>, so the result begins with a newline. For
				// example, <br>A<br><br>B</div> becomes "\nA\nB".
				start = lyric.indexOf("<br>");
				int end = lyric.indexOf("</div>");
				// Blank lines (<br><br>) become a single newline.
				lyric = lyric.substring(start, end)
						.replace("<br><br>", "\n").replace("<br>",
								"\n");
			} catch (Exception e) {
				lyric = "";
			}
		}
		return lyric;
	}

	/**
	 * The longest start of s that fits in length bytes, where a double-width character counts two
	 * and any other one; no character is cut.
	 */
	public static String bSubstring(String s, int length) {
		// This counts code points, not chars, so a surrogate pair is kept whole. Example: "ab中c"
		// with length 3 counts a=1, b=2, 中=4, stops there and returns "ab". A length of 0 or less
		// gives "".
		int bytes = 0;
		int end = 0;
		while (end < s.length()) {
			int c = s.codePointAt(end);
			bytes += c > 0xFF ? 2 : 1;
			if (bytes > length) {
				break;
			}
			end += Character.charCount(c);
		}
		return s.substring(0, end);
	}

	/**
	 * Moves MusicVariable.POSITION to the next song, wrapping round; to a random one when shuffle
	 * is on.
	 */
	public static void next() {
		move(1);
	}

	/**
	 * Moves MusicVariable.POSITION to the previous song, wrapping round; to a random one when
	 * shuffle is on.
	 */
	public static void previous() {
		move(-1);
	}

	/**
	 * IDS must hold at least one id. With none, nextInt(0) and % 0 both throw. Adding count before
	 * the modulo keeps the result non-negative: POSITION 0, step -1, count 3 gives (0-1+3)%3 = 2.
	 * Shuffle can pick the current position again.
	 */
	private static void move(int step) {
		int count = MusicVariable.IDS.length;
		if (MusicVariable.SHUFFLE) {
			MusicVariable.POSITION = RANDOM.nextInt(count);
		} else {
			MusicVariable.POSITION = (MusicVariable.POSITION + step + count) % count;
		}
	}
}
