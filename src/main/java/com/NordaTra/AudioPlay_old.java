/*
 * Single-threaded player: each AddBuffer call copies a 4608-byte frame into m_out_buf. Once
 * m_nBufferMaxPos frames (9216 bytes) are collected, they are written from the caller's thread to
 * an AudioTrack fixed at 16 kHz stereo 16-bit. Playback begins after the first such block is
 * written.
 */
package com.NordaTra;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

public class AudioPlay_old {
	AudioTrack m_out_trk = null;
	static int m_nFrameSize = 1024*9/2;
	static int m_nBufferMaxPos = 2;//多声音缓冲上限设置
	int m_out_buf_size = m_nFrameSize*m_nBufferMaxPos;
	byte[] m_out_buf = new byte[m_out_buf_size];
	
	int m_nWaveBuffer = 0;
	int m_nBufferPos = 0;
	boolean m_bPlay = false;
	/**
	 * 建立音频缓冲
	 * @return 是否初始化成功
	 */
	public boolean Init()
	{         
        Stop();
        Close();
        
        m_out_trk = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, 
                AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 
                m_out_buf_size*10,
                AudioTrack.MODE_STREAM);
        
        if(m_out_trk.getState() == AudioTrack.STATE_INITIALIZED)
        {
        	Play();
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
			// Starting and pausing at once leaves the track paused; AddBuffer calls play after the
			// first block is written.
			m_out_trk.play();
			m_out_trk.pause();
		}			
	}
	
	/**
	 * 停止音频缓冲播放
	 */
	public void Stop()
	{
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
		if(m_out_trk != null)
			m_out_trk.release();
		m_out_trk = null;
	}
	
	/**
	 * 加入音频数据
	 * @param data_buf byte[] 音频数据
	 * @param nLength int 数据长度
	 */
	public void AddBuffer(byte[] data_buf,int nLength)
	{	
		if(nLength != m_nFrameSize)
			return;
			
		if(m_out_trk != null)
		{   
			// m_nBufferPos selects the slot: the first frame goes to offset 0 and the second to
			// offset 4608.
			System.arraycopy(data_buf, 0, m_out_buf, m_nFrameSize*m_nBufferPos, m_nFrameSize);
			
			m_nBufferPos ++;
            
			if(m_nBufferPos == m_nBufferMaxPos)
			{
				m_nBufferPos = 0;
				Log.v("JNI_DEBUG","m_nWaveBuffer = "+m_nWaveBuffer);
				m_out_trk.write(m_out_buf.clone(), 0, m_out_buf_size);
				// Counts blocks written; it is reset to zero only in Stop.
				m_nWaveBuffer++;
				if(!m_bPlay && m_nWaveBuffer >= 1)
				{
					m_out_trk.play();
					m_bPlay = true;
				}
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
	
	
}
