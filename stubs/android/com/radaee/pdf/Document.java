// Stand-in for the com.radaee PDF SDK's Document, handing the work to PDFBox.
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Document {
    private PDDocument doc;
    private PDFRenderer renderer;

    // 0 when the PDF opens, -1 for a wrong password, -3 otherwise.
    public int OpenMem(byte[] data, String password) {
        try {
            doc = PDDocument.load(data, password == null ? "" : password);
            renderer = new PDFRenderer(doc);
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (Exception e) {
            return -3;
        }
    }

    public int GetPageCount() {
        return doc == null ? 0 : doc.getNumberOfPages();
    }

    public Page GetPage(int pageno) {
        return new Page(this, pageno);
    }

    public void Close() {
        try {
            if (doc != null) doc.close();
        } catch (Exception e) {
        }
        doc = null;
        renderer = null;
    }

    // Helpers for the reader and thumbnail views.
    public PDDocument pd() {
        return doc;
    }

    public Bitmap render(int pageno, float dpi) {
        try {
            BufferedImage img = renderer.renderImageWithDPI(pageno, dpi);
            int w = img.getWidth(), h = img.getHeight();
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmp.setPixels(img.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
            return bmp;
        } catch (Exception e) {
            return null;
        }
    }
}
