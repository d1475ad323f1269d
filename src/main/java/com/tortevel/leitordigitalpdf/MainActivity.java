/*
 * Shows the user's shelf of downloaded books behind a navigation drawer and keeps it in step with
 * a remote platform through form-encoded HTTP POST requests. The library lives in mDoc, a DOM
 * loaded from biblioteca.xml in the files directory. carregarEstante turns it into mLivros, which
 * each BibliotecaFragment built here receives together with the background index mFundoEstante.
 * Background tasks link a certificate, look for certificates without a local book, download,
 * remove, list and count titles, or send a message, and those that change mDoc write it back at
 * once. Each successful download starts a new list check, so pending certificates arrive one per
 * round.
 */
package com.tortevel.leitordigitalpdf;

import android.Manifest;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tortevel.FCM.InstanceIdService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Acts as the drawer's item listener itself. The field fragment records what occupies
 * content_frame, and every screen switch goes through a replace on that frame with
 * getFragmentManager().
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Boolean intent extra. When true, onCreate shows a thank-you dialog and starts VerifyBookList
     * two seconds after it is dismissed. The extra is removed from the starting Intent first, so
     * later reads of getIntent() in this instance no longer see it.
     */
    public static String FIRST_RUN = "FIRST_RUN";
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_WIFI_STATE
    };
    /**
     * Fragment now shown in content_frame. Branches test it with instanceof so they do not rebuild
     * a screen that is already shown, and the push receiver uses it to decide whether a message
     * list needs reloading.
     */
    public Fragment fragment = null;
    /**
     * Each task field holds the running instance from its start until onPostExecute or onCancelled
     * sets it back to null. Each new start reassigns the field.
     */
    private AssignCardTask mAssignCardTask = null;
    private SendMessageTask mSendMessageTask = null;
    private VerifyBookList mVerifyBookList = null;
    private RemoveBookTask mRemoveBookTask = null;
    private DownloadBookTask mDownloadBookTask = null;
    private VerifyBooksAvaliables mVerifyBooksAvaliables = null;
    private LoadRepoListTask mLoadRepoListTask = null;
    /**
     * Read from the LivroDigital preferences in onCreate and sent as fdevice in every request.
     * DownloadBookTask also uses it as the password of an encrypted book archive.
     */
    private String mDeviceId = "";
    /**
     * Read from preferences in onCreate and sent as fuser with every request.
     */
    private String mEmail = "";
    /**
     * In-memory library: a livros root whose livro children carry id and expiracao attributes and
     * child elements such as chave, titulo, arquivo and capaminiatura. Tasks edit it in place and
     * save it through a Transformer. The settings dialog replaces it with a fresh parse of the
     * file.
     */
    private Document mDoc = null;
    /**
     * Rebuilt from mDoc by each carregarEstante call and holding only unexpired books, in document
     * order. removerLivro takes an index into this same list, so a caller's position must come
     * from the list the current fragment was built with.
     */
    public ArrayList<Livro> mLivros = null;
    /**
     * Index of the shelf background, stored as shelfBackground. It serves both as the spinner
     * position in settings and as the suffix of a drawable name: index 2 gives fundo_estante_02,
     * which is looked up with getIdentifier.
     */
    private int mFundoEstante = 0;
    /**
     * Count label of the settings dialog, assigned there just before VerifyBooksAvaliables starts.
     * It stays null until that dialog has been opened once.
     */
    private TextView mAvaliableCloud = null;
    /**
     * Created in onCreate, registered for two local actions in onResume and unregistered in
     * onPause, so broadcasts reach it only while the activity is in the foreground.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    // Builds an XPath string literal for a value that may contain quotes
    private static String xpathLiteral(String value) {
        // String.valueOf turns a null value into the text null, so the method never returns null.
        String text = String.valueOf(value);
        // XPath 1.0 literals have no escape character. A value without double quotes is therefore
        // wrapped in them, and a value with double quotes but no single quotes is wrapped in
        // single quotes.
        if (!text.contains("\"")) return "\"" + text + "\"";
        if (!text.contains("'")) return "'" + text + "'";
        // With both kinds of quote, each double quote becomes its own single-quoted piece of a
        // concat call. For example, a"b'c gives concat("a", '"', "b'c"), which evaluates back to
        // the original text.
        return "concat(\"" + text.replace("\"", "\", '\"', \"") + "\")";
    }

    /**
     * Sets up state in a fixed order: preferences, then the library document, then push handling,
     * then the shelf list and finally the layout. The layout needs mLivros and mFundoEstante to
     * build its first fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All values live in the LivroDigital preferences file, which the other methods open again
        // by name.
        SharedPreferences sharedPref = this.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
        mEmail = sharedPref.getString("userEmail", "");
        mDeviceId = sharedPref.getString("deviceId", "");
        mFundoEstante = sharedPref.getInt("shelfBackground", 0);

        // The registration date is written only when the key is absent, so it records the first
        // start in day/month/year hours:minutes:seconds form. commit writes it synchronously,
        // before the settings dialog can read it.
        String dataRegistro = sharedPref.getString("registerDate", "");
        if (dataRegistro.equals("")){
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            dataRegistro = sdf.format(new Date());

            SharedPreferences.Editor editor = getSharedPreferences("LivroDigital", Context.MODE_PRIVATE).edit();
            editor.putString("registerDate", dataRegistro);
            editor.commit();
        }

        try{
            // A missing biblioteca.xml is created with an empty livros root and written to disk at
            // once, so the settings dialog, which parses the file itself, finds a file.
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
            File xml = new File(this.getFilesDir(), "biblioteca.xml");
            if (xml.exists() == false) {
                mDoc = documentBuilder.newDocument();
                Element root = mDoc.createElement("livros");
                mDoc.appendChild(root);
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(mDoc);
                StreamResult result = new StreamResult(xml);
                transformer.transform(source, result);
            }
            else {
                try {
                    mDoc = documentBuilder.parse(xml);
                } catch (Exception ex) {
                    // A library that can't be parsed starts over empty; sync offers its books again.
                    ex.printStackTrace();
                    // The fallback document is not written here, so the file on disk stays as it
                    // was until some task saves mDoc.
                    mDoc = documentBuilder.newDocument();
                    mDoc.appendChild(mDoc.createElement("livros"));
                }
            }

        } catch (Exception ex) {
            // Factory or write failures are only printed. mDoc keeps whatever had been assigned
            // before the failure.
            ex.printStackTrace();
        }

        // Handles the two local broadcast actions it is registered for, comparing getAction by
        // exact string.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals("registrationComplete")) {
                    // Subscriptions are repeated whenever registration completes. The same two
                    // topics are also subscribed at startup when a token is already stored.
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                    FirebaseMessaging.getInstance().subscribeToTopic("android");
                } else if (intent.getAction().equals("pushNotification")) {
                    // A push shows a toast on any screen, but the message list is reloaded only
                    // when MensagemFragment is the current fragment.
                    Toast.makeText(getApplicationContext(), getString(R.string.message_received), Toast.LENGTH_SHORT).show();
                    if (fragment instanceof MensagemFragment) {
                        MensagemFragment mf = (MensagemFragment)fragment;
                        mf.carregarMensagens();
                    }
                }
            }
        };

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("LivroDigital",
                Context.MODE_PRIVATE);
        // A stored regId means a token was obtained before, so subscription happens directly.
        // Without one, the token refresh is run by hand below.
        String regId = prefs.getString("regId", null);

        if (regId != null) {
            Log.e(TAG, "Firebase reg id available: " + (regId != null));
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
        }
        else{
            // Called from onCreate on the main thread, runOnUiThread runs the block at once. The
            // service object gets the application context before onTokenRefresh is called on it
            // directly. regId is read again afterwards only to log whether it is present.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InstanceIdService iis = new InstanceIdService();
                    iis.context = getApplicationContext();
                    iis.onTokenRefresh();

                    Context context = getApplicationContext();
                    SharedPreferences prefs = context.getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
                    String regId = prefs.getString("regId", null);

                    Log.e(TAG, "Firebase reg id available: " + (regId != null));
                }
            });
        }

        // carregarEstante must run before MontarTela, since MontarTela hands mLivros to the first
        // BibliotecaFragment.
        carregarEstante();
        MontarTela();

        Intent startingIntent = getIntent();
        if (startingIntent.getBooleanExtra(FIRST_RUN, false)) {
            startingIntent.removeExtra(FIRST_RUN);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.thanks_for_use));
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // VerifyBookList starts 2000 ms after the dialog closes. Its constructor shows
                    // a progress dialog, and the Handler created here posts to the main thread, so
                    // that constructor runs on the main thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            mVerifyBookList = new VerifyBookList();
                            mVerifyBookList.execute((Void) null);
                        }
                    }, 2000);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MontarTela();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Registers the same receiver under two filters. The single unregister call in onPause
        // removes both registrations.
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("registrationComplete"));

        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushNotification"));

        // A message extra switches to the messages screen on a white background. The extra is
        // removed so that the next resume does not switch again.
        if (getIntent().getStringExtra("message") != null) {
            getIntent().removeExtra("message");
            fragment = new MensagemFragment();
            findViewById(R.id.content_background).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        }
    }

    @Override
    protected void onPause() {
        // Pairs with the two registrations made in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        super.onPause();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_certificado) {
            if (!(fragment instanceof BibliotecaFragment)) {
                fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                // The drawable name is fundo_estante_0 followed by mFundoEstante. getIdentifier
                // returns 0 when no drawable has that name.
                int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
            // The certificate dialog opens even when the shelf was already shown.
            lerCard();
        } else if (id == R.id.nav_sincronizar) {
            if (!(fragment instanceof BibliotecaFragment)) {
                fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
            sincronizarBiblioteca();
        } else if (id == R.id.nav_repo) {
            // LoadRepoListTask swaps in the repository screen only after the title list arrives.
            // On failure the current fragment stays.
            if (!(fragment instanceof RepositorioFragment))
            {
                mLoadRepoListTask = new LoadRepoListTask();
                mLoadRepoListTask.execute((Void)null);
            }
        } else if (id == R.id.nav_biblioteca) {
            if (!(fragment instanceof BibliotecaFragment)) {
                fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        } else if (id == R.id.nav_messages) {
            if (!(fragment instanceof MensagemFragment)) {
                fragment = new MensagemFragment();
                findViewById(R.id.content_background).setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
        } else if (id == R.id.nav_mail) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // In the message dialog, both buttons hide the keyboard before dismissing. A message
            // that is empty after trimming is dropped without a request.
            final View dialogView = li.inflate(R.layout.dialog_message, null);

            final EditText mensagem = dialogView.findViewById(R.id.mensagem);

            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mensagem.getWindowToken(), 0);
                    dialog.dismiss();
                    String txtMensagem = mensagem.getText().toString().trim();
                    if (!(txtMensagem.isEmpty())){
                        mSendMessageTask = new SendMessageTask(txtMensagem);
                        mSendMessageTask.execute((Void) null);
                    }
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mensagem.getWindowToken(), 0);
                    dialog.dismiss();
                }
            });
            builder.create().show();

            // The keyboard is requested in a posted runnable, which runs after the dialog's views
            // have been laid out.
            mensagem.requestFocus();
            mensagem.post(new Runnable() {
                public void run() {
                    mensagem.requestFocusFromTouch();
                    InputMethodManager lManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    lManager.showSoftInput(mensagem, 0);
                }
            });
        } else if (id == R.id.nav_config) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View dialogView = li.inflate(R.layout.dialog_setup, null);

            // Settings shows the stored email, the first-start date and the count of livro
            // elements. mDoc is reparsed from biblioteca.xml here, replacing the in-memory copy,
            // and any parse or XPath failure leaves the count at 0.
            SharedPreferences sharedPref = getSharedPreferences("LivroDigital", Context.MODE_PRIVATE);
            String email = sharedPref.getString("userEmail", "");
            String dataRegistro = sharedPref.getString("registerDate", "");

            int total = 0;
            try {
                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                File xml = new File(this.getFilesDir(), "biblioteca.xml");
                mDoc = documentBuilder.parse(xml);

                XPath xPath =  XPathFactory.newInstance().newXPath();
                String xpathExpr = "//livros/livro";
                try {
                    NodeList nl = (NodeList) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODESET);
                    total = nl.getLength();
                } catch (Exception ex) {
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            ((TextView)dialogView.findViewById(R.id.txtEmail)).setText(email);
            ((TextView)dialogView.findViewById(R.id.txtRegisterDate)).setText(dataRegistro);
            ((TextView)dialogView.findViewById(R.id.txtAvaliableHere)).setText(Integer.toString(total));
            // This label reference lets VerifyBooksAvaliables fill in the cloud count
            // asynchronously while the dialog is open.
            mAvaliableCloud = dialogView.findViewById(R.id.txtAvaliableCloud);

            mVerifyBooksAvaliables = new VerifyBooksAvaliables();
            mVerifyBooksAvaliables.execute((Void)null);

            // Spinner entries come from the fundos_estante array, whose positions double as
            // background indexes.
            final String[] themeArray = getResources().getStringArray(R.array.fundos_estante);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_text, themeArray);
            ((Spinner)dialogView.findViewById(R.id.spnFundoEstante)).setAdapter(adapter);
            ((Spinner)dialogView.findViewById(R.id.spnFundoEstante)).setSelection(mFundoEstante);
            ((Spinner)dialogView.findViewById(R.id.spnFundoEstante)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // The spinner also reports the initial selection. The equality check ignores
                    // that call and any reselection, so only a real change is saved and redrawn.
                    if (mFundoEstante != position) {
                        mFundoEstante = position;
                        SharedPreferences.Editor editor = getSharedPreferences("LivroDigital", Context.MODE_PRIVATE).edit();
                        editor.putInt("shelfBackground", mFundoEstante);
                        editor.commit();

                        // The shelf is rebuilt only when it is the current fragment. Any shelf
                        // created later uses the new index.
                        if (fragment instanceof BibliotecaFragment) {
                            fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                            int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                            findViewById(R.id.content_background).setBackgroundResource(drawableId);
                            getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            });

            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        // The drawer closes after every item, including those that only opened a dialog.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * setContentView replaces the whole view tree, so the toolbar, drawer toggle and navigation
     * listener are attached again on each call. The content always starts with a fresh shelf
     * fragment.
     */
    private void MontarTela() {
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
        int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
        findViewById(R.id.content_background).setBackgroundResource(drawableId);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onBackPressed(){
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (fragment instanceof MensagemFragment) {
                fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                int drawableId = getResources().getIdentifier("fundo_estante_0" + mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
            else{
                super.onBackPressed();
            }
        }
    }

    /**
     * Asks for a certificate code in a plain EditText inside a LinearLayout padded 16 dp on both
     * sides, converted to pixels by DisplayHelper. OK passes the raw text, untrimmed and possibly
     * empty, to instalarCertificado.
     */
    public void lerCard() {
        int padding =  DisplayHelper.dpToPixel(16, this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.enter_certificate));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        final EditText input = new EditText(this);
        input.setLayoutParams(params);

        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(params);
        container.setPadding(padding, 0, padding, 0);
        container.addView(input);

        builder.setView(container);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                instalarCertificado(input.getText().toString());
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Only starts AssignCardTask. The task's constructor shows a progress dialog, so this must be
     * called on the main thread.
     */
    public void instalarCertificado(String mCard) {
        mAssignCardTask = new AssignCardTask(mCard);
        mAssignCardTask.execute((Void) null);
    }

    /**
     * Asks for confirmation before running VerifyBookList. The same check also runs without asking
     * after the first-run dialog and after each successful download.
     */
    public void sincronizarBiblioteca() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.confirm_verify_book_List));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                mVerifyBookList = new VerifyBookList();
                mVerifyBookList.execute((Void) null);
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Only the file name goes to BookActivity, under EXTRA_FILE_NAME. It is the name in the
     * arquivo element, which DownloadBookTask sets to the file it saved in getFilesDir().
     */
    public void abrirLivro(Livro livro) {
        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra(BookActivity.EXTRA_FILE_NAME, livro.arquivo);
        startActivity(intent);
    }

    /**
     * indice must point into mLivros as currently built. The book's certificado and arquivo values
     * go to RemoveBookTask, which matches certificado against the chave element of the library.
     */
    public void removerLivro(int indice) {
        mRemoveBookTask = new RemoveBookTask(mLivros.get(indice).certificado, mLivros.get(indice).arquivo);
        mRemoveBookTask.execute((Void) null);
    }

    /**
     * Rebuilds mLivros from mDoc and purges expired books along the way. Each expired book's file,
     * its .info companion and its livro element are deleted, and biblioteca.xml is rewritten only
     * when at least one book was removed.
     */
    protected void carregarEstante() {
        boolean atualizouBiblioteca = false;
        mLivros = new ArrayList<Livro>();

        XPath xPath =  XPathFactory.newInstance().newXPath();
        String xpathExpr = "//livros";
        Node node = null;
        try{
            // The livros root is looked up only so that expired children can be removed from it.
            node = (Node) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODE);
        }
        catch (Exception ex){
        }

        xpathExpr = "//livros/livro";
        NodeList nl = null;
        try{
            nl = (NodeList) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODESET);
        }
        catch (Exception ex){
        }

        for (int l = 0; l < nl.getLength(); l++) {
            Element book = (Element) nl.item(l);
            String id = book.getAttribute("id");
            // Each livro must contain chave, titulo, arquivo and capaminiatura elements. The first
            // of each is read.
            String chave = book.getElementsByTagName("chave").item(0).getTextContent();
            String titulo = book.getElementsByTagName("titulo").item(0).getTextContent();
            String arquivo = book.getElementsByTagName("arquivo").item(0).getTextContent();
            boolean expirado = false;
            Date expiracao = null;
            try {
                // The expiracao attribute is parsed as dd/MM/yyyy at midnight local time, so a
                // book dated today is already expired once the day has begun. A missing or
                // unparseable attribute falls into the empty catch, leaving expirado false and
                // expiracao null, and the book is kept.
                String data = book.getAttribute("expiracao");
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                expiracao = sdf.parse(data);
                expirado = expiracao.before(new Date());
            }
            catch (Exception ex){}

            if (expirado) {
                File file = new File(this.getFilesDir(), arquivo);
                if (file.exists()) file.delete();
                // The companion file has the same name with .sped replaced by .info, so book.sped
                // pairs with book.info. A name without .sped maps to itself, which was already
                // deleted just above.
                File info = new File(this.getFilesDir(), arquivo.replace(".sped", ".info"));
                if (info.exists()) info.delete();
                node.removeChild(book);
                atualizouBiblioteca = true;
            }
            else {
                // The first 17 characters of capaminiatura are dropped before Base64 decoding.
                // BitmapFactory returns null when the bytes are not an image, and that null
                // becomes the book's cover.
                String base64 = book.getElementsByTagName("capaminiatura").item(0).getTextContent().substring(17);
                byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
                Bitmap capa = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                Livro livro = new Livro(id, titulo, capa, chave, arquivo, expiracao);
                mLivros.add(livro);
            }
        }

        // Only a purge changes mDoc here, so the file is saved only in that case.
        if (atualizouBiblioteca) {
            try {
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource source = new DOMSource(mDoc);
                StreamResult result = new StreamResult(new File(this.getFilesDir(), "biblioteca.xml"));
                transformer.transform(source, result);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Links a typed certificate code to the user and device. A true result makes onPostExecute
     * offer an immediate download of that certificate. Otherwise the text in mErrorMessage, which
     * every failure path sets, is shown.
     */
    public class AssignCardTask extends AsyncTask<Void, Void, Boolean> {
        private int mUserCode = 0;
        private String mErrorMessage = "";
        private final String mCard;
        private final ProgressDialog mProgress;

        AssignCardTask(String card) {
            mCard = card;
            // ProgressDialog.show displays the dialog as soon as the task is created, so the task
            // must be constructed on the main thread. onPreExecute shows the same dialog again.
            mProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // Sends the form fields fmodel, fosversion, fappversion, fcert, fuser and fdevice. The
            // version name falls back to an empty string if the package lookup fails.
            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/VincularCertificado");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fcert", mCard));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = httpClient.execute(httpPost);
                // Only a 200 reply is parsed. It must be a JSON object with a boolean result, and
                // a false result must also carry code and description, which Utils.getErrorMessage
                // turns into the text shown.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = responseHandler.handleResponse(response);
                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();

                    result = jsonResponse.getBoolean("result");
                    if (result == false) {
                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }
                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }
            } catch (ClientProtocolException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Keeps the keyboard hidden while the request runs.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAssignCardTask = null;
            mProgress.dismiss();

            // Yes starts DownloadBookTask for the same code. No only closes the dialog, leaving
            // the certificate linked.
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.card_assigned));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDownloadBookTask = new DownloadBookTask(mCard);
                        mDownloadBookTask.execute((Void) null);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        /**
         * Cancellation only clears the field and closes the progress dialog.
         */
        @Override
        protected void onCancelled() {
            mAssignCardTask = null;
            mProgress.dismiss();
        }
    }

    /**
     * Sends the text typed in the mail dialog as fmessage, together with the device and account
     * fields. Success shows a fixed confirmation; failure shows the prepared error text.
     */
    public class SendMessageTask extends AsyncTask<Void, Void, Boolean> {
        private int mUserCode = 0;
        private String mErrorMessage = "";
        private final String mMessage;
        private final ProgressDialog mProgress;

        /**
         * The dialog appears at construction, before mMessage is stored. Both happen on the main
         * thread, inside the dialog's click handler.
         */
        SendMessageTask(String message) {
            mProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.please_wait), true);
            mMessage = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/Tablet/Mensagem");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));
            nameValuePairs.add(new BasicNameValuePair("fmessage", mMessage));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = httpClient.execute(httpPost);
                // Reply handling matches AssignCardTask: a 200 status with a JSON result, where
                // code and description are read only when result is false.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = responseHandler.handleResponse(response);
                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();

                    result = jsonResponse.getBoolean("result");
                    if (result == false) {
                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }
                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }
            } catch (ClientProtocolException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mSendMessageTask = null;
            mProgress.dismiss();

            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Sua mensagem foi enviada");
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mSendMessageTask = null;
            mProgress.dismiss();
        }
    }

    /**
     * Asks the platform for the user's certificates and picks the first one that has no livro
     * element with a matching chave. The chosen code stays in mCard for the download offered in
     * onPostExecute, and the result is true only when such a certificate exists.
     */
    public class VerifyBookList extends AsyncTask<Void, Void, Boolean> {
        private String mErrorMessage = "";
        private String mCard = "";
        private final ProgressDialog mProgress;

        VerifyBookList() {
            mProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/titulos");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = responseHandler.handleResponse(response);
                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();

                    result = jsonResponse.getBoolean("result");
                    if (result == true) {
                        JSONArray arr = jsonResponse.getJSONArray("certifications");
                        XPath xPath =  XPathFactory.newInstance().newXPath();
                        String xpathExpr = "";
                        boolean found = false;
                        // The no-titles text is set in advance, so a successful reply with nothing
                        // to download still explains the false result.
                        mErrorMessage = getString(R.string.no_titles_found);
                        mCard = "";
                        // Setting i to arr.length() ends the loop with mCard holding the first
                        // missing code. For example, certifications [A, B, C] with A and C already
                        // local stops at B, returning true with mCard B. When all codes are local,
                        // the loop runs out and found stays false. An XPath failure for one code
                        // just moves on to the next.
                        for (int i=0; i<arr.length(); i++){
                            mCard = arr.getString(i);
                            // xpathLiteral quotes the code, so quotes inside a code do not break
                            // the expression. The predicate compares the chave element's text with
                            // the code.
                            xpathExpr = String.format("//livros/livro[chave=%s]", xpathLiteral(mCard));
                            try{
                                // mDoc is read here on the background thread.
                                NodeList nl = (NodeList) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODESET);
                                if (nl.getLength() == 0){
                                    found = true;
                                    i = arr.length();
                                }
                            }
                            catch (Exception ex){
                            }
                        }
                        // The server's result is overwritten, so a true reply with an empty array
                        // still ends in the no-titles message.
                        result = found;

                    } else {
                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }
                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }
            } catch (ClientProtocolException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the keyboard of whichever view has focus before the progress dialog appears.
            final View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mVerifyBookList = null;
            mProgress.dismiss();

            // Yes downloads the chosen certificate. A successful download schedules another
            // VerifyBookList, so accepting each offer walks through the missing certificates one
            // by one.
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.new_titles_found));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDownloadBookTask = new DownloadBookTask(mCard);
                        mDownloadBookTask.execute((Void) null);
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mVerifyBookList = null;
            mProgress.dismiss();
        }
    }

    /**
     * Unlinks a certificate on the platform. On success it drops the certificate's livro element,
     * the book file and its .info companion, then saves biblioteca.xml. mCard is the book's
     * certificado value and mArquivo its file name.
     */
    public class RemoveBookTask extends AsyncTask<Void, Void, Boolean> {
        private final String mCard;
        private final String mArquivo;
        private String mErrorMessage = "";
        private final ProgressDialog mProgress;

        RemoveBookTask(String mCard, String mArquivo) {
            this.mCard = mCard;
            this.mArquivo = mArquivo;
            // This task builds its non-cancelable, indeterminate dialog itself and shows it in the
            // constructor. onPreExecute shows it again.
            mProgress = new ProgressDialog(MainActivity.this);
            mProgress.setMessage(getString(R.string.please_wait));
            mProgress.setIndeterminate(true);
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            HttpResponse httpResponse;
            HttpEntity httpEntity;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/DesvincularCertificado");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fcert", mCard));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpResponse = httpClient.execute(httpPost);
                httpEntity = httpResponse.getEntity();
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    // The body is decoded as UTF-8 from raw bytes, whatever charset the server
                    // declares.
                    byte[] bbuf = EntityUtils.toByteArray(httpEntity);
                    String responseBody = new String(bbuf, "UTF-8");

                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();
                    result = jsonResponse.getBoolean("result");

                    // code and description are read before result is checked, so the reply must
                    // carry both even on success. mErrorMessage is built for either outcome but
                    // shown only on failure.
                    int code = jsonResponse.getInt("code");
                    String description = jsonResponse.getString("description");
                    mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);

                    if (result == true){
                        XPath xPath =  XPathFactory.newInstance().newXPath();
                        // Both the livro with the matching chave and the livros root are looked
                        // up. The node is then removed from that root, so it must be a direct
                        // child of livros.
                        String xpathExpr = String.format("//livros/livro[chave=%s]", xpathLiteral(mCard));
                        Node node = null;
                        try {
                            node = (Node) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        xpathExpr = "//livros";
                        Element books = null;
                        try {
                            books = (Element) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODE);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        books.removeChild(node);

                        // The book file is deleted without an existence check. File.delete just
                        // returns false when there is nothing to delete.
                        File file = new File(MainActivity.this.getFilesDir(), mArquivo);
                        file.delete();

                        File info = new File(MainActivity.this.getFilesDir(), mArquivo.replace(".sped", ".info"));
                        if (info.exists()) info.delete();

                        try {
                            TransformerFactory transformerFactory = TransformerFactory.newInstance();
                            Transformer transformer = transformerFactory.newTransformer();
                            DOMSource source = new DOMSource(mDoc);
                            StreamResult streamResult = new StreamResult(new File(MainActivity.this.getFilesDir(), "biblioteca.xml"));
                            transformer.transform(source, streamResult);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // A non-200 status is reported here as a connection error. Any exception,
                    // including JSON and XML ones, is reported as an unknown error.
                    mErrorMessage = getString(R.string.error_internet_connection);
                }
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_unknow);
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mRemoveBookTask = null;
            mProgress.dismiss();

            // On success the notice says the book went back to the repository. Pressing OK reloads
            // the shelf from mDoc and replaces the fragment, keeping the current background.
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Seu livro foi enviado para o reposit\u00f3rio. Voc\u00ea poder\u00e1 baix\u00e1-lo novamente no futuro.");
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        carregarEstante();
                        fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mRemoveBookTask = null;
            mProgress.dismiss();
        }
    }

    /**
     * Downloads the book archive for one certificate and saves it in the files directory. It then
     * reads the book's metadata from the archive's first XML entry, adds or updates the matching
     * livro element, saves biblioteca.xml and tells the platform the download finished. Progress
     * is published as a percentage of Content-Length.
     */
    public class DownloadBookTask extends AsyncTask<Void, Integer, Boolean> {
        private final String mCard;
        private String mErrorMessage = "";
        private final ProgressDialog mProgress;

        DownloadBookTask(String mCard) {
            this.mCard = mCard;
            // A horizontal, non-cancelable bar from 0 to 100, fed by onProgressUpdate.
            mProgress = new ProgressDialog(MainActivity.this);
            mProgress.setMessage(getString(R.string.please_wait));
            mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgress.setMax(100);
            mProgress.setIndeterminate(false);
            mProgress.setCancelable(false);
            mProgress.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
            HttpResponse httpResponse;
            HttpEntity httpEntity;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/baixar");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            String appVersion = "";

            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            }
            catch (Exception ex){
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fcert", mCard));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));
            // The first request carries ffinished false and returns either the file or a JSON
            // error. The second request, sent after saving, carries ffinished true.
            nameValuePairs.add(new BasicNameValuePair("ffinished", "false"));

            try {
                int contentLength = 0;
                InputStream inputStream = null;
                byte[] buffer = new byte[1024];
                int readBytes = -1;
                Document document = null;

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                httpResponse = httpClient.execute(httpPost);
                httpEntity = httpResponse.getEntity();
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Any content type other than exactly text/json is treated as the book file.
                    // text/json goes to the error branch below.
                    if (!httpEntity.getContentType().getValue().equals("text/json")) {
                        Header contentDispositionHeader = httpResponse.getHeaders("Content-Disposition")[0];
                        String contentDisposition = contentDispositionHeader.getValue();
                        // The file name is everything after filename= in Content-Disposition. For
                        // attachment; filename=livro.sped, the index of filename= plus its 9
                        // characters lands on livro.sped. The header must be present, or
                        // getHeaders(...)[0] throws.
                        int index = contentDisposition.indexOf("filename=");
                        String fileName = contentDisposition.substring(9 + index);

                        Header contentLenghtHeader = httpResponse.getHeaders("Content-Length")[0];
                        // Content-Length must be present and fit in an int. It is compared
                        // directly with the free internal space reported by
                        // Utils.getInternalSpace.
                        contentLength = Integer.parseInt(contentLenghtHeader.getValue());

                        long availableSpace = Utils.getInternalSpace();
                        if (availableSpace >= contentLength) {

                            File filesDir = MainActivity.this.getFilesDir();
                            File file = new File(filesDir, fileName);
                            // Comparing canonical paths keeps the file inside the files directory.
                            // A name such as ../other resolves outside it and raises an
                            // IOException, which the outer catch reports as an unknown error.
                            if (!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                                throw new IOException("Invalid file name: " + fileName);
                            }
                            inputStream = httpEntity.getContent();
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            long totalBytes = 0;
                            try {
                                // Progress uses long arithmetic before the int cast. With 512000
                                // of 1024000 bytes read, 51200000 / 1024000 gives 50.
                                while ((readBytes = inputStream.read(buffer)) != -1) {
                                    totalBytes += readBytes;
                                    publishProgress((int) ((totalBytes * 100) / contentLength));
                                    fileOutputStream.write(buffer, 0, readBytes);
                                }
                            } catch (IOException ex) {
                                // A download cut short closes its streams and keeps no partial file.
                                fileOutputStream.close();
                                inputStream.close();
                                file.delete();
                                throw ex;
                            }

                            fileOutputStream.flush();
                            fileOutputStream.close();
                            inputStream.close();

                            // The saved file is opened as a zip archive. An encrypted archive is
                            // read with mDeviceId as its password.
                            ZipFile zipFile = new ZipFile(file.getAbsolutePath());
                            if (zipFile.isEncrypted()) zipFile.setPassword(mDeviceId);

                            FileHeader xmlFile = null;
                            List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
                            Iterator<FileHeader> iterator = fileHeaderList.iterator();
                            // Picks the first entry whose name ends in .xml, ignoring case. Later
                            // XML entries are not read.
                            while (iterator.hasNext()) {
                                FileHeader fileHeader = iterator.next();
                                if (fileHeader.getFileName().toLowerCase().endsWith(".xml")) {
                                    xmlFile = fileHeader;
                                    break;
                                }
                            }

                            // The archive must contain an .xml entry, since xmlFile stays null
                            // otherwise.
                            ZipInputStream stream = zipFile.getInputStream(xmlFile);
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder builder = dbf.newDocumentBuilder();
                            try {
                                // A parse failure is swallowed and leaves document null.
                                document = builder.parse(new InputSource(stream));
                            } catch (Exception ex) {
                            }
                            // Closed without a CRC check, as the parser may stop before the entry's end.
                            stream.close(true);

                            // The archive's first livro element must carry id and expiracao
                            // attributes and one of each child element read below. Their text is
                            // copied verbatim into the library entry.
                            Element book = (Element) document.getElementsByTagName("livro").item(0);
                            String id = book.getAttribute("id");
                            String expiracao = book.getAttribute("expiracao");
                            String titulo = book.getElementsByTagName("titulo").item(0).getTextContent();
                            String autor = book.getElementsByTagName("autor").item(0).getTextContent();
                            String ano = book.getElementsByTagName("ano").item(0).getTextContent();
                            String editora = book.getElementsByTagName("editora").item(0).getTextContent();
                            String genero = book.getElementsByTagName("genero").item(0).getTextContent();
                            String isbn = book.getElementsByTagName("isbn").item(0).getTextContent();
                            String volume = book.getElementsByTagName("volume").item(0).getTextContent();
                            String sinopse = book.getElementsByTagName("sinopse").item(0).getTextContent();
                            String colecao = book.getElementsByTagName("colecao").item(0).getTextContent();
                            String capaminiatura = book.getElementsByTagName("capaminiatura").item(0).getTextContent();
                            NodeList nl = null;

                            XPath xPath =  XPathFactory.newInstance().newXPath();
                            String xpathExpr = String.format("//livros/livro[chave=%s]", xpathLiteral(mCard));
                            try{
                                nl = (NodeList) xPath.evaluate(xpathExpr, mDoc, XPathConstants.NODESET);
                            }
                            catch (Exception ex){
                                ex.printStackTrace();
                            }

                            Element node = null;
                            // If no entry has this chave yet, a new livro with the id attribute
                            // and empty child elements is appended to the livros root. It is then
                            // filled below, just like an existing entry.
                            if (nl.getLength() == 0){
                                node = mDoc.createElement("livro");
                                node.setAttribute("id", id);
                                node.appendChild(mDoc.createElement("titulo"));
                                node.appendChild(mDoc.createElement("autor"));
                                node.appendChild(mDoc.createElement("ano"));
                                node.appendChild(mDoc.createElement("editora"));
                                node.appendChild(mDoc.createElement("genero"));
                                node.appendChild(mDoc.createElement("isbn"));
                                node.appendChild(mDoc.createElement("volume"));
                                node.appendChild(mDoc.createElement("sinopse"));
                                node.appendChild(mDoc.createElement("colecao"));
                                node.appendChild(mDoc.createElement("chave"));
                                node.appendChild(mDoc.createElement("arquivo"));
                                node.appendChild(mDoc.createElement("capaminiatura"));
                                Node livros = mDoc.getElementsByTagName("livros").item(0);
                                livros.appendChild(node);
                            }
                            else{
                                // An existing entry is reused in place. Its previous file is
                                // deleted when that name differs from the new one ignoring case,
                                // so a same-named file that was just overwritten is kept.
                                // getFileStreamPath resolves the name in the same files directory.
                                Element oldBook = (Element) (nl.item(0));
                                String arquivoAntigo = oldBook.getElementsByTagName("arquivo").item(0).getTextContent();
                                if (!(arquivoAntigo.toLowerCase().equals(fileName.toLowerCase()))){
                                    File fl = MainActivity.this.getBaseContext().getFileStreamPath(arquivoAntigo);
                                    fl.delete();
                                }
                                node = oldBook;
                            }

                            // Every field, including chave and arquivo, is overwritten from the
                            // archive and the reply, so a re-download refreshes expiry, cover and
                            // metadata. The id attribute is set only when the entry is created.
                            node.setAttribute("expiracao", expiracao);
                            node.getElementsByTagName("titulo").item(0).setTextContent(titulo);
                            node.getElementsByTagName("autor").item(0).setTextContent(autor);
                            node.getElementsByTagName("ano").item(0).setTextContent(ano);
                            node.getElementsByTagName("editora").item(0).setTextContent(editora);
                            node.getElementsByTagName("genero").item(0).setTextContent(genero);
                            node.getElementsByTagName("isbn").item(0).setTextContent(isbn);
                            node.getElementsByTagName("volume").item(0).setTextContent(volume);
                            node.getElementsByTagName("sinopse").item(0).setTextContent(sinopse);
                            node.getElementsByTagName("colecao").item(0).setTextContent(colecao);
                            node.getElementsByTagName("chave").item(0).setTextContent(mCard);
                            node.getElementsByTagName("arquivo").item(0).setTextContent(fileName);
                            node.getElementsByTagName("capaminiatura").item(0).setTextContent(capaminiatura);

                            // Save failures are only printed. mDoc still holds the entry, and the
                            // next save by any task writes it.
                            try {
                                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                                Transformer transformer = transformerFactory.newTransformer();
                                DOMSource source = new DOMSource(mDoc);
                                StreamResult streamResult = new StreamResult(new File(MainActivity.this.getFilesDir(), "biblioteca.xml"));
                                transformer.transform(source, streamResult);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // Nothing was saved, so the platform is not told that the download finished.
                            mErrorMessage = getString(R.string.error_insufficient_space);
                            return false;
                        }

                        // The completion notice reuses the same client and sends only fcert,
                        // fuser, fdevice and ffinished. A failure here only sets mErrorMessage;
                        // result still becomes true, so onPostExecute takes the success path.
                        HttpPost httpPostFinished = new HttpPost("https://www.library.example/plataforma/tablet/baixar");
                        List<NameValuePair> nameValuePairsFinished = new ArrayList<NameValuePair>(2);
                        nameValuePairsFinished.add(new BasicNameValuePair("fcert", mCard));
                        nameValuePairsFinished.add(new BasicNameValuePair("fuser", mEmail));
                        nameValuePairsFinished.add(new BasicNameValuePair("fdevice", mDeviceId));
                        nameValuePairsFinished.add(new BasicNameValuePair("ffinished", "true"));

                        try {
                            httpPostFinished.setEntity(new UrlEncodedFormEntity(nameValuePairsFinished));
                            ResponseHandler<String> handler = new BasicResponseHandler();
                            httpClient.execute(httpPostFinished, handler);
                        } catch (Exception ex) {
                            mErrorMessage = ex.getMessage();
                        }

                        result = true;
                    }
                    else {
                        // A text/json reply explains why no file was sent. result comes from it,
                        // and the error text from code and description.
                        byte[] bbuf = EntityUtils.toByteArray(httpEntity);
                        String responseBody = new String(bbuf, "UTF-8");

                        JSONTokener tokener = new JSONTokener(responseBody);
                        JSONObject jsonResponse = (JSONObject) tokener.nextValue();
                        result = jsonResponse.getBoolean("result");

                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }

                } else {
                    // The body is consumed as a string, and the user sees a connection error.
                    String responseBody = EntityUtils.toString(httpResponse.getEntity());
                    mErrorMessage = getString(R.string.error_internet_connection);
                }

            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_unknow);
                ex.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mDownloadBookTask = null;
            mProgress.dismiss();

            if (success) {
                // Success reloads the shelf, which also purges expired books, and shows it. After
                // 2000 ms it runs VerifyBookList again to offer the next missing certificate.
                carregarEstante();
                fragment = BibliotecaFragment.newInstance(mFundoEstante, mLivros);
                int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mVerifyBookList = new VerifyBookList();
                        mVerifyBookList.execute((Void) null);
                    }
                }, 2000);
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the percentage published from the copy loop.
            mProgress.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            mDownloadBookTask = null;
            mProgress.dismiss();
        }
    }

    /**
     * Fetches the titles available in the platform repository and shows them in a
     * RepositorioFragment. That fragment replaces the current one only when the reply is a
     * success, even if the list is empty.
     */
    public class LoadRepoListTask extends AsyncTask<Void, Void, Boolean> {
        private String mErrorMessage = "";
        private String mCard = "";
        /**
         * Filled on the background thread and handed to the fragment in onPostExecute on the main
         * thread.
         */
        ArrayList<Livro> mLivrosRepositorio = new ArrayList<Livro>();
        private final ProgressDialog mProgress;

        LoadRepoListTask() {
            mProgress = ProgressDialog.show(MainActivity.this, "", getString(R.string.please_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/titulosdisponiveis");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            nameValuePairs.add(new BasicNameValuePair("fmodel", Build.MANUFACTURER));
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = responseHandler.handleResponse(response);
                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();

                    result = jsonResponse.getBoolean("result");
                    if (result == true) {
                        JSONArray arr = jsonResponse.getJSONArray("titulos");
                        String id = "";
                        String titulo = "";
                        String certificado = "";
                        String base64 = "";
                        Bitmap capa;
                        byte[] decodedString;
                        Livro livro;

                        // Each entry needs id, titulo, certificado and capa strings. As in
                        // carregarEstante, capa loses its first 17 characters before Base64
                        // decoding. Repository books get an empty file name and no expiration
                        // date.
                        for (int i=0; i<arr.length(); i++){
                            id = arr.getJSONObject(i).getString("id");
                            titulo = arr.getJSONObject(i).getString("titulo");
                            certificado = arr.getJSONObject(i).getString("certificado");

                            base64 = arr.getJSONObject(i).getString("capa").substring(17);
                            decodedString = Base64.decode(base64, Base64.DEFAULT);
                            capa = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            livro = new Livro(id, titulo, capa, certificado, "", null );
                            mLivrosRepositorio.add(livro);
                        }

                    } else {
                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }
                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }
            } catch (ClientProtocolException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            mProgress.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mLoadRepoListTask = null;
            mProgress.dismiss();

            if (success) {
                fragment = RepositorioFragment.newInstance(mFundoEstante, mLivrosRepositorio);
                int drawableId = getResources().getIdentifier("fundo_estante_0"+mFundoEstante, "drawable", getPackageName());
                findViewById(R.id.content_background).setBackgroundResource(drawableId);
                getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            }
            else{
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            mLoadRepoListTask = null;
            mProgress.dismiss();
        }
    }

    /**
     * Fetches only the number of available titles for the settings dialog. It has no progress
     * dialog and writes straight into mAvaliableCloud.
     */
    public class VerifyBooksAvaliables extends AsyncTask<Void, Void, Boolean> {
        private String mErrorMessage = "";
        private String mCard = "";
        private int titulos = 0;

        VerifyBooksAvaliables() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            HttpPost httpPost = new HttpPost("https://www.library.example/plataforma/tablet/quantidadetitulosdisponiveis");
            HttpClient httpClient = new DefaultHttpClient();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

            String appVersion = "";
            try {
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception ex) {
            }
            // Unlike the other requests, this one sends no fmodel field.
            nameValuePairs.add(new BasicNameValuePair("fosversion", Build.VERSION.RELEASE));
            nameValuePairs.add(new BasicNameValuePair("fappversion", appVersion));
            nameValuePairs.add(new BasicNameValuePair("fuser", mEmail));
            nameValuePairs.add(new BasicNameValuePair("fdevice", mDeviceId));

            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseBody = responseHandler.handleResponse(response);
                    JSONTokener tokener = new JSONTokener(responseBody);
                    JSONObject jsonResponse = (JSONObject) tokener.nextValue();

                    result = jsonResponse.getBoolean("result");
                    if (result == true) {
                        titulos = jsonResponse.getInt("titulos");
                    } else {
                        int code = jsonResponse.getInt("code");
                        String description = jsonResponse.getString("description");
                        mErrorMessage = Utils.getErrorMessage(MainActivity.this, code, description);
                    }
                } else {
                    mErrorMessage = getString(R.string.error_server_unavalible);
                }
            } catch (ClientProtocolException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (IOException ex) {
                mErrorMessage = getString(R.string.error_internet_connection);
            } catch (JSONException ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            } catch (Exception ex) {
                mErrorMessage = getString(R.string.error_server_unavalible);
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The label shows the searching text while the request runs.
            mAvaliableCloud.setText(getString(R.string.txt_searching));
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mVerifyBooksAvaliables = null;
            // Success writes the count as text. Failure blanks the label and shows the error
            // dialog over the settings dialog.
            if (success) {
                mAvaliableCloud.setText("" + titulos);
            }
            else{
                mAvaliableCloud.setText("");
                Utils.showErrorMessage(MainActivity.this, mErrorMessage);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only clears the field, so the label keeps the searching text.
            mVerifyBooksAvaliables = null;
        }
    }
}
