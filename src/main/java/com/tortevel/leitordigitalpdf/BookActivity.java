/*
 * Opens a book stored as a zip in the app's files directory, reads its title from the XML entry
 * and its PDF entry into memory, and shows the PDF in a layout view with a thumbnail strip, a seek
 * bar and toolbars. The zip is unlocked with the stored device id when it is encrypted. A sidecar
 * ".info" XML file next to the zip supplies bookmarks, notes and the last page read when the
 * activity opens. cleanUp writes the current page back to that file and then closes the views and
 * the document. Toolbar buttons open popovers that are handed the shared mark, note and search
 * vectors, and the page-change callback keeps the label, seek bar, thumbnails and mark/note icons
 * in step.
 */
package com.tortevel.leitordigitalpdf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortevel.FCM.NotificationUtils;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFLayoutView;
import com.radaee.util.PDFMemStream;
import com.radaee.util.PDFThumbView;
import com.radaee.view.ILayoutView;
import com.radaee.view.PDFViewThumb;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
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

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class BookActivity extends AppCompatActivity implements ILayoutView.PDFLayoutListener, PDFViewThumb.PDFThumbListener{

    /**
     * Intent extra key naming the book zip inside getFilesDir(); the same name with ".sped"
     * replaced by ".info" names the sidecar file.
     */
    public static String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";

    /**
     * Action codes kept in mAction. Only the toolbar buttons below set it, and nothing reads it
     * back.
     */
    public static int IDLE = 0;
    public static int SEARCH = 1;
    public static int MARK = 2;
    public static int ANNOT = 3;
    public static int BRIGHT = 4;
    public static int DICT = 5;
    public static int SETUP = 6;

    /**
     * Built at the end of onCreate, registered in onResume and unregistered in onPause, so it only
     * listens while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    private int mBrightnessLevel = 0;
    private int mAction = IDLE;

    /**
     * Filled by OpenMem in onCreate; cleanUp closes it and sets it to null, which lets a second
     * cleanUp call skip the close.
     */
    private Document mDoc = new Document();
    private PDFMemStream stream = null;
    private PDFLayoutView mPDFReader;
    private PDFThumbView mThumb;
    /**
     * File name from the intent; used for the zip path, the sidecar path, and passed to the note
     * and mark popovers.
     */
    private String mLivro;
    // 3: single page view, 6: double page view
    private int modoExibicao = 3;

    private RelativeLayout toolBarTop;
    private LinearLayout toolBarBot;
    private RelativeLayout toolBarSearch;
    private ListView mLista;
    /**
     * Each row is a one-element array holding a zero-based page number as Integer, sorted
     * ascending after loading; this same vector is handed to BookMarkPopover.
     */
    private Vector<Object[]> mMarks = new Vector<Object[]>();
    /**
     * Each row is {page Integer, text String}, sorted by page after loading; this same vector is
     * handed to both BookNotePopover and BookEditNotePopover.
     */
    private Vector<Object[]> mNotes = new Vector<Object[]>();
    private SeekBar navegador;
    private TextView paginacorrente;
    /**
     * Static, but reassigned in every onCreate from the activity's own context.
     */
    private static LayoutInflater inflater;
    /**
     * Read from the "LivroDigital" preferences and set as the zip password only when the zip
     * reports itself encrypted.
     */
    private String mDeviceId = "";
    private String mUserEmail = "";
    /**
     * Holds the last popover shown; each toolbar tap replaces it with a fresh instance.
     */
    private PopoverView popoverView = null;

    /**
     * The one-element array and mResults live on the activity and the same objects are passed to
     * every new BookSearchPopover, so each search popover gets the same criterion and results
     * containers.
     */
    private String[] mCriterioBusca = {""};
    private Vector<Object[]> mResults = new Vector<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);

        // Runs before OpenMem and the PDF views below use the library.
        Global.Init(this);

        SharedPreferences userInfo = getSharedPreferences("LivroDigital", MODE_PRIVATE);

        Intent intent = getIntent();
        mLivro = intent.getStringExtra(EXTRA_FILE_NAME);
        mDeviceId = userInfo.getString("deviceId", "");
        mUserEmail = userInfo.getString("userEmail", "");

        ImageButton btnBack = findViewById(R.id.btn_voltar);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cleanUp runs before finish so the current page is written to the sidecar and the
                // document closed while the reader still exists.
                cleanUp();
                finish();
            }
        });

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ImageView imagemNotas = findViewById(R.id.imagemAnotacao);
        imagemNotas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popover size is 80% of screen width by screen height minus 60dp and 20dp; if
                // dpToPixel gives 180 and 60 px on a 1080×1920 screen, the content is 864×1680.
                int navBarHeight = DisplayHelper.dpToPixel(60, BookActivity.this);
                int stBarHeight = DisplayHelper.dpToPixel(20, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);
                int screenHeight = DisplayHelper.getScreenHeight(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                // The edit popover gets the reader, the shared mNotes vector and the book name.
                popoverView = new BookEditNotePopover(BookActivity.this, mPDFReader, R.layout.book_content_edit_note, mNotes, mLivro);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), screenHeight - navBarHeight - stBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 15, true);
            }
        });

        final ImageButton btnLayout = findViewById(R.id.mudarmodo);
        btnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 3 and 6. The thumbnail strip is closed before PDFSetView changes
                // the layout and reopened after it, then moved to the reader's current page so
                // both show the same place.
                if (modoExibicao == 3) {
                    modoExibicao = 6;
                    btnLayout.setImageResource(R.drawable.duplo);
                } else {
                    modoExibicao = 3;
                    btnLayout.setImageResource(R.drawable.simples);
                }
                mThumb.thumbClose();
                mPDFReader.PDFSetView(modoExibicao);
                mThumb.thumbOpen(mDoc, BookActivity.this, false);
                mThumb.thumbGotoPage(mPDFReader.PDFGetCurrPage());
            }
        });

        final ImageButton btnSearch = findViewById(R.id.procurar);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = SEARCH;

                int navBarHeight = DisplayHelper.dpToPixel(60, BookActivity.this);
                int stBarHeight = DisplayHelper.dpToPixel(20, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);
                int screenHeight = DisplayHelper.getScreenHeight(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                // The same mCriterioBusca and mResults objects go to every search popover.
                popoverView = new BookSearchPopover(BookActivity.this, mPDFReader, R.layout.book_content_search, mCriterioBusca, mResults);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), screenHeight - navBarHeight - stBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 15, true);
            }
        });

        final ImageButton btnMarcar = findViewById(R.id.marcar);
        btnMarcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = MARK;
                int navBarHeight = DisplayHelper.dpToPixel(60, BookActivity.this);
                int stBarHeight = DisplayHelper.dpToPixel(20, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);
                int screenHeight = DisplayHelper.getScreenHeight(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                // The mark popover receives mMarks itself, the vector markSearch scans for the
                // bookmark icon.
                popoverView = new BookMarkPopover(BookActivity.this, mPDFReader, R.layout.book_content_mark, mMarks, mLivro);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), screenHeight - navBarHeight - stBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 15, true);
            }
        });

        final ImageButton btnAnotar = findViewById(R.id.anotar);
        btnAnotar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = ANNOT;
                int navBarHeight = DisplayHelper.dpToPixel(60, BookActivity.this);
                int stBarHeight = DisplayHelper.dpToPixel(20, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);
                int screenHeight = DisplayHelper.getScreenHeight(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                // Same mNotes vector as the edit-note popover, so both work on one list.
                popoverView = new BookNotePopover(BookActivity.this, mPDFReader, R.layout.book_content_annot, mNotes, mLivro);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), screenHeight - navBarHeight - stBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 15, true);
            }
        });

        final ImageButton btnBrilho = findViewById(R.id.brilho);
        btnBrilho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = BRIGHT;
                // Unlike the other popovers, this one is sized to a fixed 40dp height and does not
                // use the screen height.
                int navBarHeight = DisplayHelper.dpToPixel(40, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                popoverView = new BookBrightPopover(BookActivity.this, R.layout.book_content_bright);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), navBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 1, true);
            }
        });

        final ImageButton btnDicionario = findViewById(R.id.dicionario);
        btnDicionario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAction = DICT;

                int navBarHeight = DisplayHelper.dpToPixel(60, BookActivity.this);
                int stBarHeight = DisplayHelper.dpToPixel(20, BookActivity.this);
                int screenWidth = DisplayHelper.getScreenWidth(BookActivity.this);
                int screenHeight = DisplayHelper.getScreenHeight(BookActivity.this);

                RelativeLayout layout = findViewById(R.id.activity_book);

                popoverView = new BookDictionaryPopover(BookActivity.this, R.layout.book_content_dictionary);

                popoverView.setContentSizeForViewInPopover(new Point((int) (screenWidth * 0.8), screenHeight - navBarHeight - stBarHeight));
                popoverView.showPopoverFromRectInViewGroup(layout, PopoverView.getFrameForView(v), 1, true);
            }
        });

        toolBarTop = findViewById(R.id.barrasuperior);
        toolBarBot = findViewById(R.id.barrainferior);

        navegador = findViewById(R.id.seekbar);
        // Its max is set later to page count minus one, so progress is a zero-based page index.
        navegador.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresso, boolean fromUser) {
                // Only user drags navigate; OnPDFPageChanged calls setProgress itself, and without
                // this check that update would send the reader to the page again.
                if (fromUser) {
                    try {
                        // With 10 pages the max is 9; progress 4 opens the fifth page.
                        mPDFReader.PDFGotoPage(progresso);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        String zipFileName = new File(getFilesDir(), mLivro).getAbsolutePath();
        String titulo = "";

        try {
            ZipFile zipFile = new ZipFile(zipFileName);
            // Password set only for an encrypted zip; a plain zip is read as is.
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(mDeviceId);
            }

            List<FileHeader> fileHeaders = zipFile.getFileHeaders();

            FileHeader headerPDF = null;
            FileHeader headerXML = null;
            // Matching is case-insensitive on the suffix; if several entries end in .pdf or .xml,
            // the last one in header order is kept.
            for (FileHeader header : fileHeaders) {
                if (header.getFileName().toLowerCase().endsWith(".pdf")) {
                    headerPDF = header;
                } else if (header.getFileName().toLowerCase().endsWith(".xml")) {
                    headerXML = header;
                }
            }

            ZipInputStream stream = zipFile.getInputStream(headerXML);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            org.w3c.dom.Document document = null;
            try {
                // A parse error is swallowed and leaves document null, so the book still opens
                // with an empty title.
                document = builder.parse(new InputSource(stream));
            } catch (Exception e) {
            }
            // Closed without a CRC check, as the parser may stop before the entry's end.
            stream.close(true);

            // Only the first <livro> element and its first <titulo> are read for the title. A
            // metadata file that can't be parsed leaves the title empty.
            if (document != null) {
                // A parsed document with no <livro> or <titulo> element gives a null item here,
                // the next call throws, and the outer catch shows the error and finishes.
                Element livro = (Element) document.getElementsByTagName("livro").item(0);
                titulo = livro.getElementsByTagName("titulo").item(0).getTextContent();
            }

            ZipInputStream inputStream = zipFile.getInputStream(headerPDF);
            // The whole PDF entry is held in memory and passed to OpenMem, so nothing is extracted
            // to disk.
            byte[] bytesPDF = Utils.getBytesFromInputStream(inputStream);
            inputStream.close(true);
            // A null password is passed to OpenMem. Any nonzero result runs cleanUp and finish(),
            // and onCreate stops there.
            int retorno = mDoc.OpenMem(bytesPDF, null);

            // Only a result of 0 lets onCreate go on.
            switch (retorno) {
                case 0:
                    break;
                default:
                    Toast.makeText(getApplicationContext(), getString(R.string.error_open_book), Toast.LENGTH_LONG).show();
                    cleanUp();
                    finish();
                    return;
            }

        } catch (Exception e) {
            // A missing book, a wrong password or a zip without its pdf or xml entry.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getString(R.string.error_open_book), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        org.w3c.dom.Document xml = null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // For "book1.sped" the sidecar is "book1.info" in the same directory.
            File file = new File(getFilesDir(), mLivro.replace(".sped", ".info"));

            // A missing sidecar is created at once with an empty <livro> root, written in
            // ISO-8859-1, so the lookups below find no marks, notes or page.
            if (!file.exists()) {
                xml = builder.newDocument();
                xml.appendChild(xml.createElement("livro"));

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                DOMSource source = new DOMSource(xml);
                StreamResult result = new StreamResult(file);
                transformer.transform(source, result);
            } else {
                try {
                    xml = builder.parse(file);
                } catch (Exception e) {
                    // A sidecar that can't be parsed starts over with an empty <livro> root.
                    e.printStackTrace();
                    xml = builder.newDocument();
                    xml.appendChild(xml.createElement("livro"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        XPath xpath = XPathFactory.newInstance().newXPath();

        /*********************************************************************************************************************************************************************
         *  Recuperando marcações do XML;
         *********************************************************************************************************************************************************************/
        NodeList marcacoes = null;
        try {
            // Every <marcacao> under <livro> is a bookmark whose text is the page number.
            marcacoes = (NodeList) xpath.evaluate("//livro/marcacao", xml, XPathConstants.NODESET);
        } catch (Exception e) {
        }

        for (int idx = 0; idx < marcacoes.getLength(); idx++) {
            Element elemento = (Element) marcacoes.item(idx);
            // The text must be a decimal integer; parseInt throws otherwise and nothing here
            // catches it.
            Object linha[] = {Integer.parseInt(elemento.getTextContent())};
            mMarks.add(linha);
        }

        // Sorted ascending by page; markSearch returns the first matching index.
        Collections.sort(mMarks, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return ((Integer) o1[0]).compareTo((Integer) o2[0]);
            }
        });

        /*********************************************************************************************************************************************************************
         *  Recuperando anotações do XML
         *********************************************************************************************************************************************************************/
        NodeList anotacoes = null;
        try {
            anotacoes = (NodeList) xpath.evaluate("//livro/anotacao", xml, XPathConstants.NODESET);
        } catch (Exception e) {
        }

        for (int idx = 0; idx < anotacoes.getLength(); idx++) {
            Element elemento = (Element) anotacoes.item(idx);
            // The page comes from the "pagina" attribute and the note text from the element's
            // content; the attribute must parse as an integer.
            int nota = Integer.parseInt(elemento.getAttribute("pagina"));
            String texto = elemento.getTextContent();
            Object linha[] = {nota, texto};
            mNotes.add(linha);
        }

        Collections.sort(mNotes, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] o1, Object[] o2) {
                return ((Integer) o1[0]).compareTo((Integer) o2[0]);
            }
        });

        // Stays 0, the first page, when there is no <pagina> element or its text doesn't parse.
        int pgAtual = 0;
        try {
            Element elemento = (Element) xpath.evaluate("//livro/pagina", xml, XPathConstants.NODE);
            pgAtual = Integer.parseInt(elemento.getTextContent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Page count minus one, matching the zero-based pages sent to PDFGotoPage.
        navegador.setMax(mDoc.GetPageCount() - 1);

        mPDFReader = findViewById(R.id.pdf_viewer);
        // This activity is the layout listener, so page, tap and link callbacks below come here.
        mPDFReader.PDFOpen(mDoc, this);
        mPDFReader.PDFSetView(modoExibicao);

        mThumb = findViewById(R.id.pdf_thumb);
        // This activity is also the thumbnail listener and gets OnPageClicked.
        mThumb.thumbOpen(mDoc, this, false);

        paginacorrente = findViewById(R.id.pagina);
        // Starts at 1 of N; OnPDFPageChanged rewrites it with the zero-based page plus one.
        paginacorrente.setText(String.format(getString(R.string.page_no), 1, mDoc.GetPageCount()));

        TextView txtTitulo = findViewById(R.id.titulo);
        txtTitulo.setText(titulo);

        // Goes to the saved page only after both views are open on the document.
        mPDFReader.PDFGotoPage(pgAtual);

        // Shows the bookmark and note icons for the starting page, with the same test
        // OnPDFPageChanged uses on each later page change.
        findViewById(R.id.imageMarcado).setVisibility((markSearch(pgAtual) > -1) ? View.VISIBLE : View.GONE);
        findViewById(R.id.imagemAnotacao).setVisibility((noteSearch(pgAtual) > -1) ? View.VISIBLE : View.GONE);

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Shows a toast for the "pushNotification" action; the "message" extra is not read
                // here.
                if (intent.getAction().equals("pushNotification")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.message_received), Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        // The first back press hides the toolbars if they are showing; only a press with them
        // hidden finishes, and cleanUp then runs from onDestroy.
        if (toolBarTop.getVisibility() == View.VISIBLE) {
            toggleToolBars();
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the next onResume reads the new intent's "message" extra.
        if (intent != null) setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered before the rebroadcast below so this receiver gets it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("pushNotification"));

        NotificationUtils.clearNotifications(getApplicationContext());

        final String temp = getIntent().getStringExtra("message");

        if (temp != null) {
            // The extra is removed before rebroadcasting so a later resume with the same intent
            // doesn't show it again.
            getIntent().removeExtra("message");
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", temp);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, pairing the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Also reached after the back button's cleanUp; mDoc is then null, so the document isn't
        // closed twice.
        cleanUp();
        super.onDestroy();
    }

    @Override
    public void OnPDFPageModified(int Pageno) {
        // Redraws the thumbnail of the page the reader reports as modified.
        mThumb.thumbUpdatePage(Pageno);
    }

    @Override
    public void OnPDFPageDisplayed(Canvas canvas, ILayoutView.IVPage vpage) {
    }

    @Override
    public void OnPDFPageRendered(ILayoutView.IVPage vpage) {
    }

    /**
     * PageNo is zero-based: page 0 of 12 is shown as 1 of 12. setProgress here has fromUser false,
     * so the seek bar listener does not navigate back, and the mark and note icons are recomputed
     * for the new page.
     */
    @Override
    public void OnPDFPageChanged(int PageNo) {
        paginacorrente.setText(String.format(getString(R.string.page_no), PageNo + 1, mDoc.GetPageCount()));
        navegador.setProgress(PageNo);
        mThumb.thumbGotoPage(PageNo);

        findViewById(R.id.imageMarcado).setVisibility((markSearch(PageNo) > -1) ? View.VISIBLE : View.GONE);
        findViewById(R.id.imagemAnotacao).setVisibility((noteSearch(PageNo) > -1) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void OnPDFOpenSound(int[] arrayOfInt, String strSoundPath) {
    }

    @Override
    public void OnPDFOpenMovie(String strMoviePath) {
    }

    @Override
    public void OnPDFOpen3D(String str3DPath) {
    }

    @Override
    public void OnPDFOpenJS(String strJS) {
    }

    @Override
    public void OnPDFOpenAttachment(String strAttached) {
    }

    @Override
    public boolean OnPDFDoubleTapped(float x, float y) {
        return false;
    }

    @Override
    public void OnPDFLongPressed(float x, float y) {
    }

    @Override
    public boolean onSingleTapUp(float x, float y) {
        // Any single tap on the page shows or hides both toolbars.
        toggleToolBars();
        return false;
    }

    @Override
    public void OnPageClicked(final int PageNo) {
        // A thumbnail tap moves the reader to that zero-based page.
        mPDFReader.PDFGotoPage(PageNo);
    }

    @Override
    public void OnPDFSearchFinished(boolean found) {
    }

    @Override
    public void OnPDFOpenURI(final String strURI) {
        // Only http and https links get the confirm dialog; other schemes are ignored.
        if (strURI.startsWith("http://") || strURI.startsWith("https://")) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setMessage(getString(R.string.confirm_open_browser));
            dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Android picks the app that handles ACTION_VIEW for this URI.
                            intent.setData(Uri.parse(strURI));
                            startActivity(intent);
                        }
                    }
            );
            dlg.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            AlertDialog al = dlg.create();
            al.show();
        }
    }

    @Override
    public void OnPDFZoomStart() {
    }

    @Override
    public void OnPDFZoomEnd() {
    }

    @Override
    public void OnPDFAnnotTapped(int pageno, Page.Annotation an) {
    }

    @Override
    public void OnPDFBlankTapped() {
    }

    @Override
    public void OnPDFSelectEnd(String selection) {
    }

    /**
     * Reads the sidecar fresh from disk, not from onCreate's copy, sets its <pagina> to the
     * reader's current page, writes the whole file back, then closes the thumbnail and reader
     * views before the document and removes the library's temp files.
     */
    private void cleanUp() {
        /**********************************************************************************************************************************************************************
         *  Salvando informações de estudo do livro (última página)
         **********************************************************************************************************************************************************************/
        org.w3c.dom.Document xml = null;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            File file = new File(getFilesDir(), mLivro.replace(".sped", ".info"));

            if (!file.exists()) {
                xml = builder.newDocument();
                xml.appendChild(xml.createElement("livro"));

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
                DOMSource source = new DOMSource(xml);
                StreamResult result = new StreamResult(file);
                transformer.transform(source, result);
            } else {
                try {
                    xml = builder.parse(file);
                } catch (Exception e) {
                    // A sidecar that can't be parsed starts over with an empty <livro> root.
                    e.printStackTrace();
                    xml = builder.newDocument();
                    xml.appendChild(xml.createElement("livro"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        XPath xpath = XPathFactory.newInstance().newXPath();
        Element pagina = null;
        try {
            pagina = (Element) xpath.evaluate("//livro/pagina", xml, XPathConstants.NODE);
        } catch (Exception e) {
        }
        // A sidecar without <pagina> gets one appended under the <livro> root.
        if (pagina == null) {
            try {
                Element livro = (Element) xpath.evaluate("//livro", xml, XPathConstants.NODE);
                pagina = xml.createElement("pagina");
                livro.appendChild(pagina);
            } catch (Exception e) {
            }
        }

        // Stored zero-based, which is the form onCreate reads back and passes to PDFGotoPage. A
        // book that never opened has no reader and keeps the stored page.
        if (mPDFReader != null) pagina.setTextContent("" + mPDFReader.PDFGetCurrPage());

        // Salvando informações do livro
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
            DOMSource source = new DOMSource(xml);
            // Only <pagina> changes here; other elements read from disk are written back as they
            // were, and mMarks and mNotes are not written by this method.
            StreamResult result = new StreamResult(new File(getFilesDir(), mLivro.replace(".sped", ".info")));
            transformer.transform(source, result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After the first call mDoc is null, so repeated calls skip the closing step.
        if (mDoc != null) {
            // The views that render from the document are closed before it is.
            if (mPDFReader != null) {
                mThumb.thumbClose();
                mPDFReader.PDFClose();
            }
            mDoc.Close();
            mDoc = null;
        }

        if (stream != null) {
            stream = null;
        }

        Global.RemoveTmp();
    }

    /**
     * Linear scan of mMarks; returns the index of the first row whose page equals pgAtual, or -1.
     * With marks on pages 3, 7 and 12, page 7 gives 1 and page 5 gives -1. Callers only test for >
     * -1.
     */
    private int markSearch(int pgAtual) {
        for (int idx = 0; idx < mMarks.size(); idx++) {
            if ((int) mMarks.elementAt(idx)[0] == pgAtual) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Same scan over mNotes; a page with several notes returns the first one's index, and no note
     * gives -1.
     */
    private int noteSearch(int pgAtual) {
        for (int idx = 0; idx < mNotes.size(); idx++) {
            if ((Integer) mNotes.elementAt(idx)[0] == pgAtual) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * The top bar's visibility decides the direction for both bars, so they stay in step.
     */
    private void toggleToolBars() {
        if (toolBarTop.getVisibility() == View.VISIBLE) {
            Animation slideTopUp = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidetopup);
            Animation slideBottomDown = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidebottomdown);
            toolBarTop.startAnimation(slideTopUp);
            toolBarBot.startAnimation(slideBottomDown);
            // INVISIBLE rather than GONE keeps the bars' space in the layout; the slide-out
            // animations are started before the bars are hidden.
            toolBarBot.setVisibility(View.INVISIBLE);
            toolBarTop.setVisibility(View.INVISIBLE);
        } else {
            Animation slideTopDown = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidetopdown);
            Animation slideBottomUp = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slidebottomup);
            // The bars are made visible before their slide-in animations start.
            toolBarTop.setVisibility(View.VISIBLE);
            toolBarBot.setVisibility(View.VISIBLE);
            toolBarBot.startAnimation(slideBottomUp);
            toolBarTop.startAnimation(slideTopDown);
        }
    }
}
