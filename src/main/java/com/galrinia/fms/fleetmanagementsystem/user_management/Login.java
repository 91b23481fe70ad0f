/*
 * Logs a user in through two chained background HTTP POSTs and hands the outcome back to the
 * activity passed in as the Context. The constructor stores the credentials and at once posts the
 * user name, email, serial and phone to the salt endpoint. getSaltForLogin splits the reply into a
 * salt and a user id, hashes the password with that salt and starts LoginInDatabase against the
 * login endpoint. LoginInDatabase keeps the reply as the session id and, unless the reply is
 * "Fehler", finishes the passed-in activity with uid, sid, username and anon extras. The tasks
 * share state through the outer fields _uid, _session_id and intent, and failures are shown in
 * dialogs.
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
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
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

/**
 * Instances are created with new rather than started as an activity, so all UI work goes through
 * _context, and every cast below requires that Context to be an Activity.
 */
public class Login extends AppCompatActivity {
    /**
     * The login endpoint receives the user id, password hash, time, serial and phone. The salt
     * endpoint receives only the identifying fields.
     */
    public static final String HTTP_URL_LOGIN_USER         = "https://fleet-app.example/FleetManagementSystem/eigene/phpfiles/usermanagement/login_user.php";
    public static final String HTTP_URL_GET_SALT           = "https://fleet-app.example/FleetManagementSystem/eigene/phpfiles/usermanagement/get_salt.php";

    /**
     * _uid is filled from the salt reply and _session_id from the login reply, and both are
     * returned by finishWithResult. They stay empty strings until then.
     */
    private String                              _uid = "";
    private String                              _session_id = "";
    private String                              user_name = "";
    private String                              _email = "";
    /**
     * Holds the plain password. It is only used locally to compute the hash in getSaltForLogin and
     * is never written to a request body.
     */
    private String                              _password;
    private String                              _serial = "";
    private String                              _phone = "";
    private Context                             _context;
    private boolean                             _is_vip;
    private Intent                              intent;
    private Boolean                             anonymous;

    /**
     * Argument order is email, user name, password, serial, phone, anonymous. Constructing the
     * object starts the request chain, so no separate start call exists.
     */
    public Login(Context c, String e, String u, String p, String s, String ph, Boolean a) {
        _context = c;
        user_name = u;
        _email = e;
        _password = p;
        _phone = ph;
        _serial = s;
        anonymous = a;
        StartLogin();
    }

    private void StartLogin() {
        // Every value is URL-encoded, so "bob smith" is sent as "bob+smith". A null serial or
        // phone, as LoginPage can pass, is sent as the literal text "null".
        String dataValues = "unem=" + encode(user_name) +
                             "&email=" + encode(_email) +
                             "&serial=" + encode(_serial) +
                             "&phone=" + encode(_phone);
        getSaltForLogin getSalt = new getSaltForLogin(dataValues, getIntent());
        getSalt.execute(HTTP_URL_GET_SALT);

    }

    // URL-encodes a form value; null is sent as "null"
    private static String encode(String value) {
        try {
            // String.valueOf turns null into "null" before encoding. UTF-8 is always available on
            // Java platforms, so the raw-value fallback only matters if encoding somehow fails.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    private void finishWithResult()
    {
        /* Create an intent that will contain our data */
        Bundle conData = new Bundle();
        // These four keys, "uid", "sid", "username" and "anon", are what the caller reads from the
        // result Intent.
        conData.putString("uid",    _uid);
        conData.putString("sid",    _session_id);
        conData.putString("username",  user_name);
        // putBoolean unboxes the Boolean field, so a null anonymous value would throw here.
        // LoginPage always passes false.
        conData.putBoolean("anon",  anonymous);

        Intent intent = new Intent();
        intent.putExtras(conData);
        ((Activity) _context).setResult(RESULT_OK, intent);
        ((Activity) _context).finish();
    }


    private class DownloadFilesTask extends AsyncTask<URL, Integer, Long> {

        @Override
        protected Long doInBackground(URL... urls) {
            int count = urls.length;
            for (int i = 0; i < count; i++) {
                // Reports the share of URLs already visited. With four URLs, the reported values
                // are 0, 25, 50 and 75, and 100 is never published because the loop stops before i
                // equals count.
                int progress = (int) (((float) i / count) * 100f);

                publishProgress(progress);
                // Escape early if cancel() is called
                if (isCancelled()) break;
            }
            // Always reports zero, so the toast in onPostExecute shows "Downloaded 0 bytes".
            return Long.valueOf(0);
        }

        protected void onProgressUpdate(Integer... progress) {
        }

        protected void onPostExecute(Long result) {
            Toast.makeText(_context, "Downloaded " + result + " bytes", Toast.LENGTH_LONG).show();
        }
    }


    // --------------------------------------------------------------------------
    // Async Task for logging in the User in Database
    //
    public class LoginInDatabase extends AsyncTask<String, Integer, String>
    {
        private String data_values;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String Content = "";
        /**
         * A non-null Error marks a network or I/O failure. onPostExecute uses it to choose the
         * error dialog over the success check.
         */
        private String Error = null;

        public LoginInDatabase (String data_values, Intent intent){
            this.data_values = data_values;
            // Writes the outer intent field, so the last task constructed decides which Intent the
            // success path uses.
            Login.this.intent = intent;
        }

        @Override
        protected String doInBackground(String... urls) {

            try{
                URL url = new URL(urls[0]);
                HttpURLConnection connection =(HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
                // Only the connect timeout is bounded at 30 seconds. Reading the reply has no
                // explicit limit.
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //Writing information to php using PrintWriter class
                PrintWriter writer=new PrintWriter(connection.getOutputStream());
                writer.print(data_values);
                writer.close();
                connection.connect();

                //Reading information from phpusing BufferReader and InputStreamReader
                BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line=null;
                while((line=reader.readLine())!=null)
                {
                    // Lines are joined without separators, so a reply of "abc" and "def" on two
                    // lines becomes "abcdef". Both tasks compare this joined string.
                    Content = Content + line;
                }
                reader.close();
                connection.disconnect();

            }catch(Exception me){
                System.out.println(me.getMessage());
                Error = me.getMessage();
                cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Routes the cancelled case into the normal handler, so a network failure still
            // reaches the Error branch and shows a dialog.
            onPostExecute(result);
        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(final String result) {
            // Skips all UI work when the activity is closing or being recreated, so no dialog is
            // attached to a window that is going away.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            ProgressDialog afterDialog = new ProgressDialog(_context);
            // The whole reply is stored as the session id before it is checked. On failure it
            // holds the failure text.
            _session_id = result;

            if (Error == null) {

                // Only a reply equal to "Fehler", ignoring case, counts as a rejected login. Any
                // other reply, including an empty one, is treated as success and returned as the
                // session id.
                if (!result.equalsIgnoreCase("Fehler")) {
                   Log.w("LoginUser", "You are in postexecute: You logged in successfully");
                   setResult(RESULT_OK, intent);
                   finishWithResult();

                } else {
                    Log.w("LoginUser", "You are in postexecute: Login failed --> " + result);

                    new AlertDialog.Builder(_context)
                            .setTitle("Error")
                            .setMessage("Login failed!")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .create()
                            .show();
                }
            } else {
                // In this branch, result holds only what was read before the exception, so the
                // dialog text after "Login failed!" is usually empty.
                Log.w("LoginUser", "You are in postexecute: There was an Error: " + Error);
                new AlertDialog.Builder(_context)
                        .setTitle("Error")
                        .setMessage("Login failed!\n\n" + result)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {



                            }
                        })
                                  .create().show();
            }

        }

    }




    // --------------------------------------------------------
    // Async Task for getting the Salt for the entered password
    //
    public class getSaltForLogin extends AsyncTask<String, Integer, String>
    {
        private String data_values;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String Content = "";
        private String Error = null;
        /**
         * Holds the salt taken from the reply, which is everything before the colon.
         */
        String salt = "";

        public getSaltForLogin(String data_values, Intent intent){
            this.data_values = data_values;
            Login.this.intent = intent;
        }

        @Override
        protected String doInBackground(String... urls) {

            try{
                URL url = new URL(urls[0]);
                HttpURLConnection connection =(HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30000);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                //Writing information to php using PrintWriter class
                PrintWriter writer=new PrintWriter(connection.getOutputStream());
                writer.print(data_values);
                writer.close();
                connection.connect();

                //Reading information from phpusing BufferReader and InputStreamReader
                BufferedReader reader=new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line=null;
                while((line=reader.readLine())!=null)
                {
                    Content = Content + line;
                }
                reader.close();
                connection.disconnect();

            }catch(Exception me){
                System.out.println(me.getMessage());
                Error = me.getMessage();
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
        protected void onPreExecute(){


        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        protected void onPostExecute(String result) {
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            ProgressDialog afterDialog = new ProgressDialog(_context);

            // The word "false" anywhere in the reply blocks the login. Without a network error,
            // such a reply goes to the not-activated branch further down.
            if (Error == null && !result.contains("false")) {
                // The reply must be exactly 32 characters, a colon, then the user id. For a
                // 32-character salt S, "S:17" gives salt S and _uid "17". A colon at any other
                // position falls through to the default error.
                if(result.indexOf(":") == 32) {
                    afterDialog.dismiss();

                    salt = result.substring(0, result.indexOf(":"));
                    _uid = result.substring(result.indexOf(":") + 1, result.length());
                    // Hashes the password followed by the salt, so "pw" with salt S hashes "pw"+S.
                    // Only this hash is sent to the login endpoint.
                    String pwdhash = StringEditor.md5(_password + salt);

                    long TimeStamp = System.currentTimeMillis();
                    // Converts milliseconds to whole seconds by integer division, so 5,999 ms
                    // becomes 5.
                    long time = TimeStamp / 1000L;


                    String dataValues = "usrid=" + encode(_uid) +
                            "&pwd=" + encode(pwdhash) +
                            "&time=" + time +
                            "&serial=" + encode(_serial) +
                            "&phone=" + encode(_phone);
                    // The second request is only started from here, on the UI thread, after a
                    // well-formed salt reply. The activity's own launch Intent is passed along.
                    LoginInDatabase loginTask = new LoginInDatabase(dataValues, (((Activity) _context).getIntent()));
                    loginTask.execute(HTTP_URL_LOGIN_USER);
                } else {
                    // Shows the default error text filled with the reply after every "false" is
                    // removed, so a reply lacking a colon at position 32 is shown to the user.
                    afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), result.replace("false", "")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else if (Error == null) {
                // Reached when the reply contains "false" without a network error. The
                // not-activated message shows the reply with "false" stripped, so "falsepending"
                // is shown as "pending".
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_account_not_activated), result.replace("false", "")));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            } else {
                // Network failure path. The message shows whatever partial content was read before
                // the exception.
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), result.replace("false", "")));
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
