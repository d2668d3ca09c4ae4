package com.NordaTra;

public class AVInput
{
	// 上层调用对象
	public AVModule m_AVModuel = null;

	// 是否停止
	public boolean m_bStop = false;

	// 是否正常 Init AuidoRecord
	boolean m_bInitAudio = false;

	// 编解码码流
	int m_nCodec = 0; 	// 编解码类型
	int m_nSampleRate = 0;
	int m_nChannels = 0;
	int m_nBitRate = 0;
	int m_nBitSample = 0;

	// Audio 录音
	AudioIn m_AudioIn = null;

	public AVInput()
	{
		m_bStop = false;
	}

	/**
	 * @desp 停止录音
	 */		
	public void Stop()
	{
		if (m_AudioIn != null)
		{
			m_AudioIn.Stop();
		}

	}

	/**
	 * @desp 关闭输入
	 */		
	public void Close()
	{
		CloseAudioIn();

	}

	/**
	 * @desp 关闭录音
	 */		
	public void CloseAudioIn()
	{
		if (m_AudioIn != null)
		{
			m_AudioIn.Stop();
			m_AudioIn.Close();
			m_AudioIn = null;
		}
	}

	/**
	 * @desp 创建录音
	 */		
	public boolean CreateAudioIn()
	{
		// Any earlier recorder is stopped and released first, so calling this again never leaves
		// two capture threads feeding the module.
		CloseAudioIn();
		m_AudioIn = new AudioIn();
		m_AudioIn.m_avmodule = m_AVModuel;

		// The result is false when the codec gives no frame size or the recorder fails to
		// initialize; the AudioIn object is still kept in m_AudioIn.
		return m_AudioIn.Init(m_nCodec, m_nSampleRate, m_nChannels, m_nBitRate, m_nBitSample);
	}

	/**
	 * @desp 初始化声音
	 * @param nCodec				// 编码器
	 * @param nSampleRate		// 采样率
	 * @param nChannels			// 通道数
	 * @param nBitRate
	 * @param nBitSample
	 * @param bHaveAudioRecord	// Audio是否已经在录音
	 * @return 是否正常
	 */		
	public boolean InitAudio(int nCodec, int nSampleRate, int nChannels, int nBitRate, int nBitSample, boolean bHaveAudioRecord)
	{
		// 初始化编解码信息
		m_nCodec = nCodec;
		m_nSampleRate = nSampleRate;
		m_nChannels = nChannels;
		m_nBitRate = nBitRate;
		m_nBitSample = nBitSample;

		// When audio is already being recorded elsewhere, only the parameters are stored and no
		// AudioIn is created, so Stop, AudioStart and AudioStop do nothing.
		if (!bHaveAudioRecord)
			return CreateAudioIn();

		return true;
	}

	/**
	 * @desp 暂停录音
	 */		
	public void AudioStop()
	{
		if (m_AudioIn != null)
			m_AudioIn.Pause();
	}

	/**
	 * @desp 开始录音
	 */		
	public void AudioStart()
	{
		if (m_AudioIn != null)
			m_AudioIn.Record();
	}
}
