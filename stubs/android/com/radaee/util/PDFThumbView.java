// Stand-in for the com.radaee PDF SDK's thumbnail strip: one small PDFBox rendering per page, side by side.
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.view.PDFViewThumb;

import java.util.HashMap;
import java.util.Map;

public class PDFThumbView extends View {
    private Document doc;
    private PDFViewThumb.PDFThumbListener listener;
    private int cur;
    private final int thumbWidth;
    private final Map<Integer, Bitmap> cache = new HashMap<>();
    private final Paint frame = new Paint();

    public PDFThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbWidth = (int) (80 * context.getResources().getDisplayMetrics().density);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(3);
        frame.setColor(Color.BLUE);
    }

    // The third argument is not used here.
    public void thumbOpen(Document doc, PDFViewThumb.PDFThumbListener listener, boolean unused) {
        this.doc = doc;
        this.listener = listener;
        invalidate();
    }

    public void thumbClose() {
        doc = null;
        cache.clear();
        invalidate();
    }

    public void thumbGotoPage(int pageno) {
        cur = pageno;
        invalidate();
    }

    public void thumbUpdatePage(int pageno) {
        cache.remove(pageno);
        invalidate();
    }

    private int count() {
        return doc == null ? 0 : doc.GetPageCount();
    }

    // Scroll offset in px that keeps the current page's thumbnail in view.
    private int offset() {
        int max = Math.max(0, count() * thumbWidth - getWidth());
        return Math.max(0, Math.min(cur * thumbWidth + thumbWidth / 2 - getWidth() / 2, max));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int off = offset();
        for (int i = off / thumbWidth; i < count() && i * thumbWidth - off < getWidth(); i++) {
            RectF r = new RectF(i * thumbWidth - off + 4, 4, (i + 1) * thumbWidth - off - 4, getHeight() - 4);
            Bitmap bmp = cache.computeIfAbsent(i, p -> doc.render(p, 12));
            if (bmp != null) {
                float s = Math.min(r.width() / bmp.getWidth(), r.height() / bmp.getHeight());
                float w = bmp.getWidth() * s, h = bmp.getHeight() * s;
                canvas.drawBitmap(bmp, null, new RectF(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() + w / 2, r.centerY() + h / 2), null);
            }
            if (i == cur) canvas.drawRect(r, frame);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int i = (int) ((event.getX() + offset()) / thumbWidth);
            if (i < count() && listener != null) listener.OnPageClicked(i);
        }
        return true;
    }
}
