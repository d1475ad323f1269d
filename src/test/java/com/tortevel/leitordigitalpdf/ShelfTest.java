/*
 * Robolectric tests that drive the reader app's main activity through its shelf and its exchanges
 * with the platform: loading a saved library and dropping expired books, the first-run thanks and
 * the sync after it, syncing, binding cards and downloading books. Each test logs a reader in with
 * the AppDriver helpers and answers the app's dialogs by pressing their buttons. It then checks
 * the dialog text, the shelf's rows and covers, the mLivros list and the files in the app's
 * private directory. Steps that wait for a sync use later() to let the app's two-second delay
 * pass.
 */
package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

    /**
     * Seeds biblioteca.xml by hand with one book whose expiry lies far ahead and one long expired,
     * gives the expired one .sped and .info files, stores background 2 and restarts the activity.
     * The live book must appear over that background, and the expired one must be gone from the
     * list, the disk and the rewritten XML.
     */
    @Test
    public void shelfShowsTheBooksOverTheChosenBackgroundAndDeletesExpiredOnes() throws Exception {
        MainActivity first = login("leitor02@exemplo.com.br");
        File dir = first.getFilesDir();
        // The cover is stored as the text image/png;base64, followed by the PNG's Base64; NO_WRAP
        // keeps line breaks out of the capaminiatura element.
        String capa = "image/png;base64," + Base64.encodeToString(
                Files.readAllBytes(Paths.get("stubs/platform/data/books/2.png")), Base64.NO_WRAP);
        // The live book comes first, so once the expired one is dropped it is the only entry and
        // sits at index 0.
        Files.writeString(new File(dir, "biblioteca.xml").toPath(), "<livros>"
                + book("2", "31/12/2099", "Viagem", "L2-0003", capa)
                + book("1", "01/01/2000", "Vencido", "L1-0003", capa) + "</livros>");
        Files.writeString(new File(dir, "L1-0003.sped").toPath(), "x");
        Files.writeString(new File(dir, "L1-0003.info").toPath(), "x");
        // commit writes synchronously, so the value is stored before the restarted activity reads
        // it; 2 must select fundo_estante_02.
        first.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE).edit().putInt("shelfBackground", 2).commit();

        // The app starts again (FIRST_RUN already taken off the intent) and loads these files.
        MainActivity main = (MainActivity) start(first.getIntent());

        // Robolectric's shadow records the resource a drawable was created from, and that is how
        // the chosen background is identified.
        assertEquals(R.drawable.fundo_estante_02,
                shadowOf(main.findViewById(R.id.content_background).getBackground()).getCreatedFromResId());
        TableLayout shelf = main.findViewById(R.id.estante);
        TableRow row = (TableRow) shelf.getChildAt(0);
        assertTrue(row.getBackground() instanceof BitmapDrawable);
        // The first cover's tag is the integer 0, its position among the loaded books.
        assertEquals(0, row.getChildAt(0).getTag());
        assertNotNull(((ImageView) row.getChildAt(0)).getDrawable());
        assertEquals(1, covers(main).size());
        assertEquals("Viagem", main.mLivros.get(0).titulo);
        assertFalse(new File(dir, "L1-0003.sped").exists());
        assertFalse(new File(dir, "L1-0003.info").exists());
        String xml = Files.readString(new File(dir, "biblioteca.xml").toPath());
        assertTrue(xml.contains("L2-0003"));
        assertFalse(xml.contains("L1-0003"));
    }

    /**
     * Closing the thanks dialog opens nothing at once. Only after the two-second delay does the
     * sync run and report that no titles are missing.
     */
    @Test
    public void firstRunThanksThenSyncsTwoSecondsLater() {
        MainActivity main = login("leitor03@exemplo.com.br");
        Dialog thanks = dialog();
        assertEquals(main.getString(R.string.thanks_for_use), text(thanks));
        press(thanks, DialogInterface.BUTTON_POSITIVE);
        // It is still the latest dialog, so the press showed no new one; the sync waits for the
        // delay.
        assertSame(thanks, ShadowDialog.getLatestDialog());
        assertFalse(thanks.isShowing());
        later();
        // leitor03 has no cards: nothing the shelf lacks
        assertEquals(main.getString(R.string.no_titles_found), text(dialog()));
    }

    /**
     * Both ways into a sync, the menu item and the shelf button, must ask first and then offer new
     * titles. The first offer is declined so that the shelf button starts afresh.
     */
    @Test
    public void syncFromTheMenuAndTheShelfAsksThenOffersTheDownload() {
        MainActivity main = login("ana@exemplo.com.br");
        menu(main, R.id.nav_sincronizar);
        sync(main);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        click(main, R.id.btn_sincronizar);
        sync(main);
    }

    /**
     * Binds one card from the menu and another from the shelf button, and each must report
     * card_assigned. The download offer after the first is declined.
     */
    @Test
    public void addCardFromTheMenuAndTheShelfBindsItThenOffersTheDownload() {
        MainActivity main = login("leitor02@exemplo.com.br");
        menu(main, R.id.nav_certificado);
        assertEquals(main.getString(R.string.enter_certificate), text(dialog()));
        assertEquals(main.getString(R.string.card_assigned), card("L1-0001"));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        click(main, R.id.btn_card);
        assertEquals(main.getString(R.string.card_assigned), card("L2-0001"));
    }

    @Test
    public void unknownOrSomeoneElsesCardShowsThePlatformsDescription() {
        MainActivity main = login("leitor03@exemplo.com.br");
        click(main, R.id.btn_card);
        assertEquals("Certificado não encontrado.", card("L9-9999"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(main, R.id.btn_card);
        assertEquals("Este certificado já está vinculado a outro usuário.", card("L2-0102"));
    }

    /**
     * Two rounds, each letting the delay pass, accepting the new-titles offer and waiting for one
     * more book and cover. A third sync afterwards finds nothing new.
     */
    @Test
    public void downloadsAnEncryptedAndAPlainBookToTheShelfThenSyncsAgain() throws Exception {
        MainActivity main = login("ana@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        for (int n = 1; n <= 2; n++) {
            later();
            assertEquals(main.getString(R.string.new_titles_found), text(dialog()));
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            // The lambda can capture only an effectively final variable, so the changing n is
            // copied for each round.
            int count = n;
            waitUntil(() -> main.mLivros.size() == count && covers(main).size() == count);
        }
        assertEquals("A Casa da Baía", main.mLivros.get(0).titulo);
        assertEquals("Viagem ao Sertão", main.mLivros.get(1).titulo);
        assertTrue(main.mLivros.get(1).capa.getWidth() > 0);
        File dir = main.getFilesDir();
        assertTrue(new File(dir, "L1-0101.sped").exists() && new File(dir, "L2-0101.sped").exists());
        String xml = Files.readString(new File(dir, "biblioteca.xml").toPath());
        for (String s : new String[] {"<chave>L1-0101</chave>", "<arquivo>L2-0101.sped</arquivo>", "Helena Morais", "Joaquim Ribeiro"}) {
            assertTrue(s, xml.contains(s));
        }
        later();
        assertEquals(main.getString(R.string.no_titles_found), text(dialog()));
    }

    /**
     * Starts the download task directly, skipping the dialogs, for a card another reader holds.
     * The platform's refusal text must show and no cover may be added.
     */
    @Test
    public void downloadOfACardNotBoundToTheUserShowsThePlatformsDescription() {
        MainActivity main = login("leitor02@exemplo.com.br");
        main.new DownloadBookTask("L2-0102").execute();
        assertEquals("Este certificado não está vinculado ao seu usuário.", text(dialog()));
        assertEquals(0, covers(main).size());
    }

    @Test
    public void downloadWithoutRoomForTheBookKeepsNothingAndSaysSo() {
        MainActivity main = login("leitor10@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Registers 1 << 20 = 1,048,576 blocks with 0 free and 0 available, so any space check on
        // the data directory finds no room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0);
        menu(main, R.id.nav_certificado);
        assertEquals(main.getString(R.string.card_assigned), card("L1-0010"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.error_insufficient_space), text(dialog()));
        assertTrue(covers(main).isEmpty());
        assertFalse(new File(main.getFilesDir(), "L1-0010.sped").exists());
    }

    /**
     * A library file cut off mid-tag cannot be parsed. The restarted app must show an empty shelf,
     * and the next download must write a fresh file holding its key.
     */
    @Test
    public void anUnreadableLibraryStartsOverEmpty() throws Exception {
        MainActivity first = login("leitor10@exemplo.com.br");
        File xml = new File(first.getFilesDir(), "biblioteca.xml");
        Files.writeString(xml.toPath(), "<livros><livro id=");
        MainActivity main = (MainActivity) start(first.getIntent());
        assertTrue(covers(main).isEmpty());
        menu(main, R.id.nav_certificado);
        assertEquals(main.getString(R.string.card_assigned), card("L2-0010"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> covers(main).size() == 1);
        assertTrue(Files.readString(xml.toPath()).contains("<chave>L2-0010</chave>"));
    }

    /**
     * Expects the confirmation prompt, accepts it and expects the new-titles offer, which it
     * leaves open for the caller to answer.
     */
    private static void sync(MainActivity main) {
        assertEquals(main.getString(R.string.confirm_verify_book_List), text(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.new_titles_found), text(dialog()));
    }

    // The app's 2 s delay before a sync.
    private static void later() {
        // idleFor moves the paused main looper's clock on two seconds and runs each task that
        // falls due, so a sync posted with that delay runs here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Builds one livro element without escaping, so values must not hold & or <. The file name is
     * the key plus .sped: key L2-0003 gives <arquivo>L2-0003.sped</arquivo>.
     */
    private static String book(String id, String expiracao, String titulo, String chave, String capa) {
        return "<livro id=\"" + id + "\" expiracao=\"" + expiracao + "\"><titulo>" + titulo + "</titulo><chave>" + chave
                + "</chave><arquivo>" + chave + ".sped</arquivo><capaminiatura>" + capa + "</capaminiatura></livro>";
    }
}
