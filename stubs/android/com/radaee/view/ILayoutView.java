// Stand-in for the com.radaee PDF SDK's reader listener types.
package com.radaee.view;

import android.graphics.Canvas;

import com.radaee.pdf.Page;

public interface ILayoutView {
    interface IVPage {
    }

    interface PDFLayoutListener {
        void OnPDFPageModified(int pageno);

        void OnPDFPageDisplayed(Canvas canvas, IVPage vpage);

        void OnPDFPageRendered(IVPage vpage);

        void OnPDFPageChanged(int pageno);

        void OnPDFOpenSound(int[] paras, String path);

        void OnPDFOpenMovie(String path);

        void OnPDFOpen3D(String path);

        void OnPDFOpenJS(String js);

        void OnPDFOpenAttachment(String path);

        boolean OnPDFDoubleTapped(float x, float y);

        void OnPDFLongPressed(float x, float y);

        boolean onSingleTapUp(float x, float y);

        void OnPDFSearchFinished(boolean found);

        void OnPDFOpenURI(String uri);

        void OnPDFZoomStart();

        void OnPDFZoomEnd();

        void OnPDFAnnotTapped(int pageno, Page.Annotation annot);

        void OnPDFBlankTapped();

        void OnPDFSelectEnd(String text);
    }
}
