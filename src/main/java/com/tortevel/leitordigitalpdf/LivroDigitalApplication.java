/*
 * Sets up two process-wide hooks when the application starts. The first is a default handler that
 * writes any uncaught exception's report to a file on external storage and then ends the process.
 * The second is a set of activity lifecycle callbacks that track the activity currently in front.
 * getApplicationActivity returns that tracked activity, which is null between a pause and the next
 * create, start or resume.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class LivroDigitalApplication extends Application {

    private Activity currentActivity = null;

    public synchronized Activity getApplicationActivity() {

        return this.currentActivity;
    }

    /**
     * Recebe o erro de exceção não tratada e faz o dump em um arquivo na raiz do 
     * cartão de memória e encerra o processo da aplicação corrente.
     * 
     * OBS: deve-se adicionar a permissão "android.permission.WRITE_EXTERNAL_STORAGE"
     * ao arquivo AndroidManifest.xml da aplicação.
     */
    public void handleUncaughtException(Thread t, Throwable e) {        

    	StringWriter writer = new StringWriter();
    	
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        String errorReport = "";

        String exName = e.getClass().getName();
        String msg = e.getMessage();
        String trace = writer.toString();
        // An exception with no cause gives an empty Cause line.
        String cause = (e.getCause() == null ? "" : e.getCause().toString());

        errorReport = "Unhandled Exception: " + exName + "\n" + 
            "Cause : " + cause + "\n" +
            "Msg : " + msg + "\n" + 
            "Trace:\n" + trace;        

        // The report always goes to the same file at the root of external storage, and FileWriter
        // truncates it, so each crash overwrites the previous report.
        String caminho_arquivo = Environment.getExternalStorageDirectory()
            + File.separator + "erro.txt";        

        File arquivo_erro = new File(caminho_arquivo);

        try {
            // Any IOException here, for example with no write access, is swallowed, so the process
            // is still ended below.
            if(!arquivo_erro.exists()) arquivo_erro.createNewFile();
            FileWriter escrever = new FileWriter(arquivo_erro);
            escrever.write(errorReport);
            escrever.close();
        } catch(IOException ec) {
        
        }

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Replaces any earlier default handler, so uncaught exceptions on any thread without its
        // own handler land in handleUncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                handleUncaughtException(t, e);
            }
        });

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared on pause, so the getter returns null while the app is in the background
                // or between one activity's pause and the next one's create.
                currentActivity = null;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                currentActivity = activity;
            }
        });
    }
}
