/*
 * Builds the library screen as a grid of book covers placed on shelf rows in a TableLayout, sized
 * from the screen's width and height. Tapping a cover passes that Livro to MainActivity to open. A
 * long press shows a PopoverView menu over the drawer layout and darkens the cover while the menu
 * is open. The long-press handler saves the popover, the pressed ImageView, its original bitmap
 * and the book's list index in fields. The popover callbacks and the menu handler read those
 * fields later, so they work only after a long press. The activity reference comes from onAttach,
 * which runs before onCreateView.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

/**
 * Acts as the listener both for the popover's show and dismiss steps and for the NavigationView
 * menu inside the popover.
 */
public class BibliotecaFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener, PopoverView.PopoverViewDelegate {

    /**
     * Sets the fields directly, so the first onCreateView skips the restore branch. The list is
     * stored by reference and not copied here.
     */
    public static BibliotecaFragment newInstance(int mFundoEstante, ArrayList<Livro> mLivros) {

        BibliotecaFragment fragment = new BibliotecaFragment();

        fragment.mFundoEstante = mFundoEstante;
        fragment.mLivros = mLivros;
        // The shelf choice is also kept in the arguments, which a re-created fragment gets back.
        Bundle args = new Bundle();
        args.putInt("fundoEstante", mFundoEstante);
        fragment.setArguments(args);

        return fragment;
    }

    private Activity activity;
    private int mFundoEstante;
    private ArrayList<Livro> mLivros = null;

    private View view;
    private PopoverView popoverView = null;
    private ImageView selectedImageView = null;
    /**
     * Cover bitmap of selectedImageView from before it was darkened, put back when the popover is
     * dismissed.
     */
    private Bitmap originalBitmap = null;
    /**
     * Index into mLivros of the long-pressed book, read by the open and delete menu items.
     */
    private int selectedBook = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        // A fragment that the system re-creates has only its arguments; the book list is the
        // activity's, which its onCreate has loaded again.
        if (mLivros == null) {
            mFundoEstante = getArguments().getInt("fundoEstante");
            mLivros = ((MainActivity) activity).mLivros;
        }

        view = inflater.inflate(R.layout.fragment_biblioteca, container, false);

        ImageButton btnCard = view.findViewById(R.id.btn_card);
        btnCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).lerCard();
            }
        });

        ImageButton btnSinc = view.findViewById(R.id.btn_sincronizar);
        btnSinc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).sincronizarBiblioteca();
            }
        });

        // The sizes below are dp values converted to pixels for this screen. A 56 dp margin is
        // taken off the width before columns are counted.
        int padding = DisplayHelper.dpToPixel(10, activity);
        int spacing = DisplayHelper.dpToPixel(5, activity);
        int margin = DisplayHelper.dpToPixel(56, activity);
        int screenWidth = DisplayHelper.getScreenWidth(activity) - margin;
        int screenHeight = DisplayHelper.getScreenHeight(activity);
        int bookWidth = DisplayHelper.dpToPixel(84, activity);
        int bookHeight = DisplayHelper.dpToPixel(120, activity);

        Resources res = activity.getResources();

        // The shelf image is looked up by name, so mFundoEstante picks the drawable; for example,
        // 2 gives fundo_prateleira_02.
        int shelfId = res.getIdentifier(
                "fundo_prateleira_0" + mFundoEstante,
                "drawable",
                activity.getPackageName());

        Bitmap bmpShelf = BitmapFactory.decodeResource(getResources(), shelfId);
        // Scaled to the width left after the margin and to the height of one cover.
        bmpShelf = Bitmap.createScaledBitmap(bmpShelf, screenWidth, bookHeight, true);

        BitmapDrawable bdrawShelf = new BitmapDrawable(bmpShelf);

        TableLayout tlBookShelf = view.findViewById(R.id.estante);
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        TableRow.LayoutParams coverFirstColumnParams = new TableRow.LayoutParams(
                bookWidth,
                bookHeight);
        // Covers after the first in a row get a left margin of one spacing unit. The first column
        // relies on the row's left padding instead.
        TableRow.LayoutParams coverNotFirstColumnParams = new TableRow.LayoutParams(
                bookWidth,
                bookHeight);
        coverNotFirstColumnParams.leftMargin = spacing;

        // menu de contexto do livro, com a capa escurecida enquanto aberto
        View.OnLongClickListener popoverViewDialog = new View.OnLongClickListener() {
            // Opens the context popover anchored on the pressed cover and swaps in a darkened copy
            // of the cover. Returning true consumes the press, so the click listener does not also
            // open the book.
            public boolean onLongClick(View v) {

                DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);

                popoverView = new PopoverView(activity, R.layout.book_context_menu);
                popoverView.setContentSizeForViewInPopover(new Point(480, 580));
                popoverView.setDelegate(BibliotecaFragment.this);

                popoverView.showPopoverFromRectInViewGroup(
                        drawerLayout,
                        PopoverView.getFrameForView(v),
                        15,
                        true);

                selectedImageView = (ImageView) v;
                // The bitmap is saved before the swap so that popoverViewDidDismiss can restore
                // it.
                originalBitmap = ((BitmapDrawable) selectedImageView.getDrawable()).getBitmap();

                Bitmap newBitmap = Utils.doBrightness(originalBitmap, 50);

                selectedImageView.setImageBitmap(newBitmap);
                // The tag holds the book's index in mLivros, set when the cover was built.
                selectedBook = (Integer) v.getTag();

                return true;
            }
        };

        View.OnClickListener openBookClick = new View.OnClickListener() {
            public void onClick(View v) {
                // Each cover's tag is its position in mLivros, so a click opens the matching book.
                int tagPosition = (Integer) v.getTag();
                ((MainActivity) activity).abrirLivro(mLivros.get(tagPosition));
            }
        };

        // qtde livros por linha
        int cols = 1;

        // One cover is always placed, and further columns must fit into the width left after it
        // and one spacing. Example at one pixel per dp with a 400 px screen: 344 px is left after
        // the margin and 255 px after the first cover. The loop subtracts 89 twice (giving 166,
        // then 77) and stops because 77 is less than 84, so there are three columns.
        screenWidth = screenWidth - spacing - bookWidth;

        while (screenWidth - bookWidth > 0) {
            screenWidth -= (bookWidth + (spacing));
            cols++;
        }

        float exactRows = (float) mLivros.size() / (float) cols;

        // Rounds up: 7 books over 3 columns gives 2.33, so 3 rows.
        int rows = (int) (exactRows) + ((exactRows % 1) > 0 ? 1 : 0);
        // Number of rows that fit the screen height, each one a cover plus top and bottom padding;
        // at 700 px this is (700 - 5) / 140 = 4.
        int screenRows = (screenHeight - spacing) / (bookHeight + (padding * 2));

        // Empty shelves are added until the screen is full. With 7 books in 3 columns and room for
        // 4 rows, the last row is bare, and an empty list still gets a screen full of shelves.
        if (screenRows > rows) rows = screenRows;

        // Drops any rows the inflated layout already holds before filling it.
        tlBookShelf.removeAllViews();

        // Index of the next book to place. It runs across rows, so books fill left to right, then
        // top to bottom.
        int j = 0;

        for (int row = 1; row <= rows; row++) {

            TableRow tableRow = new TableRow(activity);
            tableRow.setLayoutParams(lp);
            tableRow.setBackground(bdrawShelf);
            tableRow.setPadding(padding, padding, spacing, 0);

            for (int col = 1; col <= cols; col++) {
                if (j < mLivros.size()) {

                    ImageView imageView = new ImageView(activity);

                    if (col == 1)
                        imageView.setLayoutParams(coverFirstColumnParams);
                    else
                        imageView.setLayoutParams(coverNotFirstColumnParams);

                    // Each cover is scaled to the fixed cover size, whatever its source
                    // dimensions.
                    Bitmap resized = Bitmap.createScaledBitmap(mLivros.get(j).capa, bookWidth, bookHeight, true);

                    imageView.setAdjustViewBounds(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageBitmap(resized);
                    imageView.setOnLongClickListener(popoverViewDialog);
                    imageView.setClickable(true);
                    imageView.setOnClickListener(openBookClick);
                    imageView.setBackgroundResource(R.drawable.shadow);
                    imageView.setTag(j);

                    activity.registerForContextMenu(imageView);

                    // Adiciona o ImageView na tabela
                    tableRow.addView(imageView);
                    j++;
                } else {
                    // Past the last book, only the first column of a row gets a placeholder. It is
                    // a blank bitmap the size of a cover, which gives an empty shelf the same
                    // height as a filled one.
                    if (col == 1) {
                        ImageView imageView = new ImageView(activity);
                        imageView.setLayoutParams(coverFirstColumnParams);

                        Bitmap bitmap =
                                Bitmap.createBitmap(
                                        bookWidth,
                                        bookHeight,
                                        Bitmap.Config.ARGB_4444);

                        imageView.setImageBitmap(bitmap);

                        // Adiciona o ImageView na tabela
                        tableRow.addView(imageView);
                    }
                }
            }
            tlBookShelf.addView(tableRow);
        }

        return view;
    }

    /**
     * Stores the host activity. onCreateView and the click and menu handlers all use it.
     */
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

        // The menu lives inside the popover's layout, so its listener is set each time a popover
        // is shown.
        NavigationView navigationView = view.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
        // Restores the cover that the long press darkened.
        selectedImageView.setImageBitmap(originalBitmap);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        // Every branch first dismisses the popover; open and delete then act on selectedBook.
        // Returning true marks the item as handled.
        int id = menuItem.getItemId();

        if (id == R.id.nav_open) {
            popoverView.dissmissPopover(true);
            ((MainActivity) activity).abrirLivro(mLivros.get(selectedBook));
        } else if (id == R.id.nav_delete) {
            popoverView.dissmissPopover(true);

            // Deletion waits for the positive button, and selectedBook is read only when that
            // button is tapped. The negative button just closes the dialog.
            AlertDialog alert = new AlertDialog.Builder(activity)
                    .setTitle(getResources().getString(R.string.attention_title))
                    .setMessage(getResources().getString(R.string.confirm_book_delete))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((MainActivity) activity).removerLivro(selectedBook);
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else if (id == R.id.nav_info) {
            popoverView.dissmissPopover(true);
        } else if (id == R.id.nav_cancel) {
            popoverView.dissmissPopover(true);
        }

        return true;
    }
}
