package com.NordaTra;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Player for one remote user. Video frames are pushed to a VideoPlay view. The AudioPlay is
 * created lazily on the first audio buffer.
 */
public class AVOutput
{
	// 播放对象
	protected VideoPlay m_videoPlay = null;		
	public AudioPlay m_audioPlay = null;	

	// 上层调用对象
	public AVModule m_AVModuel = null;

	// 用户名称ID
	public int m_nUserID = 0;

	// Content
	protected Activity m_content = null;

	// 是否已 Init AudioPlay
	boolean m_bInitAudio = false;

	// 是否停止
	public boolean m_bStop = false;

	// 编解码码流
	int m_nCodec = 0; 	// 编解码类型
	int m_nSampleRate = 0;
	int m_nChannels = 0;
	int m_nBitRate = 0;
	int m_nBitSample = 0;

	// 回调
	public IAVCallback m_IAVCallback = null;

	public AVOutput(int nUserID) {
		m_bStop = false;
		m_nUserID = nUserID;
	}

	/**
	 * @desp 视频渲染
	 * @param buffer	// 视频数据缓冲区
	 * @param length	// 视频数据缓冲区长度
	 */	
	public void AddVideoBuffer(byte[] buffer, int length)
	{
		// After Stop, frames arriving late from native callbacks are ignored.
		if (!m_bStop)
		{
			if (m_videoPlay != null)
				m_videoPlay.AddVideoBuffer(buffer, length);	
		}
	}

	/**
	 * @desp 声音播放
	 * @param buffer		// 声音缓冲区
	 * @param length		// 声音缓冲区长度
	 * @param otherBuffer	// 附加缓冲区
	 * @param otherLength	// 附加缓冲区长度
	 */	
	public void AddAudioBuffer(byte[] buffer, int length, byte[] otherBuffer, int otherLength)
	{
		if (!m_bStop)
		{
			// The player is built on first use with the parameters from SetAudioParam, so those
			// parameters must be set before audio arrives.
			InitAudio();		

			if (m_audioPlay != null)
				m_audioPlay.AddBuffer(buffer, length, otherBuffer, otherLength);
		}
	}

	/**
	 * @desp 获取播放列表长度
	 * @return	// 播放列表长度
	 */	
	public int GetWaveBufferCount()
	{
		if (m_audioPlay != null)
			return m_audioPlay.GetWaveBufferCount();	

		return 0; 
	}

	/**
	 * @desp 初始化视频对象
	 * @param content	// 调用主类对象
	 * @param layout	// 加载View的对象
	 * @param param	// View的参数
	 * @param srcWidth	// 视频宽度
	 * @param srcHeight	// 视频高度
	 */		
	public VideoPlay InitVideo(Activity content, ViewGroup layout, ViewGroup.LayoutParams param, int srcWidth, int srcHeight)
	{
		m_bStop = false;
		m_content = content;
		m_videoPlay = new VideoPlay(content);
		m_videoPlay.Init(srcWidth, srcHeight);
		// Without a layout, the view is added straight to the activity's content.
		if (layout != null)
			layout.addView(m_videoPlay, param);
		else
			m_content.addContentView(m_videoPlay, param);

		return m_videoPlay;
	}

	/**
	 * @desp 设置音频参数
	 * @param nCodec				// 编码器
	 * @param nSampleRate		// 采样率
	 * @param nChannels			// 通道数
	 * @param nBitRate
	 * @param nBitSample
	 */		
	public void SetAudioParam(int nCodec, int nSampleRate, int nChannels, int nBitRate, int nBitSample)
	{
		m_nCodec = nCodec;
		m_nSampleRate = nSampleRate;
		m_nChannels = nChannels;
		m_nBitRate = nBitRate;
		m_nBitSample = nBitSample;
	}

	// 初始化
	void InitAudio()
	{
		// Only the first call creates a player. After Close sets m_audioPlay to null this flag
		// stays true, so audio arriving later is dropped.
		if (!m_bInitAudio)
		{
			m_audioPlay = new AudioPlay();
			m_audioPlay.m_IAVCallback = m_IAVCallback;
			m_audioPlay.Init(m_nCodec, m_nSampleRate, m_nChannels, m_nBitRate, m_nBitSample);
			m_bInitAudio = true;
		}
	}


	//停止
	public void Stop()
	{
		// The flag is set first so that callbacks stop feeding the players. The 500 ms sleep then
		// lets those in progress finish before the view is removed.
		m_bStop = true;
		if (m_videoPlay != null)
		{
			m_videoPlay.Stop();
		}		

		try 
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}

		if (m_videoPlay != null)
		{
			// Stop must run on the UI thread. The view must still have a parent here, or vg is
			// null.
			ViewGroup vg = (ViewGroup)(m_videoPlay.getParent());  
			vg.removeView(m_videoPlay);
		}
		if (m_audioPlay != null)
		{
			m_audioPlay.Stop();
		}
	}

	/**
	 * @desp 关闭播放
	 */		
	public void Close()
	{
		if (m_videoPlay != null)
		{
			m_videoPlay.Close();
			m_videoPlay = null;
		}

		if (m_audioPlay != null)
		{
			m_audioPlay.Close();
			m_audioPlay = null;
		}
	}
}
