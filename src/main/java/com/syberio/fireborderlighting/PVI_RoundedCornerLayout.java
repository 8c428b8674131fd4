/*
 * Frame layout that paints the given color over its corners. After the children draw, it fills a
 * bitmap with the color, clears a rounded rectangle from it, and draws the remaining corner pieces
 * on top at the given opacity.
 */
package com.syberio.fireborderlighting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class PVI_RoundedCornerLayout extends FrameLayout {
	private String className = PVI_RoundedCornerLayout.class.getName();

	private Paint paint;
	private Bitmap maskBitmap;
	/**
	 * Scaled by 6 when drawn, so a radius of 5 rounds the corners by 30 px.
	 */
	private float cornerRadius;
	/**
	 * opacity is the 0 to 255 alpha passed to saveLayerAlpha.
	 */
	private int color,opacity;

	public PVI_RoundedCornerLayout(Context context) {
		super(context);
	}

	@SuppressLint("ResourceType")
	public PVI_RoundedCornerLayout(Context context, float cornerRadius, int color, int opacity)
	{
		super(context,null,R.style.OverlayDialog);
		this.cornerRadius = cornerRadius;
		this.color = color;
		this.opacity = opacity;
		initPaint();
	}

	public PVI_RoundedCornerLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint();
	}

	public PVI_RoundedCornerLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint();
	}


	/**
	 * The setters only store the value, which appears at the next draw.
	 */
	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}
	public void setColor(int color)
	{
		this.color = color;
	}
	public void setCornerRadius(float cornerRadius)
	{
		this.cornerRadius = cornerRadius;
	}

	/**
	 * setWillNotDraw(false) makes the layout draw even with no background.
	 */
	private void initPaint()
	{
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setWillNotDraw(false);
	}

	@SuppressLint("WrongConstant")
	@Override
	public void draw(Canvas canvas)
	{
		Log.i("draw", "draw: ");
		super.draw(canvas);


		int w = canvas.getWidth();
		int h = canvas.getHeight();

		//Draw the mask
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The mask is rebuilt on each draw from the canvas size, so it follows size changes.
		Canvas c = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		c.drawRect(0,0, w, h, paint);
		// CLEAR erases the rounded rectangle, leaving color only in the four corners outside it.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		c.drawRoundRect(new RectF(0, 0, w, h), cornerRadius*6, cornerRadius*6, paint);
		maskBitmap = bitmap;

		// The layer's alpha applies the opacity to the mask drawn into it.
		canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), opacity,
				Canvas.MATRIX_SAVE_FLAG   | Canvas.CLIP_SAVE_FLAG          |
						Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG|
						Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawBitmap(maskBitmap, 0, 0, this.paint);

	}

	@Override
	public void onDraw(Canvas canvas)
	{


		super.onDraw(canvas);
	}
}
