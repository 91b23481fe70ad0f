/*
 * Runs a sign-up screen that collects a username, an email and a password typed twice, checks each
 * as the user types, and then posts the new account to a remote server. The phone serial, phone
 * number and device accounts come in as intent extras or restored state, and are shown in text
 * views or offered in a spinner. Text watchers update shared boolean flags: password strength and
 * match are checked locally, while username and email availability are checked by background POST
 * tasks. Every path ends in checkAll, which recomputes whether Register is enabled and repaints
 * the four status icons. Register hashes the password and posts everything through
 * RegisterInDatabase.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields below are the shared state for the watchers and the async tasks. onCreate must fill
 * the serial, phone and account fields before InitializeAll copies them into the views, and
 * InitializeAll must run before SetListeners because the listeners use the views and strings it
 * prepares.
 */
public class RegisterPage extends AppCompatActivity {

    /**
     * Sent as the game form value in the registration body, appended without url encoding.
     */
    public static final String GAME_NAME = "FleetManagementSystem";
    private String _str_serial;
    private String _str_pass_salt;
    private String _str_pass_hash;
    /**
     * Reset to false at the start of every email check and set true only by CheckOnlyEmailExists
     * when the server replies "false".
     */
    private boolean _bool_email_ok;
    /**
     * Reset to false at the start of every username check and set true only by
     * CheckOnlyUsernameExists when the server replies "false".
     */
    private boolean _bool_username_ok;
    private Button _btn_cancel;
    private Button _btn_reset;
    private Button _btn_register;
    /**
     * Number of character classes found in the first password, from 0 to 4.
     */
    private int _int_password_strength;
    private String _str_password_two;
    private boolean _bool_pwd_match;
    /**
     * True when the strength count is at least 2.
     */
    private boolean _bool_pwd_strong= false;
    private String _str_password_one;
    /**
     * _str_username holds the typed name only while it passes the character pattern; otherwise it
     * is "", which fails checkAll's length test.
     */
    private String _str_username, _str_phone, _str_email;
    private EditText _et_user_name;
    private EditText _et_password_one;
    private EditText _et_password_two;
    /**
     * Points at this activity; the inner tasks use it for dialogs and toasts and cast it back to
     * Activity to finish it.
     */
    Context _context;
    private TextView _tv_serial;
    private TextView _tv_phone;
    private EditText _et_email;
    /**
     * May be null when no extras were passed; getEmailAccountsAsString treats null as an empty
     * list.
     */
    private ArrayList<Account> _array_emails;
    private Spinner _sp_emails;
    private ImageView _imgv_email;
    private ImageView _imgv_username;
    private ImageView _imgv_pwone;
    private ImageView _imgv_pwtwo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_page);

        // get context
        _context = this;

        // getting intent extras
        if (savedInstanceState == null) {
            // On first launch the values come from the launching intent; with no extras bundle
            // each stays null.
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                this._str_serial = null;
            } else {
                this._str_serial = extras.getString("PhoneSerial");
            }
        } else {
            // After recreation the values come from the bundle written by onSaveInstanceState, so
            // the key strings there must match these.
            this._str_serial = (String) savedInstanceState.getSerializable("PhoneSerial");
        }

        Log.w("RegisterPage", "Serial Number = " + this._str_serial);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                this._str_phone = null;
            } else {
                this._str_phone = extras.getString("PhoneNumber");
            }
        } else {
            this._str_phone = (String) savedInstanceState.getSerializable("PhoneNumber");
        }

        Log.w("RegisterPage", "Phone Number = " + this._str_phone);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                this._array_emails = null;
            } else {
                // Device accounts arrive as Parcelable Account objects; only their names are used
                // later.
                this._array_emails = extras.getParcelableArrayList("EmailAccounts");
            }
        } else {
            this._array_emails = savedInstanceState.getParcelableArrayList("EmailAccounts");
        }

        Log.w("RegisterPage", "Email Accounts = " + this._array_emails);

        // initial all views
        InitializeAll();

        // Set listeners
        SetListeners();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys onCreate reads, so the serial, phone and account list survive
        // a configuration change.
        outState.putSerializable("PhoneSerial", this._str_serial);
        outState.putSerializable("PhoneNumber", this._str_phone);
        outState.putParcelableArrayList("EmailAccounts", this._array_emails);
    }

    /**
     * Only replaces the fields. The text views and the spinner are filled from these fields in
     * InitializeAll, so values set here afterwards are not shown by this method.
     */
    public void SetValues(String str_phone, String str_serial, ArrayList<Account> email_accounts) {
        this._str_phone = str_phone;
        this._str_serial = str_serial;
        this._array_emails = email_accounts;
    }

    /**
     * Called only from the Register click after checkAll passed; it guards again on the two
     * server-derived flags before building and sending the registration.
     */
    private void StartActions() {
        Log.w("StartingPageAfterLogin", "Start Registering");
        Log.w("Register", "CheckEmailExists validation, email, username --> " + this._bool_email_ok + ", " + this._bool_username_ok);
        if (_bool_email_ok && _bool_username_ok) {
            Log.w("Register", "CheckUsernameExists email valid - start Creating User");
            // start creating user
            this.CheckAndCreateUser();
        }
    }

    /**
     * The string fields start as "" rather than null so that the length and equals calls in
     * checkAll and CheckPasswordsMatch work before the user has typed anything.
     */
    private void InitializeAll() {

        // initialize empty textfields
        this._str_pass_salt = "";
        this._str_pass_hash = "";
        this._str_password_two = "";
        this._str_password_one = "";
        this._str_username = "";
        this._str_email = "";

        // initialize Spinner
        this._sp_emails = (Spinner) this.findViewById(R.id.spinnerRegisterPageEmailValue);

        // initialize UI Elements
        this._tv_serial = (TextView) this.findViewById(R.id.textViewRegisterPageSerialNumberValue);
        this._tv_phone = (TextView) this.findViewById(R.id.textViewRegisterPagePhoneNumberValue);
        this._et_email = (EditText) this.findViewById(R.id.editTextRegisterPageEmailValue);
        this._et_user_name = (EditText) this.findViewById(R.id.editTextRegisterPageUserName);
        this._et_password_one = (EditText) this.findViewById(R.id.editTextRegisterPagePasswordOne);
        this._et_password_two = (EditText) this.findViewById(R.id.editTextRegisterPagePasswordTwo);
        this._btn_cancel = (Button) this.findViewById(R.id.buttonRegisterPageCancel);
        this._btn_reset = (Button) this.findViewById(R.id.buttonRegisterPageReset);
        this._btn_register = (Button) this.findViewById(R.id.buttonRegisterPageRegister);
        this._imgv_email = (ImageView) this.findViewById(R.id.imageViewRegisterPageEmailValue);
        this._imgv_username = (ImageView) this.findViewById(R.id.imageViewRegisterPageUserName);
        this._imgv_pwone = (ImageView) this.findViewById(R.id.imageViewRegisterPagePasswordOne);
        this._imgv_pwtwo = (ImageView) this.findViewById(R.id.imageViewRegisterPagePasswordTwo);

        // make register button not clickable
        this._btn_register.setEnabled(false);

        // initialize spinner
        ArrayList<String> _eAcc = this.getEmailAccountsAsString(this._array_emails);
        ArrayAdapter<String> _ad = new ArrayAdapter<String>(this._context, android.R.layout.simple_spinner_dropdown_item, _eAcc);
        this._sp_emails.setAdapter(_ad);

        // With no valid account the spinner is hidden and only the typed field remains; otherwise
        // both are visible so the user can pick an address or type one.
        if (_eAcc.size() == 0) {
            this._sp_emails.setVisibility(View.GONE);
            this._et_email.setVisibility(View.VISIBLE);
        } else {
            this._sp_emails.setVisibility(View.VISIBLE);
            this._et_email.setVisibility(View.VISIBLE);
        }

        // initialize textviews
        this._tv_serial.setText(this._str_serial);
        this._tv_phone.setText(this._str_phone);

    }

    private ArrayList<String> getEmailAccountsAsString(ArrayList<Account> _acs) {
        ArrayList<String> _accs = new ArrayList<String>();
        if (_acs != null) {
            for(Account _s : _acs) {
                // Account names that are not email-shaped are skipped; a null list yields an empty
                // result.
                if (validEmail(_s.name))
                    _accs.add(_s.name);
            }
        }
        return _accs;
    }

    private void SetListeners() {
        this._et_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String sString = _et_user_name.getText().toString();
                // The whole text must consist of spaces, ASCII letters, digits, underscores or
                // hyphens; "bob.smith" or "me@x" fails and clears the username.
                String patternString = "[ a-zA-Z0-9_-]+";

                Pattern pattern = Pattern.compile(patternString);

                Matcher matcher = pattern.matcher(sString);

                if (matcher.matches()) {
                    // This tests the previously accepted username rather than the new text.
                    if (_str_username.contains("@") || _str_username.contains(".")) {
                        _str_username = "";
                    } else {
                        _str_username = _et_user_name.getText().toString();
                    }
                }
                else
                    _str_username = "";

                // Runs on every edit, so each keystroke can start its own availability request
                // once the name has three or more non-space characters.
                CheckUsernameExists(_str_username);
            }
        });
        this._et_password_one.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Strength is judged only on the first field, and the match is checked against the
                // second field's current text before checkAll refreshes the button.
                _str_password_one = _et_password_one.getText().toString();
                CheckPasswordStrength(_str_password_one);
                CheckPasswordsMatch(_str_password_one, _str_password_two);
                checkAll();
            }
        });
        this._et_password_two.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The second field is read in onTextChanged, when the EditText already holds the
                // new text, and checkAll follows in afterTextChanged.
                _str_password_two = _et_password_two.getText().toString();
                CheckPasswordStrength(_str_password_one);
                CheckPasswordsMatch(_str_password_one, _str_password_two);
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkAll();
            }
        });
        this._et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _str_email = _et_email.getText().toString();
                if (!validEmail(_str_email) && _sp_emails.getCount() > 0) {
                    _str_email = _sp_emails.getSelectedItem().toString();
                }
                CheckEmailExists(_str_email);
            }
        });
        this._sp_emails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a spinner entry replaces _str_email and starts a fresh server check for
                // it.
                _str_email = _sp_emails.getSelectedItem().toString();
                CheckEmailExists(_str_email);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // This reads the first entry of the raw account list, not of the filtered spinner
                // list.
                _str_email = _array_emails.get(0).name;
                CheckEmailExists(_str_email);
            }
        });
        this._btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) _context).finish();
            }
        });
        this._btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fields fires their watchers, which empty the username and passwords
                // and so disable Register; the email field and spinner are left as they are.
                _et_user_name.setText("");
                _et_password_one.setText("");
                _et_password_two.setText("");
            }
        });
        this._btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again at click time because an async reply may have changed a flag since
                // the button was last enabled.
                if (checkAll()) {
                    StartActions();
                }
            }
        });

    }

    private void CheckUsernameExists(String _s_uName) {
        // The flag is cleared first, so the icon shows red and Register stays disabled while a
        // request is pending or when the name is too short.
        this._bool_username_ok = false;
        if (_s_uName != null) {
            if (!_s_uName.replace(" ", "").equalsIgnoreCase("")) {
                // Spaces are ignored for the length test: "a b" strips to "ab" with length 2 and
                // never reaches the server, while "abc" does.
                if (_s_uName.replace(" ", "").length() > 2) {
                    CheckUsername(_s_uName);
                }
            }
        }
        // finally set imageview
        this._imgv_username.setImageDrawable(this.getImage(this._bool_username_ok));
    }

    private void CheckPasswordStrength(String _password) {
        // Counts how many of four classes occur: lowercase, uppercase, digit, and any other
        // character except a space. "abc1" scores 2 and is strong; "abcdef" scores 1 and "" scores
        // 0, so neither is.
        this._int_password_strength = 0;
        this._bool_pwd_strong = false;
        Pattern pa1 = Pattern.compile(".*[a-z].*");
        Pattern pa2 = Pattern.compile(".*[A-Z].*");
        Pattern pa3 = Pattern.compile(".*[0-9].*");
        // A space is excluded here, so "abc def" still scores only 1.
        Pattern pa4 = Pattern.compile("^.*[^a-zA-Z0-9 ].*$");
        if (pa1.matcher(_password).find()) {
            this._int_password_strength++;
        }
        if (pa2.matcher(_password).find()) {
            this._int_password_strength++;
        }
        if (pa3.matcher(_password).find()) {
            this._int_password_strength++;
        }
        if (pa4.matcher(_password).find()) {
            this._int_password_strength++;
        }
        if (this._int_password_strength > 1) {
            this._bool_pwd_strong = true;
        }
        this._imgv_pwone.setImageDrawable(this.getImage(this._bool_pwd_strong));
    }

    private void CheckPasswordsMatch(String _pwd1, String _pwd2) {
        this._bool_pwd_match = false;
        // The comparison is exact and case-sensitive, and an all-space password such as "   "
        // never counts as a match even when both fields agree.
        if (_pwd1.equals(_pwd2)) {
            if (!_pwd1.replace(" ", "").equalsIgnoreCase("")) {
                this._bool_pwd_match = true;
            }
        }
        this._imgv_pwtwo.setImageDrawable(this.getImage(this._bool_pwd_match));
    }

    /**
     * Returns the ok icon tinted green or the cancel icon tinted red; SRC_IN keeps the icon's
     * shape from its alpha and replaces its colors.
     */
    private Drawable getImage(boolean _ok) {
        Drawable _drawable = null;
        if (_ok) {
            _drawable = this._context.getResources().getDrawable(R.drawable.btn_ok);
            if (_drawable != null)
                _drawable.setColorFilter(Color.parseColor("#FF00FF00"), PorterDuff.Mode.SRC_IN);
        } else {
            _drawable = this._context.getResources().getDrawable(R.drawable.btn_cancel);
            if (_drawable != null)
                _drawable.setColorFilter(Color.parseColor("#FFFF0000"), PorterDuff.Mode.SRC_IN);
        }
        return _drawable;
    }

    // form values are url encoded so that characters like '+' or '&' reach the server unchanged
    private static String urlEncode(String value) {
        try {
            // String.valueOf turns a null value into the text "null" before encoding, so a missing
            // phone or serial is sent as that word.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback only returns
            // the unencoded text if that lookup fails.
            return String.valueOf(value);
        }
    }

    //                            when an email is selected or entered, it is checked against the server
    //
    private void CheckEmailExists(String _email_for_check) {
        // Delegates to CheckOnlyEmail, which does the format test and starts the server request.
        CheckOnlyEmail(_email_for_check);
    }

    //                            hashes the password with a salt and sends the user data to the database
    //
    public void CheckAndCreateUser() {

        // take the current time as salt base
        long ls_salt = System.currentTimeMillis();

        // convert the salt base to a string
        String _s_salt = String.valueOf(ls_salt);

        // generate an md5 string from the time, a constant string, username and email
        _s_salt = StringEditor.md5(_s_salt + "Sam Example is the best" + _str_username + _str_email);

        // generate md5 password from plain password with salt string
        String _s_pwd = StringEditor.md5(_str_password_one + _s_salt);

        // add salt to the password for saving the hash of password
        _s_pwd = _s_pwd + ":" + _s_salt;

        // log the request (without the password hash)
        Log.w("Registering", "https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/userExistenz_ueberpruefen_und_anlegen.php" + "usrname=" + _str_username + "&email=" + _str_email + "&phnr=" + _str_phone + "&sn=" + _str_serial + "&game=" + GAME_NAME);

        try {
            // Locale.toString gives forms such as "en_US"; this value and the passHash are
            // appended without urlEncode.
            String _lang_code = Locale.getDefault().toString();
            String data_values = "usrname=" + urlEncode(_str_username)
                    + "&passHash=" + _s_pwd
                    + "&email=" + urlEncode(_str_email)
                    + "&phnr=" + urlEncode(_str_phone)
                    + "&sn=" + urlEncode(_str_serial)
                    + "&game=" + GAME_NAME
                    + "&lcode=" + _lang_code;

            // Each call starts a new task, whose non-cancelable progress dialog blocks the screen
            // until the reply is handled.
            new RegisterInDatabase(data_values).execute("https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/userExistenz_ueberpruefen_und_anlegen.php");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void CheckOnlyEmail(String _s_email_to_check) {
        Log.w("Register", "CheckUsernameExists checking email");
        // The flag is false before any request, and checkAll below runs right away, so Register
        // stays disabled until the server reply sets it true.
        this._bool_email_ok = false;
        if (validEmail(_s_email_to_check)) {
            Log.w("Register", "CheckUsernameExists email is valid - starting checking email by URL");
            String data_values = "email=" + urlEncode(_s_email_to_check);

            // using the method with URL
            new CheckOnlyEmailExists(data_values).execute("https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/check_only_email_exists.php");
        } else {
            this._bool_email_ok = false;
        }

        // finally check all results
        this.checkAll();
    }

    private boolean validEmail(String _s) {
        if (!_s.contains("@"))
            return false;
        if (!_s.contains("."))
            return false;
        if (_s.lastIndexOf(".") < _s.lastIndexOf("@"))
            return false;
        if (_s.lastIndexOf(".") + 2 < _s.length())
            return true;
        return false;
    }

    private void CheckUsername(String _s_username_to_check) {
        Log.w("Register", "Start checking username");
        // This length counts spaces; the caller has already required more than two non-space
        // characters.
        if (_s_username_to_check.length() >= 3) {
            Log.w("Register", "Start checking username by URL");
            String data_values = "usrname=" + urlEncode(_s_username_to_check);
            new CheckOnlyUsernameExists(data_values).execute("https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/check_only_user_exists.php");
        } else {
            this._bool_username_ok = false;
        }
        this.checkAll();
    }

    private boolean checkAll() {
        boolean _ret = true;

        // The non-short-circuit & evaluates every condition. The username length, a non-empty
        // first password, both server flags, the match and the strength must all hold.
        _ret = _ret & (this._str_username.length() >= 3);
        _ret = _ret & !this._str_password_one.equalsIgnoreCase("");
        _ret = _ret & this._bool_email_ok;
        _ret = _ret & this._bool_pwd_match;
        _ret = _ret & this._bool_pwd_strong;
        _ret = _ret & this._bool_username_ok;

        // The icons are repainted on every call, so they always show the flags as they stand after
        // any watcher or task reply.
        this._btn_register.setEnabled(_ret);

        this._imgv_username.setImageDrawable(this.getImage(this._bool_username_ok));
        this._imgv_email.setImageDrawable(this.getImage(this._bool_email_ok));
        this._imgv_pwone.setImageDrawable(this.getImage(this._bool_pwd_strong));
        this._imgv_pwtwo.setImageDrawable(this.getImage(this._bool_pwd_match));

        return _ret;
    }

    /**
     * Posts the registration form and shows the outcome in a dialog. Runs on a background thread,
     * and the UI-thread callbacks read Error and Content to choose the message.
     */
    public class RegisterInDatabase extends AsyncTask<String, Integer, String> {
        private ProgressDialog preDialog;
        private String Error = null;

        /**
         * Response lines are concatenated without separators, so a reply "true" followed by a
         * newline becomes "true".
         */
        private String Content = "";

        private String data_values = "";


        public RegisterInDatabase(String data_values) {
            // Built in the constructor, which runs on the UI thread, and shown in onPreExecute.
            preDialog = new ProgressDialog(_context);
            this.data_values = data_values;
        }

        @Override
        protected void onPreExecute() {

            preDialog.setMessage("Registering...");
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String url = params[0];
                java.net.URL connectURL;
                connectURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) connectURL
                        .openConnection();

                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                PrintWriter pout = new PrintWriter(conn.getOutputStream());
                pout.print(this.data_values);

                pout.close();

                conn.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line = "";

                while ((line = in.readLine()) != null) {
                    this.Content += line;
                }
                in.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                this.Error = e.getMessage();
                // Cancelling makes the framework call onCancelled instead of onPostExecute;
                // onCancelled forwards here so the Error branch still shows a dialog.
                this.cancel(true);

                preDialog.dismiss();
            }
            return this.Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Routes cancelled runs, which here come from a failed request, through the same
            // result handling.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // If the activity is finishing or being recreated, the reply is dropped so no dialog
            // is attached to a window that is going away.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            Log.w("RegisterUser", "You are in postexecute");
            Log.w("RegisterUser", "Result: " + result);
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (this.Error == null) {
                // Only the reply "true", in any letter case, counts as success; any other text is
                // shown to the user as the failure message.
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage("You have been registered successfully");
                    // Confirming sets RESULT_OK for the caller and closes the registration screen.
                    afterDialog.setButton(AlertDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            ((Activity) _context).setResult(RESULT_OK);
                            ((Activity) _context).finish();
                        }
                    });
                } else {
                    afterDialog.setMessage("Registration failed!" + "\nMessage: " + result);
                    afterDialog.setButton(AlertDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                }
            } else {
                // Exceptions such as a timeout or an unreachable host end up here with their
                // message.
                afterDialog.setMessage("There was an Error: " + Error);
                afterDialog.setButton(AlertDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
            }
            afterDialog.show();
        }

    }

    /**
     * Asks the server whether an email is already registered and sets _bool_email_ok from the
     * reply. Its progress dialog is created but never shown.
     */
    public class CheckOnlyEmailExists extends AsyncTask<String, Integer, String> {
        private ProgressDialog preDialog;
        private String Error = null;

        private String Content = "";

        private String data_values = "";


        public CheckOnlyEmailExists(String data_values) {
            preDialog = new ProgressDialog(_context);
            this.data_values = data_values;
        }

        @Override
        protected void onPreExecute() {
            Log.w("Register", "CheckEmailExists Task preExecute");
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String url = params[0];
                java.net.URL connectURL;
                connectURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) connectURL
                        .openConnection();

                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                PrintWriter pout = new PrintWriter(conn.getOutputStream());
                pout.print(this.data_values);

                pout.close();

                conn.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line = "";

                while ((line = in.readLine()) != null) {
                    this.Content += line;
                }
                in.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                this.Error = e.getMessage();
                this.cancel(true);

                preDialog.dismiss();
            }
            // On failure this returns whatever was read so far, often "", while Error carries the
            // exception message.
            return this.Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            Log.w("CheckEmailTask", "You are in postexecute");
            Log.w("CheckEmailTask", "Result: " + result);
            if (this.Error == null) {
                // The reply "false", in any case, means the address is free. Any other text,
                // including "true" or an unexpected page, marks it unusable.
                if (!result.equalsIgnoreCase("false")) {
                    _bool_email_ok = false;
                    checkAll();
                } else {
                    _bool_email_ok = true;
                    checkAll();
                }
            } else {
                // A failed request leaves the email unusable and shows the exception message in a
                // short toast.
                _bool_email_ok = false;
                checkAll();
                Toast.makeText(_context, "Output : " + Error, Toast.LENGTH_SHORT).show();
            }

        }

    }

    /**
     * Same request pattern as CheckOnlyEmailExists, but it sets _bool_username_ok from the
     * username reply.
     */
    public class CheckOnlyUsernameExists extends AsyncTask<String, Integer, String> {
        private ProgressDialog preDialog;
        private String Error = null;

        private String Content = "";

        private String data_values = "";


        public CheckOnlyUsernameExists(String data_values) {
            preDialog = new ProgressDialog(_context);
            this.data_values = data_values;
        }

        @Override
        protected void onPreExecute() {

            Log.w("Register", "CheckUsernameExists preExecute");
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                String url = params[0];
                java.net.URL connectURL;
                connectURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) connectURL
                        .openConnection();

                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");

                PrintWriter pout = new PrintWriter(conn.getOutputStream());
                pout.print(this.data_values);

                pout.close();

                conn.connect();

                BufferedReader in = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()));

                String line = "";

                while ((line = in.readLine()) != null) {
                    this.Content += line;
                }
                in.close();
                conn.disconnect();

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

        }

        @Override
        protected void onPostExecute(String result) {
            Log.w("CheckUsername", "You are in postexecute");
            Log.w("CheckUsername", "Result: " + result);
            if (this.Error == null) {
                // As with email, only a "false" reply makes the username acceptable.
                if (!result.equalsIgnoreCase("false")) {
                    _bool_username_ok = false;
                } else {
                    _bool_username_ok = true;
                }
            } else {
                _bool_username_ok = false;
                Toast.makeText(_context, "Output : " + Error, Toast.LENGTH_SHORT).show();
            }

            // Runs after every outcome so the button and the username icon reflect the new flag.
            checkAll();
            Log.w("Register", "CheckUsernameExists onPostExecute validation");
        }

    }

}
