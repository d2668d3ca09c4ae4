/*
 * Holds one queued audio frame and its optional side data, each copied so that later changes to
 * the caller's arrays leave the queued data unchanged.
 */
package com.NordaTra;

public class AudioPlayBuffer {

	public byte[] m_buffer = null;
	public byte[] m_otherBuffer = null;
	
	public void SetBuffer(byte[] data_buf)
	{
		m_buffer = data_buf.clone();
	}
	
	public void SetOtherBuffer(byte[] other_buf,int nLength)
	{
		if(nLength<=0)
			return;
		m_otherBuffer = new byte[nLength];
		System.arraycopy(other_buf, 0, m_otherBuffer, 0, nLength);
	}
}
