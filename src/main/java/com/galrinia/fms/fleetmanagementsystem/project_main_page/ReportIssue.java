/*
 * Lets a driver report an issue: the screen offers a fixed list of localized issue kinds and a
 * free-text message, then posts both with the vehicle's ids to the server in the background.
 * onCreate reads the four ids from the intent and fills the spinner, and the send button calls
 * SendIssue, which builds the form body and starts a SendIssueToServer task. The task blocks the
 * screen with a progress dialog, posts the body, joins the reply and shows an alert with the
 * outcome, where a reply of "true" in any case counts as success.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ReportIssue extends AppCompatActivity {

    public static final String HTTP_URL_REPORT_ISSUE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/report_issue.php";
    /**
     * Array order is the spinner order. The server receives the displayed text in the device
     * language, not the resource id, because SendIssue sends the selected item's string.
     */
    private static final int[] ISSUE_KINDS = {R.string.issue_message_send_accident, R.string.issue_message_send_border,
            R.string.issue_message_send_call, R.string.issue_message_send_delay, R.string.issue_message_send_empty_tank,
            R.string.issue_message_send_flat_tire, R.string.issue_message_send_highway_blocked, R.string.issue_message_send_injury,
            R.string.issue_message_send_injury_plus, R.string.issue_message_send_missing, R.string.issue_message_send_police,
            R.string.issue_message_send_technical, R.string.issue_message_send_traffic, R.string.issue_message_send_violence,
            R.string.issue_message_send_other};
    /**
     * The task's ProgressDialog field is built from this context when the task is constructed, so
     * the context must be set before SendIssue can run. onCreate sets it before it wires up the
     * button.
     */
    private Context _context;
    private String vid, sid, pid, uid;
    private Spinner _spinner_kind;
    private EditText _et_message;
    private Button _btn_send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_issue);
        _context = this;

        // Without extras all four ids stay null, and the concatenation in SendIssue then writes
        // them as the text "null".
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            vid = extras.getString("vid");
            sid = extras.getString("sid");
            pid = extras.getString("pid");
            uid = extras.getString("uid");
        }

        _spinner_kind = (Spinner) findViewById(R.id.spinnerReportIssueKind);
        _et_message = (EditText) findViewById(R.id.editTextReportIssueMessage);
        _btn_send = (Button) findViewById(R.id.buttonReportIssueSend);

        // Each resource id is resolved once, so index i of kinds is the text of ISSUE_KINDS[i].
        String[] kinds = new String[ISSUE_KINDS.length];
        for (int i = 0; i < ISSUE_KINDS.length; i++) {
            kinds[i] = getString(ISSUE_KINDS[i]);
        }
        _spinner_kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, kinds));

        _btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendIssue();
            }
        });
    }

    /**
     * SendIssue() --> Send the chosen kind and the message for the logged-in vehicle.
     */
    private void SendIssue() {
        try {
            // Only kind and msg are URL-encoded in UTF-8, so spaces, "&" and "=" in free text stay
            // inside their field. For example, "flat & late" is sent as "flat+%26+late". The four
            // ids are appended as they are stored.
            String data_values = "uid=" + uid + "&sid=" + sid + "&vid=" + vid + "&pid=" + pid +
                    "&kind=" + URLEncoder.encode(_spinner_kind.getSelectedItem().toString(), "UTF-8") +
                    "&msg=" + URLEncoder.encode(_et_message.getText().toString(), "UTF-8");
            new SendIssueToServer(data_values).execute(HTTP_URL_REPORT_ISSUE);
        } catch (Exception e) {
            // If encoding fails, the exception is only printed and no request is sent, so the user
            // sees no dialog.
            e.printStackTrace();
        }
    }

    /**
     * An inner class, so it can call the activity's getString and use _context. Like any
     * AsyncTask, each instance can be executed only once, so SendIssue creates a new one per
     * click.
     */
    public class SendIssueToServer extends AsyncTask<String, Integer, String> {
        /**
         * Content starts as "" so a failed request still hands a non-null result to onPostExecute.
         * A non-null Error marks a transport failure and is checked first there.
         */
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;

        public SendIssueToServer(String data_values) {
            this.data_values = data_values;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.report_issue_sending));
            // Not cancelable, so the form stays blocked until onPostExecute dismisses the dialog.
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL website = new URL(urls[0]);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // Getting the output stream already opens the connection, so the later connect()
                // call finds it open. Closing the writer flushes the body before the response is
                // read.
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();

                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                // Lines are joined without separators, so a reply of "true\n" becomes "true",
                // which the check in onPostExecute compares against.
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();
            } catch (Exception e) {
                System.out.println(e.getMessage());
                // HttpURLConnection throws from getInputStream on an error status, so a 404 or 500
                // also lands here. If the exception has no message, Error stays null and the empty
                // or partial Content decides the outcome instead.
                Error = e.getMessage();
            }
            return Content;
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            String message;
            // There are three outcomes. A transport error shows the failure text plus the
            // exception message, and "true" shows success. Any other body shows the failure text
            // plus the text after "phpMessage:", which getPhpMessage also shows as a toast; for
            // example, "phpMessage: vehicle unknown" gives "vehicle unknown".
            if (Error != null) {
                message = getString(R.string.report_issue_failed) + "\n\n" + Error;
            } else if (result.equalsIgnoreCase("true")) {
                message = getString(R.string.report_issue_sent);
            } else {
                message = getString(R.string.report_issue_failed) + "\n\n" + new StringEditor().getPhpMessage(result, _context);
            }
            // OK only closes the alert, and the activity stays open in every case.
            new AlertDialog.Builder(_context)
                    .setTitle(getString(R.string.report_issue_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }
}
