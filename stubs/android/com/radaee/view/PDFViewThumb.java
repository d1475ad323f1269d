// Stand-in for the com.radaee PDF SDK's thumbnail listener type.
package com.radaee.view;

public interface PDFViewThumb {
    interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }
}
