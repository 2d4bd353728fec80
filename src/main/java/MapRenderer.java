/*
 * Draws the stadium background: a perspective-mapped field under three layers of 20-pixel tiles
 * from a 99 × 43 tile map. The constructor loads the tile arrays and images chosen by settings
 * slots 12 and 16 and the sponsor type. It also creates the buffer that drawScene draws into, so
 * it must run first. drawScene keeps a 340 × 260 wrap-around buffer in 4-pixel cells. Each frame
 * it redraws only the strips exposed since the last frame, through drawRegionRows and
 * drawTileLayer. It then copies the buffer to the screen in up to four pieces. releaseImages drops
 * the arrays and images.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapRenderer {

	/**
	 * Copied into ResourceLoader.buffer at 0x2C by the constructor. Its 18 bytes end at 0x3E,
	 * where the optional 0x17D-byte block starts.
	 */
	public static final byte[] stateBytes = new byte[18];

	/**
	 * Three groups of three, picked by levelIndex 0..2: resource range start, range end and field
	 * atlas size. With a size of 0x40, tileMask is 63 and atlasLimit is 60.
	 */
	private static final int[] levelRanges = {
			0x152da, 0x15a12, 0x1612c, 0x738, 0x71a, 0x84d, 0x40, 0x40, 0x40
	};

	/**
	 * Maps settings slot 16, values 0..4, to a levelRanges group 0..2.
	 */
	private static final byte[] levelIndexMap = {1, 0, 2, 0, 1};

	private static Image tribunImage;

	private static byte[] tileIndex;

	private static byte[] tileTransform;

	private static Image tribunTileSheet;

	private static byte[] tileSheetIndex;

	private static byte[] tileFlags;

	private static Image sponsorImage;

	private static byte[] sponsorIndex;

	private static int atlasLimit;

	private static int tileMask;

	/**
	 * clipTop and clipBottom bound the rows, in 4-pixel cells, that get field pixels: 50..200, or
	 * world pixels 200..800.
	 */
	private static int clipTop;

	private static int clipBottom;

	private static Image fieldImage;

	/**
	 * The buffer is 20 pixels wider and taller than the 320 × 240 view. Both sizes are multiples
	 * of 4 and 20, so cells and tiles keep their grid across the wrap.
	 */
	private static Image scratchImage;

	private static Graphics bufferGraphics;

	/**
	 * All four start at 0. No rectangle with a non-negative left edge overlaps these, so the first
	 * drawScene paints the whole view.
	 */
	private static int lastLeft;

	private static int lastRight;

	private static int lastTop;

	private static int lastBottom;

	public MapRenderer() throws IOException {
		ResourceLoader.openResource("/w");
		ResourceLoader.setRange(0, 0x30A8);

		// Writes stateBytes into the loaded range at 0x2C. Slot 12 values 1 and 2 then overwrite
		// the next 0x17D bytes.
		System.arraycopy(stateBytes, 0, ResourceLoader.buffer, 0x2C, 0x12);

		int tribun = ResourceLoader.settings[12];
		if (1 == tribun) {
			byte[] block = ResourceLoader.readBlock(0x30A8, 0x17D);
			System.arraycopy(block, 0, ResourceLoader.buffer, 0x3E, 0x17D);
		} else if (2 == tribun) {
			byte[] block = ResourceLoader.readBlock(0x3225, 0x17D);
			System.arraycopy(block, 0, ResourceLoader.buffer, 0x3E, 0x17D);
		}

		tribunImage = Image.createImage("/Mod/Grafic/Tribun.png");

		// Each per-tile array has 0x10A1 = 4257 bytes, one per tile of the 99-column, 43-row map
		// that drawTileLayer walks.
		tileIndex = ResourceLoader.readBlock(0x33A2, 0x10A1);
		tileTransform = ResourceLoader.readBlock(0x4443, 0x10A1);

		// Slot 12 picks a tile sheet and its matching index and flag arrays. Any other value
		// leaves those fields as they were.
		switch (tribun) {
		case 0:
			tribunTileSheet = Image.createImage("/Mod/Grafic/Tribun 1.png");
			tileSheetIndex = ResourceLoader.readBlock(0x8C69, 0x10A1);
			tileFlags = ResourceLoader.readBlock(0xBE4C, 0x10A1);
			break;
		case 1:
			tribunTileSheet = Image.createImage("/Mod/Grafic/Tribun 2.png");
			tileSheetIndex = ResourceLoader.readBlock(0x9D0A, 0x10A1);
			tileFlags = ResourceLoader.readBlock(0xCEED, 0x10A1);
			break;
		case 2:
			tribunTileSheet = Image.createImage("/Mod/Grafic/Tribun 3.png");
			tileSheetIndex = ResourceLoader.readBlock(0xADAB, 0x10A1);
			tileFlags = ResourceLoader.readBlock(0xDF8E, 0x10A1);
			break;
		}

		switch (ResourceLoader.sponsorType) {
		case 4:
			sponsorImage = Image.createImage("/Mod/Grafic/Sponsor Utama.png");
			sponsorIndex = ResourceLoader.readBlock(0x120F7, 0x10A1);
			break;
		case 5:
			sponsorImage = Image.createImage("/Mod/Grafic/Sponsor Utama.png");
			sponsorIndex = ResourceLoader.readBlock(0x120F7, 0x10A1);
			break;
		default:
			sponsorImage = Image.createImage("/Mod/Grafic/Sponsor Utama.png");
			sponsorIndex = ResourceLoader.readBlock(0x120F7, 0x10A1);
			break;
		}

		// E.g. slot 16 = 2 gives levelIndex 2, with values 0x1612c and 0x84d and an atlas size of
		// 0x40.
		byte levelIndex = levelIndexMap[ResourceLoader.settings[16]];
		int rangeStart = levelRanges[levelIndex];
		int rangeEnd = levelRanges[levelIndex + 3];

		tileMask = levelRanges[levelIndex + 6] - 1;
		atlasLimit = levelRanges[levelIndex + 6] - 4;

		ResourceLoader.setRange(rangeStart, rangeEnd);

		if (tribun == 2) {
			fieldImage = Image.createImage("/Mod/Grafic/Lapangan Salju.png");
		} else if (tribun == 1) {
			fieldImage = Image.createImage("/Mod/Grafic/Lapangan Hujan.png");
		} else {
			fieldImage = Image.createImage("/Mod/Grafic/Lapangan Cerah.png");
		}

		clipTop = 0x32;

		clipBottom = 0xC8;

		ResourceLoader.release();

		scratchImage = Image.createImage(340, 0x104);
		bufferGraphics = scratchImage.getGraphics();

		lastLeft = 0;
		lastTop = 0;
		lastRight = 0;
		lastBottom = 0;
	}

	public static final void releaseImages(boolean releaseAll) {
		tileIndex = null;
		tileTransform = null;
		tileSheetIndex = null;
		tileFlags = null;
		sponsorIndex = null;

		if (releaseAll) {
			tribunImage = null;
			tribunTileSheet = null;
			sponsorImage = null;
		}

		fieldImage = null;
		scratchImage = null;
		bufferGraphics = null;
	}

	public static final void clampCamera() {
		// These bounds keep the view inside the map. cameraX 989 gives left cell 0. cameraX -671
		// gives right cell 495, pixel 1980 = 99 tiles × 20. cameraY 446 and -174 give rows 0 and
		// 215, pixel 860 = 43 × 20.
		if (Camera.cameraX > 0x3dd) {
			Camera.cameraX = 0x3dd;
		} else if (Camera.cameraX < -0x29f) {
			Camera.cameraX = -0x29f;
		}

		if (Camera.cameraY > 0x1be) {
			Camera.cameraY = 0x1be;
			return;
		}

		if (Camera.cameraY < -0xae) {
			Camera.cameraY = -0xae;
		}
	}

	private static final void drawRegionRows(int left, int top, int right, int bottom) {
		// The rectangle is trimmed to the field rows, and an empty result draws nothing.
		if (bottom < clipTop || top >= clipBottom)
			return;

		if (top < clipTop)
			top = clipTop;

		if (bottom > clipBottom)
			bottom = clipBottom;

		if (left == right || top == bottom)
			return;

		int sx = left << 2;
		int sy = top << 2;
		// These are the ring-buffer positions of the first cell. sx and sy then become offsets
		// from world pixel (989, 446), the view's top-left at camera (0, 0).
		int firstScreenX = sx % 340;
		int nextScreenY = sy % 0x104;

		sx -= 989;
		sy -= 0x1be;

		// Both terms are linear in sy, and each row adds 4 to sy: hence the steps -150976 = 4 ×
		// -37744 and 832 = 4 × 208. Within the clip rows sy runs from -246 to 350. So
		// perspectiveStep stays between 251498 and 375466 and is never zero, and spriteRow << 6
		// stays under about 8.5e8, inside int range.
		int spriteRow       = sy * -37744;
		int perspectiveStep = 302666 + sy * 208;
		int rowCount  = bottom - top;

		while (rowCount-- > 0) {
			// perspective divide for this row
			int depthT        = (spriteRow << 6) / perspectiveStep;
			// The U step per 4-pixel column. Adding it once per column matches sx * scale >> 2 as
			// sx grows by 4.
			int invertedScale = ((depthT * 208 << 8) + 618397696) / 520018;

			// worldU — field's U coordinate of the first column, advanced by the row scale
			int worldU   = sx * invertedScale >> 2;

			int worldV = depthT >> 3;
			int atlasRow;
			// Folds the coordinate into the atlas. With tileMask 63, values 61..63 move back 4,
			// e.g. 62 becomes 58, so a 4-pixel read never passes the 64-pixel edge.
			if ((atlasRow = worldV & tileMask) > atlasLimit) {
				atlasRow -= 4;
			}

			int screenX = firstScreenX;

			int rowWidth = right - left;
			while (rowWidth-- > 0) {
				// Columns outside ±0x3b800 get no field pixels and keep what the buffer held.
				if (worldU >= -0x3b800 && worldU < 0x3b800) {
					int atlasCol;
					if ((atlasCol = worldU >> 9 & tileMask) > atlasLimit) {
						atlasCol -= 4;
					}

					bufferGraphics.drawRegion(fieldImage, atlasCol, atlasRow, 4, 4, Sprite.TRANS_NONE, screenX, nextScreenY, Graphics.TOP | Graphics.LEFT);
				}

				worldU += invertedScale;

				screenX += 4;
				// Wraps to the buffer's left edge. 340 is a multiple of 4, so cells never straddle
				// the seam.
				if (screenX >= 340) {
					screenX -= 340;
				}
			}

			// advance the perspective terms to the next row
			perspectiveStep += 832;
			spriteRow       -= 150976;
			nextScreenY     += 4;

			if (nextScreenY >= 0x104) {
				nextScreenY -= 0x104;
			}
		}
	}

	private static final void drawTileLayer(int left, int top, int right, int bottom) {
		if (left == right || top == bottom)
			return;

		// Tiles are 5 cells wide. For cells 247..328, queryLeft = 988 / 20 = 49, and the end
		// rounds up to 66, giving 17 tiles.
		int queryLeft      = (left << 2) / 20;
		int queryTop       = (top << 2) / 20;
		int screenBaseX0   = queryLeft * 20 % 340;
		int screenBaseY0   = queryTop  * 20 % 0x104;
		int tileCountX     = ((right  * 4 + 19) / 20) - queryLeft;
		int tileCountY     = ((bottom * 4 + 19) / 20) - queryTop;
		// The clip is the rectangle's exact pixels, so tiles that stick out leave already valid
		// buffer pixels alone.
		int pixelClipLeft  = left   * 4 % 340;
		int pixelClipTop   = top    * 4 % 0x104;
		int clipRegionW    = (right  - left) * 4;
		int clipRegionH    = (bottom - top)  * 4;
		int cell           = queryLeft + (queryTop * 99);

		int rowsRemaining = tileCountY;
		while (rowsRemaining-- > 0) {
			int screenX = screenBaseX0;
			int clipX = pixelClipLeft;

			bufferGraphics.setClip(clipX, pixelClipTop, clipRegionW, clipRegionH);

			int colsRemaining = tileCountX;
			while (colsRemaining-- > 0) {
				// 0xFF marks an empty cell in every layer. An index n takes the 20 × 20 region at
				// y = 20n of its sheet. The three layers are drawn in this order, each over the
				// last.
				int spriteIdx = tileIndex[cell] & 0xFF;
				if (0xFF != spriteIdx) {
					bufferGraphics.drawRegion(tribunImage, 0, 20 * spriteIdx, 20, 20, tileTransform[cell], screenX, screenBaseY0, Graphics.TOP | Graphics.LEFT);
				}

				spriteIdx = sponsorIndex[cell] & 0xFF;
				if (0xFF != spriteIdx) {
					bufferGraphics.drawRegion(sponsorImage, 0, 20 * spriteIdx, 20, 20, Sprite.TRANS_NONE, screenX, screenBaseY0, Graphics.TOP | Graphics.LEFT);
				}

				spriteIdx = tileSheetIndex[cell] & 0xFF;
				if (0xFF != spriteIdx) {
					byte flags = tileFlags[cell];
					// bit 3 hides the tile, bits 0-2 hold its transform
					if (0 == (flags & 8)) {
						bufferGraphics.drawRegion(tribunTileSheet, 0, 20 * spriteIdx, 20, 20, flags & 7, screenX, screenBaseY0, Graphics.TOP | Graphics.LEFT);
					}
				}

				cell++;

				screenX += 20;

				// When the column wraps, the clip also moves left by 340, so it still covers the
				// rest of the rectangle.
				if (screenX >= 340) {
					screenX -= 340;
					clipX -= 340;
					bufferGraphics.setClip(clipX, pixelClipTop, clipRegionW, clipRegionH);
				}
			}

			// Steps back to the first tile column of the next map row; the row stride is 99.
			cell += 99 - tileCountX;

			screenBaseY0 += 20;

			if (screenBaseY0 >= 0x104) {
				screenBaseY0 -= 0x104;
				pixelClipTop -= 0x104;
				bufferGraphics.setClip(clipX, pixelClipTop, clipRegionW, clipRegionH);
			}
		}

		// Resets the clip so later drawRegionRows calls draw on the whole buffer.
		bufferGraphics.setClip(0, 0, 340, 0x104);
	}

	public static final void drawScene() {
		// The visible rectangle in 4-pixel cells. cameraX 0 gives 247..328, which is 81 cells or 324
		// pixels for the 320-pixel screen.
		int left = 989 - Camera.cameraX >> 2;
		int top = 446 - Camera.cameraY >> 2;
		int right = 1312 - Camera.cameraX >> 2;
		int bottom = 689 - Camera.cameraY >> 2;

		if (left != lastLeft || top != lastTop || right != lastRight || bottom != lastBottom) {
			boolean needsFullRedraw = true;

			// Without overlap the whole view is redrawn; with overlap only the newly exposed
			// strips are.
			if (left < lastRight && right > lastLeft && top < lastBottom && bottom > lastTop) {
				needsFullRedraw = false;
			}

			if (needsFullRedraw) {
				drawRegionRows(left, top, right, bottom);
				drawTileLayer(left, top, right, bottom);
			} else {
				int verticalTopRow;
				int verticalBottomRow;

				// Draws the full-width strip of new rows first, then the new columns over the
				// remaining rows. E.g. left 247→248 and right 328→329 with rows unchanged: the row
				// strip is empty because lastBottom equals bottom, and only column 328 is drawn.
				if (top < lastTop) {
					drawRegionRows(left, top, right, lastTop);
					drawTileLayer(left, top, right, lastTop);

					verticalTopRow = lastTop;
					verticalBottomRow = bottom;
				} else {
					drawRegionRows(left, lastBottom, right, bottom);
					drawTileLayer(left, lastBottom, right, bottom);

					verticalTopRow = top;
					verticalBottomRow = lastBottom;
				}

				if (left < lastLeft) {
					drawRegionRows(left, verticalTopRow, lastLeft, verticalBottomRow);
					drawTileLayer(left, verticalTopRow, lastLeft, verticalBottomRow);
				} else {
					drawRegionRows(lastRight, verticalTopRow, right, verticalBottomRow);
					drawTileLayer(lastRight, verticalTopRow, right, verticalBottomRow);
				}
			}

			lastLeft = left;
			lastRight = right;
			lastTop = top;
			lastBottom = bottom;
		}

		// Java's % keeps the sign, hence the fix-up. cameraX 0 gives -989 % 340 = -309, then 31.
		// So screen x 0..30 comes from buffer 309..339, and x 31..319 from buffer 0..288.
		int offsetX = (Camera.cameraX - 989) % 340;

		if (offsetX < 0) {
			offsetX += 340;
		}

		int offsetY = (Camera.cameraY - 446) % 0x104;

		if (offsetY < 0) {
			offsetY += 0x104;
		}

		// screenX and screenY are the size of the unwrapped part, and wrapX and wrapY are
		// where the wrapped part starts in the buffer. A negative size means the wrapped part
		// alone covers the screen.
		int screenX = 320 - offsetX;
		int screenY = 0xF0 - offsetY;
		int wrapX = 340 - offsetX;
		int wrapY = 0x104 - offsetY;

		// Each of the four pieces is anchored at (offsetX, offsetY). The unwrapped part starts
		// there, and the right, bottom and corner pieces end there.
		if (screenY >= 0) {
			if (screenX >= 0) {
				ResourceLoader.graphics.drawRegion(scratchImage, 0, 0, screenX, screenY, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
			}

			ResourceLoader.graphics.drawRegion(scratchImage, wrapX, 0, offsetX, screenY, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.TOP | Graphics.RIGHT);
		}

		if (screenX >= 0) {
			ResourceLoader.graphics.drawRegion(scratchImage, 0, wrapY, screenX, offsetY, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.BOTTOM | Graphics.LEFT);
		}

		ResourceLoader.graphics.drawRegion(scratchImage, wrapX, wrapY, offsetX, offsetY, Sprite.TRANS_NONE, offsetX, offsetY, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
