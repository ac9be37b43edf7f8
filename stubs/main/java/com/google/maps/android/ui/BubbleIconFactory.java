// Stand-in for the maps utility BubbleIconFactory: draws a content view onto a white rounded
// bubble and gives it as a Bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class BubbleIconFactory {

    private final float density;
    private View contentView;

    public BubbleIconFactory(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
    }

    /**
     * Measures and lays out the content view at its wanted size, then draws it inside the bubble.
     */
    public Bitmap makeIcon() {
        int padding = Math.round(8 * density);
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int width = 0;
        int height = 0;
        if (contentView != null) {
            contentView.measure(unspecified, unspecified);
            width = contentView.getMeasuredWidth();
            height = contentView.getMeasuredHeight();
            contentView.layout(0, 0, width, height);
        }

        Bitmap bitmap = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), padding, padding, paint);
        if (contentView != null) {
            canvas.translate(padding, padding);
            contentView.draw(canvas);
        }
        return bitmap;
    }
}
