/*
 * Encodes raw YUV420 semi-planar frames to H.264 with MediaCodec's synchronous buffer calls.
 * InitParam must run before offerEncoder. Each offerEncoder call feeds one frame, collects
 * whatever output is ready into m_outData, and returns its length, which is also left in
 * m_useLength. The first output that begins with a 4-byte start code is kept as m_info and later
 * placed in front of each key frame, which also sets m_keyFlag.
 */
package com.NordaTra;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncode0{
	private MediaCodec mediaCodec = null;
	
	private int m_width = 0;
	private int m_height = 0;
	
	public byte[] m_outData = null;
	public int m_useLength = 0;
	public int m_keyFlag = 0;
	
	byte[] m_info = null;
	
	@SuppressLint("NewApi")
	public void InitParam(int width,int height,int fps,int kbps)
	{
		close();
		m_width = width;
		m_height = height;
		// The encoded output of one call is copied here, so it must fit in width*height bytes.
		m_outData = new byte[m_width*m_height];
		try {
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, kbps);//码率
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);//21
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);//关键帧间隔时间/s
		mediaCodec.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
		mediaCodec.start();
	}
	
	@SuppressLint("NewApi")
	public void close(){
		try{
			if(mediaCodec!=null){
				mediaCodec.stop();
				mediaCodec.release();
				mediaCodec = null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	@SuppressLint("NewApi")
	public int offerEncoder(byte[] input){
		m_useLength = 0;
		m_keyFlag = 0;
		try{
			ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
			ByteBuffer[] outputBuffers = mediaCodec.getOutputBuffers();
			// A timeout of -1 waits until an input buffer is free, while output below is polled
			// with timeout 0, so a call may find none and the frame's data arrives on a later
			// call.
			int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
			if(inputBufferIndex >= 0){
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				inputBuffer.put(input);
				mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
			}
			
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			while(outputBufferIndex >= 0){
				byte[] outData = new byte[bufferInfo.size];
				outputBuffers[outputBufferIndex].get(outData);
				
				// 首个输出为SPS/PPS信息，保存下来供关键帧使用
				if(m_info == null){
					ByteBuffer spsPpsBuffer = ByteBuffer.wrap(outData);
					// Checks that the first four bytes are 00 00 00 01; otherwise the buffer is
					// released and the call returns 0 with m_info still unset.
					if(spsPpsBuffer.getInt() == 0x00000001)
					{
						m_info = new byte[outData.length];
						System.arraycopy(outData, 0, m_info, 0, outData.length);
					}
					else{
						mediaCodec.releaseOutputBuffer(outputBufferIndex,false);
						return 0;
					}
				}else{
					System.arraycopy(outData, 0, m_outData, m_useLength, bufferInfo.size);
					// Only what is copied into m_outData is counted.
					m_useLength += bufferInfo.size;
				}
				mediaCodec.releaseOutputBuffer(outputBufferIndex,false);
				outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
			}
			if(m_useLength == 0)
				return m_useLength;
			// 关键帧前加上SPS/PPS信息
			if(m_outData[4] == 0x65||m_outData[4] == 0x25){
				m_keyFlag = 1;
				// The input array serves as scratch space for the frame, which overwrites the
				// caller's raw data and requires input to be at least m_useLength long.
				System.arraycopy(m_outData, 0, input, 0, m_useLength);
				System.arraycopy(m_info, 0, m_outData, 0, m_info.length);
				System.arraycopy(input, 0, m_outData, m_info.length, m_useLength);
				m_useLength += m_info.length;
			}
			
			return m_useLength;
		}catch(Throwable t){
			t.printStackTrace();
		}
		return 0;
	}
}
