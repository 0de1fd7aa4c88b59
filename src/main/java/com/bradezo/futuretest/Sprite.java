/*
 * Holds a bitmap with its position, scale and rotation, and keeps width and height equal to the
 * scaled on-screen size. Every size setter goes through setScale, which reads bmp, so bmp must be
 * set first. loadImage decodes an asset as RGB_565 and returns null on IOException.
 */
package com.bradezo.futuretest;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;

public class Sprite {
	public Bitmap bmp;
	public int width;
	public int height;
	public int x = 0;
	public int y = 0;

	public float scal_x = 1.f;
	public float scal_y = 1.f;
	public float rotate = 0.f;

	public void setScale(float scale_x, float scale_y) {
		scal_x = scale_x;
		scal_y = scale_y;
		width = (int) (scal_x * bmp.getWidth());
		height = (int) (scal_y * bmp.getHeight());
	}
	public void setSize(int width, int height) {
		// Scale is target size over bitmap size, e.g. 100 px from a 200 px bitmap gives 0.5.
		float new_scal_x = width * 1.f / bmp.getWidth();
		float new_scal_y = height * 1.f / bmp.getHeight();
		setScale(new_scal_x, new_scal_y);
	}
	/**
	 * Using the same factor on both axes keeps the aspect ratio.
	 */
	public void setSizeW(float new_width) {
		float new_scal = 1.f * new_width / bmp.getWidth();
		setScale(new_scal, new_scal);
	}

	public void free() {
		if (bmp != null)
			if (!bmp.isRecycled())
				bmp.recycle();
	}

	public static Bitmap loadImage(AssetManager assetManager, String filename) {
		Bitmap bmp = null;
		BufferedInputStream buf = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			buf = new BufferedInputStream(assetManager.open(filename));
			Bitmap tmp_bmp = BitmapFactory.decodeStream(buf, null, opts);
			buf.close();
			bmp = tmp_bmp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}

}
