/*
 * Lists the book's bookmarks in a popover and lets the user jump to, add or remove them. Bookmarks
 * are kept in two places in step: the shared marks vector, whose entries hold the page number as
 * an Integer at index 0, and marcacao elements, each holding a page number as text, inside the
 * book's XML info file. Each add or remove first changes the vector, then loads or creates the XML
 * file, edits it and rewrites it whole, then refreshes the list and the bookmark indicator in the
 * hosting activity. An edit toggle switches the rows between a go-to button and a remove button.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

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

public class BookMarkPopover extends PopoverView implements PopoverView.PopoverViewDelegate {
    /**
     * Static, so it is shared by every instance and reassigned by each constructor; list rows are
     * inflated with it.
     */
    private static LayoutInflater inflater = null;

    private Activity mContext;
    private PDFLayoutView mPDFReader;
    /**
     * Passed to the list adapter as well as changed in place here, which is why every change below
     * is followed by notifyDataSetChanged.
     */
    private Vector<Object[]> mMarks;
    private String mLivro;
    private ListView mLista;
    /**
     * Edit mode flag, read by each row as it is bound, so a toggle only shows once the list is
     * refreshed.
     */
    private boolean editando = false;

    public BookMarkPopover(Activity context, PDFLayoutView pdfReader, int layoutId, Vector<Object[]> marks, String livro) {
        super(context, layoutId);

        mContext = context;
        mPDFReader = pdfReader;
        mMarks = marks;
        mLivro = livro;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDelegate(this);
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {
        mLista = view.findViewById(R.id.lista);
        // Rows are bound in this callback; position and page number are captured as finals for the
        // row's click handlers, which are set anew each time a recycled row is rebound.
        mLista.setAdapter(new ItemAdapter(mContext, mMarks, new ItemAdapter.ItemAdapterListener() {
            @Override
            public View onGetView(final int position, View row, ViewGroup parent) {
                // A recycled row is reused as it is; only a null row is inflated, from the
                // search-result row layout.
                if (row == null) row = inflater.inflate(R.layout.book_search_results, null);

                final Integer page_no = (Integer)mMarks.get(position)[0];

                TextView txtTexto = row.findViewById(R.id.textoItemBusca);
                TextView txtPagina = row.findViewById(R.id.paginaItemBusca);
                ImageButton imgIr = row.findViewById(R.id.imagemItemBusca);

                // Pages are stored 0-based and shown 1-based: stored page 0 displays as "1", page
                // 9 as "10".
                txtTexto.setText((page_no + 1) + "");
                txtPagina.setText("");
                imgIr.setBackgroundResource(R.drawable.ir);
                imgIr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps with the stored 0-based number, then closes the popover.
                        mPDFReader.PDFGotoPage(page_no);
                        BookMarkPopover.this.dissmissPopover(true);
                    }
                });

                Button botaoEditar = row.findViewById(R.id.botaoEditar);
                // Bookmark rows have no edit action, so that button is hidden in both modes.
                botaoEditar.setVisibility(View.GONE);

                // In edit mode the remove button takes the go-to button's place, otherwise the
                // reverse; both branches set both views because a recycled row keeps the
                // visibility of its previous binding.
                if (editando) {
                    Button botaoRemover = row.findViewById(R.id.botaoRemover);
                    botaoRemover.setVisibility(View.VISIBLE);

                    ImageButton imagemItemBusca = row.findViewById(R.id.imagemItemBusca);
                    imagemItemBusca.setVisibility(View.GONE);
                } else {
                    Button botaoRemover = row.findViewById(R.id.botaoRemover);
                    botaoRemover.setVisibility(View.GONE);

                    ImageButton imagemItemBusca = row.findViewById(R.id.imagemItemBusca);
                    imagemItemBusca.setVisibility(View.VISIBLE);
                }

                Button botaoRemover = row.findViewById(R.id.botaoRemover);
                botaoRemover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes by the position captured when this row was bound; the refresh
                        // below rebinds rows so their positions match the shortened vector.
                        mMarks.removeElementAt(position);

                        Document arquivoXML = null;
                        try {
                            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                            File arquivo = new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info"));

                            // A missing file is created on disk at once with only an empty livro
                            // root, so the lookups below find nothing to remove.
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

                        Element livro = null;
                        try {
                            // Locates the root so the matching child can be detached from it.
                            livro = (Element) xpath.evaluate("//livro", arquivoXML, XPathConstants.NODE);
                        } catch (Exception e) {

                        }

                        Element marcacao = null;
                        try {
                            // Matches the first marcacao whose text is the page number, e.g. '12'
                            // for page_no 12, the same 0-based form the add handler writes.
                            marcacao = (Element) xpath.evaluate("//livro/marcacao[text()='" + String.valueOf(page_no) + "']", arquivoXML, XPathConstants.NODE);
                        } catch (Exception e) {

                        }

                        // An entry missing from the file has nothing to remove there.
                        if (marcacao != null) livro.removeChild(marcacao);

                        try {
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();

                            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                            DOMSource src = new DOMSource(arquivoXML);
                            StreamResult dst = new StreamResult(new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info")));
                            // The document is written back whole, without the removed element.
                            transformer.transform(src, dst);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        ((BaseAdapter)mLista.getAdapter()).notifyDataSetChanged();

                        // When the removed bookmark is the page on screen, the activity's bookmark
                        // indicator is hidden; page_no is unboxed for this comparison.
                        if (page_no == mPDFReader.PDFGetCurrPage()) {
                            mContext.findViewById(R.id.imageMarcado).setVisibility(View.GONE);
                        }
                    }
                });

                return row;
            }
        }));

        Button botaoEditar = view.findViewById(R.id.botaoEditar);
        botaoEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips edit mode, relabels the button with the done or edit string, and refreshes
                // so every visible row rebinds with the other set of buttons.
                editando = !editando;

                // The listener's view parameter is the clicked button itself, and findViewById on
                // a view returns that view when its own id matches.
                Button botaoEditar = view.findViewById(R.id.botaoEditar);
                botaoEditar.setText(editando ? getResources().getString(R.string.done) : getResources().getString(R.string.edit));

                ((BaseAdapter)mLista.getAdapter()).notifyDataSetChanged();
            }
        });

        ImageButton botaoAdicionar = view.findViewById(R.id.adicionar_marca);
        botaoAdicionar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pageNo = mPDFReader.PDFGetCurrPage();

                // Only a page not yet bookmarked is added, so this handler never creates a
                // duplicate entry.
                if (markSearch(pageNo) == -1) {
                    // New entries are one-element arrays holding just the page number.
                    Object[] mark = new Object[1];

                    mark[0] = pageNo;

                    mMarks.add(mark);

                    // Keeps the vector in ascending page order, e.g. marks for pages 2 and 9 plus
                    // a new 5 become 2, 5, 9; in the file the new marcacao is simply appended at
                    // the end.
                    Collections.sort(mMarks, new Comparator<Object[]>() {
                        @Override
                        public int compare(Object[] o1, Object[] o2) {
                            return (((Integer)o1[0]).compareTo((Integer)o2[0]));
                        }
                    });

                    Document arquivoXML = null;
                    try {
                        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                        File arquivo = new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info"));

                        // A missing file is created on disk at once with an empty livro root, and
                        // the new mark is added to that in-memory document.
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

                    Element livro = null;
                    try {
                        livro = (Element) xpath.evaluate("//livro", arquivoXML, XPathConstants.NODE);
                    } catch (Exception e) {

                    }

                    Element marca = arquivoXML.createElement("marcacao");
                    // The page is stored as element text, the form the remove handler's XPath
                    // matches.
                    marca.setTextContent(pageNo + "");
                    livro.appendChild(marca);

                    try {
                        TransformerFactory transformerFactory = TransformerFactory.newInstance();
                        Transformer transformer = transformerFactory.newTransformer();

                        transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                        DOMSource src = new DOMSource(arquivoXML);
                        // Rewrites the whole file, now holding the new marcacao.
                        StreamResult dst = new StreamResult(new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info")));
                        transformer.transform(src, dst);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    ((BaseAdapter)mLista.getAdapter()).notifyDataSetChanged();

                    // The new mark is always for the page on screen, so the activity's bookmark
                    // indicator is shown.
                    mContext.findViewById(R.id.imageMarcado).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Linear scan comparing each entry's index-0 Integer with pageNo; returns the first matching
     * index, or -1 when the page is absent or the vector is empty.
     */
    private int markSearch(int pageNo) {
        for (int i = 0; i < mMarks.size(); i++) {
            if (((Integer)(mMarks.elementAt(i)[0])) == pageNo) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {

    }

    @Override
    public void popoverViewWillShow(PopoverView view) {

    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {

    }
}
