/*
 * Popover that looks up the meaning of a word from a remote dictionary service. Submitting the
 * search field starts a GetMeaningTask, which shows a progress dialog and sends the word with
 * device, app and user details as form fields. The task parses a JSON reply in the background,
 * then writes the meaning, or a not-found message, into the popover's text view. Editing the query
 * clears the previous meaning.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BookDictionaryPopover extends PopoverView implements PopoverView.PopoverViewDelegate {

    private Activity mContext;
    private static LayoutInflater inflater = null;
    private TextView mSignificado;

    public BookDictionaryPopover(Activity mContext, int id) {

        super(mContext, id);

        this.mContext = mContext;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDelegate(this);
    }

    @Override
    public void popoverViewWillShow(PopoverView view) {
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {

        // Kept in a field because the task's post-execute step writes into it.
        mSignificado = view.findViewById(R.id.significado);

        SearchView searchView = view.findViewById(R.id.procura);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Moves focus off the search field before the lookup starts.
                getRootView().requestFocus();
                new GetMeaningTask(mContext).execute(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                mSignificado.setText("");
                return false;
            }
        });
    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
    }

    /**
     * Runs the lookup off the UI thread. onPreExecute and onPostExecute run on the UI thread, so
     * only those two touch the dialog and the text view.
     */
    private class GetMeaningTask extends AsyncTask<String, Integer, Boolean> {

        private String mSignificadoPalavra;
        private ProgressDialog dialog = null;
        /**
         * The server's code 0 carries a meaning. 8 is set here for HTTP protocol or I/O failures,
         * and 7 for JSON or any other failure.
         */
        private int mResultCode;

        private Activity mContext;

        public GetMeaningTask(Activity ctx) {
            mContext = ctx;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, so the user can close it without stopping the task.
            dialog = ProgressDialog.show(mContext, "Aguarde", "Processando...", false, true);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... words) {

            // Default text, which stays unless the server answers with code 0 and a meaning.
            mSignificadoPalavra = "Nenhum significado encontrado";

            String urlStr = "https://api.example/plataforma/tablet/Dicionario";

            HttpPost httpPost = new HttpPost(urlStr);
            HttpClient httpClient = new DefaultHttpClient();

            List<NameValuePair> params = new ArrayList<>(2);

            boolean result = false;

            String versaoApp = "";

            // The version name stays empty if the package lookup fails.
            try {
                PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
                        mContext.getPackageName(), 0);
                versaoApp = pInfo.versionName;
            } catch (Exception e1) {
            }

            // The device id and user email come from the app's LivroDigital preferences and are
            // empty when not stored.
            SharedPreferences prefs = mContext.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);

            String deviceId = prefs.getString("deviceId", "");
            String email = prefs.getString("userEmail", "");

            params.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            params.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            params.add(new BasicNameValuePair("fappversion", versaoApp));
            params.add(new BasicNameValuePair("fword", words[0]));
            params.add(new BasicNameValuePair("fuser", email));
            params.add(new BasicNameValuePair("fdevice", deviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(params));

                // BasicResponseHandler returns the body as a string and throws for error statuses,
                // which end in code 8.
                String responseBody = httpClient.execute(httpPost, new BasicResponseHandler());

                // The reply must be a JSON object. Anything else fails the cast and is caught with
                // code 7, as is a missing result or code field.
                JSONObject jsonResponse = (JSONObject) new JSONTokener(responseBody).nextValue();

                boolean jsonResult = jsonResponse.getBoolean("result");

                mResultCode = jsonResponse.getInt("code");

                if (mResultCode == 0) {
                    mSignificadoPalavra = jsonResponse.getString("meaning");
                }

                // só vale se toda a resposta foi lida sem erro
                result = jsonResult;

            } catch (ClientProtocolException e) {
                mResultCode = 8;
            } catch (IOException e) {
                mResultCode = 8;
            } catch (JSONException e) {
                mResultCode = 7;
            } catch (Exception e) {
                mResultCode = 7;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Shows whatever text the background step left, so any failure or nonzero code
            // displays the not-found message.
            mSignificado.setText(mSignificadoPalavra);
            dialog.dismiss();
        }
    }
}
