/*
 * Blurs a bitmap's RGB channels with a stack blur while keeping alpha. A horizontal pass writes
 * blurred channels into separate r, g and b arrays. A vertical pass reads those arrays and writes
 * the packed pixels back. Each pass keeps a ring of div samples plus running totals, so each
 * output pixel costs a constant number of steps whatever the radius. Samples beyond the edges
 * repeat the edge pixel.
 */
package com.fenrafen.vidoz.player.xuye.f;

import android.graphics.Bitmap;

public class FastBlur {
	public static Bitmap blur(Bitmap bitmap, int radius, boolean canReuseInBitmap) {
		if (null == bitmap) {
			return null;
		}

		// When reuse is allowed the input is blurred in place, so it must be mutable for
		// setPixels; otherwise a mutable copy is made.
		Bitmap newBitmap = canReuseInBitmap ? bitmap : bitmap.copy(bitmap.getConfig(), true);

		if (radius < 1) {
			return null;
		}

		int width = newBitmap.getWidth();
		int height = newBitmap.getHeight();

		int[] pixData = new int[width * height];
		newBitmap.getPixels(pixData, 0, width, 0, 0, width, height);

		int wMax = width - 1;
		int hMax = height - 1;
		int wh = width * height;
		int div = radius + radius + 1;

		int r[] = new int[wh];
		int g[] = new int[wh];
		int b[] = new int[wh];
		int rSum, gSum, bSum, pos, yi, yw;
		// The horizontal pass fills this with clamped column indexes; the vertical pass refills it
		// with row offsets.
		int edgeOffsets[] = new int[Math.max(width, height)];

		// divSum becomes (radius + 1)^2, the sum of the weights. Example: radius 2 gives weights
		// 1, 2, 3, 2, 1 summing to 9. divTable turns a weighted sum of up to 255 * divSum into
		// its average without a division.
		int divSum = (div + 1) >> 1;
		divSum *= divSum;
		int divTable[] = new int[256 * divSum];

		for (int i = 0; i < 256 * divSum; i++) {
			divTable[i] = (i / divSum);
		}

		// Ring buffer holding one RGB sample for each of the div pixels in the current window.
		int[][] stack = new int[div][3];
		int stackPointer;
		int stackStart;
		int[] ctmpStack;
		int rOtsum, gOtsum, bOtsum;
		int rIsum, gIsum, bIsum;
		int rowOffset;

		int pixInt;
		int weight;

		int r1 = radius + 1;

		yi = 0;
		yw = 0;

		for (int y = 0; y < height; y++) {
			rSum = 0;
			gSum = 0;
			bSum = 0;
			rIsum = 0;
			gIsum = 0;
			bIsum = 0;
			rOtsum = 0;
			gOtsum = 0;
			bOtsum = 0;

			for (int i = -radius; i <= radius; i++) {
				// Clamps the sample index to 0..wMax, so the window's left half repeats the row's
				// first pixel.
				pos = pixData[yi + Math.min(wMax, Math.max(i, 0))];

				ctmpStack = stack[i + radius];

				ctmpStack[0] = ((pos & 0xff0000) >> 16);
				ctmpStack[1] = ((pos & 0x00ff00) >> 8);
				ctmpStack[2] = (pos & 0x0000ff);

				weight = r1 - Math.abs(i);

				rSum += ctmpStack[0] * weight;
				gSum += ctmpStack[1] * weight;
				bSum += ctmpStack[2] * weight;
				// Samples right of the centre go to the incoming sum; the centre and samples left
				// of it go to the outgoing sum.
				if (i > 0) {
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

			for (int x = 0; x < width; x++) {
				r[yi] = divTable[rSum];
				g[yi] = divTable[gSum];
				b[yi] = divTable[bSum];

				// Subtracting the outgoing sum lowers the weight of every left-half sample by one
				// before the window moves a step right.
				rSum -= rOtsum;
				gSum -= gOtsum;
				bSum -= bOtsum;

				// Adding div keeps the value positive before the modulo. Example: radius 2 and
				// pointer 2 give slot 5 % 5 = 0, the oldest sample, which the new pixel
				// overwrites.
				stackStart = stackPointer - radius + div;
				ctmpStack = stack[stackStart % div];

				rOtsum -= ctmpStack[0];
				gOtsum -= ctmpStack[1];
				bOtsum -= ctmpStack[2];

				if (y == 0) {
					// Computed only on the first row and reused for every later row; it points at
					// the pixel entering at x + radius + 1, clamped to the last column.
					edgeOffsets[x] = Math.min(x + radius + 1, wMax);
				}
				pixInt = pixData[yw + edgeOffsets[x]];

				ctmpStack[0] = (pixInt & 0xff0000) >> 16;
				ctmpStack[1] = (pixInt & 0x00ff00) >> 8;
				ctmpStack[2] = (pixInt & 0x0000ff);

				rIsum += ctmpStack[0];
				gIsum += ctmpStack[1];
				bIsum += ctmpStack[2];

				rSum += rIsum;
				gSum += gIsum;
				bSum += bIsum;

				// After the window moves, the new centre sample moves from the incoming sum to the
				// outgoing sum.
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
			yw += width;
		}
		for (int x = 0; x < width; x++) {
			rSum = 0;
			gSum = 0;
			bSum = 0;
			rIsum = 0;
			gIsum = 0;
			bIsum = 0;
			rOtsum = 0;
			gOtsum = 0;
			bOtsum = 0;
			// Starts radius rows above the column's top; Math.max below clamps those rows to row
			// 0.
			rowOffset = -radius * width;

			for (int i = -radius; i <= radius; i++) {
				pos = Math.max(0, rowOffset) + x;

				ctmpStack = stack[i + radius];

				ctmpStack[0] = r[pos];
				ctmpStack[1] = g[pos];
				ctmpStack[2] = b[pos];

				weight = r1 - Math.abs(i);

				rSum += r[pos] * weight;
				gSum += g[pos] * weight;
				bSum += b[pos] * weight;

				if (i > 0) {
					rIsum += ctmpStack[0];
					gIsum += ctmpStack[1];
					bIsum += ctmpStack[2];
				} else {
					rOtsum += ctmpStack[0];
					gOtsum += ctmpStack[1];
					bOtsum += ctmpStack[2];
				}

				// Stops advancing once i reaches hMax, so short images repeat their last row.
				if (i < hMax) {
					rowOffset += width;
				}
			}
			pos = x;
			stackPointer = radius;

			for (int y = 0; y < height; y++) {
				// keep the alpha channel, replace the color channels
				pixData[pos] = ((pixData[pos] & 0xff000000) | (divTable[rSum] << 16)
						| (divTable[gSum] << 8) | divTable[bSum]);

				rSum -= rOtsum;
				gSum -= gOtsum;
				bSum -= bOtsum;

				stackStart = stackPointer - radius + div;
				ctmpStack = stack[stackStart % div];

				rOtsum -= ctmpStack[0];
				gOtsum -= ctmpStack[1];
				bOtsum -= ctmpStack[2];

				if (x == 0) {
					// edgeOffsets is now reused as clamped row offsets, filled while processing the
					// first column.
					edgeOffsets[y] = Math.min(y + r1, hMax) * width;
				}
				// The offset of the row entering below the window, clamped to the last row.
				pixInt = edgeOffsets[y] + x;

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

				pos += width;
			}
		}
		newBitmap.setPixels(pixData, 0, width, 0, 0, width, height);
		return newBitmap;
	}
}
