/*
 * Takes one GPS fix and a short form about a tracked item, then sends both to a server in a single
 * signed form POST. startSendPosTest registers a GPS listener and opens the form dialog only when
 * that works. The dialog's OK button and the listener's first fix each store their half and call
 * SetLastPos. The shared flags hasGatheredData and hasGPS let SetLastPos send only on whichever of
 * the two calls comes second, so the form and the fix can arrive in either order. The request runs
 * in the SetLastPosition task, and its reply decides between a link dialog, a server message or an
 * error message.
 */
package com.galrinia.fms.fleetmanagementsystem;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.project_main_page.DeviceInformation;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class SendPosTest {
    private Context _context;
    private static final String HTTP_URL_SEND_ITEM_POS_ONCE = "https://positions.example/php/publicproject/vehicleExistenz_ueberpruefen_und_anlegen.php";
    /**
     * Placed between every field of the hash input, so changing it changes every pash value
     * produced.
     */
    private static final String FM_SALT = "FM_SALT_PLACEHOLDER";

    private LocationManager locationManagerOnce;
    /**
     * Set true only by the dialog's OK button, and cleared at each start and each time the form
     * opens; sending needs both this and hasGPS.
     */
    private boolean hasGatheredData;
    private boolean hasGPS;
    /**
     * Comma-separated longitude, latitude, speed and city from the latest fix; it is rebuilt on
     * each fix.
     */
    private String location = "";
    private LocationListener mll_once;
    /**
     * Form values are kept in fields so that the location listener, which may fire later, can pass
     * them to SetLastPos; they stay null until OK is pressed.
     */
    private String _itt;
    private String _ity;
    private String _issueObj;

    public SendPosTest(Context ctx) {
        this._context = ctx;
    }

    public void startSendPosTest() {
        // Clearing both flags means this run needs its own OK press and its own fix before
        // anything is sent.
        hasGatheredData = false;
        hasGPS = false;
        //Start the retrieving of GPS position, then show the mini-form
        if (StartRetrievingPosition()) ShowEnterPage();
    }

    /**
     * True only when the GPS listener was registered; false after a permission request or an
     * error.
     */
    private boolean StartRetrievingPosition() {
        return StartGPSlistenerOnce();
    }

    /**
     * Builds the form in code: item title and type, plus an optional issue section shown through a
     * checkbox. The dialog's OK button then triggers the send attempt.
     */
    private void ShowEnterPage() {
        hasGatheredData = false;

        final ScrollView scrollview = new ScrollView(_context);
        final LinearLayout linlay_main = new LinearLayout(_context);
        final LinearLayout linlay_item_title = new LinearLayout(_context);
        final LinearLayout linlay_item_type = new LinearLayout(_context);
        final LinearLayout linlay_issue = new LinearLayout(_context);
        final LinearLayout _linlay_all_issues = new LinearLayout(_context);
        final LinearLayout linlay_what = new LinearLayout(_context);
        final LinearLayout linlay_level = new LinearLayout(_context);
        final LinearLayout linlay_message = new LinearLayout(_context);

        final TextView tv_item_title = new TextView(_context);
        final TextView tv_item_type = new TextView(_context);
        final TextView tv_issue_send = new TextView(_context);
        final TextView tv_issue_what = new TextView(_context);
        final TextView tv_issue_level = new TextView(_context);
        final TextView tv_issue_message = new TextView(_context);

        final EditText _et_item_title = new EditText(_context);
        final Spinner _dropdown_item_type = new Spinner(_context);
        final CheckBox _chkbox_issue_send = new CheckBox(_context);
        final Spinner _dropdown_issue_type = new Spinner(_context);
        final Spinner _dropdown_issue_urgency = new Spinner(_context);
        final EditText _et_issue_message = new EditText(_context);
        final Button btn_send = new Button(_context);
        final Button btn_cancel = new Button(_context);

        linlay_main.setOrientation(LinearLayout.VERTICAL);
        _linlay_all_issues.setOrientation(LinearLayout.VERTICAL);
        linlay_message.setOrientation(LinearLayout.VERTICAL);
        linlay_what.setOrientation(LinearLayout.VERTICAL);
        linlay_level.setOrientation(LinearLayout.HORIZONTAL);
        linlay_issue.setOrientation(LinearLayout.HORIZONTAL);
        linlay_item_title.setOrientation(LinearLayout.HORIZONTAL);
        linlay_item_type.setOrientation(LinearLayout.HORIZONTAL);

        //All in same type of labels:
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // These margins are raw pixels, shared by every row added with these params.
        layoutParams.setMargins(30, 20, 30, 20);

        //Enter labels
        tv_issue_message.setText(R.string.issue_message_title_write_message);
        tv_issue_what.setText(R.string.issue_message_title_select);
        tv_issue_level.setText(R.string.issue_message_level_title);
        tv_issue_send.setText(R.string.issue_message_title_send_issue);
        tv_item_title.setText(R.string.item_title);
        tv_item_type.setText(R.string.item_type);

        _et_item_title.setHint(R.string.button_myvehicle);
        _et_issue_message.setHint(R.string.issue_message_send_accident);

        ArrayAdapter<String> dataAdapter;
        /* ***** ITEM TYPE ***** */
        List<String> list_item_type = new ArrayList<>(Arrays.asList("CAR", "BUS", "PLANE", "BOAT", "SHIP", "CHOPPER", "DRONE", "BIKE", "MOTORBIKE", "TRAIN", "HORSE", "POLICE", "AMBULANCE", "TARGET"));
        dataAdapter = new ArrayAdapter<>(_context, android.R.layout.simple_spinner_dropdown_item, list_item_type);
        _dropdown_item_type.setAdapter(dataAdapter);

        // Shows or hides the whole issue section; its contents are only used when the box is
        // checked at OK time.
        _chkbox_issue_send.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    _linlay_all_issues.setVisibility(View.VISIBLE);
                } else {
                    _linlay_all_issues.setVisibility(View.GONE);
                }
            }
        });

        // Only the position in this list is sent as the issue kind, so reordering entries changes
        // what each kind number means.
        List<String> list_selectGroup = new ArrayList<>(Arrays.asList(
                _context.getString(R.string.issue_message_send_accident),
                _context.getString(R.string.issue_message_send_border),
                _context.getString(R.string.issue_message_send_call),
                _context.getString(R.string.issue_message_send_delay),
                _context.getString(R.string.issue_message_send_empty_tank),
                _context.getString(R.string.issue_message_send_flat_tire),
                _context.getString(R.string.issue_message_send_highway_blocked),
                _context.getString(R.string.issue_message_send_injury),
                _context.getString(R.string.issue_message_send_injury_plus),
                _context.getString(R.string.issue_message_send_missing),
                _context.getString(R.string.issue_message_send_police),
                _context.getString(R.string.issue_message_send_technical),
                _context.getString(R.string.issue_message_send_traffic),
                _context.getString(R.string.issue_message_send_violence),
                _context.getString(R.string.issue_message_send_other)));

        ArrayAdapter<String> adspi = new ArrayAdapter<>(_context, android.R.layout.simple_spinner_dropdown_item, list_selectGroup);
        _dropdown_issue_type.setAdapter(adspi);

        // Urgency is sent as a position too, from 0 for below normal to 3 for very urgent.
        List<String> list_issue_level_type = new ArrayList<>(Arrays.asList(
                _context.getString(R.string.issue_message_level_below_normal),
                _context.getString(R.string.issue_message_level_normal),
                _context.getString(R.string.issue_message_level_urgent),
                _context.getString(R.string.issue_message_level_very_urgent)));

        ArrayAdapter<String> dataAdapterUrgency = new ArrayAdapter<>(_context, android.R.layout.simple_spinner_dropdown_item, list_issue_level_type);

        _dropdown_issue_urgency.setAdapter(dataAdapterUrgency);

        //Enter button declarations
        btn_send.setText(R.string.string_btn_test_send);
        btn_cancel.setText(android.R.string.cancel);

        linlay_what.addView(tv_issue_what); //Which type of issue
        linlay_what.addView(_dropdown_issue_type);  //Select issue type
        _linlay_all_issues.addView(linlay_what, layoutParams);

        linlay_level.addView(tv_issue_level);
        linlay_level.addView(_dropdown_issue_urgency);
        _linlay_all_issues.addView(linlay_level, layoutParams);

        linlay_message.addView(tv_issue_message);
        linlay_message.addView(_et_issue_message);
        _linlay_all_issues.addView(linlay_message, layoutParams);

        linlay_issue.addView(tv_issue_send);
        linlay_issue.addView(_chkbox_issue_send); //I want to send an issue (CheckBox)

        linlay_item_title.addView(tv_item_title);
        linlay_item_title.addView(_et_item_title);

        linlay_item_type.addView(tv_item_type);
        linlay_item_type.addView(_dropdown_item_type);

        linlay_main.addView(linlay_item_title, layoutParams);
        linlay_main.addView(linlay_item_type, layoutParams);
        linlay_main.addView(linlay_issue, layoutParams);
        // The issue container is added without the margin params; its own rows carry the margins.
        linlay_main.addView(_linlay_all_issues);

        scrollview.addView(linlay_main);

        // Hidden at first because the checkbox starts unchecked.
        _linlay_all_issues.setVisibility(View.GONE);

        // Not cancelable, so only the OK and Cancel buttons close it, and the Cancel path always
        // stops GPS updates.
        AlertDialog.Builder adb = new AlertDialog.Builder(_context)
                .setTitle(R.string.string_btn_test_send)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_menu_send)
                // ## Send Button ##
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String _t = _et_item_title.getText().toString();    //Item title
                        String _ty = _dropdown_item_type.getSelectedItem().toString();  //Item type
                        // Zero-based index, e.g. the third entry in the list gives "2".
                        String _ki = String.valueOf(_dropdown_issue_type.getSelectedItemPosition());    //What type of issue?
                        String _pr = String.valueOf(_dropdown_issue_urgency.getSelectedItemPosition());  //Priority of issue
                        String _mes = _et_issue_message.getText().toString();   //Message for issue
                        boolean is = _chkbox_issue_send.isChecked();    //true = I also want to send an issue

                        String issueObj = "";
                        // With the box unchecked the issue object stays empty and is sent as an
                        // empty issue value.
                        if (is) {
                            issueObj += "{";
                            issueObj += "'kind': '" + _ki + "',";
                            issueObj += "'urgency': '" + _pr + "',";
                            // Backslashes are escaped before quotes; the other order would double
                            // the backslash just added for a quote. For example it's becomes
                            // it\'s.
                            issueObj += "'message': '" + _mes.replace("\\", "\\\\").replace("'", "\\'") + "'";
                            issueObj += "}";
                        }


                        // Stored for the listener, which reads these fields if the fix arrives
                        // after OK.
                        _itt = _t;
                        _ity = _ty;
                        _issueObj = issueObj;
                        hasGatheredData = true;
                        Log.d("sendPos", _issueObj);

                        // If no fix has come yet this call sends nothing, and the listener's later
                        // call does the send.
                        SetLastPos(_itt, _ity, _issueObj);
                    }
                })

                // ## Cancel Button ##
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // locationManagerOnce is always set here, because the dialog only opens
                        // after the listener was registered.
                        locationManagerOnce.removeUpdates(mll_once);
                        dialog.dismiss();
                    }
                }).setView(scrollview);
        adb.show();
    }

    /**
     * Gate for SetLastPos. Each of the two callers reaches it, but only the second one passes.
     */
    private boolean isReadyToSendTest(String itt, String ity) {
        //Is it ready?
        Log.v("isReady", "isReady: " + "hasGatheredData " + String.valueOf(hasGatheredData) + " *** " + "hasGPS = " + String.valueOf(hasGPS) + " *** " + "itt = " + itt + " *** " + "ity = " + ity);
        // hasGatheredData is tested first, so a null itt passed by the listener before OK is never
        // dereferenced. An empty title blocks sending; the type spinner always has a value.
        return (hasGatheredData && hasGPS && !(itt.equalsIgnoreCase("")) && !(ity.equalsIgnoreCase("")));
    }

    /**
     * Registers for GPS updates when fine location permission is granted; otherwise it asks for
     * permissions and returns false, so no form is shown.
     */
    private boolean StartGPSlistenerOnce() {
        try {
            if (_context.getPackageManager().checkPermission(Manifest.permission
                    .ACCESS_FINE_LOCATION, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                locationManagerOnce = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
                mll_once = new MyLocationListenerOnce();
                // A minimum time and distance of 0 take every update the provider gives; the
                // listener removes itself after the first one.
                locationManagerOnce.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mll_once);
                return true;
            } else {
                // The form is not shown on this path; startSendPosTest must be called again after
                // permission is granted.
                getPermissionMultiple();
            }
        } catch (Exception e) {
            // Any exception while registering is shown to the user, and the method returns false.
            AlertDialog.Builder adb = new AlertDialog.Builder(_context);
            adb.setTitle(R.string.error)
                    .setMessage("2131755266:\n\n" + e.getMessage())
                    .setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
        return false;
    }

    /**
     * Requests a group of five permissions at once on API 23 and above; below that nothing is
     * requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissionMultiple() {
        try {
            if (DeviceInformation.getAPIlevel() >= Build.VERSION_CODES.M) {
                // If any one of the five is missing, all five are requested together. The cast
                // needs _context to be an Activity; otherwise the exception is caught and printed.
                if (_context.checkSelfPermission(Manifest.permission
                        .READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        _context.checkSelfPermission(Manifest.permission
                                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        _context.checkSelfPermission(Manifest.permission
                                .CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        _context.checkSelfPermission(Manifest.permission
                                .INTERNET) != PackageManager.PERMISSION_GRANTED ||
                        _context.checkSelfPermission(Manifest.permission
                                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ((Activity) _context).requestPermissions(new String[]{Manifest.permission
                            .READ_EXTERNAL_STORAGE, Manifest
                            .permission.WRITE_EXTERNAL_STORAGE, Manifest
                            .permission.CAMERA, Manifest
                            .permission.INTERNET, Manifest
                            .permission.ACCESS_FINE_LOCATION}, StartingPage.PERMISSIONS_MULTIPLE_REQUEST);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the first fix into the location string, marks GPS as ready, stops updates and then
     * tries to send.
     */
    private class MyLocationListenerOnce implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (location != null) {
                // Cleared first so a failed build below does not leave the previous fix in place.
                location = "";
                Log.v("LocListener", "Longitude: " + loc.getLongitude());
                Log.v("LocListener", "Latitude: " + loc.getLatitude());
                String cityName = null;
                Geocoder gcd = new Geocoder(_context, Locale.getDefault());
                List<Address> addresses;
                try {
                    // On IOException or an empty result cityName stays null, and string
                    // concatenation appends it as the text "null".
                    addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);   //=1 means at most one address is returned.
                    if (addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        addresses.get(0).getMaxAddressLineIndex();
                        cityName = addresses.get(0).getLocality();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Longitude comes first, e.g. longitude 12.5, latitude 48.1, speed 0.0 and no
                    // city give "12.5,48.1,0.0,null".
                    location = loc.getLongitude() + "," + loc.getLatitude() + "," + loc.getSpeed() + "," + cityName;
                    hasGPS = true;
                    // Removing updates here means only the first fix is used for this run.
                    locationManagerOnce.removeUpdates(mll_once);
                } catch (Exception e) {
                    e.printStackTrace();
                    hasGPS = false;
                }
                // Sends only if OK has already been pressed; otherwise the later OK handler sends
                // using this stored fix.
                SetLastPos(_itt, _ity, _issueObj);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * Shown after the server replies "true"; LinkMovementMethod makes any links in the string
     * resource clickable.
     */
    private void ShowUrlToFoloWebpage() {
        TextView tv = new TextView(_context);
        tv.setText(R.string.string_show_webapplication);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder adb = new AlertDialog.Builder(_context)
                .setView(tv).setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_info);
        adb.show();
    }

    /**
     * Builds the signed form body from the stored fix and the form values, then starts the upload
     * when isReadyToSendTest allows it.
     */
    private void SetLastPos(String itt, String ity, String issueObj) {
        //Call 'SetLastPosition'
        //t is unix timestamp
        if (isReadyToSendTest(itt, ity)) {
            String url = HTTP_URL_SEND_ITEM_POS_ONCE;
            String poss = location.replace("\n", ",");
            String pos;
            String dataValues;
            String temp_pash;
            // Seconds since the epoch; the same string goes into both the hash and the t field, so
            // the two always match.
            String unixTimeStamp = String.valueOf(System.currentTimeMillis() / 1000L);  //Unix time stamp
            // Encoded once here; the issue object is not part of the hash.
            issueObj = Uri.encode(issueObj);

            // A leading 3 and the timestamp wrap the fix, e.g. "3,12.5,48.1,0.0,null,T;" where T
            // is the timestamp; the same 3 also goes into the hash input.
            pos = "3," + poss + "," + unixTimeStamp + ";";
            // Hashes the raw, unencoded values in the order itt, 3, t, ity, pos, each joined by
            // FM_SALT.
            temp_pash = StringEditor.md5(itt + FM_SALT + "3" + FM_SALT + unixTimeStamp + FM_SALT + ity + FM_SALT + pos);
            // Every value that can hold arbitrary text is percent-encoded; t is digits only.
            dataValues = "itt=" + Uri.encode(itt) + "&ity=" + Uri.encode(ity) + "&issue=" + issueObj + "&pos=" + Uri.encode(pos) + "&pash=" + temp_pash + "&t=" + unixTimeStamp;
            Log.v("NewPosition", dataValues);

            // Without the INTERNET permission nothing is sent and no message is shown.
            if (_context.getPackageManager().checkPermission(Manifest.permission.INTERNET, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED)
                new SetLastPosition(dataValues).execute(url);
        }
    }

    /**
     * Posts the form body to the given URL off the UI thread. Progress and the result are shown
     * through one progress dialog.
     */
    public class SetLastPosition extends AsyncTask<String, Integer, String> {
        private String data_values;
        /**
         * Content collects the response body; Error becomes non-null when the request throws, and
         * onPostExecute uses that to pick the error branch.
         */
        private String Content = "";
        private String Error = null;
        /**
         * Created together with the task and reused later to show the error message.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        public SetLastPosition(String dataValues) {
            this.data_values = dataValues;
        }

        protected void onPreExecute() {
            //Start Progress Dialog (Message)
            preDialog.setMessage(_context.getString(R.string.scan_message_send_pos));
            // Cannot be dismissed while the request runs; only the error branch makes it
            // cancelable.
            preDialog.setCancelable(false);
            preDialog.show();
        }

        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setConnectTimeout(10000);
                con.setRequestMethod("POST");
                // The body is sent as form-encoded key=value pairs joined by ampersands.
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Opening the output stream connects the request, so the later connect() call has
                // no further effect.
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                out.close();
                con.connect();

                //Reading Data
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators, e.g. a body of "true" plus a newline
                    // becomes "true".
                    Content = Content + line;
                }
                rd.close();
                con.disconnect();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                // Cancelling makes the framework call onCancelled instead of onPostExecute.
                this.cancel(true);
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Forwarded so that the error branch in onPostExecute still runs after a failure.
            onPostExecute(result);
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(String Content) {
            // On failure the same dialog shows a bad URL message and becomes cancelable, so the
            // user can close it.
            if (Error != null) {
                preDialog.setMessage(_context.getString(android.R.string.httpErrorBadUrl));
                preDialog.setCancelable(true);
                preDialog.show();
                return;
            }
            preDialog.dismiss();
            Log.v("NewTestPosition", "Postexecute send test. Result = " + Content);
            // A reply of "true" in any letter case opens the link dialog; a reply containing
            // phpMessage is handed to StringEditor; any other reply is only logged.
            if (Content.equalsIgnoreCase("true")) ShowUrlToFoloWebpage();
            else if (Content.contains("phpMessage")) new StringEditor().getPhpMessage(Content, _context);
        }

    }
}
