package com.NordaTra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Displays RGB565 frames: AddVideoBuffer copies pixels from any thread, and onDraw blits them
 * scaled into m_rect.
 */
public class VideoPlay extends View {

	int m_nWidth = 320;//画面宽度
	int m_nHeight = 240;//画面高度
	int m_nLength = 0;//画面数据长度	
	int m_nShowWidth = 0;//画面显示宽度
	int m_nShowHeight = 0;//画面显示高度
	int x_offset = 0;//画面水平偏移
	int y_offset = 0;//画面垂直偏移
	
	byte[] m_Pixel = null;//画面数据,RGB565
	ByteBuffer m_buffer = null;
	Bitmap m_VideoBmp = null;//画面BITMAP	
	Rect m_rect = new Rect(0,0,320,240);//画面矩形
	Rect m_srcRect = new Rect(0,0,320,240);//画面源矩形
	
	boolean m_bStop = false;
	
	public VideoPlay(Context context) {
		super(context);		
	}	

	public void SetPlayRect()
	{
		//宽度全满 
		m_rect.set(0, 0, getWidth(), getHeight());		
	}
	
	/**
	 * 停止画面
	 */
	public void Stop()
	{
		m_bStop = true;
	}
	
	/**
	 * 关闭画面，不在使用
	 */
	public void Close()
	{
		m_rect = null;
		m_VideoBmp = null;		
		m_buffer = null;
		m_Pixel = null;
	}
	
	/**
	 * 初始化画面数据
	 * @param nWidth int 画面宽度
	 * @param nHeight int 画面高度
	 */
	public void Init(int nWidth,int nHeight)
	{
		m_bStop = false;
		m_nWidth = nWidth;
		m_nHeight = nHeight;
		// RGB565 uses 2 bytes per pixel, so 320x240 gives 153600 bytes.
		m_nLength = nHeight*nWidth*2;
		m_Pixel = new byte[m_nLength];//创建 画面数据
		for(int i = 0;i < m_Pixel.length;i++)
			m_Pixel[i] = (byte)0xFF;//默认全白画面
		// The wrapper shares m_Pixel, so new frames reach onDraw without another copy.
		m_buffer = ByteBuffer.wrap(m_Pixel);//画面缓冲
		m_VideoBmp = null;
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{			
		super.onDraw(canvas);

		if(m_bStop)
			return;
		
		// The bitmap is created at frame size, again after each Init.
		if(m_Pixel != null && m_VideoBmp == null)
		{
			//生成画面缓冲
			//视频画面按原始大小显示
			m_nShowWidth = m_nWidth;
			m_nShowHeight = m_nHeight;
			x_offset = 0;
			y_offset = 0;
			
			Log.e("VideoPlay", "createBitmap");
			m_VideoBmp = Bitmap.createBitmap(m_nShowWidth, m_nShowHeight, Bitmap.Config.RGB_565);
			m_srcRect.set(x_offset,y_offset, m_nShowWidth+x_offset,m_nShowHeight+y_offset);			
		}
		
		if(m_VideoBmp == null)
			return;
		
		// copyPixelsFromBuffer reads from the buffer's position, so it is rewound on every draw.
		synchronized (this)
		{
			m_buffer.position(0);
			m_VideoBmp.copyPixelsFromBuffer(m_buffer);
		}
		canvas.drawBitmap(m_VideoBmp, m_srcRect, m_rect, null);//画图片
	}
	
	/**
	 * 加入画面数据
	 * @param pixel_out byte[] 画面数据缓冲
	 * @param pixel_nLen int 画面数据缓冲长度
	 */
	public synchronized void AddVideoBuffer(byte[] pixel_out,int pixel_nLen)
	{
		// Buffers shorter than one full frame are ignored. Longer ones are truncated to m_nLength.
		if(m_bStop || (m_nLength > pixel_nLen))
			return;
		
		System.arraycopy(pixel_out, 0, m_Pixel, 0, m_nLength);
		
		postInvalidate();//刷新画面		
	}
}
