/*
 * Backs up the app's tile table and its settings to a remote server, after a login check. A click
 * on the backup button checks connectivity and that both fields are filled, saves the email and
 * password to the default shared preferences, then runs LoginTask. LoginTask's onPostExecute
 * starts BackupTask only when the reply's Status is OK or New Account. The two tasks share the
 * activity's email, password, accountId, response, responseBody and result fields; LoginTask sets
 * accountId from the reply's Account, and BackupTask posts it as UserID. Outcomes appear in a
 * MessageDialog, shown only while the activity is neither finishing nor destroyed.
 */
package com.brirozo.ultimatecardock;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backup extends FragmentActivity {
    /**
     * Account number from the last parsed login reply. It stays 0 until LoginTask reads an Account
     * value, and it is sent as UserID in the backup post.
     */
    private int accountId = 0;
    private EditText emailInput;
    private String email;

    private SharedPreferences preferences;
    private EditText passwordInput;
    private String password;
    private String title;
    /**
     * Parsed JSON reply, written by whichever task parsed a reply last.
     */
    private JSONObject response = null;
    /**
     * Raw text of the last HTTP reply; each task builds it by joining the lines it reads.
     */
    private String responseBody = "";

    /**
     * Result string that each task's onPostExecute branches on; BackupTask sets it to an empty
     * string on any failure.
     */
    private String result;

    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup);
        // The trailing space lets error dialogs append a label, such as the error string, straight
        // after the title.
        title = getString(R.string.backuptitle) + " ";

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emailInput = ((EditText) findViewById(R.id.email));
        passwordInput = ((EditText) findViewById(R.id.pwd));

        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Both values fall back to an empty string when nothing has been saved yet.
        String emailValue = this.preferences.getString("email", "");
        String passwordValue;
        try {
            passwordValue = this.preferences.getString("password", "");
        } catch (ClassCastException e) {
            try {
                passwordValue = String.valueOf(this.preferences.getInt(
                        "password", 0));
            } catch (Exception e1) {
                passwordValue = "";
            }
        }
        emailInput.setText(emailValue);
        passwordInput.setText(passwordValue);
        // The default typeface plus a password transformation shows the text masked but in the
        // normal font.
        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput
                .setTransformationMethod(new PasswordTransformationMethod());

        Button btnBackup = (Button) findViewById(R.id.btnBackup);

        // Backup button click event: checks the login before backing up
        btnBackup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // check internet connection
                if (!isNetworkAvailable()) {
                    // No request is made while offline; the user sees a no-internet message
                    // instead.
                    DialogFragment newFragment = MessageDialog.newInstance(title
                            + getString(R.string.e_oops), getString(R.string.say_nointernet), false);

                    // check if Activity is finishing to prevent exception
                    if (!isFinishing()) newFragment.show(getSupportFragmentManager(),
                            getString(R.string.e_oops));
                    return;
                }
                email = emailInput.getText().toString();
                password = passwordInput.getText().toString();

                // Both fields are required, and an empty one only shows a dialog. Credentials are
                // saved only after this check, and before the login request, so they are
                // remembered even if the server then rejects them.
                if (email.equals("") || password.equals("")) {
                    DialogFragment newFragment = MessageDialog.newInstance(title
                            + getString(R.string.e_oops), getString(R.string.e_noemailorpwd), false);
                    if (!isFinishing()) newFragment.show(getSupportFragmentManager(), getString(R.string.e_oops));
                } else {
                    editor = preferences.edit();
                    editor.putString("email", emailInput.getText().toString());
                    editor.putString("password", passwordInput.getText().toString());
                    editor.apply();
                    // The URL argument is not read by the task; doInBackground builds its own URL
                    // from Functions.backupSettingsUrl.
                    new Backup.LoginTask().execute(Functions.backupSettingsUrl);
                }
            }
        });

        // The action-bar icon closes this screen.
        ImageView icon = (ImageView) findViewById(R.id.action_icon);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Returns true only when an active network exists and its state is CONNECTED. A missing
     * connectivity service, a missing network info or a null state all count as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager;
        NetworkInfo activeNetworkInfo = null;
        connectivityManager = (ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.getState() != null && activeNetworkInfo.getState().equals(NetworkInfo.State.CONNECTED);
    }

    /**
     * Second step, started only by LoginTask after an accepted login. It gathers the apps table
     * and every shared preference into JSON, posts them with action=Backup, and reports either a
     * done message or a login error.
     */
    private class BackupTask extends AsyncTask<String, Void, Void> {
        private ProgressDialog progressDialog = new ProgressDialog(
                Backup.this);

        @Override
        protected void onPreExecute() {
            String backingupMessage = getResources().getString(
                    R.string.backingup);
            this.progressDialog.setMessage(backingupMessage);
            // Failures while showing the dialog are ignored, so the backup still runs without a
            // visible progress dialog.
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected Void doInBackground(String... s) {
            JSONArray tileRows = new JSONArray();
            String[] projection = new String[]{"*"};
            // Queries every column of the apps table, but only the first eight columns are read
            // below.
            Cursor cursor = getContentResolver().query(CarProvider.appsUri, projection, null, null, null);
            if (cursor != null) {
                boolean hasData = cursor.moveToFirst();
                while (hasData) {
                    JSONObject row = new JSONObject();
                    byte[] icon;
                    try {
                        // Reads columns by index: 0 to 6 as URL-encoded strings and 7 as a blob
                        // icon, with null values becoming empty strings. An icon of bytes {1,2,3}
                        // becomes Base64 AQID; Base64 output containing + / or = is URL-encoded,
                        // for example to %2B, %2F or %3D.
                        for (int i = 0; i < 8; i++) {
                            String column = "";
                            if (i == 7) {
                                column = "";
                                icon = cursor.getBlob(i);
                                if (icon != null) {
                                    column = URLEncoder.encode(
                                            Base64.encodeToString(icon,
                                                    Base64.NO_WRAP), "utf-8");
                                }
                                // A null icon is stored under its column name as an empty string,
                                // so every row carries the same keys.
                                row.put(cursor.getColumnName(i), column);
                            } else {
                                column = cursor.getString(i);
                                if (column == null) column = "";
                                row.put(
                                        cursor.getColumnName(i),
                                        URLEncoder.encode(column, "utf-8"));
                            }
                        }
                        tileRows.put(row);
                    } catch (Exception ex) {
                        Log.e("UCD", "db backup error: " + ex);
                    }
                    hasData = cursor.moveToNext();
                }
                cursor.close();
            }

            // Every preference value is sent as its toString text, so ints and booleans become
            // strings such as "5" or "true"; the saved email and password are among them.
            Map<String, ?> allEntries = preferences.getAll();
            JSONObject prefsJson = new JSONObject();

            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                try {
                    prefsJson.put(entry.getKey(), entry.getValue().toString());
                } catch (JSONException e) {
                    Log.e("JSON error", "shared pref json:" + e);
                }
            }
            // This local array hides the preferences field from here on. It wraps the single prefs
            // object, so prefs is sent as [{...}].
            JSONArray preferences = new JSONArray();
            preferences.put(prefsJson);

            try {
                // Turns off HTTP keep-alive for the whole process, so each request opens a fresh
                // connection.
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(Functions.backupSettingsUrl);

                // URL-encodes the email, password and prefs here; db is appended as JSON text
                // whose string values were encoded when the rows were built.
                String urlParameters = "Email=" + URLEncoder.encode(email, "utf-8") + "&action=Backup"
                        + "&Pwd=" + URLEncoder.encode(password, "utf-8") + "&KEY=" + Functions.licenseHash;
                urlParameters += "&UserID=" + accountId;
                urlParameters += "&prefs=" + URLEncoder.encode(preferences.toString(), "utf-8");
                urlParameters += "&db=" + tileRows.toString();
                // Content-Length is the UTF-8 byte count, not the character count, so non-ASCII
                // text is measured correctly.
                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                // Redirects are not followed, so a redirect reply is read as it stands.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length",
                        Integer.toString(postDataLength));
                connection.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();

                // Reply lines are joined without separators before being parsed as one JSON
                // object.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                responseBody = response.toString();
                connection.disconnect();
                try {
                    Backup.this.response = new JSONObject(responseBody);
                } catch (JSONException e) {
                    Log.d("UCD", "Exception in jsonobject - " + e);
                }

                // A missing Result key or any I/O or parse error ends in the catch below, which
                // leaves result empty; onPostExecute then shows it as a login error.
                result = Backup.this.response.getString("Result");

            } catch (Exception e) {
                Log.d("UCD", "Exception - " + e);
                result = "";
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {

            // isDestroyed exists only from API 17, so the version check keeps it from being called
            // on older devices.
            boolean activityIsDestroyed = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
            boolean activityIsFinishing = isFinishing();
            boolean activityNotVisible = activityIsDestroyed || activityIsFinishing;

            try {
                if (progressDialog != null && progressDialog.isShowing() && !activityNotVisible) {
                    progressDialog.dismiss();
                }
            } catch (Exception e){}

            // Success dialog by default, replaced with a login-error dialog for any result other
            // than OK, including the empty result from a failure.
            DialogFragment newFragment = MessageDialog.newInstance(
                    title,
                    getResources().getString(R.string.backupdone), false);
            if (!result.equals("OK")) {
                newFragment = MessageDialog
                        .newInstance(title
                                        + getResources().getString(
                                        R.string.error),
                                getResources().getString(
                                        R.string.e_loginerror), false);
            }
            if (!activityNotVisible) newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
        }
    }

    /**
     * First step: posts action=Login with the credentials and key. It then either reports an error
     * or, on an accepted status, stores the account number and starts BackupTask.
     */
    private class LoginTask extends AsyncTask<String, Void, Void> {

        private ProgressDialog progressDialog = new ProgressDialog(
                Backup.this);

        @Override
        protected void onPreExecute() {
            String checkingLogin = getResources().getString(
                    R.string.checkinglogin);
            this.progressDialog.setMessage(checkingLogin);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... s) {

            // Cleared first, so a failed request leaves an empty body. That body fails to parse
            // below and is shown as a login error.
            responseBody = "";
            try {
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(Functions.backupSettingsUrl);

                String urlParameters = "Email=" + URLEncoder.encode(email, "utf-8") + "&action=Login"
                        + "&Pwd=" + URLEncoder.encode(password, "utf-8") + "&KEY=" + Functions.licenseHash;
                byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
                int postDataLength = postData.length;

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setUseCaches(false);
                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(
                                connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                responseBody = response.toString();
                connection.disconnect();

            } catch (Exception e) {
                Log.d("Backup AsyncTask",
                        "Exception in doinbackgroud - " + e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void t) {

            // Computed after the network call, so it reflects whether the activity was closed
            // while the request ran.
            boolean activityIsDestroyed = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed();
            boolean activityIsFinishing = isFinishing();
            boolean activityNotVisible = activityIsDestroyed || activityIsFinishing;

            if (this.progressDialog != null && this.progressDialog.isShowing() && !activityNotVisible) {
                try {
                    this.progressDialog.dismiss();
                } catch (Exception e) {}
            }

            // parse json response
            try {
                response = new JSONObject(responseBody);
                result = response.getString("Result");
            } catch (JSONException e) {
                Log.d("Backup AsyncTask", "Exception in jsonobject - " + e);
                result = "Error"; // no answer is shown as a failed login
            }

            // An error reply has a plain string in Result, while success has an object. getString
            // on an object returns its JSON text, which matches neither error string, so a success
            // reply goes on to getJSONObject below.
            if (result.equals("Error")) {
                DialogFragment newFragment = MessageDialog.newInstance(
                        title + getResources().getString(R.string.error),
                        getResources().getString(R.string.e_loginerror), false);
                if (!activityNotVisible) newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
                return;
            }

            // The server's key-error text is shown to the user unchanged.
            if (result.equals("Error - Invalid KEY")) {
                DialogFragment newFragment = MessageDialog.newInstance(
                        title + getResources().getString(R.string.error),
                        result, false);
                if (!activityNotVisible) newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
                return;
            }

            JSONObject resultObj;
            try {
                // For {"Result":{"Status":"OK","Account":12}} this yields Status OK and accountId
                // 12, and BackupTask starts. A Result that is neither an object nor a known error
                // string ends the task with no dialog.
                resultObj = response.getJSONObject("Result");
            } catch (JSONException e) {
                Log.d("Backup AsyncTask", "Exception in getjson result - " + e);
                return;
            }

            String status;
            int accountNum;
            try {
                status = resultObj.getString("Status");
                accountNum = resultObj.getInt("Account");
            } catch (JSONException e) {
                Log.d("Backup AsyncTask", "Exception in status - " + e);
                return;
            }

            // Set before the status check, so a rejected status still updates accountId.
            accountId = accountNum;

            // Any status other than OK or New Account is shown verbatim as the error message.
            if (!status.equals("OK") && !status.equals("New Account")) {
                DialogFragment newFragment = MessageDialog.newInstance(
                        title + getResources().getString(R.string.error), status, false);
                if (!activityNotVisible) newFragment.show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
            } else {
                new Backup.BackupTask().execute(Functions.backupSettingsUrl);
            }
        }
    }
}
