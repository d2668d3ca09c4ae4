/*
 * Wraps a native AV engine loaded from the "AVModule" library and identified by an int handle that
 * Init obtains. A handle of 0 means "not initialized", and nearly every public method does nothing
 * in that case. Init must therefore run before InsertOutput, InsertInput or any data call, and
 * Close sets the handle back to 0. Remote streams are kept as AVOutput objects in m_outputList,
 * keyed by user id. The static java* methods look up the output by id and forward video or audio
 * buffers to it. Local capture is one AVInput; recorded PCM comes back through AddInputAudioData
 * and is pushed to the native side in m_nAudioFrameSize chunks.
 */
package com.NordaTra;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class AVModule
{
	// JNI
	static
	{
		try
		{
			// This runs once, when the class loads. A failure is only logged, so the first native
			// call made later throws UnsatisfiedLinkError.
			System.loadLibrary("AVModule");
			Log.v("JNI_DEBUG","AVModule load succ");
		}
		catch	(UnsatisfiedLinkError ule)
		{
			Log.v("JNI_DEBUG","AVModule load error");		
			Log.v("JNI_DEBUG",ule.getMessage());			
		}
	}

	// 主动活动
	Activity m_content;

	// 模块handle
	int m_handle = 0;

	// Output 调用者
	List<AVOutput> m_outputList = null;

	// Input 播放
	AVInput m_input = null;

	// 基础信息
	int m_nVideoCodec = 0;
	int m_nVideoWidth = 0;
	int m_nVideoHeight = 0;
	int m_nFrame = 0;
	int m_nQuality = 0;

	// Audio基本信息
	int m_nAudioCodec = 0;
	int m_nSamlpeRate = 0;
	int m_nChannels = 0;
	int m_nBitSample = 0;
	int m_nBitRate = 0;
	/**
	 * Set by Init from the codec and channel count and passed to AVAddAudioData. It stays 0 for
	 * any codec value the switch does not list.
	 */
	int m_nAudioFrameSize = 0;	// Audio的帧长度

	// 回调函数
	IAVCallback m_IAVCallback = null;

	// 默认要渲染的图片
	byte[] m_defaultVideo = null;

	// 是否有视频
	boolean m_bHaveVideo = true;

	// 设置是否有视频
	public void SetHaveVideo(boolean bHaveVideo)
	{
		// Read only inside InsertOutput, so changing it affects outputs added later, not existing
		// ones.
		m_bHaveVideo = bHaveVideo;
	}

	// 构造函数
	public AVModule(Activity content)
	{
		Log.v("JNI_DEBUG","1");
		m_content = content;
		m_outputList = new ArrayList<AVOutput>();
		Log.v("JNI_DEBUG","2");
	}

	// 设置回调
	public void SetAVCallback(IAVCallback callback)
	{
		// Copied into each AVOutput when it is inserted, so outputs that already exist keep the
		// previous callback.
		m_IAVCallback = callback;
	}

	// 获取输出对象
	public AVOutput GetOutput(int nUserID)
	{
		// Linear search that returns the first output with this id, or null when none matches.
		for (int i=0; i<m_outputList.size(); i++)
		{
			if (m_outputList.get(i).m_nUserID == nUserID)
				return m_outputList.get(i);
		}

		return null;
	}

	/**
	 * @desp 传送的视频或者声音的状态，改变回调
	 * @param obj		// 回调对象
	 * @param nDataID	// 流ID
	 * @param nAudio	// 声音状态
	 * @param nVideo	// 视频状态
	 */	
	public static void javaOnChangeOutputAVStatus(AVModule obj, int nDataID, int nAudio, int nVideo)
	{

	}

	// Video回调
	/**
	 * @desp 视频渲染
	 * @param obj		// 回调对象
	 * @param nUserID	// 用户ID
	 * @param videoBuf	// 出图缓冲区
	 * @param nLength	// 出图缓冲区长度
	 */	
	public static void javaOnOutputVideoData(AVModule obj, int nUserID, byte[] videoBuf, int nLength)
	{
		// A frame for an unknown or already deleted user id is dropped silently.
		AVOutput output = obj.GetOutput(nUserID);
		if (output == null)
			return ;

		output.AddVideoBuffer(videoBuf, nLength);
	}

	/**
	 * @desp 获取播放列表长度
	 * @param obj		// 回调对象
	 * @param nUserID	// 用户ID
	 * @return 播放列表长度
	 */	
	public static int javaOnGetWaveOutPlayCount(AVModule obj, int nUserID)
	{
		// Returns 0 both when the output is unknown and when it has not created its audio player
		// yet.
		AVOutput output = obj.GetOutput(nUserID);
		if (output != null)
			return output.GetWaveBufferCount();	

		return 0; 
	}

	// Audio回调
	/**
	 * @desp 声音播放
	 * @param obj		// 回调对象
	 * @param nUserID	// 用户ID
	 * @param audioBuf	// 声音缓冲区
	 * @param length	// 声音缓冲区长度
	 * @param wavebuf	// 附加缓冲区
	 * @param waveLength	// 附加缓冲区长度
	 */	
	public static void javaOnOutputAuidoValue(AVModule obj, int nUserID, int nVolue, int dataLength, byte[] audioBuf, int length, byte[] wavebuf, int waveLength)
	{
		// nVolue and dataLength are not used; only the two buffers and their lengths are
		// forwarded.
		AVOutput output = obj.GetOutput(nUserID);
		if (output == null)
			return ;

		output.AddAudioBuffer(audioBuf, length, wavebuf, waveLength);			
	}

	//初始化
	private native int AVInit(AVModule obj, String szServerIP, int port, int roomid, int userid, int bufferTime, int videoCodec, int nSrcWidth, int nSrcHeight, int width, int height, int frame, int quality, int openVideo,
			int audioCodec, int sampleRate, int channels, int bitRate, int bitSample, int openAudio, int nProtocolType);

	/**
	 * @desp 设置视频顺时针的旋转角度
	 * @param handle	// Jni的Handle
	 * @param nRotateAngle	// 旋转角度
	 */	
	private native void AVSetRotateAngle(int handle, int nRotateAngle);

	/**
	 * @desp 重新设置视频分辨率
	 * @param handle	// Jni的Handle
	 * @param nUserID	// UserID
	 * @param nDisplayWidth	// 显示宽度
	 * @param nDisplayHeight	// 显示高度
	 */
	private native void AVReSetVideoResolution(int handle, int nUserID, int nDisplayWidth, int nDisplayHeight);

	/**
	 * @desp 关闭AV模块
	 * @param handle	// Jni的Handle
	 */	
	private native void AVClose(int handle);

	/**
	 * @desp 插入Output
	 * @param handle	// Jni的Handle
	 * @param userid	// UserID
	 */	
	private native void AVInsertOutput(int handle, int userid, int nConverMode);

	/**
	 * @desp 删除Output
	 * @param handle	// Jni的Handle
	 * @param userid	// 播放Output的UserID
	 */	
	private native void AVDeleteOutput(int handle, int userid);	

	/**
	 * @desp 设置播放声音的状态
	 * @param handle	// Jni的Handle
	 * @param userid	// 播放Output的UserID
	 * @param nStatus	// 声音的状态
	 */	
	private native void AVSetAudioStatus(int handle, int userid, int nStatus);	

	/**
	 * @desp 设置播放视频的状态
	 * @param handle	// Jni的Handle
	 * @param userid	// 播放Output的UserID
	 * @param nStatus	// 视频的状态
	 */	
	private native void AVSetVideoStatus(int handle, int userid, int nStatus);	

	/**
	 * @desp 获取网络情况
	 * @param handle	// Jni的Handle
	 */	
	private native int AVGetNetRate(int handle);	

	// 插入Input
	private native int AVInsertInput(int handle, int nConverMode);


	// 添加Audio buff
	private native int AVAddAudioData(int handle, byte[] data, int dataLength, int frameSize);

	private native int AVAddAudioDataEx(int handle, byte[] data, int dataLength, byte[] outData, int outDataLength);



	// 删除Input
	private native int AVDeleteInput(int handle);	

	// 设置降噪
	private native void AVSetNS(int handle, int nStatus);

	// 设置视频的基础属性
	private native void AVSetBaseInfo(int handle, String szServerIP, int port, int roomid, int userid, int bufferTime);

	// 设置是否有 入声
	private native void AVSetInputAudioStatus(int handle, int nStatus);

	//传入完整的视频帧
	private native int AVAddVideoData(int handle, byte[] data, int length, int nEncode, int nIFrame);

	public void SetBitmap(byte[] buffer)
	{
		// The clone keeps a private copy, so later changes to the caller's array do not affect the
		// default frame. A null buffer throws NullPointerException.
		m_defaultVideo = buffer.clone();
	}

	public boolean Init(String szServerIP, int port, int roomid, int userid, int bufferTime, int videoCodec, int nSrcWidth, int nSrcHeight, int width, int height, int frame, int quality, int openVideo,
			int audioCodec, int sampleRate, int channels, int bitRate, int bitSample, int openAudio, int nProtocolType)
	{
		// 初始化编解码信息
		m_nVideoCodec = videoCodec;
		m_nVideoWidth = width;
		m_nVideoHeight = height;
		m_nFrame = frame;
		m_nQuality = quality;

		// AudioEncode信息
		m_nAudioCodec = audioCodec;
		m_nSamlpeRate = sampleRate;
		m_nChannels = channels;
		m_nBitRate = bitRate;
		m_nBitSample = bitSample;

		// 声音的帧大小
		switch (audioCodec)
		{
		case 0:
			m_nAudioFrameSize = 4608;
			break;
		case 1:
		case 5:
		case 7:
			// With 2 channels this gives 4096*2 = 8192.
			m_nAudioFrameSize = 4096*m_nChannels;
			break;
		case 2:
			// The size depends on the sample rate, not the channels: 16000*4/50 = 1280 and
			// 48000*4/50 = 3840.
			m_nAudioFrameSize = sampleRate*4/50;
			break;
		case 6:
			m_nAudioFrameSize = 2048*m_nChannels;
			break;
		default:
			m_nAudioFrameSize = 0;
		}

		// m_handle is overwritten even when AVInit returns 0. In that case the module stays
		// unusable and every guarded call is a no-op.
		m_handle = AVInit(this, szServerIP, port, roomid, userid, bufferTime, videoCodec, nSrcWidth, nSrcHeight, width, height, frame, quality, openVideo,
				audioCodec, sampleRate, m_nChannels, bitRate, bitSample, openAudio, nProtocolType);
		if (m_handle != 0)
		{
			return true;
		}

		return false;
	}

	// 初始化
	public boolean Init(String szServerIP, int port, int roomid, int userid, int bufferTime, int videoCodec, int width, int height, int frame, int quality, int openVideo,
			int audioCodec, int sampleRate, int channels, int bitRate, int bitSample, int openAudio)
	{
		// 初始化编解码信息
		m_nVideoCodec = videoCodec;
		m_nVideoWidth = width;
		m_nVideoHeight = height;
		m_nFrame = frame;
		m_nQuality = quality;

		// AudioEncode信息
		m_nAudioCodec = audioCodec;
		m_nSamlpeRate = sampleRate;
		m_nChannels = channels;
		m_nBitRate = bitRate;
		m_nBitSample = bitSample;

		// 声音的帧大小
		switch (audioCodec)
		{
		case 0:
			m_nAudioFrameSize = 4608;
			break;
		case 1:
		case 5:
		case 7:
			m_nAudioFrameSize = 4096*m_nChannels;
			break;
		case 2:
			m_nAudioFrameSize = sampleRate*4/50;
			break;
		case 6:
			m_nAudioFrameSize = 2048*m_nChannels;
			break;
		default:
			m_nAudioFrameSize = 0;
		}

		// The shorter overload passes 0 for the source width and height and for the protocol type.
		m_handle = AVInit(this, szServerIP, port, roomid, userid, bufferTime, videoCodec, 0, 0, width, height, frame, quality, openVideo,
				audioCodec, sampleRate, m_nChannels, bitRate, bitSample, openAudio, 0);
		if (m_handle != 0)
		{
			return true;
		}

		return false;
	}

	public void SetRotateAngle(int nRotateAngle)
	{
		// Ignored until Init succeeds and again after Close.
		if (m_handle != 0)
			AVSetRotateAngle(m_handle, nRotateAngle);
	}

	public void ReSetVideoResolution(int nUserID, int nDisplayWidth, int nDisplayHeight)
	{
		// 保存一份下来
		m_nVideoWidth = nDisplayWidth;
		m_nVideoHeight = nDisplayHeight;
		if (m_handle != 0)
			AVReSetVideoResolution(m_handle, nUserID, nDisplayWidth, nDisplayHeight);
	}

	// 关闭
	public void Close()
	{
		// Order matters here: first stop capture and every output, then close the native handle,
		// and only then close the Java objects.
		if (m_input != null)
			m_input.Stop();

		for (int i=0; i<m_outputList.size(); i++)
		{
			m_outputList.get(i).Stop();
		}

		// 先Close jni对象，然后再删除
		if (m_handle != 0)
		{
			AVClose(m_handle);
			// Zeroing the handle turns every later guarded call into a no-op, including the
			// DeleteOutput and DeleteInput paths.
			m_handle = 0;
		}	

		// 在这里关闭需要关闭的数据
		if (m_input != null)
			m_input.Close();
		m_input = null;

		for (int i=0; i<m_outputList.size(); i++)
		{
			m_outputList.get(i).Close();
		}
		// After clearing, GetOutput finds nothing, so any late native callback is dropped.
		m_outputList.clear();
		m_content = null;
	}

	// 停止输出的播放
	protected void StopAVOutput(int nUserID)
	{	
		// Only the first output with the id is stopped; InsertOutput keeps ids unique.
		for (int i=0; i<m_outputList.size(); i++)
		{
			if (m_outputList.get(i).m_nUserID == nUserID)
			{
				m_outputList.get(i).Stop();
				break;
			}
		}
	}

	// 关闭并删除输出
	protected void DeleteAVOutput(int nUserID)
	{
		for (int i=0; i<m_outputList.size(); i++)
		{
			if (m_outputList.get(i).m_nUserID == nUserID)
			{
				m_outputList.get(i).Close();
				// Removing inside the loop is fine only because the loop breaks right after.
				m_outputList.remove(i);
				break;
			}
		}
	}

	// 增加
	public VideoPlay InsertOutput(int userid, ViewGroup layout, ViewGroup.LayoutParams param, int nConverMode)
	{
		// Returns null without adding anything when Init has not succeeded.
		if (m_handle != 0)
		{
			// 防止UserID有复用率的情况
			DeleteOutput(userid);

			// The new output takes the module's current audio parameters and callback. Its audio
			// player is created later, when the first audio buffer arrives.
			AVOutput output = new AVOutput(userid);
			output.m_IAVCallback = m_IAVCallback;
			output.SetAudioParam(m_nAudioCodec, m_nSamlpeRate, m_nChannels, m_nBitRate, m_nBitSample);
			VideoPlay view = null;
			if (m_bHaveVideo)
			{
				// The view is sized from m_nVideoWidth/m_nVideoHeight, which ReSetVideoResolution
				// may have changed.
				view = output.InitVideo(m_content, layout, param, m_nVideoWidth, m_nVideoHeight);

				if (m_defaultVideo != null)
				{
					// The default image is pushed before any stream data, so the view has
					// something to draw at once.
					output.AddVideoBuffer(m_defaultVideo, m_defaultVideo.length);
				}
			}

			m_outputList.add(output);

			// The output is already in the list when the native side is told, so callbacks for
			// this id can find it from the first frame.
			AVInsertOutput(m_handle, userid, nConverMode);

			return view;
		}

		return null;
	}

	// 增加
	public VideoPlay InsertOutput(int userid, ViewGroup layout, ViewGroup.LayoutParams param)
	{
		if (m_handle != 0)
		{
			// 防止UserID有复用率的情况
			DeleteOutput(userid);

			AVOutput output = new AVOutput(userid);
			output.m_IAVCallback = m_IAVCallback;
			output.SetAudioParam(m_nAudioCodec, m_nSamlpeRate, m_nChannels, m_nBitRate, m_nBitSample);
			VideoPlay view = null;
			if (m_bHaveVideo)
			{
				view = output.InitVideo(m_content, layout, param, m_nVideoWidth, m_nVideoHeight);
				if (m_defaultVideo != null)
				{
					output.AddVideoBuffer(m_defaultVideo, m_defaultVideo.length);
				}
			}
			m_outputList.add(output);

			// This overload always inserts with convert mode 0.
			AVInsertOutput(m_handle, userid, 0);

			return view;
		}

		return null;
	}

	// 删除
	public void DeleteOutput(int userid)
	{
		// Stop, then delete on the native side, then close and remove the Java output. Unknown ids
		// still reach AVDeleteOutput.
		if (m_handle != 0)
		{
			// 减少
			StopAVOutput(userid);	
			AVDeleteOutput(m_handle, userid);
			DeleteAVOutput(userid);
		}
	}

	// 设置是否出声 
	public void SetAudioStatus(int userid, int bAudio)
	{
		if (m_handle != 0){
			AVSetAudioStatus(m_handle, userid, bAudio);
		}
	}

	// 设置是否有视频
	public void SetVideoStatus(int userid, int bVideo)
	{
		if (m_handle != 0)
		{		
			AVSetVideoStatus(m_handle, userid, bVideo);
		}
	}

	// 获取View
	public View GetOutputView(int nUserID)
	{
		AVOutput output = GetOutput(nUserID);
		if (output == null)
			return null;

		// Null when the output was inserted while m_bHaveVideo was false.
		return output.m_videoPlay;
	}

	// 获取网络情况
	public int GetNetRate()
	{
		if (m_handle != 0)
		{
			return AVGetNetRate(m_handle);
		}
		return 0;
	}

	// 一个Input
	public void InsertInput(boolean bWaveIn, int nConverMode)
	{		
		// Without a handle no input is created, so later AddInputAudioData and AddVideoData calls
		// also return early.
		if (m_handle == 0)
			return;

		// 减少
		DeleteInput();

		m_input = new AVInput();
		m_input.m_AVModuel = this;
		if (!bWaveIn)
		{
			// Noise suppression is switched on only when bWaveIn is false, that is, when AVInput
			// creates its own recorder.
			AVSetNS(m_handle, 1);
		}

		// bWaveIn 为 true 时不创建 AudioRecord 录音
		m_input.InitAudio(m_nAudioCodec, m_nSamlpeRate, m_nChannels, m_nBitRate, m_nBitSample, bWaveIn);

		// The return values of InitAudio and AVInsertInput are ignored, so a recorder that fails
		// to initialize goes unreported.
		AVInsertInput(m_handle, nConverMode);
	}

	// 一个Input
	public void InsertInput(boolean bWaveIn)
	{
		if (m_handle == 0)
			return;

		// 减少
		DeleteInput();

		m_input = new AVInput();
		m_input.m_AVModuel = this;
		if (!bWaveIn)
		{
			AVSetNS(m_handle, 1);
		}

		// bWaveIn 为 true 时不创建 AudioRecord 录音
		m_input.InitAudio(m_nAudioCodec, m_nSamlpeRate, m_nChannels, m_nBitRate, m_nBitSample, bWaveIn);

		// This overload always inserts the input with convert mode 1.
		AVInsertInput(m_handle, 1);
	}

	// 删除Audio
	public void DeleteInput()
	{
		if (m_handle == 0)
			return;

		if (m_input != null)
		{
			m_input.Close();
			m_input = null;
		}

		// Called even when no input exists.
		AVDeleteInput(m_handle);
	}	

	// 添加输入声音数据
	public void AddInputAudioData(byte[] data, int dataLength)
	{
		if (m_handle == 0)
			return;

		if (m_input != null)
		{
			// The audio is passed on only while an input exists; after DeleteInput, buffers still
			// in flight are dropped.
			AVAddAudioData(m_handle, data, dataLength, m_nAudioFrameSize);
		}
	}

	public void AddInputAudioDataEx(byte[] data, int dataLength, byte[] outData, int outDataLength)
	{
		if (m_handle == 0)
			return;

		if (m_input != null)
		{
			AVAddAudioDataEx(m_handle, data, dataLength, outData, outDataLength);
		}
	}


	// 获取声音的一帧大小
	public int GetAudioEncodeFrameSize()
	{
		// 0 when Init was given a codec the switch does not handle.
		return m_nAudioFrameSize;
	}

	public void SetBaseInfo(String szServerIP, int port, int roomid, int userid, int bufferTime)
	{
		if (m_handle == 0)
			return;
		AVSetBaseInfo(m_handle, szServerIP, port, roomid, userid, bufferTime);
	}

	public void SetInputAudioStatus(int nStatus)
	{
		if (m_handle == 0)
			return;

		if (m_input != null)
		{
			// 1 resumes recording; any other value pauses it. The native status is then set even
			// when there is no input.
			if (nStatus == 1)
				m_input.AudioStart();
			else
				m_input.AudioStop();
		}

		AVSetInputAudioStatus(m_handle, nStatus);
	}

	public int AddVideoData(byte[] data, int dataLength, int nEncode, int nIFrame)
	{		
		if (m_handle == 0)
			return 0;

		if (m_input != null)
		{
			// Video is accepted only while an input exists. The method returns 0 when there is no
			// handle or no input.
			return AVAddVideoData(m_handle, data, dataLength, nEncode, nIFrame);
		}
		return 0;
	}
}
