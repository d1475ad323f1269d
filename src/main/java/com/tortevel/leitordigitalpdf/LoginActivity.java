/*
 * Signs a user in. On creation it asks for storage and Bluetooth permissions. It then checks the
 * typed email and password and posts them, with device details, to a login endpoint from a
 * background task. attemptLogin validates the fields and starts UserLoginTask, and mAuthTask
 * blocks a second attempt until onPostExecute or onCancelled sets it back to null. A successful
 * reply stores the user and device in the LivroDigital preferences and opens MainActivity with
 * FIRST_RUN set, while any failure shows a message against the email field. The register link
 * replaces this screen with RegisterActivity.
 */
package com.tortevel.leitordigitalpdf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null while a login request is running; attemptLogin returns early while it is set, so
     * button taps and editor actions cannot start overlapping requests.
     */
    private UserLoginTask mAuthTask = null;
    private EditText mEmailView;
    private EditText mPasswordView;
    /**
     * Holds this activity for the background task, which passes it to Utils.getDeviceId; it is set
     * in onCreate, before any task can start.
     */
    private Context contexto = null;

    /**
     * Requested when write storage is not granted; besides storage it carries the same three
     * Bluetooth permissions, so one prompt covers both groups.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED
    };

    /**
     * Holds only the Bluetooth permissions; it is requested when storage is already granted but
     * BLUETOOTH_SCAN is not.
     */
    private static String[] PERMISSIONS_LOCATION = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_PRIVILEGED
    };

    /**
     * Asks for at most one group per call: write storage is checked first, and BLUETOOTH_SCAN is
     * checked only once storage is granted. Both requests use request code 1.
     */
    private void checkPermissions() {
        int permissionWriteStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionBluetoothConnect = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);

        if (permissionWriteStorage != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        } else if(permissionBluetoothConnect != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 1);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        checkPermissions();

        contexto = this;

        // Shared by both fields, so the keyboard's login action or an Enter press (IME_NULL)
        // submits from either one; any other action returns false and is left to the default
        // handling.
        TextView.OnEditorActionListener authListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        };

        mEmailView = findViewById(R.id.email);
        mEmailView.setOnEditorActionListener(authListener);
        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(authListener);

        Button mEmailSignInButton = findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        TextView register = findViewById(R.id.register_button);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
                // Finishing removes the login screen from the back stack when registration opens.
                finish();
            }
        });
    }

    private void attemptLogin() {
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the login attempt.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString().trim();

        if(TextUtils.isEmpty(email)) {
            Utils.showErrorMessage(this, getString(R.string.error_username_required), mEmailView);
            return;
        } else if(!isEmailValid(email)) {
            Utils.showErrorMessage(this, getString(R.string.error_invalid_email), mEmailView);
            return;
        } else if(TextUtils.isEmpty(password)) {
            Utils.showErrorMessage(this, getString(R.string.error_password_required), mPasswordView);
            return;
        }

        // Constructing the task already shows the progress dialog on the UI thread, before execute
        // moves the request to a background thread.
        mAuthTask = new UserLoginTask(email, password);
        mAuthTask.execute((Void) null);
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onBackPressed() {
        // override para impedir de usuario voltar e fechar o app
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private int mUserCode = 0;
        /**
         * Set by doInBackground on every path that leaves the result false, and shown by
         * onPostExecute.
         */
        private String mErrorMessage = "";
        private final String mEmail;
        private final String mPassword;
        private final ProgressDialog mProgress;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
            mProgress = ProgressDialog.show(LoginActivity.this, "", getString(R.string.please_wait), true);
        }

        /**
         * Builds a form-encoded POST with the device maker, OS release, app version, credentials,
         * device type and device id. It returns true only when the server answers 200 with a JSON
         * object whose result is true. Every other outcome leaves result false and sets
         * mErrorMessage: protocol and IO errors map to the connection message, while non-200
         * replies, bad JSON and any other exception map to the server-unavailable message.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            HttpPost requestPost = new HttpPost("https://www.server.example/plataforma/tablet/login");
            HttpClient client = new DefaultHttpClient();
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);

            boolean result = false;

            String appVersion = "";

            try {
                // If the version lookup fails, fappversion is sent as an empty string and the
                // login goes on.
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
            }

            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fpass", mPassword));

            // The device type comes from the isTablet boolean resource: tablets send 4, and every
            // other device sends 3.
            if (getResources().getBoolean(R.bool.isTablet)) {
                nameValuePairs.add(new BasicNameValuePair("ftype", "4"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("ftype", "3"));
            }

            nameValuePairs.add(new BasicNameValuePair("fdevice", Utils.getDeviceId(contexto)));

            try {
                requestPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = client.execute(requestPost);

                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    String resultString = responseHandler.handleResponse(response);

                    // A reply that is not a JSON object fails this cast, and the general catch
                    // below then reports the server as unavailable.
                    JSONObject obj = (JSONObject) new JSONTokener(resultString).nextValue();

                    result = obj.getBoolean("result");

                    if (!result) {
                        // Utils.getErrorMessage turns the server's numeric code and description
                        // into the text shown to the user.
                        mErrorMessage = Utils.getErrorMessage(LoginActivity.this,
                                obj.getInt("code"),
                                obj.getString("description"));
                    } else {
                        // HH is the 24-hour clock, so a login at 2:05:09 pm is stored with the
                        // time part 14:05:09 after the day/month/year part.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String registerDate = sdf.format(new Date());
                        SharedPreferences prefs = getSharedPreferences("LivroDigital", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("userEmail", mEmail);
                        editor.putString("deviceId", Utils.getDeviceId(contexto));
                        editor.putInt("shelfBackground", 0);
                        editor.putString("registerDate", registerDate);
                        // commit writes synchronously, which is acceptable off the UI thread, and
                        // the values are saved before onPostExecute opens MainActivity.
                        editor.commit();
                    }

                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }

            } catch (ClientProtocolException e) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException e) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException e) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception e) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        /**
         * Runs on the UI thread before the request starts. It hides the soft keyboard from
         * whichever view has focus, if there is one, and shows the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm =
                        (InputMethodManager)getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing mAuthTask first lets a later attemptLogin start a new request after a
            // failure.
            mAuthTask = null;
            mProgress.dismiss();

            if (success) {
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                intent.putExtra(MainActivity.FIRST_RUN, true);
                startActivity(intent);
                // Finishing means Back from MainActivity does not return to the login form.
                finish();
            } else {
                Utils.showErrorMessage(LoginActivity.this, mErrorMessage, mEmailView);
            }
        }

        /**
         * Resets the same state as onPostExecute so a cancelled request does not block later
         * attempts; no message is shown.
         */
        @Override
        protected void onCancelled() {
            mAuthTask = null;
            mProgress.dismiss();
        }
    }
}
