package com.fenrafen.vidoz.player.xuye.f;

import android.graphics.Bitmap;

/**
 * Stack blur. A horizontal pass, then a vertical pass, each averaging a window of 2 * radius + 1
 * pixels. Weights rise from 1 at the window edges to radius + 1 at the centre. Alpha is kept.
 */
public class FastBlur {
	/**
	 * Returns null for a null bitmap or a radius below 1. With canReuseInBitmap set, the input
	 * pixels are overwritten, so the input bitmap must be mutable.
	 */
	public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
		Bitmap newBitmap = null;
		if (null == bitmap) {
			return newBitmap;
		}

		newBitmap = canReuseInBitmap ? bitmap : bitmap.copy(bitmap.getConfig(), true);

		if (radius < 1) {
			return null;
		}

		int wid = newBitmap.getWidth();
		int hid = newBitmap.getHeight();

		int[] pixData = new int[wid * hid];
		newBitmap.getPixels(pixData, 0, wid, 0, 0, wid, hid);

		int wMax = wid - 1;
		int hMax = hid - 1;
		int wh = wid * hid;
		int div = radius + radius + 1;

		int r[] = new int[wh];
		int g[] = new int[wh];
		int b[] = new int[wh];
		int rSum, gSum, bSum, pos, yi, yw;
		int mulV[] = new int[Math.max(wid, hid)];

		// divSum becomes (radius + 1)^2, the sum of the weights. Example: radius 2 gives weights
		// 1, 2, 3, 2, 1 summing to 9. stackIndex turns a weighted sum of up to 255 * divSum into
		// its average without a division.
		int divSum = (div + 1) >> 1;
		divSum *= divSum;
		int stackIndex[] = new int[256 * divSum];

		for (int i = 0; i < 256 * divSum; i++) {
			stackIndex[i] = (i / divSum);
		}

		int[][] stack = new int[div][3];
		int stackPointer;
		int stackStart;
		int[] ctmpStack;
		int rOtsum, gOtsum, bOtsum;
		int rIsum, gIsum, bIsum;
		int stackP;

		int pixInt;
		int t, rbs;

		int r1 = radius + 1;

		yi = 0;
		yw = 0;

		for (int y = 0; y < hid; y++) {
			rSum = 0;
			gSum = 0;
			bSum = 0;
			rIsum = 0;
			gIsum = 0;
			bIsum = 0;
			rOtsum = 0;
			gOtsum = 0;
			bOtsum = 0;

			for (int i1 = -radius; i1 <= radius; i1++) {
				// Pixels beyond the row ends repeat the edge pixel.
				pos = pixData[yi + Math.min(wMax, Math.max(i1, 0))];

				ctmpStack = stack[i1 + radius];

				ctmpStack[0] = ((pos & 0xff0000) >> 16);
				ctmpStack[1] = ((pos & 0x00ff00) >> 8);
				ctmpStack[2] = (pos & 0x0000ff);

				t = r1 - Math.abs(i1);

				rSum += ctmpStack[0] * t;
				gSum += ctmpStack[1] * t;
				bSum += ctmpStack[2] * t;
				if (i1 > 0) {
					rIsum += ctmpStack[0];
					gIsum += ctmpStack[1];
					bIsum += ctmpStack[2];
				} else {
					rOtsum += ctmpStack[0];
					gOtsum += ctmpStack[1];
					bOtsum += ctmpStack[2];
				}
			}
			stackPointer = radius;

			for (int i2 = 0; i2 < wid; i2++) {
				r[yi] = stackIndex[rSum];
				g[yi] = stackIndex[gSum];
				b[yi] = stackIndex[bSum];

				rSum -= rOtsum;
				gSum -= gOtsum;
				bSum -= bOtsum;

				stackStart = stackPointer - radius + div;
				ctmpStack = stack[stackStart % div];

				rOtsum -= ctmpStack[0];
				gOtsum -= ctmpStack[1];
				bOtsum -= ctmpStack[2];

				// Clamped right-edge offsets are computed on the first row only and reused for
				// every row.
				if (y == 0) {
					mulV[i2] = Math.min(i2 + radius + 1, wMax);
				}
				pixInt = pixData[yw + mulV[i2]];

				ctmpStack[0] = (pixInt & 0xff0000) >> 16;
				ctmpStack[1] = (pixInt & 0x00ff00) >> 8;
				ctmpStack[2] = (pixInt & 0x0000ff);

				rIsum += ctmpStack[0];
				gIsum += ctmpStack[1];
				bIsum += ctmpStack[2];

				rSum += rIsum;
				gSum += gIsum;
				bSum += bIsum;

				stackPointer = (stackPointer + 1) % div;
				ctmpStack = stack[(stackPointer) % div];

				rOtsum += ctmpStack[0];
				gOtsum += ctmpStack[1];
				bOtsum += ctmpStack[2];

				rIsum -= ctmpStack[0];
				gIsum -= ctmpStack[1];
				bIsum -= ctmpStack[2];

				yi++;
			}
			yw += wid;
		}
		for (int i3 = 0; i3 < wid; i3++) {
			rSum = 0;
			gSum = 0;
			bSum = 0;
			rIsum = 0;
			gIsum = 0;
			bIsum = 0;
			rOtsum = 0;
			gOtsum = 0;
			bOtsum = 0;
			// Starts radius rows above the top. The max() clamps those positions to row 0, and the
			// hMax check stops stepping past the last row.
			stackP = -radius * wid;

			for (int i4 = -radius; i4 <= radius; i4++) {
				pos = Math.max(0, stackP) + i3;

				ctmpStack = stack[i4 + radius];

				ctmpStack[0] = r[pos];
				ctmpStack[1] = g[pos];
				ctmpStack[2] = b[pos];

				rbs = r1 - Math.abs(i4);

				rSum += r[pos] * rbs;
				gSum += g[pos] * rbs;
				bSum += b[pos] * rbs;

				if (i4 > 0) {
					rIsum += ctmpStack[0];
					gIsum += ctmpStack[1];
					bIsum += ctmpStack[2];
				} else {
					rOtsum += ctmpStack[0];
					gOtsum += ctmpStack[1];
					bOtsum += ctmpStack[2];
				}

				if (i4 < hMax) {
					stackP += wid;
				}
			}
			pos = i3;
			stackPointer = radius;

			for (int i5 = 0; i5 < hid; i5++) {
				// keep the alpha channel, replace the color channels
				pixData[pos] = ((pixData[pos] & 0xff000000) | (stackIndex[rSum] << 16)
						| (stackIndex[gSum] << 8) | stackIndex[bSum]);

				rSum -= rOtsum;
				gSum -= gOtsum;
				bSum -= bOtsum;

				stackStart = stackPointer - radius + div;
				ctmpStack = stack[stackStart % div];

				rOtsum -= ctmpStack[0];
				gOtsum -= ctmpStack[1];
				bOtsum -= ctmpStack[2];

				if (i3 == 0) {
					// mulV is now reused as clamped row offsets, filled while processing the first
					// column.
					mulV[i5] = Math.min(i5 + r1, hMax) * wid;
				}
				pixInt = mulV[i5] + i3;

				ctmpStack[0] = r[pixInt];
				ctmpStack[1] = g[pixInt];
				ctmpStack[2] = b[pixInt];

				rIsum += ctmpStack[0];
				gIsum += ctmpStack[1];
				bIsum += ctmpStack[2];

				rSum += rIsum;
				gSum += gIsum;
				bSum += bIsum;

				stackPointer = (stackPointer + 1) % div;
				ctmpStack = stack[stackPointer];

				rOtsum += ctmpStack[0];
				gOtsum += ctmpStack[1];
				bOtsum += ctmpStack[2];

				rIsum -= ctmpStack[0];
				gIsum -= ctmpStack[1];
				bIsum -= ctmpStack[2];

				pos += wid;
			}
		}
		newBitmap.setPixels(pixData, 0, wid, 0, 0, wid, hid);
		return newBitmap;
	}
}
