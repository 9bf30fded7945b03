/*
 * Converts RgbColor values into Android packed color ints, with or without an alpha byte, and
 * estimates a bitmap's color from a small sample of its top-left corner.
 */
package org.geometerplus.zlibrary.ui.android.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.geometerplus.zlibrary.core.util.RgbColor;

public abstract class ColorUtils {

	public static int toArgb(RgbColor color, int transp) {
		return Color.argb(transp, color.red, color.green, color.blue);
	}

	public static int toRgb(RgbColor color) {
		return Color.rgb(color.red, color.green, color.blue);
	}
	
	// averages the color of the top-left pixels (at most 7x7)
	public static RgbColor averageColor(Bitmap bm) {
        
        long sumR = 0;
        long sumG = 0;
        long sumB = 0;

        // At most a 7x7 block is sampled; the bitmap needs at least one pixel in each direction
        // because countX*countY becomes the divisor.
        int countX = Math.min(bm.getWidth(), 7);
        int countY = Math.min(bm.getHeight(), 7);
        for (int x = 0; x < countX; x++) {
                for (int y = 0; y < countY; y++) {
                        int curPixel = bm.getPixel(x,y);
                        // Each channel is summed in place and shifted down only after the average
                        // is taken; e.g. red 200 and 100 sum to 300<<16, dividing by 2 gives
                        // 150<<16, then >>16 yields 150. The alpha byte is ignored.
                        sumR += curPixel & 0xff0000;
                        sumG += curPixel & 0x00ff00;
                        sumB += curPixel & 0x0000ff;
                }
        }
        sumR = sumR / (countX*countY);
        sumG = sumG / (countX*countY);
        sumB = sumB / (countX*countY);
        return new RgbColor(((int)(sumR >> 16) & 0xff), ((int)(sumG >> 8) & 0xff), (int)(sumB & 0xff));

	}
	
}
