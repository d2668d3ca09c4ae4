/*
 * Tests VideoEncode0 with Robolectric's MediaCodec shadow registered as the H.264 encoder. Each
 * test queues the byte arrays the codec will emit, one per frame in order. It then feeds blank
 * 96-byte frames through offerEncoder, whose return value is the length copied to m_outData. The
 * first test checks that SPS/PPS output is held and placed before the key frame. The second checks
 * that outputs lacking a start code give 0 and that the codec never runs out of buffers.
 */
package com.NordaTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

/** The H.264 encoder, with ShadowMediaCodec standing in for the device's encoder. */
@RunWith(RobolectricTestRunner.class)
public class VideoEncode0Test
{
	final Queue<byte[]> outputs = new ArrayDeque<>();

	VideoEncode0 encoder(byte[]... encoded)
	{
		outputs.addAll(Arrays.asList(encoded));
		// Each input the shadow codec takes is answered with the next queued output; 96 and 64 are
		// its input and output buffer sizes.
		ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(96, 64, (in, out) -> out.put(outputs.remove())));
		VideoEncode0 encoder = new VideoEncode0();
		encoder.InitParam(8, 8, 15, 100000);
		return encoder;
	}

	/** Feeds up to two frames: the first output only comes after the format change. */
	static int encode(VideoEncode0 encoder)
	{
		int length = 0;
		// Two tries at most, stopping at the first nonzero length; returns 0 if both give nothing.
		for (int i = 0; i < 2 && length == 0; i++)
			length = encoder.offerEncoder(new byte[96]);
		return length;
	}

	@Test
	public void keyFrameComesBackAfterSpsPps()
	{
		byte[] spsPps = {0, 0, 0, 1, 0x67, 1, 2, 0, 0, 0, 1, 0x68, 3};
		byte[] key = {0, 0, 0, 1, 0x65, 9, 9};
		byte[] other = {0, 0, 0, 1, 0x41, 7};
		VideoEncode0 encoder = encoder(spsPps, key, other);

		// 13 bytes of SPS/PPS plus 7 of key frame come back as one 20-byte result marked as a key
		// frame.
		assertEquals(spsPps.length + key.length, encode(encoder));
		assertEquals(1, encoder.m_keyFlag);
		byte[] whole = Arrays.copyOf(spsPps, spsPps.length + key.length);
		System.arraycopy(key, 0, whole, spsPps.length, key.length);
		assertArrayEquals(whole, Arrays.copyOf(encoder.m_outData, whole.length));

		// A later non-key frame is returned alone, with m_keyFlag back at 0.
		assertEquals(other.length, encode(encoder));
		assertEquals(0, encoder.m_keyFlag);
		assertArrayEquals(other, Arrays.copyOf(encoder.m_outData, other.length));
		encoder.close();
	}

	@Test
	public void outputsWithoutStartCodeGiveNothing() throws InterruptedException
	{
		byte[][] encoded = new byte[12][];
		Arrays.fill(encoded, new byte[] {0x12, 0x34, 0x56, 0x78, 0x67});
		VideoEncode0 encoder = encoder(encoded);
		// each output must go back to the codec, which has 10 buffers, or the 11th frame waits forever
		int[] empty = {0};
		Thread feeding = new Thread(() -> {
			for (int i = 0; i < encoded.length; i++)
				empty[0] += encoder.offerEncoder(new byte[96]) == 0 ? 1 : 0;
		});
		feeding.setDaemon(true);
		feeding.start();
		// A daemon thread with a 10 s join turns a hang into a failed assertion instead of a stuck
		// test run.
		feeding.join(10000);
		assertEquals(encoded.length, empty[0]);
		encoder.close();
	}
}
