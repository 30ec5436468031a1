/*
 * Holds the app-wide constants: broadcast action strings for playback updates, list changes, track
 * switching, progress, duration and headset control, plus integer codes for play state and control
 * commands, some plain key names, and two base URLs. STATE_PLAY and MUSIC_PLAY are both 1, and
 * STATE_PAUSE and MUSIC_PAUSE are both 2, so a code from one group cannot be told apart from the
 * other by its value alone.
 */
package com.rallalio.mp3.download.util;

/**
 * Globals.java
 * 定义全局变量
 * */
public class Globals {
	/**
	 * 用于更新播放信息的广播事件
	 * */
	public static final String MUSIC_UPDATE = "com.rallalio.mp3.download.update";
	/**
	 * 用于更新播放列表信息的广播事件
	 * */
	public static final String MUSIC_LIST = "com.rallalio.mp3.download.list";
	/**
	 * 切换到下一首的广播事件
	 * */
	public static final String MUSIC_NEXT = "com.rallalio.mp3.download.next";
	/**
	 * ServiceControl用于更新当前进度的广播事件
	 * */
	public static final String MUSIC_CURRENT = "com.rallalio.mp3.download.currentTime";
	/**
	 * ServiceControl用于更新总长度的广播事件
	 * */
	public static final String MUSIC_DURATION = "com.rallalio.mp3.download.duration";
	/**
	 * 用于耳机控制的广播事件
	 * */
	public static final String MUSIC_HEADSET_CONTROL = "com.rallalio.mp3.download.headsetControl";
	/**
	 * 播放服务名称
	 * */
	public static final String MUSIC_SERVICE = "com.rallalio.mp3.download.MUSIC_SERVICE";
	/**
	 * 耳机控制状态变量
	 * */
	public static final String MUSIC_HEADSET_CONTROL_STATUS = "status";
	/**
	 * 搜索歌词API
	 * */
	public static final String LYRIC_SEARCH_URL = "http://mp3.sogou.com/lyric.so?query=";
	/**
	 * 状态 播放中
	 * */
	public static final int STATE_PLAY = 1;
	/**
	 * 状态 暂停
	 * */
	public static final int STATE_PAUSE = 2;
	/**
	 * 音乐控制 播放
	 * */
	public static final int MUSIC_PLAY = 1;
	/**
	 * 音乐控制 暂停
	 * */
	public static final int MUSIC_PAUSE = 2;
	/**
	 * 音乐控制 停止
	 * */
	public static final int MUSIC_STOP = 3;
	/**
	 * 音乐控制 进度改变
	 * */
	public static final int PROGRESS_CHANGE = 4;
	/**
	 * 音乐控制 快退
	 * */
	public static final int MUSIC_REWIND = 5;
	/**
	 * 音乐控制 快进
	 * */
	public static final int MUSIC_FORWARD = 6;

	/**
	 * Short names, unlike the package-prefixed action strings above. Several values differ from
	 * their constant names (QUEUEID is "id", SONGNAME is "songName"), so code has to use the
	 * constants rather than retype the names.
	 */
	public static final String CHANNEL = "channel";
	public static final String ERROR = "error";
	public static final String DOWNING = "downing";
	public static final String QUEUEID = "id";
	public static final String PROGRESS = "progress";
	public static final String SONGNAME = "songName";

	/**
	 * Ends with a slash, so a relative path can be appended directly. LYRIC_SEARCH_URL likewise
	 * ends at "query=" so a search term can be appended to it.
	 */
	public static final String HOMEURL = "http://mp3.sogou.com/";
}
