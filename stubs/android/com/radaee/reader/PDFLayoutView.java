// Stand-in for the com.radaee PDF SDK's reader view: draws the current page (two facing pages in mode 6) as PDFBox renders it.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.ILayoutView;

import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

public class PDFLayoutView extends View {
    private Document doc;
    private ILayoutView.PDFLayoutListener listener;
    private int mode = 3;
    private int cur;
    private final Map<Integer, Bitmap> cache = new HashMap<>();
    private final GestureDetector gestures;
    // Search cursor: the page being walked, its match count and the last match visited there.
    private String findKey;
    private boolean findCase, findWord;
    private int findPage, findCount, findIndex;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void PDFOpen(Document doc, ILayoutView.PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        cur = 0;
        cache.clear();
        invalidate();
    }

    public void PDFClose() {
        doc = null;
        listener = null;
        cache.clear();
        invalidate();
    }

    // 3: single page, 6: two facing pages.
    public void PDFSetView(int mode) {
        this.mode = mode;
        invalidate();
    }

    public void PDFGotoPage(int pageno) {
        if (doc == null) return;
        cur = Math.max(0, Math.min(pageno, doc.GetPageCount() - 1));
        invalidate();
        if (listener != null) listener.OnPDFPageChanged(cur);
    }

    public int PDFGetCurrPage() {
        return cur;
    }

    public Document PDFGetDoc() {
        return doc;
    }

    public void PDFFindStart(String key, boolean matchCase, boolean wholeWord) {
        findKey = key;
        findCase = matchCase;
        findWord = wholeWord;
        findPage = cur;
        findCount = count(cur);
        findIndex = -1;
    }

    // Moves to the page of the next match after the last one visited (forward only).
    public void PDFFind(int direction) {
        if (findKey == null || doc == null) return;
        findIndex++;
        while (findIndex >= findCount) {
            if (findPage + 1 >= doc.GetPageCount()) {
                if (listener != null) listener.OnPDFSearchFinished(false);
                return;
            }
            findCount = count(++findPage);
            findIndex = 0;
        }
        PDFGotoPage(findPage);
        if (listener != null) listener.OnPDFSearchFinished(true);
    }

    private int count(int pageno) {
        Page page = doc.GetPage(pageno);
        page.ObjsStart();
        Page.Finder finder = page.FindOpen(findKey, findCase, findWord);
        int n = finder.GetCount();
        finder.Close();
        page.Close();
        return n;
    }

    // Where a page is drawn: fitted into its slot (half the width in mode 6), at the top, centred across.
    private RectF place(PDRectangle box, int slot, int slots) {
        float w = getWidth() / (float) slots;
        float s = Math.min(w / box.getWidth(), getHeight() / box.getHeight());
        float left = slot * w + (w - box.getWidth() * s) / 2;
        return new RectF(left, 0, left + box.getWidth() * s, box.getHeight() * s);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (doc == null || doc.pd() == null || getWidth() == 0 || getHeight() == 0) return;
        int slots = mode == 6 ? 2 : 1, first = cur - cur % slots;
        cache.keySet().removeIf(p -> p < first || p >= first + slots);
        for (int k = 0; k < slots && first + k < doc.GetPageCount(); k++) {
            Bitmap bmp = cache.computeIfAbsent(first + k, p -> doc.render(p, 60));
            if (bmp != null) {
                canvas.drawBitmap(bmp, null, place(doc.pd().getPage(first + k).getCropBox(), k, slots), null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    // A tap inside a URI link of a shown page opens it; any other tap goes to onSingleTapUp.
    private void tap(float x, float y) {
        if (listener == null) return;
        int slots = mode == 6 ? 2 : 1, first = cur - cur % slots;
        for (int k = 0; doc != null && doc.pd() != null && k < slots && first + k < doc.GetPageCount(); k++) {
            PDPage page = doc.pd().getPage(first + k);
            PDRectangle box = page.getCropBox();
            RectF r = place(box, k, slots);
            if (!r.contains(x, y)) continue;
            // View point to PDF space: page top-left is (left, upper y); PDF's y axis goes up.
            float s = r.width() / box.getWidth();
            float px = box.getLowerLeftX() + (x - r.left) / s, py = box.getUpperRightY() - (y - r.top) / s;
            try {
                for (PDAnnotation a : page.getAnnotations()) {
                    if (a instanceof PDAnnotationLink && ((PDAnnotationLink) a).getAction() instanceof PDActionURI
                            && a.getRectangle() != null && a.getRectangle().contains(px, py)) {
                        listener.OnPDFOpenURI(((PDActionURI) ((PDAnnotationLink) a).getAction()).getURI());
                        return;
                    }
                }
            } catch (Exception e) {
            }
        }
        listener.onSingleTapUp(x, y);
    }
}
