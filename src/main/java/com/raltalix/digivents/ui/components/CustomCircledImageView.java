/*
 * Draws a bitmap cropped to a circle and ringed by a stroke, or a filled circle when no bitmap is
 * set. On the first draw with a nonzero size, onDraw fixes the diameter as the smaller view side.
 * scaleAndCropBitmap then builds a cached circular copy of the source. setBitmap and
 * setBorderWidth clear that copy so the next invalidate rebuilds it, while the color setters only
 * change the Paint objects and redraw.
 */
package com.raltalix.digivents.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CustomCircledImageView extends View {
	/**
	 * mBitmapToDraw caches the cropped result; null means it must be rebuilt from mSourceBitmap on
	 * the next draw.
	 */
	private Bitmap mSourceBitmap, mBitmapToDraw;
	private int mBorderWidth, mBorderColor, mFillColor;
	private Paint mStrokePainter, mFillPainter, mTextPainter, mBitmapPainter;
	/**
	 * Circle diameter in pixels; it stays 0 until a draw happens with a nonzero view size, and is
	 * kept after that.
	 */
	private int mBestSize;
	
	public CustomCircledImageView( Context context) {
		super(context);
		init();
	}
	
	public CustomCircledImageView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public CustomCircledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
	    super(context, attrs, defStyleAttr);
	    init();
	}
	
	private void init() {
		mStrokePainter = new Paint();
		mStrokePainter.setStyle(Paint.Style.STROKE);
		mFillPainter = new Paint();
		mFillPainter.setStyle(Paint.Style.FILL);
		mTextPainter = new Paint();
		mTextPainter.setColor(Color.BLACK);
		mTextPainter.setAntiAlias(true);
		mTextPainter.setFakeBoldText(false);
		mTextPainter.setStyle(Paint.Style.FILL);
		mTextPainter.setTextAlign(Paint.Align.CENTER);
		mTextPainter.setStrokeWidth(mBorderWidth);
		mBitmapPainter = new Paint();
		mBestSize = 0;
	}
	
	
	private void scaleAndCropBitmap() {
		if(mBitmapToDraw != null)
			return;

		// The image diameter leaves room for the stroke, e.g. a 100 px diameter and a 10 px border
		// give a 90 px image.
		int size = mBestSize - mBorderWidth;
		
		Bitmap scaledBitmap = scaleBitmap(size);
		
		mBitmapToDraw = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
	    Paint paint = new Paint();
	    paint.setAntiAlias(true);
	    paint.setFilterBitmap(true);
	    paint.setDither(true);
	    Canvas canvas = new Canvas(mBitmapToDraw);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(Color.LTGRAY);
	    // Draw a circle in order to crop the bitmap
	    canvas.drawCircle(size / 2, size / 2, size / 2, paint);
	    // SRC_IN keeps the photo only where the circle was painted, so pixels outside it stay
	    // transparent.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(scaledBitmap, (size / 2) - (scaledBitmap.getWidth() / 2), (size / 2) - (scaledBitmap.getHeight() / 2), paint);
	}
	
	private Bitmap scaleBitmap(int size) {
		// If either side already equals the target, scaling is skipped entirely.
		if(mSourceBitmap.getWidth() == size || mSourceBitmap.getHeight() == size)
			return mSourceBitmap;
		
		// The smaller ratio fits the whole bitmap inside the square, e.g. 200x100 into 90 gives
		// 0.45 and a 90x45 result.
		float ratio = Math.min(size / (float)mSourceBitmap.getWidth(), size / (float)mSourceBitmap.getHeight());
        int newWidth = Math.round(mSourceBitmap.getWidth() * ratio);
        int newHeight = Math.round(mSourceBitmap.getHeight() * ratio);
		
		return Bitmap.createScaledBitmap(mSourceBitmap, newWidth, newHeight, false);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mBestSize == 0) {
			mBestSize = Math.min(getWidth(), getHeight());
		}
		
		canvas.drawARGB(0, 0, 0, 0);
		
		if(mSourceBitmap != null) {
			scaleAndCropBitmap();
			
			float top = (getHeight() / 2) - (mBitmapToDraw.getHeight() / 2);
			float left = (getWidth() / 2) - (mBitmapToDraw.getWidth() / 2);
			canvas.drawBitmap(mBitmapToDraw, left, top, mBitmapPainter);
			// The stroke is centred on the image edge and its outer side reaches the diameter:
			// diameter 100 and border 10 give radius 45, so the stroke covers 40 to 50.
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, (mBestSize / 2) - (mBorderWidth / 2), mStrokePainter);
		} else {
			canvas.drawCircle(getWidth() / 2, getHeight() / 2, mBestSize / 2, mFillPainter);
		}
	}
	
	public void setBorderWidth(int pixel) {
		mBorderWidth = pixel;
		mStrokePainter.setStrokeWidth(pixel);
		// Border width changes the image size, so the cached crop is dropped; the color setters
		// keep it.
		mBitmapToDraw = null;
		invalidate();
	}
	
	public void setBorderColor(int color) {
		mBorderColor = color;
		mStrokePainter.setColor(color);
		invalidate();
	}
	
	public void setFillColor(int color) {
		mFillColor = color;
		mFillPainter.setColor(color);
		invalidate();
	}
	
	public void setBitmap(Bitmap bitmap) {
		mSourceBitmap = bitmap;
		mBitmapToDraw = null;
		invalidate();
	}
}
