package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static void assertUserStored(Activity main, String email) {
        SharedPreferences prefs = main.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
        assertEquals(email, prefs.getString("userEmail", ""));
        assertEquals(DEVICE, prefs.getString("deviceId", ""));
        assertEquals(0, prefs.getInt("shelfBackground", -1));
        assertFalse(prefs.getString("registerDate", "").isEmpty());
    }

    // The CustomDialog's message, after its button closes it.
    private static String refusal() {
        Dialog dialog = dialog();
        String text = text(dialog);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        return text;
    }

    @Test
    public void logInStoresTheUserAndOpensTheShelf() {
        MainActivity main = login("leitor01@exemplo.com.br");

        assertUserStored(main, "leitor01@exemplo.com.br");
        assertEquals(main.getString(R.string.thanks_for_use), text(dialog()));
    }

    @Test
    public void logInChecksTheFieldsInOrderThenShowsThePlatformsRefusal() {
        Activity login = launch();

        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_username_required), refusal());
        type(login, R.id.email, "leitor01@exemplo");
        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_invalid_email), refusal());
        type(login, R.id.email, "leitor01@exemplo.com.br");
        click(login, R.id.email_sign_in_button);
        assertEquals(login.getString(R.string.error_password_required), refusal());
        assertNull(shadowOf(login).peekNextStartedActivity().getComponent());

        type(login, R.id.password, "Errada123");
        click(login, R.id.email_sign_in_button);
        assertEquals("Usuário não encontrado ou senha incorreta.", refusal());
        assertFalse(login.isFinishing());
    }

    private static Activity registerForm(String email, Calendar birthday) {
        Activity login = launch();
        click(login, R.id.register_button);
        Activity register = next(login);
        type(register, R.id.name, "Leitora Nova");
        type(register, R.id.email, email);
        type(register, R.id.repeat_email, email);
        type(register, R.id.password, "Abc123");
        type(register, R.id.repeat_password, "Abc123");
        click(register, R.id.birthday);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
        return register;
    }

    @Test
    public void registerFromTheLoginLinkStoresTheUserAndOpensTheShelf() {
        String email = "nova" + System.currentTimeMillis() + "@exemplo.com.br";
        Calendar birthday = Calendar.getInstance();
        birthday.set(1990, Calendar.MARCH, 7);
        Activity register = registerForm(email, birthday);
        assertEquals("07/03/1990", ((android.widget.TextView) register.findViewById(R.id.birthday)).getText().toString());

        click(register, R.id.sign_in_button);
        MainActivity main = (MainActivity) next(register);

        assertUserStored(main, email);
        assertEquals(main.getString(R.string.thanks_for_use), text(dialog()));
        assertTrue(register.isFinishing());
    }

    @Test
    public void registerChecksEachFieldInOrderThenShowsThePlatformsRefusal() {
        Calendar young = Calendar.getInstance();
        young.add(Calendar.YEAR, -2);
        Activity register = registerForm("leitor02@exemplo.com.br", young);
        String[][] steps = {
                {"name", "", "error_name_required", "Leitora"},
                {"email", "", "error_email_required", "leitora@exemplo"},
                {"email", null, "error_invalid_email", "leitora@exemplo.com.br"},
                {"repeat_email", null, "error_email_nomatch", "leitor02@exemplo.com.br"},
                {"email", null, "error_email_nomatch", "leitor02@exemplo.com.br"},
                {"password", "", "error_password_required", "abc123"},
                {"password", null, "error_invalid_password", "Abc1234"},
                {"password", null, "error_password_nomatch", "Abc123"},
        };
        for (String[] step : steps) {
            int field = register.getResources().getIdentifier(step[0], "id", register.getPackageName());
            if (step[1] != null) type(register, field, step[1]);
            click(register, R.id.sign_in_button);
            assertEquals(step[2], register.getString(register.getResources().getIdentifier(step[2], "string", register.getPackageName())), refusal());
            type(register, field, step[3]);
        }
        click(register, R.id.sign_in_button);
        assertEquals(register.getString(R.string.error_invalid_birthday), refusal());
        type(register, R.id.birthday, "");
        click(register, R.id.sign_in_button);
        assertEquals(register.getString(R.string.error_birthday_required), refusal());
        type(register, R.id.birthday, "01/01/2000");
        ((CheckBox) register.findViewById(R.id.agree)).setChecked(false);
        click(register, R.id.sign_in_button);
        assertEquals(register.getString(R.string.error_agree_required), refusal());

        ((CheckBox) register.findViewById(R.id.agree)).setChecked(true);
        click(register, R.id.sign_in_button);
        assertEquals("Este e-mail já está cadastrado.", refusal());
        assertFalse(register.isFinishing());
    }

    @Test
    public void theRegisterScreensLinkGoesBackToLogin() {
        Activity login = launch();
        click(login, R.id.register_button);
        Activity register = next(login);
        click(register, R.id.login_button);

        assertTrue(next(register) instanceof LoginActivity);
        assertTrue(register.isFinishing());
    }
}
