// Stand-in for the com.radaee PDF SDK's Page: its text through PDFBox's PDFTextStripper, and a finder over it.
package com.radaee.pdf;

import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.text.PDFTextStripper;

public class Page {
    public static class Annotation {
    }

    public static class Finder {
        private final List<Integer> hits = new ArrayList<>();

        public int GetCount() {
            return hits.size();
        }

        public int GetFirstChar(int index) {
            return hits.get(index);
        }

        public void Close() {
            hits.clear();
        }
    }

    private final Document doc;
    private final int pageno;
    private String text = "";

    Page(Document doc, int pageno) {
        this.doc = doc;
        this.pageno = pageno;
    }

    public void ObjsStart() {
        try {
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(pageno + 1);
            stripper.setEndPage(pageno + 1);
            text = stripper.getText(doc.pd());
        } catch (Exception e) {
            text = "";
        }
    }

    public Finder FindOpen(String key, boolean matchCase, boolean wholeWord) {
        Finder f = new Finder();
        int n = key.length();
        for (int i = 0; n > 0 && i + n <= text.length(); i++) {
            if (text.regionMatches(!matchCase, i, key, 0, n)
                    && (!wholeWord || (!letter(i - 1) && !letter(i + n)))) {
                f.hits.add(i);
                i += n - 1;
            }
        }
        return f;
    }

    private boolean letter(int i) {
        return i >= 0 && i < text.length() && Character.isLetterOrDigit(text.charAt(i));
    }

    public int ObjsGetCharCount() {
        return text.length();
    }

    // Characters from (inclusive) to (exclusive).
    public String ObjsGetString(int from, int to) {
        return text.substring(Math.max(0, from), Math.min(text.length(), to));
    }

    public void Close() {
        text = "";
    }
}
