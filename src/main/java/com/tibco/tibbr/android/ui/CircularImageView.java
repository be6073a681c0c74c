/*
 * Paints the view's bitmap through a BitmapShader onto a filled circle, centred in the padded
 * content area and as wide as its shorter side. When there is nothing to crop it falls back to
 * plain ImageView drawing.
 */
package com.tibco.tibbr.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle (round avatars).
 */
public class CircularImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Drawables that are not BitmapDrawables, empty bitmaps and unlaid-out views use the
		// normal drawing; a zero bitmap size would also make the scale below divide by zero.
		if (bitmap == null || width <= 0 || height <= 0 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		// The circle fits the shorter side, so a 120x80 content area gets an 80-pixel circle
		// centred horizontally.
		float diameter = Math.min(width, height);
		// Centre-crop the bitmap into the circle.
		float scale = Math.max(diameter / bitmap.getWidth(), diameter / bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		shaderMatrix.setScale(scale, scale);
		// The scaled bitmap's centre is moved onto the circle's centre. Example with no padding:
		// content 100x100 and bitmap 200x100 give scale max(0.5, 1) = 1 and a shift of (-50, 0),
		// so the circle shows the middle 100 columns.
		shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		// CLAMP only repeats edge pixels, which the cover scale keeps outside the circle. A new
		// shader is built on every draw, so a changed bitmap is picked up.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shaderMatrix);
		paint.setShader(shader);
		canvas.drawCircle(cx, cy, diameter / 2f, paint);
	}
}
