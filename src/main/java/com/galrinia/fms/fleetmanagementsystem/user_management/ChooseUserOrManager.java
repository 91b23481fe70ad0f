/*
 * Post-sign-in screen that passes the session onward or ends it. It restores uid, sid, uname and
 * the anonymous flag from saved state or the launching intent, shows the user name, and hands the
 * same four values to EnterProjectCode when the user role is chosen. Logout posts the session to
 * the server through LogoutFromDatabase; unless the reply is the failure word, it then signs out
 * through AuthUI and closes the activity. The manager choice only shows an informational dialog.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.EnterProjectCode;
import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ChooseUserOrManager extends AppCompatActivity {

    /**
     * Endpoint that receives sid, uid, anon and valsh to end the session on the server.
     */
    public static final String HTTP_URL_LOGOUT_USER_EXTERNAL = "https://fleet-service.example/FleetManagementSystem/eigene/phpfiles/usermanagement/external_usermanagement/logout_user_external.php";
    private Button _btn_user, _btn_manager, _btn_logout;
    private Context _context;
    /**
     * Session values copied from the intent or saved state; they are sent at logout and forwarded
     * to the next screen.
     */
    private String _sid, _uid, _uname;
    private TextView _tv_logged_in_as;

    /**
     * A Boolean object rather than a primitive, so it can hold null when the activity was started
     * without extras.
     */
    private Boolean anonymous;

    /**
     * Part of the logout validation hash, where it appears five times.
     */
    private static final String SALT = "YOUR_LOGOUT_SALT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_user_or_manager);

        _context = this;

        // A non-null savedInstanceState means the activity is being recreated, so values written
        // by onSaveInstanceState take precedence over the intent. With no extras, each value
        // becomes null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _uid= null;
            } else {
                _uid= extras.getString("uid");
            }
        } else {
            _uid= (String) savedInstanceState.getSerializable("uid");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _sid= null;
            } else {
                _sid= extras.getString("sid");
            }
        } else {
            _sid= (String) savedInstanceState.getSerializable("sid");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _uname= null;
            } else {
                _uname= extras.getString("uname");
            }
        } else {
            _uname= (String) savedInstanceState.getSerializable("uname");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                anonymous= null;
            } else {
                // Bundle.getBoolean returns false when the key is absent, so anonymous is null
                // only when the intent carries no extras at all.
                anonymous = extras.getBoolean("anon");
            }
        } else {
            anonymous = (Boolean) savedInstanceState.getSerializable("anon");
        }

        InitializeAll();
        SetListeners();
    }

    /**
     * Stores the four session values so a recreated activity, for example after rotation, reads
     * them back in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("uid", _uid);
        outState.putSerializable("sid", _sid);
        outState.putSerializable("uname", _uname);
        outState.putSerializable("anon", anonymous);
    }

    private void InitializeAll() {
        _tv_logged_in_as = (TextView) findViewById(R.id.textViewChooseUserOrManagerLoggedInAs);
        _btn_user = (Button) findViewById(R.id.buttonChooseUserOrManagerSetUser);
        _btn_manager = (Button) findViewById(R.id.buttonChooseUserOrManagerSetManager);
        _btn_logout = (Button) findViewById(R.id.buttonChooseUserOrManagerLogout);

        // Inserts the user name into a format string from the resources.
        _tv_logged_in_as.setText(String.format(getResources().getString(R.string.com_facebook_loginview_logged_in_as), _uname));
    }

    private void SetListeners() {
        _btn_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Forwards the same four keys this activity reads, so EnterProjectCode receives
                // the session unchanged.
                Intent intent = new Intent(_context,EnterProjectCode.class);
                intent.putExtra("sid", _sid);
                intent.putExtra("uid", _uid);
                intent.putExtra("uname", _uname);
                intent.putExtra("anon", anonymous);
                _context.startActivity(intent);
            }
        });
        _btn_manager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The ProgressDialog serves only as a container; its content is replaced by the
                // layout built below.
                final ProgressDialog afterDialog = new ProgressDialog(_context);
                LinearLayout ll = new LinearLayout(_context);
                ll.setOrientation(LinearLayout.VERTICAL);

                TextView tv = new TextView(_context);
                tv.setText(_context.getResources().getString(R.string.string_message_project_manager_not_available_yet));
                // Padding values are in pixels, not dp.
                tv.setPadding(16, 16, 16, 16);

                TextView tv2 = new TextView(_context);
                tv2.setText("https://fleet-service.example/FleetManagementSystem/exec/install.html");
                tv2.setPadding(16, 16, 16, 16);
                // Makes the install address in tv2 tappable as a web link.
                Linkify.addLinks(tv2, Linkify.WEB_URLS);

                Button btn_ok = new Button(_context);
                btn_ok.setText(android.R.string.ok);
                btn_ok.setPadding(16, 16, 16, 16);
                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        afterDialog.dismiss();
                    }
                });

                ll.addView(tv);
                ll.addView(tv2);
                ll.addView(btn_ok);
                // show() comes before setContentView because a dialog builds its own layout when
                // first shown, which would replace a view set earlier.
                afterDialog.show();
                afterDialog.setContentView(ll);
            }
        });
        _btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignOutAccount();
            }
        });
    }

    /**
     * Builds the signed logout request and starts LogoutFromDatabase. The anonymous flag is sent
     * as lowercase "true" or "false" both in the body and inside the hash, so the two are formed
     * the same way; sid and uid go into the body without encoding.
     */
    private void SignOutAccount() {

        String _timestamp = String.valueOf(System.currentTimeMillis() / 1000);

        // The hash input is SALT, uid, SALT, sid, SALT twice, the flag, then SALT; for an
        // anonymous session the flag part is "true".
        String validation_hash = StringEditor.md5(SALT + _uid + SALT + _sid + SALT + SALT + anonymous.toString().toLowerCase() + SALT);


        String data_string = "sid=" + _sid +
                "&uid=" + _uid +
                "&anon=" + anonymous.toString().toLowerCase() +
                "&valsh=" + validation_hash;

        LogoutFromDatabase logoutFromDatabase = new LogoutFromDatabase(data_string, ((Activity) _context).getIntent());
        logoutFromDatabase.execute(HTTP_URL_LOGOUT_USER_EXTERNAL);

    }

    /**
     * Posts the logout form and decides whether to continue with the Firebase sign-out.
     */
    public class LogoutFromDatabase extends AsyncTask<String, Integer, String> {

        private String data_values;
        private String Error = null;
        private String Content = "";

        /**
         * Created when the task is constructed, so _context must already be set, which onCreate
         * ensures before any click.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        public LogoutFromDatabase(String data_values, Intent intent) {
            this.data_values = data_values;
        }

        @Override
        protected String doInBackground(String... params) {
            // Same POST and error path as the tasks in ChangePassword: on an exception it records
            // the message, cancels, and returns what it read so far.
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
            // Forwards the result of a cancelled run so a failed request still reaches the error
            // dialog.
            onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * Any reply except the word "Fehler", in any case, counts as success and leads to the
         * Firebase sign-out; this includes an empty reply. After a caught exception, the dialog
         * appends the text received so far, while the exception message goes to the log.
         */
        @Override
        protected void onPostExecute(String result) {
            // Results that arrive while the activity is closing or being recreated are dropped,
            // since dialogs need its live window.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }

            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {

                if (!result.equalsIgnoreCase("Fehler")) {

                    Log.w("LogoutUser", "You are in postexecute: You logged out successfully");

                    SignOutFromFirebase();

                } else {
                    Log.w("LogoutUser", "You are in postexecute: Logout failed --> " + result);

                    // Non-cancelable, so the user must acknowledge it. The activity stays open,
                    // and logout can be tried again.
                    new AlertDialog.Builder(_context)
                            .setTitle("Error")
                            .setMessage("Logout failed!")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            })
                            .create()
                            .show();
                }
            } else {
                Log.w("LogoutUser", "You are in postexecute: There was an Error: " + Error);

                new AlertDialog.Builder(_context)
                        .setTitle("Error")
                        .setMessage("Logout failed!" + "\n\n" + result)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create()
                        .show();
            }
        }

    }

    /**
     * Signs out through AuthUI and closes this activity when the sign-out task completes.
     * onComplete runs whether the task succeeded or failed, so the activity closes in both cases.
     */
    private void SignOutFromFirebase() {
        AuthUI.getInstance()
                .signOut(_context)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    public void onComplete(@NonNull Task<Void> task) {
                        ((Activity) _context).finish();
                    }
                });
    }
}
