package com.rallalio.mp3.download.util;

/**
 * 这个类主要用来记录音乐播放所需要的参数
 * */
public class MusicVariable {
	/*
     * 存放当前正在播放歌曲的ID
     */
	public static int PLAYID;
	
	/*
     * 存放整个播放列表中存放的歌曲
     */
	public static int[] IDS = null;
	
	/*
     * 当前播放歌曲所在在整个播放列表中的位置
     */
	public static int POSITION = 0;
    
	/*
     * 音乐标题集合
     */
	public static String[] TITLES = null;
	
	/*
     * 当前音乐播放状态
     */
	public static int FLAG;
	
	/*
     * 当前是否手动停止音乐播放
     */
	public static Boolean stop = false;
	
	/*
     * 标识切换到下一首歌
     */
	public static Boolean MEDIA_NEXT = false;
	
	/*
     * 标识切换到上一首歌
     */
	public static Boolean MEDIA_PREVIOUS = false;
	
	/*
     * 监听耳机线控按键
     */
    public static Boolean HEADSETHOOK = false; 
    
    /*
     * 来电话时指定停止音乐播放
     */
    public static Boolean CALLIN = false;
    
    /*
     * 是否监听耳机插拔
     */
    public static Boolean RECEIVER = true;
    
    /*
     * 随机播放
     */
    public static Boolean SHUFFLE = false;
    
    /*
     * 音曲排序方式
     */
    public static String SORT = "_id DESC";
    
    /*
     * 是否单曲循环
     */
    public static Boolean REPEAT_CURRENT = false;
}
