/*
 * Login form activity that gathers the credentials and enables its login button only when they
 * look usable. It takes the phone serial, phone number and device account list from the launch
 * Intent on first creation, and from its own saved state after recreation. Text watchers and the
 * spinner listener copy widget values into string fields, and each change calls checkAll, which
 * toggles the login button. A login click builds a Login object with those fields, and that object
 * runs the requests and finishes this activity on success.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galrinia.fms.fleetmanagementsystem.R;

import java.util.ArrayList;

public class LoginPage extends Activity {

    private Button _btn_login;
    private Button _btn_cancel;
    private Button _btn_reset;
    Context _context;
    private EditText _et_email;
    private EditText _et_user_name;
    private EditText _et_password;
    private Spinner _sp_emails;
    /**
     * These fields mirror the widgets and are updated by the listeners set in SetListeners. The
     * login click reads these fields rather than the widgets themselves.
     */
    private String  _str_email          = "";
    private String  _str_username       = "";
    private String  _str_serial         = "";
    private String  _str_phone          = "";
    private String  _str_password      = "";
    private ArrayList<Account> _array_emails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_page);
        _context = LoginPage.this;

        // Each of the three blocks follows the same rule. On first creation a value comes from the
        // Intent extras, or is null when there are none. After recreation it comes from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _str_serial = null;
            } else {
                _str_serial = extras.getString("PhoneSerial");
            }
        } else {
            _str_serial = (String) savedInstanceState.getSerializable("PhoneSerial");
        }
        Log.w("RegisterPage", "Serial Number = " + _str_serial);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _str_phone = null;
            } else {
                _str_phone = extras.getString("PhoneNumber");
            }
        } else {
            _str_phone = (String) savedInstanceState.getSerializable("PhoneNumber");
        }
        Log.w("RegisterPage", "Phone Number = " + _str_phone);

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                // A null list leaves the email spinner empty, because getEmailAccountsAsString
                // returns an empty list for null.
                _array_emails = null;
            } else {
                _array_emails = extras.getParcelableArrayList("EmailAccounts");
            }
        } else {
            _array_emails	= savedInstanceState.getParcelableArrayList("EmailAccounts");

        }
        Log.w("RegisterPage", "Email Accounts = " + _array_emails);

        InitializeAll();
        SetListeners();


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("PhoneSerial", _str_serial);
        outState.putSerializable("PhoneNumber", _str_phone);
        // These keys must match the ones read back in onCreate, or values are lost after
        // recreation.
        outState.putParcelableArrayList("EmailAccounts", _array_emails);
    }

    private void InitializeAll() {

        _btn_login      = (Button)   findViewById(R.id.buttonLoginPageLogin);
        _btn_cancel     = (Button)   findViewById(R.id.buttonLoginPageCancel);
        _btn_reset      = (Button)   findViewById(R.id.buttonLoginPageReset);
        _sp_emails      = (Spinner)  findViewById(R.id.spinnerLoginPageEmail);
        _et_email       = (EditText) findViewById(R.id.editTextLoginPageEmailValue);
        _et_user_name   = (EditText) findViewById(R.id.editTextLoginPageUsername);
        _et_password	= (EditText) findViewById(R.id.editTextLoginPagePassword);

        // Accounts whose names fail validEmail are dropped, so the spinner positions can differ
        // from the positions in _array_emails.
        ArrayList<String> emailArray = getEmailAccountsAsString(_array_emails);

        ArrayAdapter<String> emailAdapter = new ArrayAdapter<String>(_context, android.R.layout.simple_spinner_dropdown_item,  emailArray);
        _sp_emails.setAdapter(emailAdapter);

    }

    private void SetListeners() {

        _btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Login object is not kept, because its constructor already starts the
                // requests. On success it finishes this activity through _context.
                Login login = new Login(_context, _str_email, _str_username, _str_password, _str_serial, _str_phone, false);
            }
        });

        _btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the fields fires their text watchers, which reset the mirrored strings.
                // The email text field is left as it is.
                _et_password.setText("");
                _et_user_name.setText("");
                if(_sp_emails.getCount() > 0)_sp_emails.setSelection(0);
                checkAll();
            }
        });

        _btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) _context).finish();

            }
        });

        _sp_emails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                _str_email = _sp_emails.getSelectedItem().toString();
                checkAll();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Falls back to the first entry of the unfiltered account list, not the first
                // spinner item.
                _str_email = _array_emails.get(0).name;
                checkAll();
            }
        });



        _et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _str_email = _et_email.getText().toString();
                // Typed text is used as the email only when it passes validEmail. Otherwise the
                // spinner's selection takes over when the spinner has items, and if not, the
                // invalid text stays.
                if(!validEmail(_str_email)){
                    if(_sp_emails.getCount() > 0) _str_email = _sp_emails.getSelectedItem().toString();
                }
                checkAll();
            }
        });

        _et_user_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _str_username = _et_user_name.getText().toString();
                checkAll();
            }
        });

        _et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                _str_password = _et_password.getText().toString();
                checkAll();
            }
        });

    }


    private boolean validEmail(String email) {
        if (!email.contains("@")) return false;
        if (!email.contains(".")) return false;
        if (email.lastIndexOf(".") < email.lastIndexOf("@")) return false;
        if (email.lastIndexOf(".") + 2 >= email.length()) return false;
        return true;
    }

    private ArrayList<String> getEmailAccountsAsString(ArrayList <Account> values) {
        ArrayList<String> emailArray = new ArrayList<>();
        if(values == null) return emailArray;
        for (Account entry : values) {
            if(validEmail(entry.name))emailArray.add(entry.name);
        }
        return emailArray;

    }

    private boolean checkAll () {
        boolean result = true;
        result = result & ((_str_username.length() >= 3 || validEmail(_str_email)));
        result = result & !_et_password.getText().toString().equalsIgnoreCase("");
        result = result & _et_password.getText().toString().length() > 0;

        _btn_login.setEnabled(result);

        return result;
    }

}
