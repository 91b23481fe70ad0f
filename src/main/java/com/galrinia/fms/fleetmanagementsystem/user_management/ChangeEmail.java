/*
 * Runs a three-step email change for a user account using HTTPS form posts. Pressing the code
 * button posts the login name to the salt endpoint, and getSaltAsyncTask splits the reply into a
 * salt and a user id. It then hashes the typed password with that salt, keeps the user id and hash
 * in activity fields, and chains sendCodeRequestAsyncTask to request a code. Pressing the change
 * button posts the login name, the stored id and hash, the entered code and the new address
 * through resetEmailAsyncTask. Each request carries an MD5 check value built from a fixed salt and
 * its fields, and each task reports its outcome in a dialog.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ChangeEmail extends AppCompatActivity {

    /**
     * Endpoint that answers a login name with a salt and user id; its reply is parsed by
     * getSaltAsyncTask.onPostExecute.
     */
    private static String HTTP_URL_GET_SALT = "https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_salt.php";
    /**
     * Fixed value mixed into every valsh check digest, placed before, between and after the hashed
     * fields.
     */
    private static String SALT = "YOUR_SALT_HERE";
    /**
     * Endpoint posted to by sendCodeRequestAsyncTask once the salt reply has been turned into a
     * password hash.
     */
    private static String URL_GET_CODE_FOR_EMAIL_CHANGE = "https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_code_for_email_change.php";
    /**
     * Endpoint posted to by resetEmailAsyncTask with the code and the new address.
     */
    private static String URL_CHANGE_EMAIL = "https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/change_email.php";

    Button _btn_request_code;
    Button _btn_change_email;
    EditText _et_unem;
    EditText _et_passw_login;
    EditText _et_code;
    EditText _et_email_one;
    EditText _et_email_two;

    /**
     * Assigned only by a successful salt reply in getSaltAsyncTask. Until then both are empty
     * strings, so a change request sent before any code request posts empty uid and pwd and hashes
     * those into valsh.
     */
    private String _user_id = "";
    private String _pass_hash = "";

    /**
     * Same object as this Activity; the inner tasks cast it back to Activity to read the intent,
     * check isFinishing and call finish.
     */
    private Context _context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else because each task builds its ProgressDialog field from it when
        // the task is constructed.
        _context = this;
        setContentView(R.layout.change_email);
        // Views can only be found after setContentView, and SetListeners dereferences them, so
        // this call must sit between the two.
        InitializeAll();
        SetListeners();
    }

    private void InitializeAll(){
        _et_unem = (EditText)findViewById(R.id.editTextChangeEmailEmail);
        _et_passw_login = (EditText)findViewById(R.id.editTextChangeEmailCurrentPassw);
        _et_code = (EditText)findViewById(R.id.editTextChangeEmailCode);
        _et_email_one = (EditText)findViewById(R.id.editTextChangeEmailNewEmailOne);
        _et_email_two = (EditText)findViewById(R.id.editTextChangeEmailNewEmailTwo);
        _btn_request_code = (Button)findViewById(R.id.buttonChangeEmailGetcode);
        _btn_change_email = (Button)findViewById(R.id.buttonChangeEmailReset);
    }

    private void SetListeners(){
        _btn_request_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the chain of salt lookup followed by code request; only the login name
                // and password fields are read here.
                sendCodeRequest(_et_unem.getText().toString(), _et_passw_login.getText().toString());
            }
        });

        _btn_change_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Relies on _user_id and _pass_hash left by an earlier successful code request;
                // the second email field is not sent, only compared in SetActivations.
                changeEmail(_et_unem.getText().toString(), _et_code.getText().toString(), _et_email_one.getText().toString());
            }
        });

        // This watcher and the two below re-run SetActivations after every edit, so the change
        // button follows the code and both email fields.
        _et_email_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SetActivations();
            }
        });

        _et_email_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SetActivations();
            }
        });

        _et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                SetActivations();
            }
        });
    }

    // URL-encodes a form value so that characters like '&', '=' or '+' cannot alter the request
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback, which would
            // send the value unencoded, is not expected to run.
            return value;
        }
    }

    private void sendCodeRequest(String unem, String password) {
        // The salt lookup needs only the login name; the password stays on the device and is
        // handed to the task to be hashed once the salt arrives.
        String data_values = "unem=" + encode(unem);
        getSaltAsyncTask sendPostReqAsyncTask = new getSaltAsyncTask(data_values, ((Activity)_context).getIntent(), unem, password);
        sendPostReqAsyncTask.execute(HTTP_URL_GET_SALT);
    }

    private void changeEmail(String unem, String code, String email_new) {
        // Digest over SALT, login name, SALT, stored user id, stored password hash, SALT, code,
        // new email and SALT, joined from the raw values before URL encoding; changing the order
        // or any field changes the digest.
        String valsh = StringEditor.md5(SALT + unem + SALT + _user_id + _pass_hash + SALT + code + email_new + SALT);
        String data_values = "unem=" + encode(unem) + "&uid=" + encode(_user_id) + "&pwd=" + encode(_pass_hash) + "&code=" + encode(code) + "&nem=" + encode(email_new) +"&valsh=" + valsh;
        resetEmailAsyncTask changeEmailTask = new resetEmailAsyncTask(data_values, ((Activity)_context).getIntent());
        changeEmailTask.execute(URL_CHANGE_EMAIL);
    }

    private void SetActivations() {
        Boolean active = !_et_code.getText().toString().equalsIgnoreCase("");
        active = active & !_et_email_one.getText().toString().equalsIgnoreCase("");
        active = active & !_et_email_two.getText().toString().equalsIgnoreCase("");
        // The non-short-circuit & evaluates every check; the result matches && because none of the
        // checks has side effects.
        active = active & _et_email_one.getText().toString().equalsIgnoreCase(_et_email_two.getText().toString());
        _btn_change_email.setEnabled(active);
    }

    /**
     * Posts the login name. On a salt reply it derives the password hash, stores it with the user
     * id in the activity and starts the code request; any other reply ends in a dialog. Keeps the
     * typed password only for that derivation.
     */
    public class getSaltAsyncTask extends AsyncTask<String, Integer, String> {
        private String data_values;
        /**
         * Accumulates the reply text; it stays empty or partial if the request fails.
         */
        private String Content = "";
        /**
         * Non-null only after doInBackground has caught an exception; onPostExecute chooses its
         * error branch from it.
         */
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;
        private String _unem = "";
        private String _passw = "";

        public getSaltAsyncTask(String data_values, Intent intent, String unem, String password) {
            this.data_values = data_values;
            this.intent = intent;
            this._unem = unem;
            this._passw = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                // Only the first URL argument passed to execute is used.
                String url = strings[0];
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setDoOutput(true);
                // Limits only connection setup to 30 seconds; no read timeout is set here.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(data_values);
                out.close();
                urlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                // Lines are joined without separators, so a reply of "true" followed by a newline
                // becomes exactly "true", and a salt reply split across lines is rejoined before
                // parsing.
                while ((line = in.readLine()) != null) {
                    this.Content = this.Content + line;
                }
                in.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                this.Error = e.getMessage();
                // cancel(true) makes AsyncTask deliver the result to onCancelled instead of
                // onPostExecute; onCancelled forwards it so that a dialog still appears.
                this.cancel(true);
                preDialog.dismiss();
            }
            // Returned on both paths; after a failure it holds whatever was read before the
            // exception, often nothing.
            return this.Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Cancellation here comes only from the catch block in doInBackground, so this routes
            // failed runs into the same dialog logic.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips all UI work when the Activity is finishing or being recreated, so no dialog is
            // attached to a window that is going away; in that case the chained code request is
            // not started either.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            // Used as a plain message box with one OK button; it shows no progress.
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null){
                // Checked first, so any reply containing "false" is treated as an inactive account
                // even if it also has a colon at index 32. The text shown is the reply with every
                // "false" removed; for example, "false3" yields "3".
                if (result.contains("false")){
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_account_not_activated), result.replace("false","")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else if (result.indexOf(":") == 32){
                    // response has the form "<32-character salt>:<user id>"
                    afterDialog.dismiss();
                    // For a reply of 32 characters followed by ":17", indexOf(":") is 32, so salt
                    // is characters 0 to 31 and user_id is "17". A reply without a colon gives -1
                    // and falls to the else branch.
                    String salt = result.substring(0, result.indexOf(":"));
                    String user_id = result.substring(result.indexOf(":")+1, result.length());
                    // Stored-hash format is the MD5 of password plus salt, followed by ":" and the
                    // salt itself.
                    String pass_hash = StringEditor.md5(_passw + salt) + ":" + salt;
                    String valsh = StringEditor.md5(SALT + _unem + SALT + pass_hash);
                    String data_values = "pwd=" + encode(pass_hash) + "&uid=" + encode(user_id) + "&unem=" + encode(_unem) + "&valsh=" + valsh;
                    // Saved for changeEmail, which reuses both in its post and its digest; a later
                    // salt reply overwrites them.
                    _user_id = user_id;
                    _pass_hash = pass_hash;
                    // Started from onPostExecute on the UI thread, where AsyncTask requires
                    // execute to be called.
                    sendCodeRequestAsyncTask sendCodeTask = new sendCodeRequestAsyncTask(data_values, ((Activity)_context).getIntent());
                    sendCodeTask.execute(URL_GET_CODE_FOR_EMAIL_CHANGE);
                } else {
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), result.replace("false","")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else {
                // On the exception path the message argument is filled from the reply text read so
                // far, with "false" removed.
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), result.replace("false","")));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

    /**
     * Posts hash, user id, login name and check digest to the code endpoint. Its transport, error
     * capture and cancellation routing match getSaltAsyncTask; only the reply handling differs.
     */
    public class sendCodeRequestAsyncTask extends AsyncTask<String, Integer, String> {
        private String data_values;
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;

        public sendCodeRequestAsyncTask(String data_values, Intent intent) {
            this.data_values = data_values;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                String url = strings[0];
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(data_values);
                out.close();
                urlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    this.Content = this.Content + line;
                }
                in.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                this.Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return this.Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if(Error == null){
                // Success requires a reply of exactly "true" after lines are joined; anything
                // else, such as "TRUE" or "true" with a trailing space, goes to the failure
                // dialog.
                if (result.equals("true")){
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_sent_code));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.message_failed_sent_code), result.replace("false","")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else {
                // On the exception path the caught exception's message fills the failure text
                // instead of the reply.
                afterDialog.setMessage(String.format(getResources().getString(R.string.message_failed_sent_code), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

    /**
     * Posts the change request built by changeEmail, using the same transport, error capture and
     * cancellation routing as the other two tasks.
     */
    public class resetEmailAsyncTask extends AsyncTask<String, Integer, String>{
        private String data_values;
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;

        public resetEmailAsyncTask(String data_values, Intent intent) {
            this.data_values = data_values;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try{
                String url = strings[0];
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setConnectTimeout(30000);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
                out.print(data_values);
                out.close();
                urlConnection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                while ((line = in.readLine()) != null) {
                    this.Content = this.Content + line;
                }
                in.close();
                urlConnection.disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                this.Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return this.Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if(Error == null){
                // Uses the same rule as the code request: only a joined reply of exactly "true"
                // counts as success.
                if (result.equals("true")){
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_change_email));
                    // On success, pressing OK finishes the Activity before dismissing the dialog,
                    // which closes this screen.
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity)_context).finish();
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    // The failure text receives the server reply with every "false" removed.
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.message_failed_change_email), result.replace("false","")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else {
                // On the exception path the caught exception's message is reported instead of the
                // reply.
                afterDialog.setMessage(String.format(getResources().getString(R.string.message_failed_change_email), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }
}
