/*
 * Checks AVModule through its public calls on a Robolectric activity. Every test starts from a
 * module set up with audio codec 0 and a 4×2 display, and closes it afterwards. The helpers build
 * RGB565 frames, build silent PCM frames with one marked sample, and read back the top-left pixel
 * a view draws. AudioTrack writes are collected by a listener, so audio tests can wait for
 * playback that arrives asynchronously. The tests cover the codec-to-frame-size table, output
 * views, video and audio routing, the microphone input, kept settings and Close.
 */
package com.NordaTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** AVModule's jobs, through the real classes and the native engine's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVModuleTest
{
	/**
	 * FRAME is the frame size audio codec 0 gives, as checked first in startFollowsTheCodecTable;
	 * WIDTH and HEIGHT are the display size every output view takes.
	 */
	static final int WIDTH = 4, HEIGHT = 2, FRAME = 4608;
	static final int RED = 0xF800, GREEN = 0x07E0;

	Activity activity;
	FrameLayout layout;
	AVModule av;
	/**
	 * A copy-on-write list, since writes arrive while the tests poll it through waitFor.
	 */
	final List<byte[]> written = new CopyOnWriteArrayList<>();

	@Before
	public void setUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		layout = new FrameLayout(activity);
		activity.setContentView(layout);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		av = new AVModule(activity);
		// audio codec 0: 4608-byte frames, on both the input and the player side
		assertTrue(av.Init("localhost", 8000, 1, 100, 0, 0, WIDTH, HEIGHT, 15, 0, 1, 0, 16000, 2, 0, 16, 1));
	}

	@After
	public void tearDown()
	{
		av.Close();
	}

	/**
	 * Fills pixels × 2 bytes with one RGB565 colour, low byte first: RED 0xF800 gives 0x00, 0xF8
	 * per pixel.
	 */
	static byte[] image(int rgb565, int pixels)
	{
		byte[] data = new byte[pixels * 2];
		for (int i = 0; i < data.length; i += 2)
		{
			data[i] = (byte) rgb565;
			data[i + 1] = (byte) (rgb565 >> 8);
		}
		return data;
	}

	/**
	 * The 4×2 view is drawn into an 8×8 bitmap, and only pixel (0,0) is read, which lies inside
	 * the view's area.
	 */
	static int drawn(VideoPlay view)
	{
		Bitmap shown = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		return shown.getPixel(0, 0);
	}

	/**
	 * Builds a silent frame of FRAME bytes with one 16-bit little-endian sample at bytes 10–11.
	 * pcm(1000) stores 0xE8, 0x03 and pcm(-2000) stores 0x30, 0xF8, so the frames can be told
	 * apart.
	 */
	static byte[] pcm(int peak)
	{
		byte[] data = new byte[FRAME];
		data[10] = (byte) peak;
		data[11] = (byte) (peak >> 8);
		return data;
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 s, then asserts once more so a condition that never
	 * holds fails the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	ViewGroup.LayoutParams params()
	{
		return new ViewGroup.LayoutParams(WIDTH, HEIGHT);
	}

	@Test
	public void startFollowsTheCodecTable()
	{
		assertEquals(FRAME, av.GetAudioEncodeFrameSize());
		// Pairs of audio codec and expected frame size; codec 9 is outside the table and gives 0.
		int[][] sizes = {{1, 8192}, {5, 8192}, {7, 8192}, {2, 1280}, {6, 4096}, {9, 0}};
		for (int[] size : sizes)
		{
			AVModule other = new AVModule(activity);
			// This longer Init form also takes a 640×480 source size before the display size.
			assertTrue(other.Init("localhost", 8000, 1, 100, 0, 0, 640, 480, WIDTH, HEIGHT, 15, 0, 1, size[0], 16000, 2, 0, 16, 1, 0));
			assertEquals(size[1], other.GetAudioEncodeFrameSize());
			other.Close();
		}

		// views take the display size, not the source size; an unknown audio codec makes no track
		AVModule other = new AVModule(activity);
		assertTrue(other.Init("localhost", 8000, 1, 100, 0, 0, 640, 480, WIDTH, HEIGHT, 15, 0, 1, 9, 16000, 2, 0, 16, 1, 0));
		// A 4×2 display at 2 bytes per pixel gives a 16-byte view buffer, where the 640×480 source
		// size would give far more.
		assertEquals(WIDTH * HEIGHT * 2, other.InsertOutput(7, layout, params()).m_nLength);
		// Passes if the call returns without throwing, even though no track exists.
		AVModule.javaOnOutputAuidoValue(other, 7, 0, FRAME, pcm(1), FRAME, null, 0);
		other.Close();
	}

	@Test
	public void outputViewIsMadeShownAndRemoved() throws Exception
	{
		// A module that was never started gives no output.
		assertNull(new AVModule(activity).InsertOutput(1, layout, params()));

		av.SetBitmap(image(RED, WIDTH * HEIGHT));
		// The red image given to SetBitmap before the output exists is what the new view draws.
		VideoPlay view = av.InsertOutput(7, layout, params(), 0);
		assertSame(layout, view.getParent());
		assertSame(view, av.GetOutputView(7));
		assertEquals(Color.RED, drawn(view));

		VideoPlay content = av.InsertOutput(8, null, params());
		// With no layout given, the view goes into the activity's content frame.
		assertSame(activity.findViewById(android.R.id.content), content.getParent());

		av.DeleteOutput(7);
		assertNull(view.getParent());
		assertNull(av.GetOutput(7));

		// Without video the output entry is still made, but no view is returned or stored.
		av.SetHaveVideo(false);
		assertNull(av.InsertOutput(9, layout, params()));
		assertNotNull(av.GetOutput(9));
		assertNull(av.GetOutputView(9));
	}

	@Test
	public void videoFramesReachTheOutputView()
	{
		VideoPlay view = av.InsertOutput(7, layout, params());
		// Before InsertInput no frame is taken and 0 is returned; afterwards the full 16 bytes are
		// taken.
		assertEquals(0, av.AddVideoData(image(GREEN, WIDTH * HEIGHT), WIDTH * HEIGHT * 2, 0, 1));
		av.InsertInput(true);

		assertEquals(WIDTH * HEIGHT * 2, av.AddVideoData(image(GREEN, WIDTH * HEIGHT), WIDTH * HEIGHT * 2, 0, 1));
		assertEquals(Color.GREEN, drawn(view));

		// A frame of only WIDTH pixels, 8 bytes, is short of the 16 the view needs and leaves
		// green showing.
		av.AddVideoData(image(RED, WIDTH), WIDTH * 2, 0, 1);
		assertEquals(Color.GREEN, drawn(view));

		// With video status 0 for user 7, frames no longer reach that view.
		av.SetVideoStatus(7, 0);
		av.AddVideoData(image(RED, WIDTH * HEIGHT), WIDTH * HEIGHT * 2, 0, 1);
		assertEquals(Color.GREEN, drawn(view));

		// Resizing the view to 2×1 makes a 4-byte buffer enough to replace its image directly.
		view.Init(2, 1);
		view.AddVideoBuffer(image(RED, 2), 4);
		assertEquals(Color.RED, drawn(view));
	}

	@Test
	public void audioFramesArePlayedByEachOutput() throws Exception
	{
		List<byte[]> side = new CopyOnWriteArrayList<>();
		av.SetAVCallback(side::add);
		av.InsertOutput(7, layout, params());
		av.InsertInput(true);
		// InsertInput(true) starts no microphone reader, so audio comes only from
		// AddInputAudioData calls.
		assertNull(av.m_input.m_AudioIn);

		byte[] two = new byte[FRAME * 2];
		System.arraycopy(pcm(1000), 0, two, FRAME, FRAME);
		// One call with two frames queues both, the first silent and the second marked 1000, and
		// nothing is written to the AudioTrack yet.
		av.AddInputAudioData(two, two.length);
		assertEquals(2, AVModule.javaOnGetWaveOutPlayCount(av, 7));
		assertTrue(written.isEmpty());

		// The third frame starts the writes: all three reach the track in order, and the side data
		// reaches the callback set by SetAVCallback.
		av.AddInputAudioDataEx(pcm(-2000), FRAME, new byte[] {1, 2, 3}, 3);
		waitFor(() -> written.size() == 3);
		assertArrayEquals(pcm(1000), written.get(1));
		assertArrayEquals(pcm(-2000), written.get(2));
		waitFor(() -> side.size() == 1);
		assertArrayEquals(new byte[] {1, 2, 3}, side.get(0));

		// A 100-byte buffer is shorter than a frame, and status 0 blocks the next frame, so the
		// count stays at 3.
		av.AddInputAudioDataEx(new byte[100], 100, null, 0);
		av.SetAudioStatus(7, 0);
		av.AddInputAudioData(pcm(1), FRAME);
		assertEquals(3, AVModule.javaOnGetWaveOutPlayCount(av, 7));

		// After the output's own Close, sending audio to it again must not throw.
		av.GetOutput(7).Close();
		av.SetAudioStatus(7, 1);
		av.AddInputAudioData(pcm(1), FRAME);
	}

	@Test
	public void inputRecordsTheMicrophone() throws Exception
	{
		// Each read waits 20 ms and reports a full buffer, so the recorder delivers frames at a
		// steady pace without real hardware.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		av.InsertOutput(7, layout, params());
		av.InsertInput(false);
		AudioIn audioIn = av.m_input.m_AudioIn;
		assertNotNull(audioIn);
		waitFor(() -> av.GetOutput(7).GetWaveBufferCount() > 0);

		// Status 0 pauses recording, so the output's count must not move over 200 ms.
		av.SetInputAudioStatus(0);
		int paused = av.GetOutput(7).GetWaveBufferCount();
		Thread.sleep(200);
		assertEquals(paused, av.GetOutput(7).GetWaveBufferCount());

		av.SetInputAudioStatus(1);
		waitFor(() -> av.GetOutput(7).GetWaveBufferCount() > paused);

		// DeleteInput must end the recorder thread within 2 s and let no frame through after it
		// returns.
		av.DeleteInput();
		assertNull(av.m_input);
		int ended = av.GetOutput(7).GetWaveBufferCount();
		audioIn.join(2000);
		assertFalse(audioIn.isAlive());
		assertEquals(ended, av.GetOutput(7).GetWaveBufferCount());
	}

	@Test
	public void settingsAreKept()
	{
		av.SetRotateAngle(90);
		// Rotation and base info are only set here; the test checks that they don't disturb what
		// follows.
		av.SetBaseInfo("localhost", 8001, 2, 101, 100);
		// The resolution set for user 7 before its output exists decides the view size: 8 × 6 × 2
		// = 96 bytes.
		av.ReSetVideoResolution(7, 8, 6);
		VideoPlay view = av.InsertOutput(7, layout, params());
		assertEquals(8 * 6 * 2, view.m_nLength);

		av.InsertInput(true);
		av.AddVideoData(new byte[96], 96, 0, 1);
		av.AddInputAudioData(pcm(5), FRAME);
		// GetNetRate returns the bytes sent since the last call, 96 + 4608 = 4704, and reading it
		// resets it to 0.
		assertEquals(96 + FRAME, av.GetNetRate());
		assertEquals(0, av.GetNetRate());
	}

	@Test
	public void closeEndsEverything()
	{
		VideoPlay view = av.InsertOutput(7, layout, params());
		av.InsertInput(true);
		av.AddInputAudioData(pcm(5), FRAME);
		AudioPlay player = av.GetOutput(7).m_audioPlay;

		// After Close, views are removed, outputs and input are dropped, the player's track is set
		// to null, and later calls return null or 0.
		av.Close();
		assertNull(view.getParent());
		assertNull(av.GetOutput(7));
		assertNull(av.m_input);
		assertNull(player.m_out_trk);
		assertNull(av.InsertOutput(7, layout, params()));
		assertEquals(0, av.AddVideoData(new byte[16], 16, 0, 1));
		assertEquals(0, av.GetNetRate());
	}
}
