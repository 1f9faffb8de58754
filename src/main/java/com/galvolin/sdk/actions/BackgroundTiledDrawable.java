/*
 * Draws a bitmap as a pattern repeated in both directions across the drawable's whole bounds,
 * shifted by an offset set from outside. The shader is built once on the first draw that has a
 * bitmap. The offset is applied as the shader's local matrix on every draw.
 */
package com.galvolin.sdk.actions;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * <code>BackgroundTiledDrawable</code>
 * Draw background as a repeated pattern.
 */
public class BackgroundTiledDrawable extends BitmapDrawable {

    private static final int DEFAULT_PAINT_FLAGS =
            Paint.FILTER_BITMAP_FLAG |
                    Paint.DITHER_FLAG;

    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint;
    private final PointF mTranslate = new PointF();

    private BitmapShader mShader;

    public BackgroundTiledDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);

        mPaint = new Paint(DEFAULT_PAINT_FLAGS);
    }

    /**
     * Translate the pattern
     * @param dx The distance to move in X
     * @param dy The distance to move in Y
     */
    public void setTranslate(float dx, float dy) {
        mTranslate.set(dx, dy);
    }

    /**
     * {@inheritDoc}
     */
    @Override public void draw(Canvas canvas) {
        final Bitmap bitmap = getBitmap();
        if (null == bitmap) {
            return;
        }

        // Built lazily and kept, so the shader stays tied to the bitmap present at the first draw.
        if (null == mShader) {
            mShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mPaint.setShader(mShader);
        }

        // The offset from setTranslate is read here, so a changed offset shows on the next draw.
        mMatrix.reset();
        mMatrix.setTranslate(mTranslate.x, mTranslate.y);
        mShader.setLocalMatrix(mMatrix);

        // Filling the whole bounds, not the bitmap's size, lets the repeat shader cover any view
        // size.
        canvas.drawRect(getBounds(), mPaint);
    }
}
