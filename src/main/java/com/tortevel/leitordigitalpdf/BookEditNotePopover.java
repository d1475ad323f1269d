/*
 * Edits the note stored for the page the reader currently shows, in a popover with a text field
 * and save and cancel buttons. When the popover appears it finds the shared notes entry whose page
 * number matches the current page, fills the field from that entry's text and raises the soft
 * keyboard. Saving writes the text back into that same in-memory entry, then loads or creates the
 * book's XML info file, updates or adds the anotacao element for the page and rewrites the whole
 * file before dismissing. The notes vector is shared with the caller, so it sees the new text
 * without a reload, and the keyboard is hidden on dismissal.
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

public class BookEditNotePopover extends PopoverView implements PopoverView.PopoverViewDelegate {
    private static LayoutInflater inflater = null;

    private Activity mContext;
    private PDFLayoutView mPDFReader;
    /**
     * Each element is an Object[] with the page number as an Integer at index 0 and, as read and
     * written here, the note text as a String at index 1.
     */
    private Vector<Object[]> mNotes;
    /**
     * Book file name; its ".sped" part is replaced with ".info" to name the XML file that keeps
     * the notes, e.g. "manual.sped" becomes "manual.info" in the app's files directory.
     */
    private String mLivro;
    private EditText mEditText;

    private boolean editando = false;

    public BookEditNotePopover(Activity context, PDFLayoutView pdfReader, int layoutId, Vector<Object[]> notes, String livro) {
        super(context, layoutId);

        mContext = context;
        mPDFReader = pdfReader;
        mNotes = notes;
        mLivro = livro;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The popover reports its own show and dismiss events back to this object, which is how
        // popoverViewDidShow and popoverViewDidDismiss get called.
        setDelegate(this);
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {
        Button botaoSalvar = view.findViewById(R.id.salvar);
        botaoSalvar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The entry is looked up again at save time by the page shown now, rather than
                // keeping the index found when the popover opened.
                int n = noteSearch(mPDFReader.PDFGetCurrPage());

                String texto = mEditText.getText().toString();
                // The shared in-memory entry is updated before the file is touched, so the list
                // holds the new text even if writing fails below.
                mNotes.elementAt(n)[1] = texto;

                Document arquivoXML = null;
                try {
                    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                    File arquivo = new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info"));

                    // A missing file is created on disk at once, holding only an empty livro root,
                    // and that same in-memory document is then edited below.
                    if (!arquivo.exists()) {
                        arquivoXML = docBuilder.newDocument();
                        Element raiz = arquivoXML.createElement("livro");
                        arquivoXML.appendChild(raiz);

                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();

                        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                        DOMSource doc = new DOMSource(arquivoXML);
                        StreamResult result = new StreamResult(arquivo);

                        transformer.transform(doc, result);
                    } else {
                        try {
                            arquivoXML = docBuilder.parse(arquivo);
                        } catch (Exception e) {
                            // A file that can't be parsed starts over with an empty livro root.
                            e.printStackTrace();
                            arquivoXML = docBuilder.newDocument();
                            arquivoXML.appendChild(arquivoXML.createElement("livro"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                XPath xpath = XPathFactory.newInstance().newXPath();
                Element anotacao = null;
                try {
                    // Finds the anotacao whose pagina attribute equals the current page number,
                    // e.g. pagina='4' for page 4; a failed evaluation leaves it null and is
                    // treated as not found.
                    anotacao = (Element) xpath.evaluate("//livro/anotacao[@pagina='" + mPDFReader.PDFGetCurrPage() + "']", arquivoXML, XPathConstants.NODE);
                } catch (Exception e) {

                }

                // No element for this page yet, so a new anotacao is appended under the livro root
                // with the page number as its pagina attribute.
                if (anotacao == null) {
                    Element livro = null;
                    try {
                        livro = (Element) xpath.evaluate("//livro", arquivoXML, XPathConstants.NODE);
                    } catch (Exception e) {

                    }

                    anotacao = arquivoXML.createElement("anotacao");
                    anotacao.setAttribute("pagina", mPDFReader.PDFGetCurrPage() + "");
                    livro.appendChild(anotacao);
                }

                // setTextContent replaces any text the element already had, so saving twice still
                // leaves one anotacao per page holding only the latest text.
                anotacao.setTextContent(texto);

                try {
                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                    Transformer transformer = transformerFactory.newTransformer();

                    transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                    DOMSource src = new DOMSource(arquivoXML);
                    // The whole document is serialized back over the same file, replacing its
                    // previous contents.
                    StreamResult dst = new StreamResult(new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info")));
                    transformer.transform(src, dst);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Dismissal reaches popoverViewDidDismiss through the delegate, which hides the
                // keyboard.
                BookEditNotePopover.this.dissmissPopover(true);
            }
        });

        Button botaoCancelar = view.findViewById(R.id.cancelar);
        botaoCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel discards the edit: neither the entry nor the file is changed.
                BookEditNotePopover.this.dissmissPopover(true);
            }
        });

        int n = noteSearch(mPDFReader.PDFGetCurrPage());
        mEditText = view.findViewById(R.id.texto);
        String conteudo = (String)mNotes.elementAt(n)[1];
        mEditText.setText(conteudo);
        mEditText.requestFocus();

        // Deferred with post so the focus and keyboard request run after the view's current layout
        // pass.
        mEditText.post(new Runnable() {
            @Override
            public void run() {
                mEditText.requestFocusFromTouch();
                InputMethodManager lManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                lManager.showSoftInput(mEditText, 0);
            }
        });
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
        InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the text field's window token, so it depends on popoverViewDidShow having set
        // mEditText first.
        mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }


    /**
     * Linear scan comparing each entry's index-0 Integer with pageNo after unboxing; returns the
     * first matching index, or -1 when no entry has that page or the vector is empty.
     */
    private int noteSearch(int pageNo) {
        for (int n = 0; n < mNotes.size(); n++) {
            if (((Integer)mNotes.elementAt(n)[0]) == pageNo) {
                return n;
            }
        }
        return -1;
    }

    @Override
    public void popoverViewWillShow(PopoverView view) {

    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {

    }
}
