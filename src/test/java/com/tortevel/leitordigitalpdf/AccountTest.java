package com.tortevel.leitordigitalpdf;

import static com.tortevel.leitordigitalpdf.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Test
    public void logInStoresTheUserAndOpensTheShelf() {
        MainActivity main = login("leitor01@exemplo.com.br");

        SharedPreferences prefs = main.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
        assertEquals("leitor01@exemplo.com.br", prefs.getString("userEmail", ""));
        assertEquals(DEVICE, prefs.getString("deviceId", ""));
        assertEquals(0, prefs.getInt("shelfBackground", -1));
        assertFalse(prefs.getString("registerDate", "").isEmpty());
        assertEquals(main.getString(R.string.thanks_for_use), text(dialog()));
    }
}
