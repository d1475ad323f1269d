/*
 * Drives the app's push-message path under Robolectric. A push is delivered by starting the push
 * service with an intent that carries a title and a message. The tests then check what ends up in
 * mensagens.xml, the toast, the single posted notification and where that notification's tap
 * leads. State shared between the app and the tests lives in the "LivroDigital" preferences, the
 * Firebase topic set and the LocalBroadcastManager singleton, and the @Before hook resets the last
 * two so each test starts clean. Other tests cover first-start registration, the messages screen's
 * order, reload and clear, and the crash handler that writes erro.txt and ends the process.
 */
package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.messaging.FirebaseMessaging;
import com.tortevel.FCM.MessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Tests read regId from these preferences and also seed it here before login.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
    }

    /**
     * Used both to assert subscriptions and, in newProcess, to clear them.
     */
    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    // As the host delivers a push: an intent with the message's data starting the app's push service.
    private static void push(String title, String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessagingService.class).putExtra("title", title).putExtra("message", message);
        // Flags 0 and start id 1. Idling the main looper afterwards runs work the service posted
        // to the main thread before the test asserts.
        Robolectric.buildService(MessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // The intent that the posted notification's tap sends.
    private static Intent tap() {
        List<Notification> posted = shadowOf(notifications()).getAllNotifications();
        // Exactly one notification is expected. In bookInFrontShowsTheToastAndItsTapRebroadcasts a
        // second push must therefore replace the first notification, not add to it, for the second
        // tap() call to pass.
        assertEquals(1, posted.size());
        // The saved intent is the one the PendingIntent was built from, read without firing it.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    private static String row(ListView list, int position, int id) {
        // The row is built fresh through the adapter with no convertView, so the check does not
        // depend on the ListView having laid out its children.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // Each test is a new process: no topics, and no receivers left by an earlier test's screens.
    @Before
    public void newProcess() throws Exception {
        topics().clear();
        // Reflection reaches the private static singleton field. Nulling it makes the next
        // getInstance build a manager with no receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void firstStartRegistersAndSubscribes() {
        login("leitor08@exemplo.com.br");

        // Any non-null token passes; only its presence is checked.
        assertNotNull(prefs().getString("regId", null));
        assertEquals(Set.of("global", "android"), topics());
    }

    @Test
    public void startWithRegIdSubscribesWithoutNewToken() {
        // commit() writes synchronously, so the token is stored before login reads it.
        prefs().edit().putString("regId", "token-anterior").commit();
        login("leitor09@exemplo.com.br");

        // The unchanged value shows that no new token replaced the seeded one.
        assertEquals("token-anterior", prefs().getString("regId", null));
        assertEquals(Set.of("global", "android"), topics());
    }

    @Test
    public void pushIsKeptAndItsNotificationOpensTheMessages() throws IOException {
        MainActivity main = login("leitor08@exemplo.com.br");
        push("Aviso", "Novo livro na loja");

        String xml = new String(Files.readAllBytes(new File(main.getFilesDir(), "mensagens.xml").toPath()), "UTF-8");
        // The stored record is matched as exact XML text, so any change to element names or
        // nesting fails here.
        assertTrue(xml, xml.contains("<mensagem><titulo>Aviso</titulo><texto>Novo livro na loja</texto></mensagem>"));
        assertEquals(main.getString(R.string.message_received), ShadowToast.getTextOfLatestToast());

        Intent tap = tap();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap carries the message text as an extra, not the title.
        assertEquals("Novo livro na loja", tap.getStringExtra("message"));

        MainActivity opened = (MainActivity) start(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(opened.fragment instanceof MensagemFragment);
        assertEquals("Aviso", row((ListView) opened.findViewById(R.id.lstMensagens), 0, android.R.id.text1));
        // The list shows the pushed title in row 0, and no notification is left once the messages
        // screen has opened.
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void messagesScreenListsNewestFirstReloadsAndClears() throws IOException {
        MainActivity main = login("leitor09@exemplo.com.br");
        push("Primeira", "Texto um");
        menu(main, R.id.nav_messages);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.lstMensagens);
        assertEquals(1, list.getAdapter().getCount());

        // The list is already on screen. The count rising to 2 and the new message landing in row
        // 0 show that a push reloads the screen with the newest message first.
        push("Segunda", "Texto dois");
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Segunda", row(list, 0, android.R.id.text1));
        assertEquals("Texto dois", row(list, 0, android.R.id.text2));
        assertEquals("Primeira", row(list, 1, android.R.id.text1));

        click(main, R.id.btn_limpar);
        assertEquals(0, list.getAdapter().getCount());
        String xml = new String(Files.readAllBytes(new File(main.getFilesDir(), "mensagens.xml").toPath()), "UTF-8");
        // "mensagem>" matches both opening and closing tags, so no record element is left after
        // clearing.
        assertFalse(xml, xml.contains("mensagem>"));
    }

    @Test
    public void bookInFrontShowsTheToastAndItsTapRebroadcasts() {
        MainActivity main = LibraryTest.shelf("leitor06@exemplo.com.br", "L2-0007");
        // Opening the reader pauses the shelf.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        // setup() creates, starts and resumes the reader, making it the activity in front.
        ActivityController<BookActivity> book = Robolectric.buildActivity(BookActivity.class,
                new Intent(main, BookActivity.class).putExtra(BookActivity.EXTRA_FILE_NAME, "L2-0007.sped")).setup();

        push("Aviso", "Promoção");
        assertEquals(1, ShadowToast.shownToastCount());
        Intent toBook = tap();
        assertEquals(BookActivity.class.getName(), toBook.getComponent().getClassName());
        assertEquals("Promoção", toBook.getStringExtra("message"));

        // With no activity in front the tap opens MainActivity; a paused reader shows no toast.
        book.pause();
        push("Aviso", "Outra");
        assertEquals(MainActivity.class.getName(), tap().getComponent().getClassName());
        // The count stays at 1: a push while the reader is paused shows no new toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // The tap on the reader's notification: the reader re-broadcasts it and shows the toast.
        book.newIntent(toBook).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.message_received), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionWritesErroTxtAndEndsTheProcess() throws Exception {
        launch();
        // An array, so the anonymous SecurityManager can write the status into it.
        int[] exit = {-1};
        // Keeps the test JVM alive: System.exit is refused and its status kept.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Thread thread = new Thread(() -> {
                // Nothing catches this, so it reaches the default uncaught-exception handler. Its
                // message and cause are what the report's Msg and Cause lines are checked against.
                throw new IllegalStateException("falha", new IOException("disco"));
            });
            thread.start();
            // join returns only after the handler has run on that thread, written the report and
            // had its exit refused.
            thread.join();
        } finally {
            System.setSecurityManager(null);
        }

        String report = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "erro.txt").toPath()), "UTF-8");
        // Expected layout: exception class, then the cause's toString, then the message, then the
        // trace, which begins with the exception's own toString.
        assertTrue(report, report.startsWith("Unhandled Exception: java.lang.IllegalStateException\nCause : java.io.IOException: disco\nMsg : falha\nTrace:\njava.lang.IllegalStateException: falha\n\tat "));
        // The handler both kills its own pid and calls System.exit with status 1. Both are
        // recorded here instead of taking effect.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(1, exit[0]);
    }
}
