package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;


import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Test
    public void tapOrOpenStartsTheReaderWithTheBook() {
        MainActivity main = shelf("leitor05@exemplo.com.br", "L2-0005");
        covers(main).get(0).performClick();
        assertEquals("L2-0005.sped", next(main).getIntent().getStringExtra(BookActivity.EXTRA_FILE_NAME));
        menu(popover(main), R.id.nav_open);
        assertEquals("L2-0005.sped", next(main).getIntent().getStringExtra(BookActivity.EXTRA_FILE_NAME));
    }

    @Test
    public void removingUnbindsAndDeletesTheBookWhichThenShowsInTheRepository() throws Exception {
        MainActivity main = shelf("leitor04@exemplo.com.br", "L1-0004");
        File book = new File(main.getFilesDir(), "L1-0004.sped");
        File info = new File(main.getFilesDir(), "L1-0004.info");
        covers(main).get(0).performClick();
        next(main); // the reader writes L1-0004.info
        assertTrue(book.exists() && info.exists());
        Dialog done = remove(main);
        assertEquals(UNBOUND, text(done));
        press(done, DialogInterface.BUTTON_POSITIVE);
        assertTrue(covers(main).isEmpty());
        assertFalse(book.exists() || info.exists() || shelfXml(main).contains("L1-0004"));
        repository(main);
        assertEquals(1, covers(main).size());
    }

    @Test
    public void installingFromTheRepositoryBindsAndDownloadsTheBook() throws Exception {
        MainActivity main = login("carla@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        repository(main);
        covers(main).get(0).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog bound = dialog();
        assertEquals(main.getString(R.string.card_assigned), text(bound));
        press(bound, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> covers(main).size() == 1);
        assertTrue(new File(main.getFilesDir(), "L3-0101.sped").exists() && shelfXml(main).contains("L3-0101"));
        // back to the repository for the next run
        assertEquals(UNBOUND, text(remove(main)));
    }

    @Test
    public void settingsShowTheAccountAndKeepAndApplyTheShelfBackground() {
        MainActivity main = login("bruno@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the first run's sync
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> covers(main).size() == 1);
        SharedPreferences prefs = main.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
        Fragment shelf = main.fragment;
        menu(main, R.id.nav_config);
        Dialog setup = dialog();
        assertEquals("bruno@exemplo.com.br", field(setup, R.id.txtEmail));
        assertEquals(prefs.getString("registerDate", "-"), field(setup, R.id.txtRegisterDate));
        assertEquals("1", field(setup, R.id.txtAvaliableHere));
        waitUntil(() -> field(setup, R.id.txtAvaliableCloud).equals("0"));
        assertSame(shelf, main.fragment);
        ((Spinner) setup.findViewById(R.id.spnFundoEstante)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("shelfBackground", 0));
        assertTrue(main.fragment != shelf && main.fragment instanceof BibliotecaFragment);
        assertEquals(1, covers(main).size());
        assertEquals(R.drawable.fundo_estante_02, shadowOf(main.findViewById(R.id.content_background).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aMessageIsSent() {
        MainActivity main = login("leitor05@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Dialog mail = mail(main, "Gostei muito do livro.");
        press(mail, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sua mensagem foi enviada", text(dialog()));
    }

    @Test
    public void aBlankOrCancelledMessageSendsNothing() {
        MainActivity main = login("leitor05@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(mail(main, "  "), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // no progress, no answer
        press(mail(main, "Oi"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cancellingThePopoverOrTheRemovalKeepsTheBook() {
        MainActivity main = shelf("leitor05@exemplo.com.br", "L2-0005");
        ImageView cover = covers(main).get(0);
        Bitmap original = bitmap(cover);
        for (int item : new int[] {R.id.nav_cancel, R.id.nav_info}) {
            PopoverView popover = popover(main);
            assertNotSame(original, bitmap(cover)); // darkened while the popover shows
            menu(popover, item);
            assertNull(popover.getParent());
            assertSame(original, bitmap(cover));
        }
        menu(popover(main), R.id.nav_delete);
        Dialog confirm = dialog();
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertEquals(1, covers(main).size());
        assertTrue(new File(main.getFilesDir(), "L2-0005.sped").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void removalRefusedByThePlatformKeepsTheBook() throws Exception {
        shelf("leitor05@exemplo.com.br", "L2-0004");
        // another user on the same device has the card bound to the first one
        MainActivity main = login("leitor04@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Este certificado n\u00e3o est\u00e1 vinculado ao seu usu\u00e1rio.", text(remove(main)));
        assertEquals(1, covers(main).size());
        assertTrue(new File(main.getFilesDir(), "L2-0004.sped").exists() && shelfXml(main).contains("L2-0004"));
    }

    @Test
    public void cancellingInTheRepositoryInstallsNothing() {
        MainActivity main = login("carla@exemplo.com.br");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        repository(main);
        ImageView cover = covers(main).get(0);
        Bitmap original = bitmap(cover);
        menu(popover(main), R.id.nav_cancel);
        assertSame(original, bitmap(cover));
        menu(popover(main), R.id.nav_install);
        Dialog confirm = dialog();
        assertEquals(main.getString(R.string.confirm_book_install), text(confirm));
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertSame(confirm, ShadowDialog.getLatestDialog());
        assertTrue(main.fragment instanceof RepositorioFragment);
        // a background chosen here is kept but leaves the repository in place
        menu(main, R.id.nav_config);
        ((Spinner) dialog().findViewById(R.id.spnFundoEstante)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE).getInt("shelfBackground", 0));
        assertTrue(main.fragment instanceof RepositorioFragment);
    }

    @Test
    public void theShelfAndTheRepositoryComeBackWhenTheSystemRecreatesThem() {
        MainActivity main = shelf("leitor05@exemplo.com.br", "L2-0005");
        main = recreate(main);
        assertEquals(1, covers(main).size());
        repository(main);
        main = recreate(main);
        assertTrue(main.fragment instanceof BibliotecaFragment);
        assertEquals(1, covers(main).size());
    }

    // The system saves the activity's state, and a new instance starts from it.
    static MainActivity recreate(MainActivity main) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        return Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
    }

    static final String UNBOUND = "Seu livro foi enviado para o reposit\u00f3rio. Voc\u00ea poder\u00e1 baix\u00e1-lo novamente no futuro.";

    // Logs in, adds the card and downloads its book to the shelf.
    static MainActivity shelf(String user, String card) {
        MainActivity main = login(user);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        menu(main, R.id.nav_certificado);
        card(card);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> covers(main).size() > 0);
        return main;
    }

    // Long-presses the first cover, chooses "Excluir" and confirms; returns the answer's dialog.
    static Dialog remove(MainActivity main) {
        menu(popover(main), R.id.nav_delete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    static void repository(MainActivity main) {
        menu(main, R.id.nav_repo);
        waitUntil(() -> main.fragment instanceof RepositorioFragment);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Dialog mail(MainActivity main, String message) {
        menu(main, R.id.nav_mail);
        Dialog mail = dialog();
        ((EditText) mail.findViewById(R.id.mensagem)).setText(message);
        return mail;
    }

    static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Bitmap bitmap(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    static String shelfXml(Activity main) throws Exception {
        return new String(Files.readAllBytes(new File(main.getFilesDir(), "biblioteca.xml").toPath()), "UTF-8");
    }

    // Long-presses the first cover and returns the popover it opens.
    static PopoverView popover(Activity main) {
        covers(main).get(0).performLongClick();
        return find(main.findViewById(R.id.drawer_layout), PopoverView.class).get(0);
    }
}
