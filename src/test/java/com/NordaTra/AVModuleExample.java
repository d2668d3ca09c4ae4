/*
 * Runs one end-to-end pass of AVModule on a Robolectric activity. It starts the module, adds an
 * output view for user 200 and a local input, then pushes three solid video frames and five audio
 * frames. It prints the pixel the view draws, the bytes that reached the AudioTrack and the net
 * rate, and then closes the module. Nothing is asserted, so the printed lines are the result.
 */
package com.NordaTra;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An app's part, with Robolectric as the Android host: one remote user's output in a FrameLayout,
 * the app's own frames pushed in, and what the engine handed back printed.
 * Run with: mvn -B test -Dtest=AVModuleExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AVModuleExample
{
	@Test
	public void run() throws InterruptedException
	{
		AtomicInteger played = new AtomicInteger();
		// The listener adds the length of every buffer written to any AudioTrack, so the wait
		// below can tell when the five frames have played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		activity.setContentView(layout);

		// 160x120 video, audio codec 2: 16 kHz, 20 ms frames of 1280 bytes
		AVModule av = new AVModule(activity);
		boolean started = av.Init("localhost", 8000, 1, 100, 0, 0, 160, 120, 15, 0, 1, 2, 16000, 2, 0, 16, 1);
		System.out.println("Init: " + started + ", audio frame size " + av.GetAudioEncodeFrameSize());

		VideoPlay view = av.InsertOutput(200, layout, new FrameLayout.LayoutParams(160, 120));
		av.InsertInput(true);

		byte[] video = new byte[160 * 120 * 2];
		// Each colour fills a whole frame, and the last frame sent uses 0x001F.
		for (int color : new int[] {0xF800, 0x07E0, 0x001F})
		{
			// Pixels are stored low byte first, so 0xF800 becomes the bytes 0x00, 0xF8.
			for (int i = 0; i < video.length; i += 2)
			{
				video[i] = (byte) color;
				video[i + 1] = (byte) (color >> 8);
			}
			av.AddVideoData(video, video.length, 0, 1);
		}

		byte[] audio = new byte[av.GetAudioEncodeFrameSize()];
		for (int i = 0; i < audio.length; i += 2)
			audio[i + 1] = (byte) (i % 64);
		for (int i = 0; i < 5; i++)
			av.AddInputAudioData(audio, audio.length);
		// Waits at most 200 × 10 ms = 2 s for 5 × 1280 = 6400 bytes to be played; it stops early
		// once they have, and carries on either way.
		for (int i = 0; i < 200 && played.get() < 5 * audio.length; i++)
			Thread.sleep(10);

		Bitmap shown = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shown));
		// Masking with 0xFFFFFF drops the alpha byte, so only the RGB value is printed.
		System.out.printf("user 200: view %dx%d in %s, shows #%06X%n", view.m_nWidth, view.m_nHeight,
				view.getParent().getClass().getSimpleName(), shown.getPixel(80, 60) & 0xFFFFFF);
		System.out.println("user 200: " + played.get() + " bytes reached the AudioTrack, "
				+ AVModule.javaOnGetWaveOutPlayCount(av, 200) + " frames queued");
		System.out.println("net rate: " + av.GetNetRate() + " bytes");

		av.Close();
		// Prints "gone" when Close has removed user 200's output entry.
		System.out.println("closed: output " + (av.GetOutput(200) == null ? "gone" : "left"));
	}
}
