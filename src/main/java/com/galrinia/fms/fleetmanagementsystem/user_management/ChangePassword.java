/*
 * Changes a user's password using two HTTP round trips, each run as a background task. A click
 * sends only the encoded username to the salt endpoint. getSaltAsyncTask splits the reply into old
 * salt, user id and new salt, hashes the old and new passwords with their salts, and signs the set
 * with a validation hash. It then starts changePasswordAsyncTask, which posts the set and reports
 * the outcome in a dialog. The passwords typed at click time are kept in the first task's fields
 * until the second request is built, and both tasks reach the activity through the shared _context
 * field.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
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

public class ChangePassword extends AppCompatActivity {
    /**
     * Endpoint for the second request, which receives the salted hashes and the validation hash
     * built in getSaltAsyncTask.onPostExecute.
     */
    public static String URL_CHANGE_PASSWORD = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/change_password.php";


    /**
     * Set to this activity in onCreate before any listener or task can read it; both inner tasks
     * build dialogs from it and cast it back to Activity.
     */
    private Context _context;


    /**
     * These inputs are read when the button is clicked, so each request uses the latest text.
     */
    EditText _et_username_email,
            _et_old_password,
            _et_new_password_one,
            _et_new_password_two;
    Button _btn_change, _btn_cancel;

    /**
     * Endpoint for the first request, which takes only the username and answers with the salts and
     * the user id.
     */
    public static String HTTP_URL_GET_SALT = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_salt_for_pw_change.php";

    /**
     * Mixed into the validation hash three times, so changing it changes every valsh value sent.
     */
    private static String SALT = "YOUR_PASSWORD_CHANGE_SALT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        // The layout must be set before InitializeAll looks up views, and the views must exist
        // before SetListeners attaches to them.
        setContentView(R.layout.change_password);

        InitializeAll();
        SetListeners();
    }

    /**
     * Binds the four inputs and the send button; later methods assume these fields are non-null.
     */
    private void InitializeAll() {
        _et_username_email = (EditText) findViewById(R.id.editTextChangePasswordUsernameEmail);
        _et_old_password = (EditText) findViewById(R.id.editTextChangePasswordOldPassw);
        _et_new_password_one = (EditText) findViewById(R.id.editTextChangePasswordNewPasswOne);
        _et_new_password_two = (EditText) findViewById(R.id.editTextChangePasswordNewPasswTwo);
        _btn_change = (Button) findViewById(R.id.buttonChangePasswordSend);
    }

    /**
     * Wires the send button to start the salt request and gives every input a watcher that
     * re-checks the button state after each edit, so the button always reflects the current
     * content of all four fields.
     */
    private void SetListeners() {
        _btn_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first new-password field is passed, because setButtonEnabled keeps the
                // button disabled unless both new passwords match exactly.
                GetSalt(_et_username_email.getText().toString(),
                        _et_old_password.getText().toString(),
                        _et_new_password_one.getText().toString());
            }
        });

        _et_username_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setButtonEnabled();
            }
        });

        _et_old_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setButtonEnabled();
            }
        });

        _et_new_password_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setButtonEnabled();
            }
        });

        _et_new_password_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setButtonEnabled();
            }
        });
    }

    /**
     * Starts the first request. Only the username is posted, as "unem=" followed by the
     * Uri-encoded text, so "a b@x" becomes "unem=a%20b%40x". The passwords stay in the task's
     * fields until the salts arrive.
     */
    private void GetSalt(String username, String oldPassword, String newPassword) {
        String data_string = "unem=" + Uri.encode(username);

        getSaltAsyncTask getSaltTask = new getSaltAsyncTask(data_string, ((Activity) _context).getIntent(), username, oldPassword, newPassword);
        getSaltTask.execute(HTTP_URL_GET_SALT);
    }

    /**
     * Enables sending only when all four fields are non-empty and the two new passwords are equal,
     * case counted; comparing with "" while ignoring case is just an emptiness test. For example,
     * "Secret1" and "secret1" keep the button disabled.
     */
    private void setButtonEnabled() {
        if (_et_username_email.getText().toString().equalsIgnoreCase("") ||
                _et_old_password.getText().toString().equalsIgnoreCase("") ||
                _et_new_password_one.getText().toString().equalsIgnoreCase("") ||
                _et_new_password_two.getText().toString().equalsIgnoreCase("") ||
                !_et_new_password_one.getText().toString().equals(_et_new_password_two.getText().toString())) {
            // Empty field or new passwords do not match
            _btn_change.setEnabled(false);
        } else {
            _btn_change.setEnabled(true);
        }
    }


    /**
     * Second step: posts the hashed credentials and turns the reply into a success or failure
     * dialog. Its fields belong to one run, and an AsyncTask can be executed only once, so every
     * send creates a new instance.
     */
    public class changePasswordAsyncTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog preDialog;

        private String data_values;
        /**
         * Stays null unless doInBackground caught an exception; onPostExecute uses it to tell a
         * transport failure from a server reply.
         */
        private String Error = null;
        /**
         * Accumulates the reply; lines are joined with no separator, so a multi-line reply becomes
         * one string.
         */
        private String Content = "";
        private Intent intent;

        public changePasswordAsyncTask(String data_values, Intent intent) {
            this.preDialog = new ProgressDialog(_context);

            this.data_values = data_values;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Posts data_values as a form body to params[0] and returns the whole reply. On any
         * exception it records the message, cancels the task and returns whatever was read so far,
         * which routes the result to onCancelled instead of onPostExecute.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // Get Params form AsyncTask call
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Connect to website with data
                connection.setDoOutput(true);
                // Limits only the time to establish the connection, to 30 seconds.
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();

                // Receiving answer from website
                connection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));

                String line;
                while ((line = in.readLine()) != null) {
                    Content = Content + line;
                }
                in.close();
                connection.disconnect();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // A cancelled AsyncTask never reaches onPostExecute, so the result is forwarded here
            // to show the same dialogs.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Runs on the main thread. A reply of exactly "true" means success. Any other reply is
         * shown as a failure with "false" removed from it, so "falseWrong password" appears as
         * "Wrong password". A caught exception is shown through the same failure message, using
         * its text.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A dialog needs the activity's live window, so results that arrive while the activity
            // is closing or being recreated are dropped silently.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }


            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // The comparison is exact and case-sensitive, so "True" or "true " fall through to
                // the failure branch.
                if (result.equals("true")) {
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_change_password));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    ((Activity) _context).finish();

                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                }
                else {
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.message_failed_change_password), result.replace("false","")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                }
            } else {

                afterDialog.setMessage(String.format(getResources().getString(R.string.message_failed_change_password), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                afterDialog.dismiss();
                            }
                        });
                afterDialog.show();
            }

        }

    }

    /**
     * First step: fetches the salts for the username and, on a well-formed reply, builds and
     * starts the change request. The username and the old and new passwords are held in fields
     * because they are needed only after the reply arrives.
     */
    public class getSaltAsyncTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog preDialog;

        private String data_values;
        private String Error = null;
        private String Content = "";
        private Intent intent;
        private String _unem = "", _olpass = "", _newpass = "";

        public getSaltAsyncTask(String data_values, Intent intent, String username, String oldPassword, String newPassword) {
            this.preDialog = new ProgressDialog(_context);

            this.data_values = data_values;
            this.intent = intent;

            _unem = username;
            _olpass = oldPassword;
            _newpass = newPassword;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Same form POST and error handling as changePasswordAsyncTask.doInBackground, with
            // the reply lines joined into one string.
            try {
                // Get Params form AsyncTask call
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // Connect to website with data
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();

                // Receiving answer from website
                connection.connect();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        connection.getInputStream()));

                String line;
                while ((line = in.readLine()) != null) {
                    Content = Content + line;
                }
                in.close();
                connection.disconnect();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Forwards the result of a cancelled run so a transport failure still reaches the
            // error dialog.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        /**
         * Chooses among three outcomes, checked in order. Any reply containing "false" is treated
         * as an unknown or inactive account. A reply whose first colon sits at index 32 is parsed
         * and leads to the change request. Anything else is shown as an error.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }


            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                if (result.contains("false")) {
                    afterDialog.setMessage("You are either not registered or your account has not been activated yet.");
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                }
                // Answer is "<old salt (32 chars)>:<user id>:<new salt>"
                else if (result.indexOf(":") == 32) {
                    afterDialog.dismiss();

                    // For a reply of 32 salt characters followed by ":17:n3w", the old salt is the
                    // first 32 characters, the id is "17" (between the first and last colon), and
                    // the new salt is "n3w". The split relies on the new salt containing no colon,
                    // since the id ends at the last colon.
                    String oldsalt = result.substring(0, result.indexOf(":"));
                    String id = result.substring(result.indexOf(":") + 1, result.lastIndexOf(":"));
                    String newsalt = result.substring(result.lastIndexOf(":") + 1, result.length());


                    // Each credential becomes md5(password + salt), a colon, then the salt in
                    // clear, so the digest and its salt travel together.
                    String old_passwd_and_salt = StringEditor.md5(_olpass + oldsalt) + ":" + oldsalt;
                    String new_passwd_and_salt = StringEditor.md5(_newpass + newsalt) + ":" + newsalt;

                    // Hashes the username, the id and both credential strings with SALT placed
                    // between them. The concatenation order determines the digest, so any
                    // reordering here changes valsh for the same inputs.
                    String validation_hash = StringEditor.md5(SALT + _unem + SALT + id + new_passwd_and_salt + SALT + old_passwd_and_salt);

                    // Only the username goes through Uri.encode; the credential strings, the id
                    // and the hash are placed into the body as built.
                    String data_values = "code=" + old_passwd_and_salt
                            + "&pwd=" + new_passwd_and_salt
                            + "&uid=" + id
                            + "&unem=" + Uri.encode(_unem)
                            + "&valsh=" + validation_hash;

                    // Runs on the main thread inside the success branch, so the change request is
                    // sent only after a reply in the expected shape.
                    changePasswordAsyncTask changePasswordTask = new changePasswordAsyncTask(data_values, ((Activity) _context).getIntent());
                    changePasswordTask.execute(URL_CHANGE_PASSWORD);
                } else {
                    afterDialog.setMessage("There was an error: " + result);
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                }
            } else {

                // A transport failure shows the exception message in the dialog.
                afterDialog.setMessage("There was an error: " + Error);
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                afterDialog.dismiss();
                            }
                        });
                afterDialog.show();
            }

        }

    }
}
