package com.obdarex.utils;

import android.app.Activity;
import android.graphics.Bitmap;

public class Blur {

	/**
	 * Returns a blurred copy of src: a box blur of the given radius along the rows, then along the
	 * columns. Edge pixels repeat past the border. Returns null if the copy can't be made.
	 */
	public static Bitmap fastblur(Activity activity, Bitmap src, int radius) {
		Bitmap bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
		if (bitmap == null || radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] transposed = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		blurRows(pixels, transposed, w, h, radius);
		blurRows(transposed, pixels, h, w, radius);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Blurs each row of the w x h image in and writes the result transposed (h x w) into out, so a
	 * second call with w and h swapped blurs the columns and transposes back.
	 */
	private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
		int div = 2 * radius + 1;
		for (int y = 0; y < h; y++) {
			int row = y * w;
			int sa = 0, sr = 0, sg = 0, sb = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = in[row + Math.min(Math.max(i, 0), w - 1)];
				sa += p >>> 24;
				sr += (p >> 16) & 0xff;
				sg += (p >> 8) & 0xff;
				sb += p & 0xff;
			}
			for (int x = 0; x < w; x++) {
				out[x * h + y] = ((sa / div) << 24) | ((sr / div) << 16) | ((sg / div) << 8) | (sb / div);
				// Slide the window one pixel: add the pixel entering on the right, drop the one
				// leaving on the left.
				int pIn = in[row + Math.min(x + radius + 1, w - 1)];
				int pOut = in[row + Math.max(x - radius, 0)];
				sa += (pIn >>> 24) - (pOut >>> 24);
				sr += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				sg += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				sb += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
