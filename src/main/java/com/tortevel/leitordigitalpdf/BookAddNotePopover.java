/*
 * Popover for writing a note on the current PDF page. When shown, it sets up the Save and Cancel
 * buttons and raises the soft keyboard on its text field. Save adds a page-and-text pair to the
 * shared mNotes vector and keeps the vector sorted by page. It then appends the note as an
 * anotacao element to the book's XML .info file in the app's files directory, dismisses the
 * popover and shows the note marker on the activity. Dismissing the popover hides the keyboard
 * again.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.radaee.reader.PDFLayoutView;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BookAddNotePopover extends PopoverView implements PopoverView.PopoverViewDelegate {

    private EditText mEditText;
    private PDFLayoutView mPDFReader;
    private static LayoutInflater inflater = null;

    private String mLivro;
    /**
     * Each entry is an Integer page followed by a String text. The vector passed in is changed in
     * place.
     */
    private Vector<Object[]> mNotes;
    private Activity mContext;

    public BookAddNotePopover(Activity mContext, PDFLayoutView pdfReader, int id, Vector<Object[]> mNotes, String livro) {

        super(mContext, id);

        this.mContext = mContext;
        this.mPDFReader = pdfReader;
        this.mNotes = mNotes;
        this.mLivro = livro;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDelegate(this);
    }

    @Override
    public void popoverViewWillShow(PopoverView view) {
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {

        Button btnSalvar = view.findViewById(R.id.salvar);
        btnSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String texto = mEditText.getText().toString();

                // The page is read from the reader when Save is tapped, so the note belongs to
                // whichever page is showing then.
                Object[] note = {
                        mPDFReader.PDFGetCurrPage(),
                        texto
                };

                mNotes.add(note);

                // Sorts by page number. Collections.sort is stable, so notes on the same page keep
                // the order in which they were added.
                Collections.sort(mNotes, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] a, Object[] b) {
                        return ((Integer) a[0]).compareTo((Integer) b[0]);
                    }
                });

                Document doc = null;

                try {
                    DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                    // The file name is the book name with .sped replaced by .info; for example,
                    // historia.sped becomes historia.info.
                    File file = new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info"));

                    // A missing file is created at once with an empty livro root, and the same
                    // in-memory document then receives the note.
                    if (!file.exists()) {
                        doc = dBuilder.newDocument();
                        doc.appendChild(doc.createElement("livro"));

                        Transformer transformer = TransformerFactory.newInstance().newTransformer();
                        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                        transformer.transform(new DOMSource(doc), new StreamResult(file));

                    } else {
                        try {
                            doc = dBuilder.parse(file);
                        } catch (Exception e) {
                            // A file that can't be parsed starts over with an empty livro root.
                            e.printStackTrace();
                            doc = dBuilder.newDocument();
                            doc.appendChild(doc.createElement("livro"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Element rootElement = null;

                XPath xPath = XPathFactory.newInstance().newXPath();
                try {
                    // Finds the livro element whether the document was just created, parsed or
                    // rebuilt after a parse error.
                    rootElement = (Element) xPath.evaluate("//livro", doc, XPathConstants.NODE);
                } catch (Exception e) {
                }

                Element element = doc.createElement("anotacao");
                // The page number is stored as text in the pagina attribute, and the note text
                // becomes the element's content.
                element.setAttribute("pagina", mPDFReader.PDFGetCurrPage() + "");
                element.setTextContent(texto);
                rootElement.appendChild(element);

                try {
                    // The whole document is written back over the file in ISO-8859-1, the same
                    // encoding used when the file is first created.
                    Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    transformer.transform(
                            new DOMSource(doc),
                            new StreamResult(
                                    new File(
                                            mContext.getFilesDir(),
                                            mLivro.replace(".sped", ".info"))));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                dissmissPopover(true);
                // Makes the note marker on the reader screen visible once the note is saved.
                mContext.findViewById(R.id.imagemAnotacao).setVisibility(View.VISIBLE);
            }
        });

        Button btnCancelar = view.findViewById(R.id.cancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dissmissPopover(true);
            }
        });

        mEditText = view.findViewById(R.id.texto);
        mEditText.requestFocus();
        // The focus and keyboard requests are repeated in a posted runnable, so they run on the UI
        // thread after the current show pass.
        mEditText.post(new Runnable() {
            public void run() {
                mEditText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(mEditText, 0);
            }
        });

    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
        // Uses the text field's window token, so it depends on popoverViewDidShow having set
        // mEditText.
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    /**
     * Linear search for the first note on page pag. Returns its index in mNotes, or -1 when the
     * page has no note.
     */
    private int noteSearch(int pag) {
        for (int i = 0; i < mNotes.size(); i++) {
            if ((Integer) mNotes.elementAt(i)[0] == pag) {
                return i;
            }
        }
        return -1;
    }
}
