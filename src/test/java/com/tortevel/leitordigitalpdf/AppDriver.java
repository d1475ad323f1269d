package com.tortevel.leitordigitalpdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user and its host do: the device's part, the launcher intent, the
 * activities it starts, typing, taps and dialogs, with the stub servers answering.
 */
public class AppDriver {

    public static final String DEVICE = "5f2b9c01d4e6a873";
    public static final String PASSWORD = "Senha123";

    // The device's part, which Robolectric leaves unset: its id and a data partition with room.
    public static void device() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    // The manifest's launcher activity, started as the host starts it.
    public static Activity launch() {
        device();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return start(main);
    }

    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // The app's activity that `from` starts next; the system's (the permission request) are passed by.
    public static Activity next(Activity from) {
        waitUntil(() -> {
            Intent intent = shadowOf(from).peekNextStartedActivity();
            if (intent != null && intent.getComponent() == null) shadowOf(from).getNextStartedActivity();
            return intent != null && intent.getComponent() != null;
        });
        return start(shadowOf(from).getNextStartedActivity());
    }

    public static MainActivity login(String email) {
        Activity login = launch();
        type(login, R.id.email, email);
        type(login, R.id.password, PASSWORD);
        click(login, R.id.email_sign_in_button);
        return (MainActivity) next(login);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    // Runs the main looper, with the background tasks going on, until the condition holds.
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The dialog in front once no progress dialog is: an AlertDialog or the app's CustomDialog.
    public static Dialog dialog() {
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    public static String text(Dialog dialog) {
        View message = dialog.findViewById(dialog instanceof CustomDialog ? R.id.message : android.R.id.message);
        return ((TextView) message).getText().toString();
    }

    // Taps a button of the dialog in front: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
    public static void press(Dialog dialog, int which) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(which).performClick();
        } else {
            dialog.findViewById(which == Dialog.BUTTON_POSITIVE ? R.id.positiveButton : R.id.negativeButton).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Chooses an item of the host's NavigationView: the drawer's, or a popover's.
    public static void menu(View host, int item) {
        ((NavigationView) host.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(Activity host, int item) {
        menu(host.findViewById(R.id.drawer_layout), item);
    }

    // Types the code into the card dialog in front, taps OK, and gives the answer's text.
    public static String card(String code) {
        Dialog ask = dialog();
        find(ask.getWindow().getDecorView(), EditText.class).get(0).setText(code);
        press(ask, Dialog.BUTTON_POSITIVE);
        return text(dialog());
    }

    // The shelf's covers: its ImageViews tagged with their book's index.
    public static List<ImageView> covers(Activity main) {
        List<ImageView> covers = new ArrayList<>();
        for (ImageView v : find(main.findViewById(R.id.estante), ImageView.class)) {
            if (v.getTag() != null) covers.add(v);
        }
        return covers;
    }

    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
