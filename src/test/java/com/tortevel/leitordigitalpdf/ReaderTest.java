/*
 * Exercises the book reader screen end to end under Robolectric. Each test reaches a BookActivity
 * through reader(), which on its first call in a test logs in, binds a card and waits for the
 * book's cover, and on every call taps that cover on the shelf. Tests drive the reader with
 * simulated touches, user-style SeekBar moves and clicks inside the popover in front. They check
 * the page label, bar visibility, popover lists and the book's .info file, which keeps the last
 * page, bookmarks and notes across openings. Several tests overwrite the .sped or .info file
 * between steps to see how the reader handles content it cannot read.
 */
package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static final String USER = "leitor06@exemplo.com.br";
    /**
     * The info() helper reads this book's .info file; the other book, L2-0007, is opened only by
     * opensThePlainBookAndBackFirstHidesTheBars.
     */
    private static final String BOOK1 = "L1-0007";

    /**
     * JUnit makes a new test instance per test, so this starts null in each test. Within one test
     * it is kept, so later reader(null, null) calls reuse the logged-in shelf.
     */
    private MainActivity main;

    // First call: logs in, binds the card and downloads its book. Every call: taps its cover on the shelf.
    private BookActivity reader(String user, String card) {
        // When main is already set, user and card are ignored, which is why tests pass null, null
        // to reopen the book.
        if (main == null) {
            main = login(user);
            menu(main, R.id.nav_certificado);
            assertEquals(main.getString(R.string.card_assigned), card(card));
            // Dismisses the confirmation dialog shown after the card call returned card_assigned.
            press(dialog(), Dialog.BUTTON_POSITIVE);
        }
        // The cover appears only once the book is on the shelf, so the test waits for a view
        // tagged 0 before clicking it.
        waitUntil(() -> main.findViewById(R.id.estante).findViewWithTag(0) != null);
        main.findViewById(R.id.estante).findViewWithTag(0).performClick();
        BookActivity book = (BookActivity) next(main);
        shadowOf(Looper.getMainLooper()).idle();
        return book;
    }

    private static String textOf(BookActivity book, int id) {
        return ((TextView) book.findViewById(id)).getText().toString();
    }

    private static boolean shown(BookActivity book, int id) {
        return book.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // The popover in front (the last child of the reader's layout), or null.
    private static View popover(BookActivity book) {
        ViewGroup root = book.findViewById(R.id.activity_book);
        // Later-added children are drawn on top, so the last child is the popover in front; any
        // other view there means no popover is open.
        View top = root.getChildAt(root.getChildCount() - 1);
        return top instanceof PopoverView ? top : null;
    }

    // Taps a view of the popover in front, where an earlier popover may still be open beneath it.
    private static void top(BookActivity book, int id) {
        // Searching inside the front popover avoids matching the same id in an older popover still
        // attached beneath it.
        popover(book).findViewById(id).performClick();
    }

    private static ListView list(BookActivity book) {
        return popover(book).findViewById(R.id.lista);
    }

    private static View row(BookActivity book, int position) {
        ListView list = list(book);
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(BookActivity book, int position, int id) {
        return ((TextView) row(book, position).findViewById(id)).getText().toString();
    }

    // Moves a SeekBar as the user does (fromUser = true).
    private static void slide(View bar, int progress) {
        Bundle args = new Bundle();
        // ACTION_SET_PROGRESS goes through the SeekBar's accessibility path, which reports a user
        // change, unlike setProgress. The assertTrue fails if the bar refuses the action.
        args.putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, progress);
        assertTrue(bar.performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.getId(), args));
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // The down and up events share one point and are 50 ms apart, so they read as a tap, not a
        // drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String info(BookActivity book) throws Exception {
        // ISO-8859-1 maps each byte to one char, so contains() checks work whatever bytes the file
        // holds.
        return new String(Files.readAllBytes(new File(book.getFilesDir(), BOOK1 + ".info").toPath()), "ISO-8859-1");
    }

    @Test
    public void readsTheEncryptedBookAndReturnsToTheLastPage() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        assertEquals("A Casa da Baía", textOf(book, R.id.titulo));
        // The label is 1-based ("n de total") while the seekbar is 0-based: sliding to 2 shows "3
        // de 5".
        assertEquals("1 de 5", textOf(book, R.id.pagina));

        slide(book.findViewById(R.id.seekbar), 2);
        assertEquals("3 de 5", textOf(book, R.id.pagina));
        View thumbs = book.findViewById(R.id.pdf_thumb);
        // A tap at x=10, the strip's left edge, goes back to page 1, and the seekbar follows to 0.
        tap(thumbs, 10, thumbs.getHeight() / 2f);
        assertEquals("1 de 5", textOf(book, R.id.pagina));
        assertEquals(0, ((SeekBar) book.findViewById(R.id.seekbar)).getProgress());

        // Double mode puts page 2 at the top right, where page 1's link is in single mode: the tap toggles the bars.
        ImageButton mode = book.findViewById(R.id.mudarmodo);
        mode.performClick();
        // The button's image shows the current mode: duplo after the first click, simples after
        // the second.
        assertEquals(R.drawable.duplo, shadowOf(mode.getDrawable()).getCreatedFromResId());
        View viewer = book.findViewById(R.id.pdf_viewer);
        tap(viewer, viewer.getWidth() * 0.75f, 10);
        assertEquals(View.INVISIBLE, book.findViewById(R.id.barrasuperior).getVisibility());
        assertEquals(View.INVISIBLE, book.findViewById(R.id.barrainferior).getVisibility());
        tap(viewer, viewer.getWidth() * 0.75f, 10);
        assertTrue(shown(book, R.id.barrasuperior) && shown(book, R.id.barrainferior));
        mode.performClick();
        assertEquals(R.drawable.simples, shadowOf(mode.getDrawable()).getCreatedFromResId());

        slide(book.findViewById(R.id.seekbar), 3);
        book.findViewById(R.id.btn_voltar).performClick();
        assertTrue(book.isFinishing());
        // Progress 3 is saved as <pagina>3</pagina>, and reopening shows "4 de 5". The file
        // therefore stores the 0-based index and the reader resumes from it.
        assertTrue(info(book).contains("<pagina>3</pagina>"));
        book = reader(null, null);
        assertEquals("4 de 5", textOf(book, R.id.pagina));
    }

    @Test
    public void aBookThatCannotBeReadClosesWithAMessage() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.btn_voltar);
        File sped = new File(book.getFilesDir(), BOOK1 + ".sped");
        // With content that is not a zip, opening finishes the reader and shows error_open_book.
        Files.writeString(sped.toPath(), "not a zip");
        book = reader(null, null);
        assertTrue(book.isFinishing());
        assertEquals(book.getString(R.string.error_open_book), ShadowToast.getTextOfLatestToast());

        // A zip whose PDF doesn't open.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(sped))) {
            zip.putNextEntry(new ZipEntry("livro.xml"));
            zip.write("<livro><titulo>T</titulo></livro>".getBytes());
            zip.putNextEntry(new ZipEntry("livro.pdf"));
            zip.write("not a pdf".getBytes());
        }
        // The reset ensures the next assertion cannot pass on the previous toast.
        ShadowToast.reset();
        book = reader(null, null);
        assertTrue(book.isFinishing());
        assertEquals(book.getString(R.string.error_open_book), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreadableInfoFileStartsOverAndKeepsWhatIsAddedNext() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.btn_voltar);
        File info = new File(book.getFilesDir(), BOOK1 + ".info");
        // Truncated XML that cannot be parsed. The reader then opens on page 1 as if it had no
        // saved state.
        String broken = "<livro><marcacao>";
        Files.writeString(info.toPath(), broken);
        book = reader(null, null);
        assertEquals("1 de 5", textOf(book, R.id.pagina));

        slide(book.findViewById(R.id.seekbar), 2);
        // The file is broken again before each change. Each later contains() check shows the
        // change was written out in full, with no need to read the broken file first.
        Files.writeString(info.toPath(), broken);
        click(book, R.id.marcar);
        top(book, R.id.adicionar_marca);
        assertTrue(info(book).contains("<marcacao>2</marcacao>"));
        Files.writeString(info.toPath(), broken);
        top(book, R.id.botaoEditar);
        row(book, 0).findViewById(R.id.botaoRemover).performClick();
        assertFalse(shown(book, R.id.imageMarcado));

        Files.writeString(info.toPath(), broken);
        click(book, R.id.anotar);
        top(book, R.id.adicionar_marca);
        type(book, R.id.texto, "Nota");
        top(book, R.id.salvar);
        assertTrue(info(book).contains("<anotacao pagina=\"2\">Nota</anotacao>"));
        Files.writeString(info.toPath(), broken);
        click(book, R.id.imagemAnotacao);
        type(book, R.id.texto, "Editada");
        top(book, R.id.salvar);
        assertTrue(info(book).contains("<anotacao pagina=\"2\">Editada</anotacao>"));
        Files.writeString(info.toPath(), broken);
        click(book, R.id.anotar);
        top(book, R.id.botaoEditar);
        row(book, 0).findViewById(R.id.botaoRemover).performClick();
        assertFalse(shown(book, R.id.imagemAnotacao));

        Files.writeString(info.toPath(), broken);
        click(book, R.id.btn_voltar);
        // Bookmark and note were both removed, so only the page is left in the file.
        assertTrue(info(book).contains("<livro><pagina>2</pagina></livro>"));
    }

    @Test
    public void opensThePlainBookAndBackFirstHidesTheBars() {
        BookActivity book = reader(USER, "L2-0007");
        assertEquals("Viagem ao Sertão", textOf(book, R.id.titulo));
        assertEquals("1 de 4", textOf(book, R.id.pagina));

        book.onBackPressed();
        assertEquals(View.INVISIBLE, book.findViewById(R.id.barrasuperior).getVisibility());
        assertFalse(book.isFinishing());
        // The first back only hid the bars and kept the reader open; this second one finishes it.
        book.onBackPressed();
        assertTrue(book.isFinishing());
    }

    @Test
    public void bookmarksAPageOnceAndKeepsItAcrossOpenings() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        slide(book.findViewById(R.id.seekbar), 2);
        assertFalse(shown(book, R.id.imageMarcado));
        click(book, R.id.marcar);
        click(book, R.id.adicionar_marca);
        // A second add on the same page still leaves a single entry.
        click(book, R.id.adicionar_marca);
        assertEquals(1, list(book).getAdapter().getCount());
        // The row shows the 1-based page "3", while the file below stores 2.
        assertEquals("3", rowText(book, 0, R.id.textoItemBusca));
        assertTrue(shown(book, R.id.imageMarcado));

        click(book, R.id.btn_voltar);
        // Bookmarks are written before the page element.
        assertTrue(info(book).contains("<livro><marcacao>2</marcacao><pagina>2</pagina></livro>"));
        book = reader(null, null);
        assertEquals("3 de 5", textOf(book, R.id.pagina));
        assertTrue(shown(book, R.id.imageMarcado));
        click(book, R.id.marcar);
        assertEquals("3", rowText(book, 0, R.id.textoItemBusca));
    }

    @Test
    public void bookmarkGoesToItsPageAndEditModeRemovesIt() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        slide(book.findViewById(R.id.seekbar), 2);
        click(book, R.id.marcar);
        click(book, R.id.adicionar_marca);
        slide(book.findViewById(R.id.seekbar), 0);
        assertFalse(shown(book, R.id.imageMarcado));

        // Tapping a row's image jumps to that page and closes the popover.
        row(book, 0).findViewById(R.id.imagemItemBusca).performClick();
        assertEquals("3 de 5", textOf(book, R.id.pagina));
        assertTrue(shown(book, R.id.imageMarcado));
        assertNull(popover(book));

        click(book, R.id.marcar);
        click(book, R.id.botaoEditar);
        // In edit mode the header button reads "Concluir" and rows hide their jump image.
        assertEquals("Concluir", textOf(book, R.id.botaoEditar));
        View row = row(book, 0);
        assertEquals(View.GONE, row.findViewById(R.id.imagemItemBusca).getVisibility());
        row.findViewById(R.id.botaoRemover).performClick();
        assertEquals(0, list(book).getAdapter().getCount());
        assertFalse(shown(book, R.id.imageMarcado));
        assertFalse(info(book).contains("marcacao"));
    }

    @Test
    public void notesAPageOnceAndTheMarkerEditsTheNote() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        slide(book.findViewById(R.id.seekbar), 1);
        click(book, R.id.anotar);
        click(book, R.id.adicionar_marca);
        type(book, R.id.texto, "Primeira nota");
        click(book, R.id.salvar);
        assertTrue(shown(book, R.id.imagemAnotacao));

        click(book, R.id.anotar);
        click(book, R.id.adicionar_marca);
        // Adding on a page that already has a note opens no editor (no texto view) and shows the
        // list with its one entry.
        assertNull(book.findViewById(R.id.texto));
        assertEquals(1, list(book).getAdapter().getCount());
        assertEquals("2", rowText(book, 0, R.id.textoItemBusca));
        slide(book.findViewById(R.id.seekbar), 0);
        assertFalse(shown(book, R.id.imagemAnotacao));
        row(book, 0).findViewById(R.id.imagemItemBusca).performClick();
        assertEquals("2 de 5", textOf(book, R.id.pagina));
        assertTrue(shown(book, R.id.imagemAnotacao));

        click(book, R.id.imagemAnotacao);
        assertEquals("Primeira nota", textOf(book, R.id.texto));
        type(book, R.id.texto, "Nota nova");
        click(book, R.id.salvar);
        assertNull(popover(book));
        // Editing replaces the text, so the file keeps one anotacao element for page index 1.
        assertTrue(info(book).contains("<livro><anotacao pagina=\"1\">Nota nova</anotacao></livro>"));
    }

    @Test
    public void noteRowInEditModeEditsOnItsPageAndRemoves() throws Exception {
        BookActivity book = reader(USER, BOOK1);
        slide(book.findViewById(R.id.seekbar), 1);
        click(book, R.id.anotar);
        click(book, R.id.adicionar_marca);
        type(book, R.id.texto, "Nota");
        click(book, R.id.salvar);
        slide(book.findViewById(R.id.seekbar), 3);

        click(book, R.id.anotar);
        click(book, R.id.botaoEditar);
        assertEquals("Concluir", textOf(book, R.id.botaoEditar));
        View row = row(book, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.botaoEditar).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imagemItemBusca).getVisibility());
        // In edit mode the row's edit button jumps from page 4 back to the note's page 2 and opens
        // BookEditNotePopover with the saved text.
        row.findViewById(R.id.botaoEditar).performClick();
        assertEquals("2 de 5", textOf(book, R.id.pagina));
        assertTrue(popover(book) instanceof BookEditNotePopover);
        assertEquals("Nota", textOf(book, R.id.texto));
        type(book, R.id.texto, "Editada");
        click(book, R.id.salvar);
        assertTrue(info(book).contains("<anotacao pagina=\"1\">Editada</anotacao>"));

        click(book, R.id.anotar);
        click(book, R.id.botaoEditar);
        row(book, 0).findViewById(R.id.botaoRemover).performClick();
        assertEquals(0, list(book).getAdapter().getCount());
        assertFalse(shown(book, R.id.imagemAnotacao));
        assertFalse(info(book).contains("anotacao"));
    }

    @Test
    public void searchListsEachOccurrenceWithContextAndGoesToIt() {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.procurar);
        ((SearchView) book.findViewById(R.id.procura)).setQuery("farol", true);
        assertEquals(2, list(book).getAdapter().getCount());
        // The excerpt is 20 chars before the match, the 5-char "farol" and 20 chars after: 45
        // chars. The page column is 1-based.
        assertEquals("ira noite, a luz do farol varria a baía intei", rowText(book, 0, R.id.textoItemBusca));
        assertEquals("O velho guardião do farol veio nos visitar à ", rowText(book, 1, R.id.textoItemBusca));
        assertEquals("2", rowText(book, 0, R.id.paginaItemBusca));
        assertEquals("4", rowText(book, 1, R.id.paginaItemBusca));

        row(book, 1).findViewById(R.id.imagemItemBusca).performClick();
        // Idling one second lets delayed work run, so the page has changed before the label is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("4 de 5", textOf(book, R.id.pagina));
        assertNull(popover(book));
    }

    @Test
    public void searchContextStopsAtThePageEdges() {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.procurar);
        SearchView search = book.findViewById(R.id.procura);
        search.setQuery("Capítulo", true);
        assertEquals(5, list(book).getAdapter().getCount());
        // The match is at the start of its page, so nothing precedes it: "Capítulo" plus 20
        // following chars. "Fim" below has 20 chars before and only the 2 chars left on the page
        // after it.
        assertEquals("Capítulo 1 Visite http://www", rowText(book, 0, R.id.textoItemBusca));
        search.setQuery("Fim", true);
        assertEquals(1, list(book).getAdapter().getCount());
        assertEquals(" esperando por nós. Fim. ", rowText(book, 0, R.id.textoItemBusca));
        assertEquals("5", rowText(book, 0, R.id.paginaItemBusca));
    }

    @Test
    public void brightnessSliderSetsTheWindowBrightness() {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.brilho);
        slide(popover(book).findViewById(R.id.seekbar), 45);
        // Slider progress 45 yields a window brightness of 0.5, within 0.001.
        assertEquals(0.5f, book.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void dictionaryShowsTheMeaning() {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.dicionario);
        ((SearchView) book.findViewById(R.id.procura)).setQuery("farol", true);
        // The meaning arrives later, so the test waits for non-empty text.
        waitUntil(() -> textOf(book, R.id.significado).length() > 0);
        assertEquals("Torre com luz forte que orienta os navegantes à noite.", textOf(book, R.id.significado));
    }

    @Test
    public void dictionaryHasNoMeaningForAnUnknownWord() {
        BookActivity book = reader(USER, BOOK1);
        click(book, R.id.dicionario);
        ((SearchView) book.findViewById(R.id.procura)).setQuery("xilofagia", true);
        waitUntil(() -> textOf(book, R.id.significado).length() > 0);
        // An unknown word yields this fixed text rather than leaving the field empty.
        assertEquals("Nenhum significado encontrado", textOf(book, R.id.significado));
    }

    @Test
    public void linkAsksThenOpensTheBrowser() {
        BookActivity book = reader(USER, BOOK1);
        View viewer = book.findViewById(R.id.pdf_viewer);
        // A tap at the top centre of page 1 hits a link, which asks for confirmation before
        // opening anything.
        tap(viewer, viewer.getWidth() / 2f, 10);
        Dialog d = dialog();
        assertEquals(book.getString(R.string.confirm_open_browser), text(d));
        press(d, Dialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.library.example/sobre", intent.getDataString());
    }

    @Test
    public void linkRefusedOrOfAnotherSchemeOpensNothing() {
        BookActivity book = reader(USER, BOOK1);
        View viewer = book.findViewById(R.id.pdf_viewer);
        tap(viewer, viewer.getWidth() / 2f, 10);
        Dialog d = dialog();
        // Hitting a link leaves the bars shown, unlike a plain tap, which toggles them.
        assertTrue(shown(book, R.id.barrasuperior));
        press(d, Dialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(book).getNextStartedActivity());

        // A mailto URI opens no dialog: the latest dialog is still the earlier one, and no
        // activity starts.
        book.OnPDFOpenURI("mailto:leitor06@exemplo.com.br");
        assertSame(d, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(book).getNextStartedActivity());
    }
}
