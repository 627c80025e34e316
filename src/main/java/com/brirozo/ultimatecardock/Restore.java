/*
 * Restores the app's saved list of apps and its preferences from a remote server, using two HTTP
 * POSTs in a chain. The email and password fields start with values from the default shared
 * preferences. After the user confirms, startRestore checks the network, saves the credentials and
 * runs LoginTask. LoginTask's onPostExecute parses the reply, keeps the account number in userId
 * and, on success, starts RestoreTask. RestoreTask posts again with that id, replaces every row at
 * CarProvider.appsUri with the returned "db" array, writes the "pref" object into shared
 * preferences and then reports the outcome. Both tasks share the static response fields, so
 * RestoreTask only starts after LoginTask's onPostExecute has finished reading them.
 */
package com.brirozo.ultimatecardock;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.widget.TextView;

import com.brirozo.ultimatecardock.data.CarProvider;
import com.brirozo.ultimatecardock.util.Functions;
import com.brirozo.ultimatecardock.util.MessageDialog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Restore extends FragmentActivity {
    /**
     * Used only while RestoreTask reads its reply.
     */
    static InputStream responseStream;
    /**
     * These static fields are shared by both tasks and outlive any one instance of the activity:
     * doInBackground fills responseText, and onPostExecute parses it into jsonResponse and
     * resultCode.
     */
    static JSONObject jsonResponse;
    static String responseText = "",resultCode;
    /**
     * titlePrefix is the restore title plus a space and starts every dialog header; userEmail and
     * userPassword are captured in startRestore and read by both background tasks.
     */
    private String titlePrefix,userEmail,userPassword;
    private EditText emailField, passwordField;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    /**
     * Stays 0 until a login reply supplies "Account"; the restore request sends it as UserID.
     */
    private int userId = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restore);
        titlePrefix = getResources().getString(R.string.restoretitle) + " ";

        //hide soft keyboard on activity start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.pwd);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String POSPassword, POSEmail = prefs.getString("email", "");
        // getString throws ClassCastException when the value was stored under another type, so the
        // fallback reads the raw map and converts whatever is there to text; any further failure
        // leaves the field empty.
        try {
            POSPassword = prefs.getString("password", "");
        } catch (ClassCastException e) {
            try {
                POSPassword =String.valueOf(prefs.getAll().get("password"));
            } catch (Exception e1) {
                POSPassword = "";
            }
        }
        emailField.setText(POSEmail);
        passwordField.setText(POSPassword);
        // Keeps the default font while the transformation method masks the characters.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        Button btnBackup = (Button) findViewById(R.id.btnBackup);
        btnBackup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The restore only begins after the user confirms in showRestoreConfirm.
                showRestoreConfirm();
            }
        });
        ImageView returnIcon = (ImageView) findViewById(R.id.action_icon);
        returnIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Restore.this.onBackPressed();
            }
        });
    }

    private void showRestoreConfirm() {
        // Reuses the edit_label layout as a yes/no box, so its text field is hidden below.
        final Dialog dialog = new Dialog(this, R.style.MyDialog);
        View view = View.inflate(this, R.layout.edit_label, null);
        dialog.setContentView(view);
        TextView d_header = (TextView) view.findViewById(R.id.d_header);
        TextView d_message = (TextView) view.findViewById(R.id.d_message);
        EditText d_editText = (EditText) view.findViewById(R.id.label);
        d_editText.setVisibility(View.GONE);
        d_header.setText(getResources().getString(R.string.restoretitle));
        d_message.setText(getResources().getString(R.string.restoreconfirm));

        Button btnOK = (Button) view.findViewById(R.id.btnOK);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnOK.setTypeface(Functions.regularTypeface);
        btnCancel.setTypeface(Functions.regularTypeface);
        d_header.setTypeface(Functions.regularTypeface);
        d_message.setTypeface(Functions.regularTypeface);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startRestore runs before the dismiss and may show its own message dialog.
                startRestore();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Ignores its arguments and always posts to Functions.backupSettingsUrl; it runs the login
     * step and hands off to RestoreTask.
     */
    private class LoginTask extends AsyncTask<String, String, Void> {

        /**
         * Built when the task is constructed, which happens on the UI thread in startRestore.
         */
        private ProgressDialog progressDialog = new ProgressDialog(Restore.this);

        protected void onPreExecute() { //can use UI thread here
            progressDialog.setMessage(getResources().getString(R.string.checkinglogin));
            progressDialog.show();

        }
        @Override
        protected Void doInBackground(String... params) {
            // Cleared first, so a failed request leaves empty text; that fails to parse in
            // onPostExecute and ends up as "Error".
            responseText = "";
            try {
                //disable connection reuse for this request
                System.setProperty("http.keepAlive", "false");
                URL url = new URL(Functions.backupSettingsUrl);

                String urlParams = "Email="+ URLEncoder.encode(userEmail, "utf-8") + "&action=Login&Pwd=" + URLEncoder.encode(userPassword, "utf-8") + "&KEY=" + Functions.licenseHash ;
                byte[] postData = urlParams.getBytes( Charset.forName("UTF-8") );
                // Content-Length has to be the byte count of the UTF-8 body, not its character
                // count.
                int postDataLength = postData.length;

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                // Redirect replies are not followed.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                // HttpURLConnection throws on an HTTP error status here, which the catch below
                // handles; readLine drops line breaks, which does not affect the JSON.
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                responseText = sb.toString();
                conn.disconnect();

            } catch (Exception e) {
                // Network, encoding and HTTP failures are only logged, and onPostExecute then sees
                // an empty responseText.
                Log.d("Backup AsyncTask", "Exception in doinbackgroud - " + e);
            }
            return null;
        }

        /**
         * isDestroyed() exists only from API 17; on older versions the activity counts as alive
         * unless it is finishing.
         */
        public void onPostExecute(Void unused) {
            boolean isDestroyed;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                isDestroyed = isDestroyed();
            else
                isDestroyed = false;

            if (isFinishing()) isDestroyed = true;

                try {
                    // Dismissing a dialog that belongs to a destroyed activity can throw, so the
                    // call is guarded and any exception is ignored.
                    if (progressDialog != null && progressDialog.isShowing() && !isDestroyed) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ignored) {
                }

                try {
                    // getString turns an object value into its JSON text, so
                    // {"Result":{"Status":"OK","Account":42}} gives a resultCode that matches
                    // neither error case and moves on to the else branch.
                    jsonResponse = new JSONObject(responseText);
                    resultCode = jsonResponse.getString("Result");
                } catch (JSONException e) {
                    Log.d("Backup AsyncTask", "Exception in jsonobject - " + e);
                    resultCode = "Error"; // no answer is shown as a failed login
                }
                // "Error" covers both an error reported by the server and a reply that could not
                // be read.
                if (resultCode.equals("Error")) {
                    if (!isDestroyed)
                        MessageDialog
                                .newInstance(titlePrefix+getResources().getString(R.string.error), getResources().getString(R.string.e_loginerror), false)
                                .show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
                } else if(resultCode.equals("Error - Invalid KEY") ){
                    // For an invalid key, the server's own Result text is shown as the message.
                    if (!isDestroyed)
                        MessageDialog
                                .newInstance(titlePrefix+getResources().getString(R.string.error), resultCode, false)
                                .show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
                }else {
                    JSONObject resultObject;
                    try {
                        // If Result is a plain string other than the two handled above, this
                        // throws and the method returns without showing any message.
                        resultObject = jsonResponse.getJSONObject("Result");
                    } catch (JSONException e) {
                        Log.d("Backup AsyncTask", "Exception in getjson result - " + e);
                        return;
                    }
                    String loginStatus;
                    int tempId;
                    try {
                        loginStatus = resultObject.getString("Status");
                        // getInt also accepts a numeric string, so "42" gives 42; if either field
                        // is missing, the method returns with no message.
                        tempId = resultObject.getInt("Account");
                    } catch (JSONException e1) {
                        Log.d("Backup AsyncTask", "Exception in status - " + e1);
                        return;
                    }
                    // userId is changed only after both fields have parsed.
                    userId = tempId;

                    // Both statuses continue to the restore; any other status text goes straight
                    // into the error dialog. The new task is started from onPostExecute, which
                    // runs on the UI thread.
                    if (loginStatus.equals("OK") || loginStatus.equals("New Account")) {
                        new RestoreTask().execute(Functions.backupSettingsUrl);
                    }else{
                        if (!isDestroyed)
                            MessageDialog
                                    .newInstance(titlePrefix+getResources().getString(R.string.error), loginStatus, false)
                                    .show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
                    }
                }//else
        }//onpostex
    }//class

    /**
     * Second step: sends the account id from the login, then writes the returned rows and
     * preferences on this background thread.
     */
    private class RestoreTask extends AsyncTask<String, String, Void> {

        private ProgressDialog progressDialog = new ProgressDialog(Restore.this);

        protected void onPreExecute() { //can use UI thread here
            progressDialog.setMessage(getResources().getString(R.string.restoring));
            progressDialog.show();
        }
        @Override
        protected Void doInBackground(String... params) {
            // Set in advance to the localized error string, so any failure before Result is read
            // shows that text in onPostExecute.
            resultCode = getResources().getString(R.string.error);
            try {
                //disable connection reuse for this request
                System.setProperty("http.keepAlive", "false");
                URL url = new URL(Functions.backupSettingsUrl);

                String urlParams = "Email="+ URLEncoder.encode(userEmail, "utf-8") + "&action=Restore&Pwd=" + URLEncoder.encode(userPassword, "utf-8") + "&KEY=" + Functions.licenseHash ;
                urlParams += "&UserID=" + String.valueOf(userId);
                byte[] postData = urlParams.getBytes( Charset.forName("UTF-8") );
                int postDataLength = postData.length;

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("charset", "utf-8");
                conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                conn.setUseCaches(false);

                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.write(postData);
                wr.flush();
                wr.close();
                responseStream = conn.getInputStream();
                try {
                    // Lines are joined again with "\n".
                    BufferedReader br = new BufferedReader(new InputStreamReader(responseStream, "UTF-8"), 8); //8 = buffer size
                    StringBuilder sb = new StringBuilder();

                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    responseStream.close();
                    responseText = sb.toString();

                    try {
                        jsonResponse = new JSONObject(responseText);
                    } catch (JSONException e) {
                        Log.d("Backup AsyncTask", "Exception in jsonobject - " + e);
                        // Returns with resultCode still holding the localized error string.
                        return null;
                    }
                    // A missing Result throws JSONException, which the catch below handles;
                    // resultCode then keeps the error string.
                    resultCode = jsonResponse.getString("Result");
                    if (resultCode.equals("OK")) {
                        String applistId, pos, page;
                        String applabel, actname, packagename,  icon, extra;
                        byte [] imageAsBytes;
                        // Every existing row is deleted first, so the restore replaces the list
                        // instead of merging with it; an exception in the loop stops it with only
                        // the earlier rows inserted.
                        getContentResolver().delete(CarProvider.appsUri, null, null);//get rid of existing items first

                        JSONArray jsonObjects = jsonResponse.getJSONArray("db");
                        for(int i = 0; i < jsonObjects.length(); i++) {
                            // Each row must have "_id"; the other columns are only added when
                            // present, so the provider's defaults cover any that are missing.
                            JSONObject dbRow = jsonObjects.getJSONObject(i);
                            ContentValues values = new ContentValues();

                            //get rows, and insert
                            applistId = dbRow.getString("_id");
                            values.put("_id", applistId);

                            if (dbRow.has("applabel")) {
                                applabel = dbRow.getString("applabel");
                                values.put("applabel", applabel);
                            }
                            if (dbRow.has("actname")) {
                                actname = dbRow.getString("actname");
                                values.put("actname", actname);
                            }
                            if (dbRow.has("packagename")) {
                                packagename = dbRow.getString("packagename");
                                values.put("packagename", packagename);
                            }
                            if (dbRow.has("page")) {
                                page = dbRow.getString("page");
                                values.put("page", page);
                            }
                            if (dbRow.has("pos")) {
                                pos = dbRow.getString("pos");
                                values.put("pos", pos);
                            }
                            if (dbRow.has("extra")) {
                                extra = dbRow.getString("extra");
                                values.put("extra", extra);
                            }
                            if (dbRow.has("icon")) {
                                icon = dbRow.getString("icon");
                                // Turns the escaped sequence backslash-slash back into a plain
                                // slash, so "ab\/cd" becomes "ab/cd" before Base64 decoding, since
                                // '/' is part of the Base64 alphabet.
                                icon = icon.replaceAll("\\\\/", "/");

                                // An empty icon string leaves the icon column unset.
                                if (!icon.equals("")) {
                                    imageAsBytes = Base64.decode(icon, Base64.DEFAULT);
                                    values.put("icon", imageAsBytes);
                                }
                            }
                            getContentResolver().insert(CarProvider.appsUri, values);
                        }//JSONObjects loop
                        //Preferences
                        JSONArray jsonPrefObjects = jsonResponse.getJSONArray("pref");
                        // Preferences are applied only when exactly one row comes back; zero rows
                        // or several rows are skipped.
                        if(jsonPrefObjects.length() == 1) {//prefs json comes in one row.
                            prefsEditor = prefs.edit();
                            final JSONObject dbPrefRow = jsonPrefObjects.getJSONObject(0);
                            Iterator<String> iter = dbPrefRow.keys();
                            while (iter.hasNext()) {
                                String prefKey = iter.next();
                                try {
                                    // Every value is first turned into text, so a single set of
                                    // rules decides the stored type.
                                    String prefValue = dbPrefRow.get(prefKey).toString();
                                    // Picks the stored type: "w_temp" is always kept as a string;
                                    // otherwise numeric text like "12" becomes int 12,
                                    // "weatherTime" becomes a long, "true" or "false" becomes a
                                    // boolean, and anything else stays a string.
                                    if(!prefKey.equals("w_temp") &&  Functions.isNumeric(prefValue)) {
                                        if(prefKey.equals("weatherTime")) { //this is a long
                                            prefsEditor.putLong(prefKey, Long.valueOf(prefValue));
                                        }else//other numeric values are stored as ints
                                            prefsEditor.putInt(prefKey, Integer.valueOf(prefValue));
                                    } else if(prefValue.equals("true") || prefValue.equals("false")) {
                                        prefsEditor.putBoolean(prefKey, Boolean.valueOf(prefValue));
                                    }else
                                        prefsEditor.putString(prefKey, prefValue);
                                } catch (JSONException e) {
                                    Log.e("RESTORE", "Error restoring shared prefs. " + e);
                                }
                            }//while iter

                            // Written in one apply after all keys are set; the restored types
                            // replace the earlier ones, which is why onCreate guards its read of
                            // the password against ClassCastException.
                            prefsEditor.apply();
                        }


                    }
                } catch (Exception e) {
                    // Logs read, JSON and provider failures; onPostExecute reports whatever
                    // resultCode holds at that point.
                    Log.d("Backup AsyncTask2", "Exception in BufferedReader - " + e);
                }

            }catch(Exception e) {
                // Catches failures from the URL, the connection and the request write.
                e.printStackTrace();
            }
            return null;
        }//

        /**
         * Uses the same guards for a destroyed or finishing activity as LoginTask.
         */
        public void onPostExecute(Void unused) {
            boolean isDestroyed;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                isDestroyed = isDestroyed();
            else
                isDestroyed = false;

            if (isFinishing()) isDestroyed = true;

            try {
                if (progressDialog != null && progressDialog.isShowing() && !isDestroyed) {
                    progressDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
            // Any resultCode other than "OK" is shown as the message, either the localized error
            // string or the server's Result text.
            if (!isDestroyed && !resultCode.equals("OK")) {
                MessageDialog
                        .newInstance(titlePrefix + getResources().getString(R.string.error), resultCode, false)
                        .show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
            } else if (!isDestroyed) {
                MessageDialog
                        .newInstance(titlePrefix, getResources().getString(R.string.restoredone), false)
                        .show(getSupportFragmentManager(), getResources().getString(R.string.e_oops));
            }
            // Set on every completion, whether the restore worked or not and whether the activity
            // is still alive.
            Functions.pagesChanged = true;
        }//onpostex
    }//class

    /**
     * Only the CONNECTED state counts, so a network that is still connecting is treated as
     * unavailable.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager conman = (ConnectivityManager) Restore.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (conman != null)
            activeNetwork =  conman.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.getState() != null
                && activeNetwork.getState().equals(NetworkInfo.State.CONNECTED);
    }

    private void startRestore() {
        // Checks connectivity first, so no credentials are saved and no task starts while offline.
        if (!isNetworkAvailable()) {
            final DialogFragment notification = MessageDialog
                    .newInstance(titlePrefix + Restore.this.getResources().getString(R.string.e_oops),
                            Restore.this.getResources().getString(R.string.say_nointernet), false);
            if (!isFinishing())
                notification.show(getSupportFragmentManager(), Restore.this.getResources().getString(R.string.e_oops));
            return; //exit
        }
        userEmail = emailField.getText().toString();
        userPassword = passwordField.getText().toString();
        // Both fields must be non-empty; they are saved before the login so the screen opens
        // filled in next time.
        if (!userEmail.equals("") && !userPassword.equals("")) { //we have an email and pwd
            prefsEditor = prefs.edit();
            prefsEditor.putString("email", emailField.getText().toString());
            prefsEditor.putString("password", passwordField.getText().toString());
            prefsEditor.apply();

            LoginTask loginTask = new LoginTask();

            // LoginTask ignores this argument and reads the URL itself.
            loginTask.execute(Functions.backupSettingsUrl);
        } else {//no email or pwd!
            final DialogFragment notification = MessageDialog
                    .newInstance(titlePrefix + Restore.this.getResources().getString(R.string.e_oops),
                            Restore.this.getResources().getString(R.string.e_noemailorpwd), false);
            if (!isFinishing())
                notification.show(getSupportFragmentManager(), Restore.this.getResources().getString(R.string.e_oops));
            return; //exit
        }
    }

}//end class
