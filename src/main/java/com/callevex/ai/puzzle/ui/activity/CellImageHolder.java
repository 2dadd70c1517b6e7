/*
 * Mutable holder that pairs a bitmap with its ImagePlayCellData record. Both fields start null and
 * are set independently through plain setters, with no checks or coupling between them.
 */
package com.callevex.ai.puzzle.ui.activity;

import android.graphics.Bitmap;

import com.callevex.ai.puzzle.database.obj.ImagePlayCellData;

public final class CellImageHolder {
    private Bitmap bitmap;
    private ImagePlayCellData cellData;

    public final Bitmap getBitmap() {
        return this.bitmap;
    }

    public final void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public final ImagePlayCellData getCellData() {
        return this.cellData;
    }

    public final void setCellData(ImagePlayCellData imagePlayCellData) {
        this.cellData = imagePlayCellData;
    }
}
