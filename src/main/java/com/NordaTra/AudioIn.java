package com.NordaTra;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone capture thread. It reads 16-bit PCM in whole multiples of the codec frame size and
 * pushes each read to the AVModule. A Thread can be started only once, so each Init needs a new
 * AudioIn.
 */
public class AudioIn extends Thread
{
	// 录音参数
	private int Channel_In_Configuration = AudioFormat.CHANNEL_IN_STEREO;
	private static final int AudioEncoding = AudioFormat.ENCODING_PCM_16BIT;

	// 录音对象
	private AudioRecord m_AudioRecorder = null;

	// 句柄
	boolean m_bStop = false;			// 是否停止
	boolean m_bPlay = false;			// 是否录音
	int	m_nStatus = 0;						// Status是否正常退出了消息循环

	// 编码参数
	int	m_nCodec = 0;	// 类型
	int m_nSampleRate;					// 采样率
	int m_nChannels; 			// Channel
	int m_nBitSample;					// 编码参数，目前未使用
	int m_nBitRate;			// 编码参数
	int m_nFrameSize = 0;						// Frame大小

	// 录音缓冲区大小，帧大小的整数倍且不小于最小缓冲区
	private int m_in_buf_size = 0;

	// 声音录制的buff
	private byte[] m_recodeBuf = null;

	// 相关 AVModuel
	AVModule	m_avmodule = null;

	// test
	byte[] m_test = new byte[5];

	public AudioIn()
	{
		m_test[0] = 1;
		m_test[1] = 2;
		m_test[2] = 3;
		m_test[3] = 4;
		m_test[4] = 5;
	}

	public void Stop()
	{
		m_bStop = true;
	}


	public void Close()
	{
		if (m_AudioRecorder != null)
		{
			Stop();

			// 停止线程，如果没有正常退出，则强制退出
			if (m_nStatus != 0)
			{
				try 
				{
					Thread.sleep(200);

					// 如果没正常会话成功，则结束线程
					if (m_nStatus != 0)
						this.interrupt();

					m_nStatus = 0;
				} catch (InterruptedException e) 
				{
					e.printStackTrace();
				}						
			}

			// 停止录音
			m_AudioRecorder.stop();
			m_AudioRecorder.release();
			m_AudioRecorder	= null;	
		}
	}

	/**
	 * @desp 初始化录音
	 * @param nCodec			// 编码类型
	 * @param nSampleRate		// 采样率
	 * @param nChannels			// 通道数
	 * @param nBitRate			// 编码参数
	 * @param nBitSample		// 编码参数
	 * @return 是否成功
	 */	
	public boolean Init(int nCodec, int nSampleRate, int nChannels, int nBitRate, int nBitSample)
	{
		// 先停止
		Stop();

		// 音频参数
		m_nCodec = nCodec;
		m_nSampleRate = nSampleRate;
		m_nChannels = nChannels;
		m_nBitRate = nBitRate;
		m_nBitSample = nBitSample;

		// 状态
		m_bStop = false;
		m_bPlay = false;

		// 按编码类型计算帧大小
		switch (nCodec)
		{
		case 0:
			m_nFrameSize = 4608;
			break;
		case 1:
		case 5:
		case 7:
			m_nFrameSize = 4096*m_nChannels;
			break;
		case 2:
			m_nFrameSize = nSampleRate * 4 / 50;
			break;
		case 6:
			m_nFrameSize = 2048*m_nChannels;
			break;
		default:
			break;
		}

		// m_nFrameSize keeps its old value for unknown codecs, and on a fresh object that value is
		// 0, so unknown codecs fail here.
		if (m_nFrameSize <= 0)
			return false;

		// The buffer starts at one frame and grows in whole frames until it reaches the platform
		// minimum. Example: frame 3528 and minimum 7000 give 7056.
		m_in_buf_size = m_nFrameSize;

		// 创建录音长度
		if (m_nChannels == 2)
		{
			Channel_In_Configuration = AudioFormat.CHANNEL_IN_STEREO;
		}
		else
		{
			// Any channel count other than 2 is recorded as mono.
			Channel_In_Configuration = AudioFormat.CHANNEL_IN_MONO;
		}

		// 录音的Buff大小
		int bufsize;
		bufsize = AudioRecord.getMinBufferSize(nSampleRate, Channel_In_Configuration,
				AudioEncoding);				

		while (m_in_buf_size < bufsize)
		{
			m_in_buf_size += m_nFrameSize;
		}

		// 创建录音对象
		m_AudioRecorder = new AudioRecord (MediaRecorder.AudioSource.MIC, m_nSampleRate, 
				Channel_In_Configuration, AudioEncoding, m_in_buf_size);

		// 检查是否能正常录音
		if  (m_AudioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
		{
			// 创建当前的Buffer
			m_recodeBuf	= new byte[m_in_buf_size];

			// The thread starts only when the recorder initialized; on failure the recorder is
			// released here.
			start();

			return true;
		}

		m_AudioRecorder.release();
		m_AudioRecorder = null;
		return false;
	}

	@Override
	public void run() 
	{
		// 录音线程
		{
			// 启动麦克风录音 
			System.out.println("Record startRecording");
			m_AudioRecorder.startRecording();

			// 允许录音
			m_bPlay = true;

			// 当前线程的状态---有了中断退出
			m_nStatus = 1;

			// m_bStop ends the loop, while m_bPlay false only pauses it. Pause clears m_bPlay
			// before stopping the recorder, so the loop stops reading.
			while (!interrupted() && !m_bStop) 
			{
				// 判断是否允许录音
				if (!m_bPlay)
				{
					try 
					{
						Thread.sleep(150);
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
					continue;
				}

				// Read PCM data from recorder.
				int nReadBytes = m_AudioRecorder.read(m_recodeBuf, 0, m_in_buf_size);
				// Error codes are skipped, and only the bytes read are passed on.
				if (nReadBytes < 0)
					continue;
				if (m_avmodule != null)
					m_avmodule.AddInputAudioData(m_recodeBuf, nReadBytes);
			}

			// 线程结束
			m_nStatus = 0;
		}			
	}


	public void Pause()
	{
		if (m_AudioRecorder != null && m_bPlay)
		{
			m_bPlay = false;

			m_AudioRecorder.stop();
		}
	}

	public void Record()
	{
		if (m_AudioRecorder != null && !m_bPlay)
		{
			m_bPlay = true;

			m_AudioRecorder.startRecording();
		}
	}
}
