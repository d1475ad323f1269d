/*
 * Collects name, email, password, birthday and acceptance of terms on a registration screen,
 * checks them locally, then posts them with device details to the platform's registration
 * endpoint. attemptRegister validates the fields in a fixed order and stops at the first failure,
 * showing its message on the offending view; only when every check passes does it start
 * UserRegisterTask. The task runs the HTTP request off the UI thread and, on success, writes the
 * email, device id and registration time to the "LivroDigital" preferences. Its onPostExecute then
 * either opens MainActivity or shows the stored error. A non-null mAuthTask marks a request in
 * flight and blocks a second one until the task finishes or is cancelled.
 */
package com.tortevel.leitordigitalpdf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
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

public class RegisterActivity extends AppCompatActivity {

    // UI references.
    private EditText mNameView;
    private EditText mEmailView;
    private EditText mRepeatEmailView;
    private EditText mPasswordView;
    private EditText mRepeatPasswordView;
    private EditText mBirthdayView;
    private CheckBox mAgree;
    private DatePickerDialog birthdayDatePickerDialog;

    /**
     * Non-null while a registration request is running, and attemptRegister returns early in that
     * case; onPostExecute and onCancelled reset it to null so the user can try again.
     */
    private UserRegisterTask mAuthTask = null;
    /**
     * Filled in onCreate from Utils.getDeviceId, then sent to the server as fdevice and saved
     * under deviceId after a successful registration.
     */
    private String mDeviceId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);


        mDeviceId = Utils.getDeviceId(this);

        // Shared by the four text fields: the IME action with id R.id.login, or IME_NULL as sent
        // by an Enter key, submits the form; any other action returns false so the default
        // handling still runs.
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptRegister();
                    return true;
                }
                return false;
            }
        };

        mNameView = findViewById(R.id.name);
        mNameView.setOnEditorActionListener(onEditorActionListener);

        mEmailView = findViewById(R.id.email);
        mEmailView.setOnEditorActionListener(onEditorActionListener);

        mRepeatEmailView = findViewById(R.id.repeat_email);
        mRepeatEmailView.setOnEditorActionListener(onEditorActionListener);

        mPasswordView = findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(onEditorActionListener);

        mRepeatPasswordView = findViewById(R.id.repeat_password);
        mRepeatPasswordView.setOnEditorActionListener(onEditorActionListener);

        mBirthdayView = findViewById(R.id.birthday);
        // TYPE_NULL keeps the soft keyboard from opening, so the user fills this field through the
        // date picker opened by a tap or by focus.
        mBirthdayView.setInputType(InputType.TYPE_NULL);

        mBirthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatepickerDialog();
            }
        });

        // Opens the picker also when focus moves to the field without a click.
        mBirthdayView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatepickerDialog();
                }
            }
        });

        mAgree = findViewById(R.id.agree);

        //Configura campo de data de nascimento
        Calendar newCalendar = Calendar.getInstance();
        // Writes the picked date back as dd/MM/yyyy; monthOfYear is zero-based like Calendar's, so
        // picking 5 March 2010 gives set(2010, 2, 5) and the text 05/03/2010, the form that
        // showDatepickerDialog and attemptRegister parse.
        DatePickerDialog.OnDateSetListener birthdayDatePickerListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                mBirthdayView.setText(dateFormatter.format(newDate.getTime()));
            }
        };

        // Starts on today's date; showDatepickerDialog moves it to the field's date when one was
        // already chosen.
        birthdayDatePickerDialog = new DatePickerDialog(this, R.style.SpinnerDatePickerDialog, birthdayDatePickerListener, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        Button mRegisterButton = findViewById(R.id.sign_in_button);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });

        TextView mLoginButton = findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LoginActivity and finishes this one, so leaving the login screen does not
                // land back on this form.
                Intent myIntent = new Intent(RegisterActivity.this, LoginActivity.class);
                startActivity(myIntent);
                finish();
            }
        });
    }

    //exibe o dialog de data
    void showDatepickerDialog() {
        // Reopening the picker on a filled field restores its date: 05/03/2010 splits into day 05,
        // month 03 and year 2010, and the month is lowered by one for the zero-based DatePicker,
        // giving updateDate(2010, 2, 5). The split relies on the text having the dd/MM/yyyy form
        // written by the date listener.
        if (!mBirthdayView.getText().toString().equals("")) {
            String[] date = mBirthdayView.getText().toString().split("/");
            birthdayDatePickerDialog.getDatePicker().updateDate(Integer.parseInt(date[2]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[0]));
        }
        birthdayDatePickerDialog.show();
    }

    private boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reads every field once, trimmed, then checks name, email, password, birthday and agreement
     * in that order; the first failure shows its message on that field through
     * Utils.showErrorMessage and returns, so only one error appears at a time.
     */
    private void attemptRegister() {
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the registration attempt.
        String name = mNameView.getText().toString().trim();
        String email = mEmailView.getText().toString().trim();
        // The repeat fields are trimmed like the originals, so entries that differ only by
        // surrounding spaces count as matching.
        String emailRepeat = mRepeatEmailView.getText().toString().trim();
        // Passwords are trimmed too, so leading or trailing spaces are dropped both from the
        // checks and from the value sent to the server.
        String password = mPasswordView.getText().toString().trim();
        String passwordRepeat = mRepeatPasswordView.getText().toString().trim();
        String birthday = mBirthdayView.getText().toString().trim();

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            Utils.showErrorMessage(this, getString(R.string.error_name_required), mNameView);
            return;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            Utils.showErrorMessage(this, getString(R.string.error_email_required), mEmailView);
            return;
        } else if (!isEmailValid(email)) {
            Utils.showErrorMessage(this, getString(R.string.error_invalid_email), mEmailView);
            return;
        } else if (!email.equals(emailRepeat)) {
            Utils.showErrorMessage(this, getString(R.string.error_email_nomatch), mEmailView);
            return;
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            Utils.showErrorMessage(this, getString(R.string.error_password_required), mPasswordView);
            return;
        } else if (!isPasswordValid(password)) {
            Utils.showErrorMessage(this, getString(R.string.error_invalid_password), mPasswordView);
            return;
        } else if (!password.equals(passwordRepeat)) {
            Utils.showErrorMessage(this, getString(R.string.error_password_nomatch), mPasswordView);
            return;
        }

        // Check for a valid birthday.
        if (TextUtils.isEmpty(birthday)) {
            Utils.showErrorMessage(this, getString(R.string.error_birthday_required), mBirthdayView);
            return;
        } else {
            Calendar birthDate = Calendar.getInstance();
            Calendar minimunYears = Calendar.getInstance();
            // Birthdays later than the date exactly three years ago are rejected: a birth date
            // less than three years before today fails, and one three or more years before passes.
            minimunYears.add(Calendar.YEAR, -3);

            // If the text cannot be parsed, birthDate keeps the current time, which is after the
            // three-year limit, so the birthday error is shown and no request goes out.
            try {
                SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
                birthDate.setTime(dateFormatter.parse(birthday));
            } catch (ParseException e) {
            }

            if (birthDate.after(minimunYears)) {
                Utils.showErrorMessage(this, getString(R.string.error_invalid_birthday), mBirthdayView);
                return;
            }
        }

        // Check for a valid agree.
        if (!mAgree.isChecked()) {
            Utils.showErrorMessage(this, getString(R.string.error_agree_required), mAgree);
            return;
        }

        // The birthday is sent as the dd/MM/yyyy text from the field, not as the parsed date.
        mAuthTask = new UserRegisterTask(name, email, password, birthday);
        mAuthTask.execute((Void) null);
    }

    /**
     * Requires at least six characters with at least one digit, one lowercase and one uppercase
     * ASCII letter: Abc123 passes, abc123 fails for lack of an uppercase letter, and Ab1 fails on
     * length.
     */
    private boolean isPasswordValid(String password) {
        if (password.length() >= 6 && Pattern.compile("[0-9]+").matcher(password).find() && Pattern.compile("[a-z]+").matcher(password).find() && Pattern.compile("[A-Z]+").matcher(password).find()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Leaving this screen goes through the login link or a successful registration.
     */
    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    /**
     * Does the registration request on a background thread and reports back on the UI thread; it
     * reads the outer activity's mDeviceId and resets its mAuthTask.
     */
    public class UserRegisterTask extends AsyncTask<Void, Void, Boolean> {

        private final String mName;
        private final String mEmail;
        private final String mPassword;
        private final String mBirthday;
        private final ProgressDialog mProgress;

        private int mUserCode = 0;
        /**
         * Filled by doInBackground when the connection, the server status or the JSON reply fails,
         * and shown by onPostExecute when the result is false.
         */
        private String mErrorMessage = "";

        UserRegisterTask(String name, String email, String password, String birthday) {
            mName = name;
            mEmail = email;
            mPassword = password;
            mBirthday = birthday;
            // The progress dialog is created and shown here, on the thread that builds the task,
            // which is the UI thread in attemptRegister; onPreExecute calls show again.
            mProgress = ProgressDialog.show(RegisterActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpPost post = new HttpPost("https://www.bookplatform.example/plataforma/tablet/cadastro");
            HttpClient httpClient = new DefaultHttpClient();

            boolean success = false;

            // The initial capacity of 2 is only a hint; the list grows to hold the nine form
            // fields added below.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";


            // A missing version name falls back to an empty string so the request still goes out.
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
                appVersion = "";
            }

            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fname", mName));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fpass", mPassword));
            nameValuePairs.add(new BasicNameValuePair("fbirth", mBirthday));


            // ftype is "4" when the isTablet resource is true and "3" otherwise.
            if (getResources().getBoolean(R.bool.isTablet)) {
                nameValuePairs.add(new BasicNameValuePair("ftype", "4"));
            } else {
                nameValuePairs.add(new BasicNameValuePair("ftype", "3"));
            }

            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Handle the response
                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                HttpResponse response = httpClient.execute(post);

                int status = response.getStatusLine().getStatusCode();

                // Only HTTP 200 bodies are parsed; any other status is reported as the server
                // being unavailable.
                if (status == HttpStatus.SC_OK) {
                    //Pass it to Json object
                    String data = responseHandler.handleResponse(response);

                    // The body must be a JSON object with a boolean result: a missing field throws
                    // JSONException, and a top-level value that is not an object fails the cast
                    // and lands in the generic Exception handler, both giving the
                    // server-unavailable message.
                    JSONObject json = (JSONObject) new JSONTokener(data).nextValue();

                    success = json.getBoolean("result");

                    if (success) {
                        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String date = dateFormatter.format(new Date());

                        // commit writes synchronously, which runs on this background thread;
                        // shelfBackground starts at 0 and registerDate holds the local time as
                        // dd/MM/yyyy HH:mm:ss.
                        SharedPreferences settings = getSharedPreferences("LivroDigital", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("userEmail", mEmail);
                        editor.putString("deviceId", mDeviceId);
                        editor.putInt("shelfBackground", 0);
                        editor.putString("registerDate", date);
                        editor.commit();

                    } else {
                        success = false;
                        // When result is false, the server's code and description go through
                        // Utils.getErrorMessage to build the text shown to the user.
                        mErrorMessage = Utils.getErrorMessage(RegisterActivity.this, json.getInt("code"), json.getString("description"));
                    }
                } else {
                    success = false;
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }

            } catch (ClientProtocolException e) {
                // Transport and protocol failures are reported as a connection problem, while JSON
                // and any other errors are reported as the server being unavailable.
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException e) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException e) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception e) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return success;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the soft keyboard of the focused view, if there is one, before the progress
            // dialog shows.
            View view = RegisterActivity.this.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing mAuthTask first re-enables attemptRegister whatever the outcome.
            mAuthTask = null;
            mProgress.dismiss();

            if (success) {
                Intent mainIntent = new Intent(RegisterActivity.this, MainActivity.class);
                // MainActivity is opened with FIRST_RUN set to true and this screen finishes, so
                // back does not return to the form.
                mainIntent.putExtra(MainActivity.FIRST_RUN, true);
                RegisterActivity.this.startActivity(mainIntent);
                RegisterActivity.this.finish();
            } else {
                // Errors are anchored to the email field whatever their cause.
                Utils.showErrorMessage(RegisterActivity.this, mErrorMessage, mEmailView);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation skips onPostExecute, so the same reset and dismissal are repeated here.
            mAuthTask = null;
            mProgress.dismiss();
        }
    }
}
