/*
 * Plain JUnit checks of Util's static helpers: byte-counted substrings, and next/previous moving
 * MusicVariable.POSITION over MusicVariable.IDS, shared static state the test sets directly.
 */
package com.rallalio.mp3.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rallalio.mp3.download.util.MusicVariable;
import com.rallalio.mp3.download.util.Util;

import org.junit.Test;

public class UtilTest {
	@Test
	public void bSubstringCountsChineseAsTwoBytesAndCutsNoCharacter() {
		assertEquals("Yesterday", Util.bSubstring("Yesterday", 24));
		assertEquals("Yester", Util.bSubstring("Yesterday", 6));
		// Each of these characters counts two bytes, so 7 bytes hold three of them (6 bytes); a
		// fourth would end at byte 8.
		assertEquals("月亮代", Util.bSubstring("月亮代表我的心", 7));
		assertEquals("a月亮", Util.bSubstring("a月亮代表", 5));
	}

	@Test
	public void nextAndPreviousWrapRoundOrShuffle() {
		MusicVariable.IDS = new int[] { 1, 2, 3 };
		MusicVariable.SHUFFLE = false;
		MusicVariable.POSITION = 2;
		Util.next();
		assertEquals(0, MusicVariable.POSITION);
		Util.previous();
		assertEquals(2, MusicVariable.POSITION);
		MusicVariable.SHUFFLE = true;
		boolean jumped = false;
		for (int i = 0; i < 30; i++) {
			int before = MusicVariable.POSITION;
			Util.next();
			jumped |= MusicVariable.POSITION != (before + 1) % 3;
		}
		MusicVariable.SHUFFLE = false;
		assertTrue(jumped);
	}
}
