package com.tortevel.FCM;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the push token as "regId" and tells the app that the registration is complete, so that
 * MainActivity subscribes to the topics. MainActivity runs it with its application context.
 */
public class InstanceIdService extends FirebaseInstanceIdService {

    public Context context = this;

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences.Editor editor = context.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE).edit();
        editor.putString("regId", refreshedToken);
        editor.commit();

        final Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        // Posted, as a real refresh arrives later: MainActivity registers its receiver in onResume.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
            }
        });
    }
}
