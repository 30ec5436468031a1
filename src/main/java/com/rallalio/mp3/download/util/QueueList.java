/*
 * Shared static map from task ID to download task. It stays null until assigned.
 */
package com.rallalio.mp3.download.util;

import java.util.Map;

public class QueueList {
	// 任务队列<ID,Queue> 根据ID来获取任务详细信息
	public static Map<Integer, Queue> queueList;
}
