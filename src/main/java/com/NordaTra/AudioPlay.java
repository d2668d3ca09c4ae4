/*
 * Plays 16-bit PCM frames through a streaming AudioTrack on its own thread. Init picks a frame
 * size from the codec, creates the track and starts the thread. run waits for a pre-roll, calls
 * Play once, then writes queued frames in arrival order. AddBuffer is called from other threads
 * and raises m_nWaveBuffer, while the position listener runs on the track's callback thread and
 * lowers it. Stop ends the run loop, and Close releases the track afterwards.
 */
package com.NordaTra;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.AudioTrack.OnPlaybackPositionUpdateListener;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Producer/consumer player: AddBuffer queues fixed-size frames, and this thread drains them into
 * an AudioTrack once at least three are queued. The list is synchronized; the counter is shared
 * across threads without locking.
 */
public class AudioPlay extends Thread {
	AudioTrack m_out_trk = null;
	int m_nFrameSize = 0;//每帧数据长度
	static int m_nBufferMaxPos = 1;//声音缓冲最大个数
	int m_out_buf_size = 0;//缓冲大小
	List<AudioPlayBuffer> m_outputList = Collections.synchronizedList(new ArrayList<AudioPlayBuffer>());
	int m_nWaveBuffer = 0;
	int m_nBufferPos = 0;
	
	
	/**
	 * Set by Stop and read by run as its loop condition; once run returns, this Thread object
	 * cannot be started again.
	 */
	boolean m_bStop = false;
	boolean m_bPlay = false;
	
	int m_nCodec = 0;
	int m_nSampleRate = 0;//8000/16000/32000/44100/48000
	int m_nChannels = 0;//1/2
	int m_nBitRate = 0;
	int m_nBitSample = 0;
	
	boolean m_bOutputStereoEffect = false;
	int m_nOutputStereoDelay = 5;
	float m_fOutputStereoBalance = 0.7F;
	
	public IAVCallback m_IAVCallback = null;
	
	/**
	 * 建立音频缓冲
	 * @param nCodec 音频类型
	 * @param nSampleRate 音频采样率
	 * @param nChannels 音频通道数
	 * @param nBitRate 音频码率
	 * @param nBitSample 音频采样大小
	 * @return 是否初始化成功
	 */
	public boolean Init(int nCodec,int nSampleRate, int nChannels, int nBitRate, int nBitSample)
	{      
		Stop();
        
        m_nCodec = nCodec;
		m_nSampleRate = nSampleRate;
		m_nChannels = nChannels;
		// Mono input and codecs 1 and 5 are treated as stereo, so m_nChannels is never 1
		// afterwards and the mono branch of the AudioTrack constructor below is never taken.
		if(m_nChannels == 1 || nCodec == 1 || nCodec == 5)
			m_nChannels = 2;
		m_nBitRate = nBitRate;
		m_nBitSample = nBitSample;
		
		m_bStop = false;
		m_bPlay = false;
		
		int buf_size = 0;//AudioTrack buff size
        switch(nCodec)
        {
        case 0:
        	// Codec 0 uses a fixed 4608-byte frame with a track buffer three frames long (13824
        	// bytes).
        	m_nFrameSize = 1024*9/2;
        	buf_size = m_nFrameSize*3;
        	break;  
        case 1:
        	m_nFrameSize = 1024*4*m_nChannels;
        	buf_size = m_nFrameSize*2;
        	break;     
        case 2://20ms PCM
        	// Twenty milliseconds of 16-bit stereo: at 16000 Hz this is 16000*2*2/50 = 1280 bytes,
        	// and the track buffer holds four such frames (5120 bytes).
        	m_nFrameSize = nSampleRate*2*2/50;
        	buf_size = m_nFrameSize*4;
        	break;      
        case 5:
        	m_nFrameSize = 1024*4*m_nChannels;
        	buf_size = m_nFrameSize*2;
        	break; 
        case 6:
        	
        	m_nFrameSize = 1024*2*m_nChannels;
        	buf_size = m_nFrameSize*4;
        	break;
        case 7:
        	m_nFrameSize = 1024*4*m_nChannels;
        	buf_size = m_nFrameSize*2;
        	break;
        // An unknown codec leaves m_nFrameSize as it was, so on a first Init it stays 0 and the
        // check below returns false.
        default:
        	break;
        }
        if(m_nFrameSize <= 0)
        	return false;
        // With m_nBufferMaxPos at 1, each queued item and each write is exactly one frame.
        m_out_buf_size = m_nFrameSize*m_nBufferMaxPos;
        
        int bufsize = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The track buffer is never smaller than the platform minimum for this rate in stereo
        // 16-bit.
        if(buf_size < bufsize)
        	buf_size = bufsize;
        
        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, 
                (m_nChannels == 1)?AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
                AudioFormat.ENCODING_PCM_16BIT, buf_size, 
                AudioTrack.MODE_STREAM);
        
        if(m_out_trk.getState() == AudioTrack.STATE_INITIALIZED)
        {
        	// The playback thread is started only when the track initialized; on failure the track
        	// is released and no thread runs.
        	start();
        	return true;
        }
        m_out_trk.release();
        m_out_trk = null;
        return false;
	}
	
	/**
	 * 音频缓冲播放
	 */
	public void Play()
	{
		if(m_out_trk != null)
		{
			// The period is given in sample frames, and stereo 16-bit uses 4 bytes per frame, so
			// this equals one queued buffer's duration, e.g. 1280/4 = 320 frames, or 20 ms at
			// 16000 Hz.
			if(m_out_trk.setPositionNotificationPeriod(m_out_buf_size/4) == AudioTrack.ERROR_INVALID_OPERATION)
				Log.v("JNI_DEBUG", "setPositionNotificationPeriod error ");
			m_out_trk.setPlaybackPositionUpdateListener(new OnPlaybackPositionUpdateListener()
			{
				@Override
				public void onMarkerReached(AudioTrack track)
				{
					// Lowers the count, then re-arms the marker at m_out_buf_size frames.
					m_nWaveBuffer--;
					track.setNotificationMarkerPosition(m_out_buf_size);
					Log.v("JNI_DEBUG","onMarkerReached = "+m_nWaveBuffer + " time= "+System.currentTimeMillis());
				}

				@Override
				public void onPeriodicNotification(AudioTrack track)
				{
					// Each period means about one buffer has played out, so the pending count
					// drops by one but not below zero.
					if(m_nWaveBuffer > 0)
						m_nWaveBuffer--;
				}
			});
			m_out_trk.play();
		}			
	}
	
	/**
	 * 停止音频缓冲播放
	 */
	public void Stop()
	{
		// The flag is set even when there is no track, which makes run exit at its next loop
		// check.
		m_bStop = true;
		if(m_out_trk != null)
		{
			m_out_trk.stop();
			m_bPlay = false;
			m_nWaveBuffer = 0;
		}		
	}
	
	/**
	 * 关闭音频缓冲区
	 */
	public void Close()
	{			
		// Does nothing if Init never created a track or Close was already called.
		if(m_out_trk != null)
			m_out_trk.release();
		m_out_trk = null;
	}
	
	/**
	 * 加入音频数据
	 * @param data_buf byte[] 音频数据
	 * @param nLength int 数据长度
	 * @param other_buf byte[] 外带数据
	 * @param nLength2 int 外带数据长度
	 */
	public void AddBuffer(byte[] data_buf,int nLength,byte[] other_buf,int nLength2)
	{	
		// Frames whose length differs from the size chosen in Init are dropped without notice.
		if(nLength != m_nFrameSize)
			return; 
		if(m_out_trk != null)
		{
			try
			{   
				AudioPlayBuffer tmpbuffer = new AudioPlayBuffer();
				// The frame is cloned, so the caller may reuse data_buf as soon as this returns.
				tmpbuffer.SetBuffer(data_buf);
				if(nLength2>0)
				tmpbuffer.SetOtherBuffer(other_buf, nLength2);
				// The count is raised before the frame is queued, so GetWaveBufferCount can
				// briefly include a frame that run has not yet seen.
				m_nWaveBuffer += m_nBufferMaxPos;
				m_outputList.add(tmpbuffer);
			}
			catch(Exception e)
			{
				Log.v("JNI_DEBUG","m_outputList add error!");
			}			
		}
	}
	
	/**
	 * 获得声音缓冲中的声音包数
	 * @return int 缓冲中数据包数
	 */
	public int GetWaveBufferCount()
	{
		return m_nWaveBuffer;
	}	
	
	@Override
	public void run()
	{
		Log.v("JNI_DEBUG", "audio thread run()!");
		// Local pre-roll flag; once set, run never waits for three frames again, even if the queue
		// empties.
		boolean start = false;
		while(!m_bStop)
		{	
			// 至少缓存3包后才开始播放
			if(!start)
			{
				// Polls every 10 ms until three frames are queued, so playback starts with data in
				// hand rather than stalling after the first frame.
				if(m_outputList.size() < 3)
				{
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				start = true;
				// Play is reached only from here, once per thread, after the pre-roll.
				this.Play();
			}
			
			if(m_outputList.isEmpty())
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			else
			{
				while(!m_outputList.isEmpty())
			    {   	
			    	try
			    	{
			    			AudioPlayBuffer tmpplay = m_outputList.remove(0);
			    			// In stream mode this write blocks until the track has room, which
			    			// paces the loop to the playback rate.
			    			m_out_trk.write(tmpplay.m_buffer, 0, m_out_buf_size);
			    			// Side data is delivered on this thread right after its frame is
			    			// handed to the track.
			    			if(m_IAVCallback != null && tmpplay.m_otherBuffer != null)
			    				m_IAVCallback.OnAudioOtherData(tmpplay.m_otherBuffer);
			    	}catch(Exception e)
			    	{
			    		Log.v("JNI_DEBUG","audioplay write error!");		    		
			    		// A failed write leaves the inner drain; the outer loop then goes on with
			    		// the next frame while m_bStop is false.
			    		break;
			    	}	    	
			    }	
			}
	    }
	}
}
