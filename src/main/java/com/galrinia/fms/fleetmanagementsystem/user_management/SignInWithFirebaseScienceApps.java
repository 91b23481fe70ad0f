package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

/**
 * This class is not an Activity. The Context passed in must be one, because the tasks cast it to
 * read its intent and lifecycle state.
 */
public class SignInWithFirebaseScienceApps {


    //Signs a Firebase user in at the FMS server, registering the user there first if needed

    public static final String HTTP_URL_LOGIN_USER_EXTERNAL = "https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/external_usermanagement/login_user_external.php";
    public static final String HTTP_URL_LOGIN_USER_EXTERNAL_ANONYMOUSLY = "https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/external_usermanagement/login_user_external_anonym.php";
    public static final String HTTP_URL_CHECK_AND_CREATE_USER_EXTERNAL = "https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/external_usermanagement/userExistenz_ueberpruefen_und_anlegen_external.php";
    public static final String HTTP_URL_CHECK_AND_CREATE_USER_EXTERNAL_ANONYMOUSLY = "https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/external_usermanagement/userExistenz_ueberpruefen_und_anlegen_external_anonym.php";

    /**
     * Mixed in before, between and after every hashed field. The server must use the same value
     * and field order, or the validation hash will not match.
     */
    private static final String SALT = "SALT_PLACEHOLDER";
    public String _session_id = "";
    public String _uid = "";
    public Map<String, String> list_user_information;

    public boolean _bool_email_ok = true;
    public boolean _login_anonym = false;

    private Context _context;
    private Intent intent;

    /**
     * Constructing the object starts the whole network flow at once. The map must be mutable and
     * hold "email", "tokenid", "username", "userid" and "phone". For anonymous login the first,
     * third and fifth are overwritten with blanks.
     */
    public SignInWithFirebaseScienceApps(Context context, Map<String, String> _list, boolean login_anonym){
        _context = context;
        list_user_information = _list;
        _login_anonym = login_anonym;
        checkEmailAtStart();
    }

    private void checkEmailAtStart() {
        //First check if EMAIL already exists (anonymous users skip the check)
        if(_login_anonym == true){
            // Anonymous users have no contact data, so blanks are stored and the request and the
            // hash carry empty values for these fields.
            list_user_information.put("email", "");
            list_user_information.put("username", "");
            list_user_information.put("phone", "");
            // Anonymous users skip the email check and always go through registration first.
            _bool_email_ok = true;
            checkedEmailGoForRegister();
        } else{
            // Only the email and token id are sent. The reply, handled in CheckOnlyEmailExists,
            // decides between registration and login.
            String data_values = "email="+Uri.encode(list_user_information.get("email"))+"&tid="+Uri.encode(list_user_information.get("tokenid"));
            new CheckOnlyEmailExists(data_values).execute("https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/check_only_email_exists.php");
        }
    }

    /**
     * _bool_email_ok true means register, false means log in. The registration hash covers email,
     * tokenid, username and userid. The login hash swaps username for the timestamp.
     */
    private void checkedEmailGoForRegister(){
        //REGISTER USER WHEN EMAIL IS NEW, OTHERWISE LOG IN
        if(_bool_email_ok){
            //For sending user data over HTTP and PHP
            String validation_hash = StringEditor.md5(SALT + list_user_information.get("email") + SALT + list_user_information.get("tokenid") + SALT +
                    list_user_information.get("username") + SALT + list_user_information.get("userid") + SALT);
            // Locale.toString() yields values like "de_DE", appended as is without encoding.
            String lang_code = Locale.getDefault().toString(); //z.B. ... de_DE
            // "time" is seconds since the epoch. Unlike in the login request, it is not part of
            // the registration hash.
            String data_values = "email="+Uri.encode(list_user_information.get("email"))+
                    "&uname="+Uri.encode(list_user_information.get("username"))+
                    "&time="+ System.currentTimeMillis()/1000+
                    "&tid="+Uri.encode(list_user_information.get("tokenid"))+
                    "&phnr="+Uri.encode(list_user_information.get("phone"))+
                    "&fuid="+Uri.encode(list_user_information.get("userid"))+
                    "&lcode="+lang_code+
                    "&valsh="+validation_hash;
            // Anonymous and named users use separate server endpoints for both registration and
            // login.
            if (_login_anonym){
                new RegisterInDatabase(data_values).execute(HTTP_URL_CHECK_AND_CREATE_USER_EXTERNAL_ANONYMOUSLY);
            } else{
                new RegisterInDatabase(data_values).execute(HTTP_URL_CHECK_AND_CREATE_USER_EXTERNAL);
            }
        } else{ //++++++++++++++++++++++++LOGIN SERVICE+++++++++++++++++++++++++++
            //Server answers "userid:sessionid" or "Fehler"
            //Timestamp and validation hash for the login request
            String timestamp = "" + System.currentTimeMillis()/1000;
            // The timestamp is computed once so the hash and the "time" field carry the same
            // value. Recomputing it for either would let them differ by a second.
            String validation_hash = StringEditor.md5(SALT + list_user_information.get("email") + SALT + list_user_information.get("tokenid") +
                    SALT + timestamp + SALT + list_user_information.get("userid") + SALT);
            String data_values = "email="+Uri.encode(list_user_information.get("email"))+"&time="+timestamp+"&tid="+Uri.encode(list_user_information.get("tokenid"))+"&fuid="+Uri.encode(list_user_information.get("userid"))+"&valsh="+validation_hash;
            if (_login_anonym){
                new LoginInDatabase(data_values, ((Activity) _context).getIntent()).execute(HTTP_URL_LOGIN_USER_EXTERNAL_ANONYMOUSLY);
            } else{
                new LoginInDatabase(data_values, ((Activity) _context).getIntent()).execute(HTTP_URL_LOGIN_USER_EXTERNAL);
            }
        }
    }

    /**
     * ChooseUserOrManager receives sid, uid, uname and anon. _session_id and _uid are only filled
     * by a successful login, so this must run after one.
     */
    private void StartIntentForChoosing() {
        Intent intent = new Intent(_context, ChooseUserOrManager.class);
        intent.putExtra("sid", _session_id);
        intent.putExtra("uid", _uid);
        intent.putExtra("uname", list_user_information.get("username"));
        intent.putExtra("anon", _login_anonym);
        _context.startActivity(intent);
    }


    //Checks whether the email is already registered
    public class CheckOnlyEmailExists extends AsyncTask<String, Integer, String> {
        // 3 Parameters: doInBackground(Params), onProgressUpdate(Progress), onPostExecute(Result)
        private String Content = "";
        private String data_values;
        private String Error = null;
        /**
         * Never shown by this task. It is only dismissed when the request throws.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);


        public CheckOnlyEmailExists(String data) {
            data_values = data;
        }

        @Override
        protected void onPreExecute() {
            Log.w("Register", "CheckEmailExists Task preExecute");
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Aufsetzen der Connection
                String urlconnection = urls[0]; //URL für Definition des Servers
                URL url = new URL(urlconnection); //Umwandeln des Strings "urlconnection" in einen Ojekt "url"
                //Definition einer Variablen die es erlaubt die Verbindung durchzuführen...
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true); // Wir möchten Informationen an den Server schicken ...
                con.setConnectTimeout(30000); //Konfiguration des Timeouts ...
                con.setRequestMethod("POST"); //HTTP-Request-Methode auswählen...
                //HeaderDaten mit Inhaltstyp und Inhalt versehen
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                out.close();
                //Aufbauen und durchführen der Verbindung durch den HttpUrlConnection-Object "con"
                con.connect();
                //Auslesen der Rückmeldung des Servers und abspeichern im "Content"-String
                // Funktion "getInputStream()" liefert rohe Bytes; der BufferedReader
                // liest daraus zeilenweise Zeichen...
                BufferedReader rd=new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line ="";
                while((line = rd.readLine())!=null) {
                    Content += line ;
                }
                rd.close();
                con.disconnect();
            } catch (Exception e) {
                System.out.println (e.getMessage ());
                Error = e.getMessage();
                //Bei einem Fehler wird der Task abgebrochen und "onCancelled" statt "onPostExecute" ausgeführt
                cancel(true);
                //Die Anzeige des FortschrittsDialogs wird beendet
                preDialog.dismiss();
            }
            return Content;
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

            if (Error == null) { //Kein Fehler bei Verbindung aufgetreten...

                // Any reply other than "false" (case ignored), including an empty one, is taken as
                // "email already registered" and leads to login.
                if (!result.equalsIgnoreCase("false")) {
                    //Email bereits vorhanden: weiter zum Login
                    _bool_email_ok = false;
                    checkedEmailGoForRegister(); //Go further ...
                } else {
                    //Email noch nicht vorhanden: weiter zur Registrierung
                    _bool_email_ok = true;
                    checkedEmailGoForRegister(); //go further...
                }
            } else {
                //Nachricht, dass es ein Fehler gibt...
                _bool_email_ok = false;
                // After a connection error the flow stops here, and neither registration nor login
                // is started.
                Toast.makeText(_context, "Output : " + Error, Toast.LENGTH_LONG).show();
            }
        }
    }

    //Logs the user in on the server
    public class LoginInDatabase extends AsyncTask<String, Integer, String> {
        // 3 Parameters: doInBackground(Params), onProgressUpdate(Progress), onPostExecute(Result)
        private String Content = "";
        private String data_values;
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);

        /**
         * The intent is stored in the outer class's field, not in this task.
         */
        public LoginInDatabase(String data, Intent _intent) {
            data_values = data;
            intent = _intent;
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Aufsetzen der Connection
                String urlconnection = urls[0]; //URL für Definition des Servers
                URL url = new URL(urlconnection); //Umwandeln des Strings "urlconnection" in einen Objekt "url"
                //Definition einer Variablen die es erlaubt die Verbindung durchzuführen...
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true); // Wir möchten Informationen an den Server schicken ...
                con.setConnectTimeout(30000); //Konfiguration des Timeouts ...
                con.setRequestMethod("POST"); //HTTP-Request-Methode auswählen...

                //HeaderDaten mit Inhaltstyp und Inhalt versehen
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                out.close();

                //Aufbauen und durchführen der Verbindung durch den HttpUrlConnection-Object "con"
                con.connect();

                //Auslesen der Rückmeldung des Servers und abspeichern im "Content"-String
                BufferedReader rd=new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line ="";
                while((line = rd.readLine())!=null) {
                    Content += line ;
                }
                rd.close();
                con.disconnect();
            } catch (Exception e) {
                System.out.println (e.getMessage ());
                Error = e.getMessage();
                //Bei einem Fehler wird der Task abgebrochen und "onCancelled" statt "onPostExecute" ausgeführt
                cancel(true);
                //Die Anzeige des FortschrittsDialogs wird beendet
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // When the host activity is finishing or being recreated, nothing is shown and no
            // activity is started.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            final ProgressDialog afterDialog = new ProgressDialog(_context);

            if (Error == null) { //Kein Fehler bei Verbindung aufgetreten...

                // Any reply other than "Fehler" is split at the first colon, e.g. "42:abc" gives
                // _uid "42" and _session_id "abc".
                if (!result.equalsIgnoreCase("Fehler")) {
                    Log.w("LoginUser", "You are in postexecute: You logged in successfully");
                    _uid = result.substring(0, result.indexOf(":"));
                    _session_id = result.substring(result.indexOf(":") + 1, result.length());

                    //Wechsel auf neue Activity: Tracking oder Fahrzeugnutzung
                    //Notwendig sind die Userid, uname, sid und ein boolean-Wert anon
                    StartIntentForChoosing();

                } else {
                    Log.w("LoginUser", "You are in postexecute: Login failed --> " + result);
                    new AlertDialog.Builder(_context)
                            .setTitle("Error")
                            .setMessage("Login failed!")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        }
                                    })
                            .create()
                            .show();
                }
            } else {
                Log.w("LoginUser", "You are in postexecute: There was an Error: " + Error);
                // Here the dialog shows result, i.e. whatever was read before the failure. The
                // exception message only goes to the log.
                new AlertDialog.Builder(_context)
                        .setTitle("Error")
                        .setMessage("Login failed!\n\n" + result)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .create()
                        .show();
            }
        }
    }

    /**
     * Creates the user on the server. After the user confirms success, the flow continues to
     * login.
     */
    public class RegisterInDatabase extends AsyncTask<String, Integer, String> {
        // 3 Parameters: doInBackground(Params), onProgressUpdate(Progress), onPostExecute(Result)
        private String Content = "";
        private String data_values;
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);

        public RegisterInDatabase(String data) {
            data_values = data;
        }


        @Override
        protected void onPreExecute() {
            //Anzeige des Fortschritts auf dem Bildschirm
            preDialog.setMessage("Registering...");
            // Not cancelable, so it stays up for the whole request. It is dismissed in
            // onPostExecute, or in doInBackground when the request throws.
            preDialog.setCancelable(false);
            preDialog.show();
        }


        @Override
        protected String doInBackground(String... urls) {
            try {
                //Aufsetzen der Connection
                String urlconnection = urls[0]; //URL für Definition des Servers
                URL url = new URL(urlconnection); //Umwandeln des Strings "urlconnection" in einen Objekt "url"
                //Definition einer Variablen die es erlaubt die Verbindung durchzuführen...
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true); // Wir möchten Informationen an den Server schicken ...
                con.setConnectTimeout(30000); //Konfiguration des Timeouts ...
                con.setRequestMethod("POST"); //HTTP-Request-Methode auswählen...

                //HeaderDaten mit Inhaltstyp und Inhalt versehen
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                out.close();

                //Aufbauen und durchführen der Verbindung durch den HttpUrlConnection-Object "con"
                con.connect();

                //Auslesen der Rückmeldung des Servers und abspeichern im "Content"-String
                BufferedReader rd=new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line ="";
                while((line = rd.readLine())!=null) {
                    Content += line ;
                }
                rd.close();
                con.disconnect();
            } catch (Exception e) {
                System.out.println (e.getMessage ());
                Error = e.getMessage();
                //Bei einem Fehler wird der Task abgebrochen und "onCancelled" statt "onPostExecute" ausgeführt
                cancel(true);
                //Die Anzeige des FortschrittsDialogs wird beendet
                preDialog.dismiss();
            }
            return Content;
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
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            Log.w("RegisterUser", "You are in postexecute");
            Log.w("RegisterUser", "Result: " + result);

            //Dialog weg, da bereits fertig
            preDialog.dismiss();

            //Open final dialog
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            // The user must press OK, because the follow-up step is started from that button.
            afterDialog.setCancelable(false);

            if (Error == null) { //Kein Fehler bei Verbindung aufgetreten...

                // Only "true", ignoring case, counts as a successful registration.
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage(_context.getResources().getString(R.string.alert_message_register_success));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            // Anonymous users go straight to login. Named users repeat the email
                            // check, which leads to login once the server reports the address as
                            // present.
                            if (_login_anonym){ // Anonyme Nutzungsmöglichkeit
                                _bool_email_ok = false; //Direkt weiter zum Login
                                checkedEmailGoForRegister();
                            } else{
                                checkEmailAtStart();
                            }
                        }
                    });
                } else {
                    afterDialog.setMessage("Registration failed!\nMessage: " + result);
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            afterDialog.dismiss();
                        }
                    });
                }
            } else {
                afterDialog.setMessage("There was an Error: "+Error);
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });
            }
            //Show afterDialog
            afterDialog.show();

        }
    }

}
