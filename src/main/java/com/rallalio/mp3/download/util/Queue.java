/*
 * Plain mutable record for one download task: source URL, save path, song metadata, lyric text and
 * path, byte counts, and flags for cancel, auto-start, running and error. Nothing ties the fields
 * together. For example, setting downSize leaves nowPercent unchanged, so whatever code drives the
 * download has to keep them in step. There are only getters and setters, with no synchronization.
 */
package com.rallalio.mp3.download.util;

public class Queue {
	// 任务ID,用于标识
	private int id;
	// 歌曲名
	private String name;
	// 下载地址
	private String url;
	// 文件保存地址
	private String savePath;
	// 进度提示的界面，默认是本程序的主界面，可以自定义
	private String downingIntent = "com.rallalio.mp3.download.StartActivity";
	// 完成后提示的界面，默认是本程序的主界面，可以自定义
	private String completeIntent = "com.rallalio.mp3.download.StartActivity";
	// 文件的大小
	private long fileLength = 0;
	// 已经下载的文件大小
	private long downSize = 0;
	// 专辑
	private String album;
	// 作者
	private String artist;
	// 歌词
	private String lyric;
	// 歌词存放路径
	private String lyricPath;
	// 是否已取消
	private boolean cancel = false;
	// 是否马上开始下载
	private boolean autoRun = false;
	// 是否已在下载
	private boolean isDowning = false;
	// 当前任务百分比
	private int nowPercent = 0;
	// 是否已经出错
	private boolean error = false;

	public int getId() {
		return id;
	}

	/**
	 * If the task already sits in QueueList's map, changing the ID here does not move its map
	 * entry.
	 */
	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSavePath() {
		return savePath;
	}

	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}

	/**
	 * The default is a fully qualified activity class name held as a string, not an Intent object.
	 */
	public String getDowningIntent() {
		return downingIntent;
	}

	public void setDowningIntent(String downingIntent) {
		this.downingIntent = downingIntent;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getLyric() {
		return lyric;
	}

	public void setLyric(String lyric) {
		this.lyric = lyric;
	}

	public String getLyricPath() {
		return lyricPath;
	}

	public void setLyricPath(String lyricPath) {
		this.lyricPath = lyricPath;
	}

	public String getCompleteIntent() {
		return completeIntent;
	}

	public void setCompleteIntent(String completeIntent) {
		this.completeIntent = completeIntent;
	}

	public long getFileLength() {
		return fileLength;
	}

	/**
	 * Stays 0 until set, so a ratio of downSize to fileLength has no meaning before the length is
	 * known.
	 */
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getDownSize() {
		return downSize;
	}

	public void setDownSize(long downSize) {
		this.downSize = downSize;
	}

	public boolean isCancel() {
		return cancel;
	}

	/**
	 * Only a flag: setting it stops nothing here and takes effect only where other code reads it.
	 */
	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public boolean isAutoRun() {
		return autoRun;
	}

	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	public boolean isDowning() {
		return isDowning;
	}

	/**
	 * The setter is named setDowning but writes the field isDowning, which is read through
	 * isDowning().
	 */
	public void setDowning(boolean isDowning) {
		this.isDowning = isDowning;
	}

	/**
	 * This boolean getter is named getError rather than isError, unlike the other flags.
	 */
	public boolean getError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public int getNowPercent() {
		return nowPercent;
	}

	/**
	 * There is no range check, so values outside 0–100 are stored as given. The field starts at 0
	 * and is not derived from downSize or fileLength.
	 */
	public void setNowPercent(int nowPercent) {
		this.nowPercent = nowPercent;
	}
}
