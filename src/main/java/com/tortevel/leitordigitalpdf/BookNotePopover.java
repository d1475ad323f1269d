/*
 * Lists the book's notes by page in a popover with go-to, edit, remove and add actions. Notes are
 * kept both in the shared notes vector, whose entries hold the page number as an Integer at index
 * 0, and as anotacao elements keyed by a pagina attribute in the book's XML info file. Removal
 * edits the vector, then loads or creates the file, drops the matching element and rewrites it,
 * then refreshes the list and may hide the activity's note indicator. Editing and adding close
 * this popover and hand off: editing jumps to the page and clicks the activity's note button,
 * while adding opens a BookAddNotePopover for the current page.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class BookNotePopover extends PopoverView implements PopoverView.PopoverViewDelegate {
    /**
     * Static, so it is shared by every instance and reassigned by each constructor; list rows are
     * inflated with it.
     */
    private static LayoutInflater inflater = null;

    private Activity mContext;
    private PDFLayoutView mPDFReader;
    /**
     * Shared with the caller and with BookAddNotePopover, and passed to the list adapter, so every
     * change here is followed by notifyDataSetChanged.
     */
    private Vector<Object[]> mNotes;
    private String mLivro;
    private ListView mLista;
    /**
     * Edit mode flag, read by each row as it is bound; a toggle only shows after the list is
     * refreshed.
     */
    private boolean editando = false;

    public BookNotePopover(Activity context, PDFLayoutView pdfReader, int layoutId, Vector<Object[]> notes, String livro) {
        super(context, layoutId);

        mContext = context;
        mPDFReader = pdfReader;
        mNotes = notes;
        mLivro = livro;

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDelegate(this);
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {
        mLista = view.findViewById(R.id.lista);
        // Rows are bound in this callback; position and page number are captured as finals for the
        // row's click handlers, which are set anew on every rebind of a recycled row.
        mLista.setAdapter(new ItemAdapter(mContext, mNotes, new ItemAdapter.ItemAdapterListener() {
            @Override
            public View onGetView(final int position, View row, ViewGroup parent) {
                if (row == null) row = inflater.inflate(R.layout.book_search_results, null);

                final Integer page_no = (Integer)mNotes.get(position)[0];

                TextView txtTexto = row.findViewById(R.id.textoItemBusca);
                TextView txtPagina = row.findViewById(R.id.paginaItemBusca);
                ImageButton imgIr = row.findViewById(R.id.imagemItemBusca);

                // Stored pages are 0-based and shown 1-based: page 0 displays as "1", page 9 as
                // "10".
                txtTexto.setText((page_no + 1) + "");
                txtPagina.setText("");
                imgIr.setBackgroundResource(R.drawable.ir);
                imgIr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPDFReader.PDFGotoPage(page_no);
                        BookNotePopover.this.dissmissPopover(true);
                    }
                });

                // In edit mode the remove and edit buttons replace the go-to button, otherwise the
                // reverse; both branches set all three views because a recycled row keeps the
                // visibility from its previous binding.
                if (editando) {
                    Button botaoRemover = row.findViewById(R.id.botaoRemover);
                    botaoRemover.setVisibility(View.VISIBLE);

                    Button botaoEditar = row.findViewById(R.id.botaoEditar);
                    botaoEditar.setVisibility(View.VISIBLE);

                    ImageButton imagemItemBusca = row.findViewById(R.id.imagemItemBusca);
                    imagemItemBusca.setVisibility(View.GONE);
                } else {
                    Button botaoRemover = row.findViewById(R.id.botaoRemover);
                    botaoRemover.setVisibility(View.GONE);

                    Button botaoEditar = row.findViewById(R.id.botaoEditar);
                    botaoEditar.setVisibility(View.GONE);

                    ImageButton imagemItemBusca = row.findViewById(R.id.imagemItemBusca);
                    imagemItemBusca.setVisibility(View.VISIBLE);
                }

                Button botaoEditar = row.findViewById(R.id.botaoEditar);
                botaoEditar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The same edit as the note marker's, on the note's page.
                        mPDFReader.PDFGotoPage(page_no);
                        BookNotePopover.this.dissmissPopover(true);
                        // performClick runs the note control's own click listener as if it had
                        // been tapped, after the page change above.
                        mContext.findViewById(R.id.imagemAnotacao).performClick();
                    }
                });

                Button botaoRemover = row.findViewById(R.id.botaoRemover);
                botaoRemover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes by the position captured at bind time; the refresh below rebinds
                        // rows so positions match the shortened vector.
                        mNotes.removeElementAt(position);

                        Document arquivoXML = null;
                        try {
                            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                            File arquivo = new File(mContext.getFilesDir(), mLivro.replace(".sped", ".info"));

                            // A missing file is created on disk at once with only an empty livro
                            // root, so the lookup below finds nothing to remove.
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

                        Element anotacao = null;
                        try {
                            // Matches the anotacao whose pagina attribute equals the stored page
                            // number, e.g. pagina='3' for page_no 3.
                            anotacao = (Element)xpath.evaluate("//livro/anotacao[@pagina='" + String.valueOf(page_no) + "']", arquivoXML, XPathConstants.NODE);
                        } catch (Exception e) {

                        }

                        // An entry missing from the file has nothing to remove there.
                        if (anotacao != null) livro.removeChild(anotacao);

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

                        // When the removed note is for the page on screen, the activity's note
                        // indicator is hidden; page_no is unboxed for the comparison.
                        if (page_no == mPDFReader.PDFGetCurrPage()) {
                            mContext.findViewById(R.id.imagemAnotacao).setVisibility(View.GONE);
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
                // so every visible row rebinds with the other buttons.
                editando = !editando;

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

                // A page that already has a note is left as is; only a page without one opens the
                // add popover.
                if (noteSearch(pageNo) == -1) {
                    // This popover closes before the add popover for the same notes vector is
                    // shown.
                    BookNotePopover.this.dissmissPopover(true);

                    // The available height subtracts fixed 60 dp and 20 dp allowances, e.g. if
                    // these convert to 120 and 40 pixels, a 1280-pixel screen height leaves 1120.
                    final int NAVIGATIONBAR_HEIGHT = DisplayHelper.dpToPixel(60, mContext);
                    final int STATUSBAR_HEIGHT = DisplayHelper.dpToPixel(20, mContext);

                    int larguraDisponivel = DisplayHelper.getScreenWidth(mContext);
                    int alturaDisponivel = DisplayHelper.getScreenHeight(mContext) - NAVIGATIONBAR_HEIGHT - STATUSBAR_HEIGHT;

                    RelativeLayout layoutRoot = mContext.findViewById(R.id.activity_book);

                    PopoverView popoverView = new BookAddNotePopover(mContext, mPDFReader, R.layout.book_content_edit_note, mNotes, mLivro);
                    // Sized at 80% of the screen width, e.g. 720 pixels gives 576, and the full
                    // available height.
                    popoverView.setContentSizeForViewInPopover(new Point((int)(larguraDisponivel * .8), alturaDisponivel));
                    // Shown inside the activity's root layout, anchored at the frame of its anotar
                    // view.
                    popoverView.showPopoverFromRectInViewGroup(layoutRoot, PopoverView.getFrameForView(mContext.findViewById(R.id.anotar)), 15, true);
                }
            }
        });
    }

    /**
     * Linear scan comparing each entry's index-0 Integer with pageNo; returns the first matching
     * index, or -1 when the page is absent or the vector is empty.
     */
    private int noteSearch(int pageNo) {
        for (int i = 0; i < mNotes.size(); i++) {
            if (((Integer)(mNotes.elementAt(i)[0])) == pageNo) {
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
