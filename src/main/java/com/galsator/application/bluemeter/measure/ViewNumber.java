/*
 * Draws one value as a sign bitmap at the left edge and right-aligned text, sized to fit the view.
 * On a size or unit change, resizeText sets the text size from the view height and the width of
 * the text formatted for NaN, then renders the plus and minus bitmaps at the resulting glyph
 * height. onDraw formats the first current value, drops its first character and draws both parts
 * in the same vertical band.
 */
package com.galsator.application.bluemeter.measure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import com.galsator.application.bluemeter.PreferencesActivity;
import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.Unit;

public class ViewNumber extends DisplayView {
	private static final String TEXT_AVAILABLE_CHARACTERS = "0123456789°'\"";

	/**
	 * Static, so all ViewNumber instances share one pair; every resizeText call replaces both at
	 * that view's text height.
	 */
	private static Bitmap mSignMinus;
	private static Bitmap mSignPlus;
	private final int mTextColor;
	private TextPaint mTextPaint;
	/**
	 * Pixel height from the baseline to the top of the tallest glyph in TEXT_AVAILABLE_CHARACTERS,
	 * so it does not change with the digits shown; it sizes the square sign bitmaps and centres
	 * bitmaps and text vertically.
	 */
	private int mTextHeight;

	public ViewNumber(final Context context) {
		this(context, null, 0);
	}

	public ViewNumber(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewNumber(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle, 1, false);

		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ViewNumber, 0, 0);

		try {
			this.mTextColor = ta.getColor(0, 0xFFFFFFFF);
		} finally {
			ta.recycle();
		}

		// set up a TextPaint to make measuring the text easier
		this.mTextPaint = new TextPaint();
		this.mTextPaint.setColor(this.mTextColor);
		this.mTextPaint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	public static Bitmap vectorToBitmap(Context ctx, @DrawableRes int resVector, int width, int height) {
		Drawable drawable = AppCompatDrawableManager.get().getDrawable(ctx, resVector);
		Bitmap b = Bitmap.createBitmap(width, height
				, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		drawable.setBounds(0, 0, c.getWidth(), c.getHeight());
		drawable.draw(c);
		return b;
	}

	private void resizeText(int w, int h) {
		// Get the longest measurement string
		String measurementString = Unit.format(Double.NaN, this.mWyBusDevice);

		Rect textBounds = new Rect();

		this.mTextPaint.setTextSize(h);
		this.mTextPaint.getTextBounds(TEXT_AVAILABLE_CHARACTERS, 0, TEXT_AVAILABLE_CHARACTERS.length(), textBounds);
		this.mTextHeight = Math.abs(textBounds.top);
		// Adding mTextHeight reserves room for the square sign bitmap left of the text.
		final float textLength = this.mTextPaint.measureText(measurementString) + this.mTextHeight;
		if (textLength > w) {
			// Text width grows roughly linearly with size, so scaling by w / textLength makes the
			// string fit: h = 100, w = 300 and a length of 400 give size 75.
			float newHeight = (float) h * w / textLength;
			this.mTextPaint.setTextSize(newHeight);
			this.mTextPaint.getTextBounds(TEXT_AVAILABLE_CHARACTERS, 0, TEXT_AVAILABLE_CHARACTERS.length(), textBounds);
			this.mTextHeight = Math.abs(textBounds.top);
		}

		mSignPlus = vectorToBitmap(getContext(), PreferencesActivity.getShowSign() ? R.drawable.sign_plus : R.drawable.ic_sign_positive, this.mTextHeight, this.mTextHeight);
		mSignMinus = vectorToBitmap(getContext(), PreferencesActivity.getShowSign() ? R.drawable.sign_minus : R.drawable.ic_sign_negative, this.mTextHeight, this.mTextHeight);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		double valueX = this.mCurrentValues[0];
		String number = Unit.format(valueX, this.mWyBusDevice);
		Log.d("", number);
		if (!Double.isNaN(valueX)) {
			// the sign is drawn as a bitmap instead
			number = number.substring(1);
		}
		if (!Double.isNaN(valueX)) {
			// Negative zero is not below 0.0 and gets the plus bitmap; NaN gets no bitmap and
			// keeps its whole text.
			canvas.drawBitmap(valueX < 0.0d ? mSignMinus : mSignPlus, 0, (this.getHeight() - this.mTextHeight) / 2, null);
		}
		this.mTextPaint.setTextAlign(Paint.Align.RIGHT);
		// The baseline at (height + mTextHeight) / 2 puts glyph tops level with the bitmap: height
		// 120 and mTextHeight 80 give bitmap top 20 and baseline 100.
		canvas.drawText(number, this.getWidth(), (this.getHeight() + this.mTextHeight) / 2, this.mTextPaint);
	}

	@Override
	public void notifyDisplayUnitChanged() {
		// Resizing first means text size and sign bitmaps already match the new unit when the base
		// class handling runs.
		resizeText(getWidth(), getHeight());
		super.notifyDisplayUnitChanged();
	}
}
