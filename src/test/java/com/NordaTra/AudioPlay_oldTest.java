/*
 * Checks that AudioPlay_old collects 4608-byte frames, writes them to its AudioTrack two at a
 * time, and skips a buffer of another size.
 */
package com.NordaTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioPlay_oldTest
{
	@Test
	public void twoFramesMakeOneWrite()
	{
		List<byte[]> written = new ArrayList<>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		AudioPlay_old play = new AudioPlay_old();
		assertTrue(play.Init());

		// Byte 1 marks the first frame and byte 4609 marks the second, so the single write can be
		// matched against both.
		byte[] frames = new byte[9216];
		frames[1] = 1;
		frames[4608 + 1] = 2;
		play.AddBuffer(frames, 4608);
		// A 100-byte buffer is not a full frame, so it causes no write and no count.
		play.AddBuffer(new byte[100], 100);
		assertTrue(written.isEmpty());
		assertEquals(0, play.GetWaveBufferCount());
		// The second frame completes the pair, giving one 9216-byte write and a count of 1.
		play.AddBuffer(Arrays.copyOfRange(frames, 4608, 9216), 4608);

		assertEquals(1, written.size());
		assertArrayEquals(frames, written.get(0));
		assertEquals(1, play.GetWaveBufferCount());
		play.Close();
	}
}
