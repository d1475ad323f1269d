/*
 * Draws a bookshelf of covers for a list of Livro entries and lets the user install a book from
 * it. onCreateView sizes the shelf to the screen, works out how many covers fit per row and how
 * many rows to draw, and fills a TableLayout whose cells carry each cover's list index as their
 * tag. A tap on a cover asks for confirmation through instalar. A long press opens a PopoverView
 * menu, darkens the cover and remembers its index; the popover and navigation callbacks then
 * restore the cover or start the install. Installing swaps in a BibliotecaFragment and hands the
 * certificate to MainActivity, so the host activity must be a MainActivity.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public class RepositorioFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener, PopoverView.PopoverViewDelegate {

    /**
     * Set in onAttach and used for sizing, views and dialogs; onCreateView and the listeners rely
     * on the fragment being attached first.
     */
    private Activity activity;
    private View view;
    /**
     * Books shown on the shelf; each cover's tag is its index in this list.
     */
    private ArrayList<Livro> mLivros = null;
    /**
     * Picks the shelf image: the number is appended to fundo_prateleira_0, so 2 selects the
     * drawable fundo_prateleira_02. It is also passed on to BibliotecaFragment on install.
     */
    private int mFundoEstante;

    public RepositorioFragment() {
        // Required empty public constructor
    }

    /**
     * This field and the next three carry the long-pressed cover from the long-click handler to
     * the popover callbacks: the popover to dismiss, the view and its undarkened bitmap to
     * restore, and the book index to install.
     */
    private PopoverView popoverView = null;
    private ImageView selectedImageView = null;
    private Bitmap originalBitmap = null;
    private int selectedBook = 0;

    public static RepositorioFragment newInstance(int fundoEstante, ArrayList<Livro> livros) {
        RepositorioFragment fragment = new RepositorioFragment();
        fragment.mFundoEstante = fundoEstante;
        fragment.mLivros = livros;
        // The shelf choice is also kept in the arguments, which a re-created fragment gets back.
        Bundle args = new Bundle();
        args.putInt("fundoEstante", fundoEstante);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_repositorio, container, false);

        // A fragment that the system re-creates has only its arguments; its list, fetched from the
        // platform, starts empty until the repository is opened again.
        if (mLivros == null) {
            mFundoEstante = getArguments().getInt("fundoEstante");
            mLivros = new ArrayList<Livro>();
        }

        // Sizes are converted from dp to pixels; the shelf width leaves 56 dp of the screen width
        // unused, and the full screen height decides how many rows fill the view.
        int margin = DisplayHelper.dpToPixel(10, activity);
        int shelfTopBorder = DisplayHelper.dpToPixel(5, activity);
        int shelfSideBorder = DisplayHelper.dpToPixel(56, activity);
        int shelfWidth = DisplayHelper.getScreenWidth(activity) - shelfSideBorder;
        int shelfHeight = DisplayHelper.getScreenHeight(activity);

        int bookWidth = DisplayHelper.dpToPixel(84, activity);
        int bookHeight = DisplayHelper.dpToPixel(120, activity);

        //Configura fundo da estante
        int resID = activity.getResources().getIdentifier("fundo_prateleira_0" + mFundoEstante, "drawable", activity.getPackageName());
        //Configura fundo da prateleira
        Bitmap shelf = BitmapFactory.decodeResource(getResources(), resID);
        // The shelf image is stretched to one row: the full shelf width and the height of one
        // cover.
        shelf = Bitmap.createScaledBitmap(shelf, shelfWidth, bookHeight, true);
        BitmapDrawable shelfBackground = new BitmapDrawable(shelf);

        //Referencia a estante
        TableLayout estante = view.findViewById(R.id.estante);

        //Configura TableLayout
        TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

        //Configura TableRow e Columns para capas
        TableRow.LayoutParams coverFirstColumnParams = new TableRow.LayoutParams(bookWidth, bookHeight);
        TableRow.LayoutParams coverNotFirstColumnParams = new TableRow.LayoutParams(bookWidth, bookHeight);
        // Covers after the first in a row get a 5 dp left gap; the first starts at the row's
        // padding.
        coverNotFirstColumnParams.leftMargin = shelfTopBorder;

        //Configura comando para apresentar o menu de contexto
        View.OnLongClickListener optionMenuClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                //Captura View raiz
                DrawerLayout root = activity.findViewById(R.id.drawer_layout);

                //Cria popover
                popoverView = new PopoverView(activity, R.layout.repo_context_menu);
                popoverView.setContentSizeForViewInPopover(new Point(480, 350));
                popoverView.setDelegate(RepositorioFragment.this);

                //Mostra o popover
                popoverView.showPopoverFromRectInViewGroup(root, PopoverView.getFrameForView(view), 15, true);

                //Captura imageview selecionada e escurece
                selectedImageView = (ImageView) view;
                // The current bitmap is kept before darkening so popoverViewDidDismiss can put it
                // back; the tag is the book's index in mLivros.
                originalBitmap = ((BitmapDrawable) selectedImageView.getDrawable()).getBitmap();
                Bitmap darkBitmap = Utils.doBrightness(originalBitmap, 50);
                selectedImageView.setImageBitmap(darkBitmap);
                selectedBook = (int) view.getTag();

                return true;
            }
        };

        //Configura comando para instalar o livro ao tocar na capa
        View.OnClickListener sendFile = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap installs the tapped book, found by the index stored in its tag.
                final int position = (int) view.getTag();
                instalar(mLivros.get(position).certificado);
            }
        };

        // Calcula número livros por prateleira
        int remainingWidth = shelfWidth - shelfTopBorder - bookWidth;
        // Packs covers with a 5 dp gap: one column fits first, then a column is added while more
        // than one cover width remains. With a 1000 px shelf, 84 px covers and a 5 px gap,
        // remainingWidth starts at 911 and drops by 89 per added column until it is 21, giving 11
        // columns.
        int columnsPerRow = 1;

        while ((remainingWidth - bookWidth) > 0) {
            columnsPerRow++;
            remainingWidth -= bookWidth + shelfTopBorder;
        }

        //calcula linhas da estante
        float shelfRowsDouble = (float) mLivros.size() / (float) columnsPerRow;
        // Rounds up, so a partly filled row still counts: 25 books over 11 columns give 2.27,
        // hence 3 rows. The count is then raised to the number of rows of cover height plus twice
        // the margin that fit the screen; a 1600 px screen with a 5 px gap, 120 px covers and 10
        // px margins gives 1595 / 140 = 11 rows, so the shelf fills the view even with few books.
        int shelfRows = (int) shelfRowsDouble + ((shelfRowsDouble % 1) > 0 ? 1 : 0);
        int shelfRowsCondition = (shelfHeight - shelfTopBorder) / ((bookHeight + (margin * 2)));

        if (shelfRowsCondition > shelfRows) {
            shelfRows = shelfRowsCondition;
        }

        estante.removeAllViews();

        //cria as prateleiras e insere na tela
        int position = 0;
        // position walks mLivros across the rows in order; once it passes the last book, the
        // remaining cells stay empty.
        for (int currentShelfRow = 1; currentShelfRow <= shelfRows; currentShelfRow++) {
            TableRow shelfRow = new TableRow(activity);
            shelfRow.setLayoutParams(tableParams);
            shelfRow.setBackground(shelfBackground);
            shelfRow.setPadding(margin, margin, shelfTopBorder, 0);

            for (int currentBookColumn = 1; currentBookColumn <= columnsPerRow; currentBookColumn++) {
                if (position < mLivros.size()) {
                    ImageView shelfCover = new ImageView(activity);
                    if (currentBookColumn == 1) {
                        shelfCover.setLayoutParams(coverFirstColumnParams);
                    } else {
                        shelfCover.setLayoutParams(coverNotFirstColumnParams);
                    }

                    Bitmap cover = Bitmap.createScaledBitmap(mLivros.get(position).capa, bookWidth, bookHeight, true);
                    shelfCover.setAdjustViewBounds(true);
                    shelfCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    shelfCover.setImageBitmap(cover);
                    shelfCover.setOnLongClickListener(optionMenuClick);
                    shelfCover.setClickable(true);
                    shelfCover.setOnClickListener(sendFile);
                    shelfCover.setBackgroundResource(R.drawable.shadow);
                    shelfCover.setTag(position);
                    activity.registerForContextMenu(shelfCover);
                    shelfRow.addView(shelfCover);
                    position++;
                } else if (currentBookColumn == 1) {
                    // A row with no book left still gets one blank cover-sized image in its first
                    // column, so it keeps the height of a row and shows as an empty shelf.
                    ImageView shelfCover = new ImageView(activity);
                    shelfCover.setLayoutParams(coverFirstColumnParams);
                    shelfCover.setImageBitmap(Bitmap.createBitmap(bookWidth, bookHeight, Bitmap.Config.ARGB_4444));
                    shelfRow.addView(shelfCover);
                }
            }
            estante.addView(shelfRow);
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void popoverViewWillShow(PopoverView view) {
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {
        // The navigation menu lives in the popover's content layout, so its listener is set once
        // the popover is showing.
        NavigationView navigationView = view.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
        // Restores the cover darkened by the long press, whichever menu item closed the popover.
        selectedImageView.setImageBitmap(originalBitmap);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Every item closes the popover; only nav_install goes on to install the book remembered
        // in selectedBook.
        int id = item.getItemId();

        if (id == R.id.nav_install) {
            popoverView.dissmissPopover(true);
            instalar(mLivros.get(selectedBook).certificado);
        } else if (id == R.id.nav_info) {
            popoverView.dissmissPopover(true);
        } else if (id == R.id.nav_cancel) {
            popoverView.dissmissPopover(true);
        }
        return true;
    }

    /**
     * Asks for confirmation and does nothing on no. On yes, a BibliotecaFragment built from
     * MainActivity's own book list is stored as MainActivity.fragment and replaces the content
     * frame, and then the certificate install starts.
     */
    void instalar(final String certificado) {
        new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.attention_title)).setMessage(getResources().getString(R.string.confirm_book_install)).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ((MainActivity) activity).fragment = BibliotecaFragment.newInstance(mFundoEstante, ((MainActivity) activity).mLivros);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, ((MainActivity) activity).fragment).commit();
                ((MainActivity) activity).instalarCertificado(certificado);
            }
        }).setNegativeButton(android.R.string.no, null).show();
    }
}
