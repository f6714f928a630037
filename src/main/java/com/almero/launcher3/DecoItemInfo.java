/*
 * Holds one decoration record, either a group entry or a cell entry, with its grid position and
 * span, bitmap and draw state.
 */
package com.almero.launcher3;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Home/HomeDeco Decoration Class.
 *
 */
class DecoItemInfo {
	int id;
	int group;
	int type;// 0: group entry, 1: cell entry
    int subInfo = 0;
    boolean isNew = false;
	boolean isSaving = false;
	int skipDraw = 0;
	int cellId;
	long sequence;
	String filePath;
	Bitmap imageBitmap;

	int cellX;
	int cellY;
	int spanX;
	int spanY;

	public boolean isSameCell(DecoItemInfo other) {
		if (other == null) {
			return false;
		}
		return this.cellX == other.cellX && this.cellY == other.cellY && this.spanX == other.spanX && this.spanY == other.spanY;
	}

	/**
	 * Writes right = cellX + spanX and bottom = cellY + spanY, so cell 1,2 with span 2,1 gives (1,
	 * 2, 3, 3).
	 */
	public void getDecoCellRect(Rect rect) {
		if (rect == null) {
			rect = new Rect();
		}

		rect.set(this.cellX, this.cellY, this.cellX + this.spanX, this.cellY + this.spanY);
	}
}
