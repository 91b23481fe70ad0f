/*
 * Lets a user ask the server to resend an activation key. Tapping the send button URL-encodes the
 * text field as the "unem" form field and starts a background task that POSTs it to the resend
 * endpoint and reads the whole response body into one string. On an exception the task records the
 * message and cancels itself, and onCancelled sends that case through the same result handling as
 * a normal finish. The result handling shows a dialog: a body of exactly "true" reports success
 * and its OK button closes the activity, any other body is shown with "false" removed, and a
 * caught exception shows its message.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.galrinia.fms.fleetmanagementsystem.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class ResendActivationKey extends AppCompatActivity {

    public static final String URL_RESEND_ACTIVATION_CODE = "https://fleet-backend.example/FleetManagementSystem/eigene/phpfiles/usermanagement/resend_activation_code.php";

    /**
     * Holds this activity; the task casts it back to Activity and builds its dialogs on it, so it
     * must be set in onCreate before any click can start a task.
     */
    private Context _context;
    EditText _et_username_or_email;
    Button _btn_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _context = this;
        setContentView(R.layout.resend_activation);
        // InitializeAll must run before SetListeners, because SetListeners dereferences _btn_send,
        // which is null until findViewById has filled it.
        InitializeAll();
        SetListeners();
    }

    private void InitializeAll(){
        _et_username_or_email = (EditText) findViewById(R.id.editTextResendActivationUsernameEmail);
        _btn_send = (Button) findViewById(R.id.buttonResendActivationSend);
    }

    private void SetListeners(){
        _btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.encode escapes characters such as & and =, so input "a&b" is sent as "a%26b"
                // and cannot split into extra form fields.
                String data_values = "unem="+Uri.encode(_et_username_or_email.getText().toString());
                // A new task is built on every click because an AsyncTask instance can be executed
                // only once.
                new ResendActivationKeyTask(data_values,
                        ((Activity) _context).getIntent()).execute(URL_RESEND_ACTIVATION_CODE);
            }
        });
    }

    public class ResendActivationKeyTask extends AsyncTask<String, Integer, String>{
        // 3 Parameters: doInBackground(Params), onProgressUpdate(Progress), onPostExecute(Result)
        private String Content = "";
        private String data_values;
        /**
         * Stays null on success; onPostExecute checks it before looking at the result, so a caught
         * exception always takes the error branch.
         */
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private Intent intent;

        public ResendActivationKeyTask(String data, Intent _intent) {
            data_values = data;
            intent = _intent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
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
                // 30000 ms bounds only establishing the connection, not reading the response.
                con.setConnectTimeout(30000); //Konfiguration des Timeouts ...
                con.setRequestMethod("POST"); //HTTP-Request-Methode auswählen...
                //HeaderDaten mit Inhaltstyp und Inhalt versehen
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body has to be written and the writer closed before getInputStream, which
                // sends the request and waits for the response.
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                out.close();
                //Aufbauen und durchführen der Verbindung durch den HttpUrlConnection-Object "con"
                con.connect();
                //Auslesen der Rückmeldung des Servers und abspeichern im "Content"-String
                BufferedReader rd=new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line ="";
                // readLine drops line terminators, so a body of "true\n" becomes "true", and
                // several lines are joined with no separator.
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
            // After cancel(true) the framework calls onCancelled with this value instead of
            // onPostExecute.
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Forwards to onPostExecute so a failed request still ends in the error dialog.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // No dialog is built while the activity is finishing or being recreated, since its
            // window is about to go away.
            if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations()) {
                return;
            }
            //Abfrage, welches Ergebnis zurück übermittelt wird...
            //Dialog indicating User ...
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // Case-sensitive exact match: "True" or "true " fall into the failure branch.
                if (result.equals("true")) {//Activation key resent successfully
                    afterDialog.setMessage(_context.getResources().
                            getString(R.string.message_successfully_resend_key));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    ((Activity) _context).finish(); //Activity beenden
                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                } else { //Other Strings as "true" displays ERROR
                    // The string resource is used as a format pattern with one argument; a body of
                    // "falseUser unknown" inserts "User unknown", and every occurrence of "false"
                    // is removed, not only a leading one.
                    afterDialog.setMessage(String.format(_context.getResources().
                                    getString(R.string.message_failed_resend_key),
                            result.replace("false", "")));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            _context.getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    afterDialog.dismiss();
                                }
                            });
                    afterDialog.show();
                }
            } else{
                // Same pattern as the server-failure case, but filled with the exception message
                // instead of the response body.
                afterDialog.setMessage(String.format(getResources().
                                getString(R.string.message_failed_resend_key),
                        Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        _context.getResources().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                afterDialog.dismiss();
                            }
                        });
                afterDialog.show();
            }
        }

    }
}
