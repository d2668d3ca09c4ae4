package com.NordaTra;

/**
 * Receives the side data attached to an audio frame when that frame is written to the track.
 */
public interface IAVCallback {
	/**
	 * 加入声音外带数据
	 * @param buffer 外带数据
	 */	
	public void OnAudioOtherData(byte[] buffer);
}
