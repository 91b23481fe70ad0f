/*
 * Lets a user who forgot their password request a reset code and then set a new password, by
 * sending form-encoded HTTP POSTs to three server scripts. The request-code button starts one
 * background task. That task posts the username or email together with a hash of it, then shows
 * the plain-text reply in a dialog. The reset button starts a chain: the salt task fetches a salt
 * and user id for the account, hashes the new password with that salt, and then launches the reset
 * task, whose success dialog closes the screen. All three tasks are inner classes that share the
 * activity through _context and the constant SALT, while text watchers keep the reset button
 * enabled only while the form is complete.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Holds the form widgets and launches the background tasks; the inner task classes build dialogs
 * from this activity's _context field as soon as they are constructed, so it has to be set before
 * any task is created.
 */
public class ForgotPassword extends AppCompatActivity{

    Button _btn_request_code;
    EditText _et_unem;
    EditText _et_code;
    EditText _et_passw_one;
    EditText _et_passw_two;
    Button _btn_reset_password;

    /**
     * Set to this activity in onCreate; every task casts it back to Activity to read its intent,
     * check whether it is finishing and build its dialogs.
     */
    private Context _context;

    private final static String HTTP_URL_GET_SALT = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_salt.php";

    /**
     * Shared constant mixed into both check hashes sent as valsh: around the raw input for the
     * code request, and at three points of the reset hash.
     */
    private final static String SALT = "SALT_PLACEHOLDER";
    private final static String URL_GET_CODE_FOR_PASSWORD_RESET = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_code_for_reset.php";
    private final static String URL_PASSWORD_RESET = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/reset_password.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the layout and listeners are set up, so any click handler, and the tasks
        // it creates, already see a non-null context.
        _context = this;
        setContentView(R.layout.forgot_password);
        // Views are looked up only after setContentView, since findViewById searches the layout
        // set there; listeners come next because they dereference these fields.
        InitializeAll();
        SetListeners();
    }

    private void InitializeAll(){
        _et_unem = (EditText)findViewById(R.id.editTextForgotPasswordUsernameEmail);
        _et_code = (EditText)findViewById(R.id.editTextForgotPasswordCode);
        _et_passw_one = (EditText)findViewById(R.id.editTextForgotPasswordNewPasswOne);
        _et_passw_two = (EditText)findViewById(R.id.editTextForgotPasswordNewPasswTwo);
        _btn_request_code = (Button)findViewById(R.id.buttonForgotPasswordGetcode);
        _btn_reset_password = (Button)findViewById(R.id.buttonForgotPasswordReset);
    }

    /**
     * The two buttons start the two network flows; the three watchers re-run SetActivations after
     * every edit of the code field or either password field.
     */
    private void SetListeners(){
        _btn_request_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever is typed, even an empty string; no local check happens before the
                // request.
                sendCodeRequest(_et_unem.getText().toString());
            }
        });

        _btn_reset_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first password field is sent; agreement with the second is enforced by
                // SetActivations, which keeps this button disabled until both match.
                resetPassword(_et_unem.getText().toString(),
                        _et_code.getText().toString(),
                        _et_passw_one.getText().toString());
            }
        });

        _et_passw_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {SetActivations();}
        });

        _et_passw_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {SetActivations();}
        });

        _et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {SetActivations();}
        });

    }

    /**
     * Step one of the reset: only the URL-encoded username or email goes to the salt script; the
     * code and new password travel inside the task and are used once the salt reply arrives.
     */
    private void resetPassword(String unem, String code, String passw){
        String unem_pass = "unem=" + Uri.encode(unem);
        new getSaltAsyncTask(unem_pass, ((Activity) _context).getIntent(),unem,code,passw )
                .execute(HTTP_URL_GET_SALT);
    }

    /**
     * Builds the body "unem=<encoded>&valsh=<md5>", where the hash covers the raw, unencoded
     * input; for "a b" the field carries "a%20b" while the hash is taken over SALT + "a b" + SALT.
     */
    private void sendCodeRequest(String unem){
        String unem_pass = "unem=" + Uri.encode(unem);
        String valsh = StringEditor.md5(SALT + unem + SALT);
        unem_pass+= "&valsh=" + valsh;
        new sendCodeRequestAsyncTask(unem_pass, ((Activity) _context).getIntent(),unem )
                .execute(URL_GET_CODE_FOR_PASSWORD_RESET);
    }

    /**
     * Enables the reset button only when the code and both password fields are non-empty and the
     * two passwords match exactly, case included; the username field is not part of this check.
     */
    private void SetActivations(){
        Boolean enable = true;
        enable &= !_et_code.getText().toString().equalsIgnoreCase("");
        enable &= !_et_passw_one.getText().toString().equalsIgnoreCase("");
        enable &= !_et_passw_two.getText().toString().equalsIgnoreCase("");
        // Case-sensitive comparison: "abc" against "ABC" makes enable false, so the button stays
        // disabled.
        enable &= _et_passw_one.getText().toString().equals(_et_passw_two.getText().toString());
        _btn_reset_password.setEnabled(enable);
    }
    /**
     * Posts the code request and reports the server's answer; only an exact "true" reply counts as
     * success, and anything else is shown as a failure message.
     */
    public class sendCodeRequestAsyncTask extends AsyncTask<String, Integer, String>{
        private String Error = null;
        private String Content = "";
        private String data_values;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;
        private String _unem = "";
        private String _olpass = "";
        private String _newpass = "";

        public sendCodeRequestAsyncTask(String param, Intent intent, String unem){
            data_values = param;
            this.intent = intent;
            this._unem = unem;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs off the UI thread: it writes data_values as the POST body, then reads the whole
         * reply line by line into Content. Because readLine drops line breaks, a reply of "true"
         * followed by a newline still yields exactly "true".
         */
        @Override
        protected String doInBackground(String... arg0) {
            try{
                String gotURL = arg0[0];
                URL url = new URL(gotURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                // Only the connect timeout is set, at 30 000 ms; no read timeout is configured.
                connection.setConnectTimeout(30000);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                // Getting the output stream already opens the connection, so the later connect()
                // adds nothing; closing the writer flushes the body before the reply is read.
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = null;
                while((line = reader.readLine()) != null){
                    Content += line;
                }
                reader.close();
                connection.disconnect();
            }catch (Exception ex){
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                // cancel(true) marks the task cancelled, so when doInBackground returns, AsyncTask
                // delivers the returned text to onCancelled instead of onPostExecute.
                cancel(true);
                preDialog.dismiss();
            }
            // On failure this returns whatever text was read before the exception, which may be
            // empty.
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled task still has to report its outcome, so the cancel path reuses the same
            // dialog logic, where the non-null Error selects the error branch.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Skips the dialog when the activity is finishing or being recreated, since the dialog
            // would be tied to a window that is going away.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);

            if(Error == null){
                // Exact comparison: "true" succeeds, while "True" or "true " falls to the failure
                // branch.
                if(result.equals("true")){
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_sent_code));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();

                }else {
                    // The reply's "false" marker is removed before it fills the message
                    // placeholder, so a reply of "falseUnknown user" shows "Unknown user".
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.message_failed_sent_code), result.replace("false", "")));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            }else {
                // Connection or I/O failure: the exception message fills the placeholder instead
                // of the reply text.
                afterDialog.setMessage(String.format(getResources().getString(R.string.message_failed_sent_code), Error));
                afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }
    /**
     * Final step of the reset chain. It is started only from the salt task, with the form body
     * already complete, and on an exact "true" reply its dialog's OK button closes the activity.
     */
    public class resetPasswordAsyncTask extends AsyncTask<String, Integer, String>{
        private String Error = null;
        private String Content = "";
        private String data_values;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;


        public resetPasswordAsyncTask(String param, Intent intent){
            data_values = param;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Same request handling as the code-request task; here the body already carries the salted
         * password hash, the user id and valsh.
         */
        @Override
        protected String doInBackground(String... arg0) {
            try{
                String gotURL = arg0[0];
                URL url = new URL(gotURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = null;
                while((line = reader.readLine()) != null){
                    Content += line;
                }
                reader.close();
                connection.disconnect();
            }catch (Exception ex){
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // The failure path again ends in onPostExecute, where a non-null Error picks the
            // message built from the exception.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);

            if(Error == null){
                if(result.equals("true")){
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_change_password));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        // OK finishes this activity and then dismisses the dialog; the failure
                        // dialogs below only dismiss, leaving the form open for another attempt.
                        public void onClick(DialogInterface dialog, int which) {
                            ((Activity) _context).finish();
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();

                }else {
                    // Same stripping as in the code request: a reply of "falseBad code" is shown
                    // as "Bad code".
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.message_failed_change_password), result.replace("false", "")));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            }else {
                afterDialog.setMessage(String.format(getResources().getString(R.string.message_failed_change_password), Error));
                afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }
    /**
     * First step of the reset: asks the server for the account's salt and user id, then builds and
     * launches the reset request from onPostExecute, so the second call starts only after a
     * well-formed salt reply.
     */
    public class getSaltAsyncTask extends AsyncTask<String, Integer, String>{
        private String Error = null;
        private String Content = "";
        private String data_values;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;
        private String _unem = "";
        private String _code = "";
        private String _newpass = "";

        /**
         * Keeps the code and new password until the salt reply arrives; neither goes into this
         * task's own request body.
         */
        public getSaltAsyncTask(String param, Intent intent, String unem, String code, String newpass){
            data_values = param;
            this.intent = intent;
            this._unem = unem;
            this._code = code;
            this._newpass = newpass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts only the encoded username or email; the reply is expected to hold the salt and the
         * user id joined by a colon.
         */
        @Override
        protected String doInBackground(String... arg0) {
            try{
                String gotURL = arg0[0];
                URL url = new URL(gotURL);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = null;
                while((line = reader.readLine()) != null){
                    Content += line;
                }
                reader.close();
                connection.disconnect();
            }catch (Exception ex){
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Chooses among three kinds of reply: text containing "false" is shown as the
         * not-activated message, a reply whose first colon sits at index 32 continues the reset,
         * and anything else is shown as a general error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if(Error == null){
                // Checked first, so a reply containing "false" anywhere takes this branch even if
                // it also has a colon at index 32.
                if(result.contains("false"))
                {
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_account_not_activated),result.replace("false","")));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
                // Response is "<32-char salt>:<uid>"
                else if(result.indexOf(":") == 32){
                    // No dialog is shown on this path; the user's feedback comes from the reset
                    // task started below.
                    afterDialog.dismiss();
                    // For a reply made of 32 salt characters, then ":", then "57", indexOf gives
                    // 32, so salt is characters 0 to 31 and uid is "57"; any later colons stay
                    // inside uid because indexOf finds the first one.
                    String salt = result.substring(0, result.indexOf(":"));
                    String uid = result.substring(result.indexOf(":") + 1, result.length());
                    // The new password is hashed with the server salt appended, and the salt is
                    // then kept after a colon, so pwd carries "<hash>:<salt>".
                    String pass = StringEditor.md5(_newpass + salt);
                    pass = pass + ":" + salt;
                    // valsh is the md5 of this exact concatenation: SALT, code, SALT, uid, the
                    // salted password, SALT, and the salted password again; reordering any part
                    // yields a different valsh.
                    String combine = SALT + _code + SALT + uid;
                    combine += pass;
                    combine += SALT + pass;
                    String valsh = StringEditor.md5(combine);
                    // Only unem is URL-encoded; code, pwd and uid go in as they are, so they must
                    // not contain characters such as & or = that would split the form fields.
                    String param = "code=" + _code + "&pwd=" + pass + "&uid=" + uid + "&unem=" +Uri.encode(_unem) + "&valsh=" + valsh;
                    // Launched from onPostExecute, which runs on the UI thread, as
                    // AsyncTask.execute requires.
                    new resetPasswordAsyncTask(param, ((Activity) _context).getIntent())
                            .execute(URL_PASSWORD_RESET);
                }
                else
                {
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default),result.replace("false","")));
                    afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            }
            else {
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default),result.replace("false","")));
                afterDialog.setButton(Dialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }
}
