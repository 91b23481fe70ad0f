/*
 * Runs a project's main page for one device and user. It reads the project, user, session, GPS
 * mode and vehicle values from the launch intent or the saved state. It then drives a chain of
 * form-encoded POST requests (device activation, logged-in vehicle, vehicle status) whose answers
 * are written into the shared DeviceInformation fields. After each answer GetStartedNextLevel
 * recomputes visibility, enabled flags, colours and click listeners from those fields. A scanned
 * QR code is checked against an MD5 built from its fields and a salt, then handed by scan_case to
 * vehicle registration, vehicle login, vehicle logout or traveller scanning. Location fixes become
 * a "lon,lat,speed,city" string that SetLastPos posts or stores offline, and onPause/onResume swap
 * a foreground listener for a background TrackingService.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.NetworkStateReceiver;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Besides the UI, the activity receives connectivity callbacks from NetworkStateReceiver:
 * networkAvailable retries the offline upload.
 */
public class ProjectMainPage extends AppCompatActivity implements NetworkStateReceiver.NetworkStateReceiverListener, ActivityCompat.OnRequestPermissionsResultCallback{
    /**
     * Set to this activity in onCreate. Dialogs, geocoding, the scanner integrator and every inner
     * AsyncTask use it as their Context, so nothing that reads it may run before onCreate.
     */
    private Context _context;
    /**
     * Each HTTP_URL_* endpoint receives an application/x-www-form-urlencoded POST body built by
     * one of the methods below. Its reply is read as plain text and compared with "true"/"false"
     * or split on '#'.
     */
    public static final String HTTP_URL_IS_DEVICE_ACTIVATED ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/check_device_activated.php";
    public static final String HTTP_URL_CHECK_ONLY_DEVICE_EXISTS ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/check_only_device_exists.php";
    public static final String HTTP_URL_CHECK_AND_CREATE_VEHICLE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/vehicleExistenz_ueberpruefen_und_anlegen_new.php";
    public static final String HTTP_URL_GET_LOGGED_IN_VEHICLE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/get_logged_in_vehicle.php";
    public static final String HTTP_URL_GET_CURRENT_STATUS_FOR_VEHICLE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/get_current_status_for_vehicle.php";
    public static final String HTTP_URL_REGISTER_TRAVELLER ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/register_traveller_new.php";
    public static final String HTTP_URL_LOGIN_FOR_VEHICLE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/login_for_vehicle_new.php";
    public static final String HTTP_URL_LOGOUT_FOR_VEHICLE ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/logout_for_vehicle_new.php";
    public static final String HTTP_URL_COUNT_VALID_SCAN ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/count_valid_scan.php";
    public static final String HTTP_URL_COUNT_INVALID_SCAN ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/count_invalid_scan.php";
    public static final String HTTP_URL_SET_LAST_POS ="https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/set_last_pos_new_new.php";

    /**
     * Row containers for the information and registration sections. SetVisibilityOfViews switches
     * them between VISIBLE and GONE.
     */
    LinearLayout _linlay_main;
    LinearLayout _linlay_inf_wifi;
    LinearLayout _linlay_inf_gps;
    LinearLayout _linlay_inf_report_issue;
    LinearLayout _linlay_inf_sync;
    LinearLayout _linlay_inf_status;
    LinearLayout _linlay_reg_vehicle;
    LinearLayout _linlay_reg_device;
    LinearLayout _linlay_reg_login;
    LinearLayout _linlay_reg_logout;
    LinearLayout _linlay_reg_report_coord;
    LinearLayout _linlay_reg_turn_off_automatic;

    /**
     * The header shows the logged-in vehicle code. The content shows the last-contact time plus,
     * while automatic tracking is on, the tracking interval (see SetColorsAndContents).
     */
    TextView _tv_version_message;
    TextView _tv_inf_status_header;
    TextView _tv_inf_status_content;

    /**
     * Each image button's enabled state and colour filter follow the DeviceInformation flags, and
     * each click listener is reattached by SetListenersOfViews on every refresh.
     */
    ImageButton _imgbtn_inf_wifi;
    ImageButton _imgbtn_inf_gps;
    ImageButton _imgbtn_inf_report;
    ImageButton _imgbtn_inf_update;

    ImageButton _imgbtn_reg_dev;
    ImageButton _imgbtn_reg_vehic;
    ImageButton _imgbtn_reg_login;
    ImageButton _imgbtn_reg_logout;
    ImageButton _imgbtn_reg_rep_coord;

    /**
     * The checked state of this toggle decides whether automatic tracking runs, whether
     * onPause/onResume switch listeners, and whether the status text mentions the tracking
     * interval.
     */
    ToggleButton _toggb_reg_turn_off_automatic;

    /**
     * Container that createCategoriesAndButtons fills at runtime with a title and a horizontal
     * button row per category.
     */
    LinearLayout _custom_categories;

    /**
     * Reassigned for every category in createCategoriesAndButtons, so after a full build it holds
     * only the buttons of the last category.
     */
    ArrayList <CustomUserButton> _linlay_buttons_added_from_project = new ArrayList<>();

    /**
     * Last known position as "longitude,latitude,speed,city". It stays empty until a location
     * listener fires. Line breaks are turned into commas before it is hashed or sent.
     */
    String location ="";
    /**
     * An empty string means no vehicle is logged in. The code and last-contact fields are filled
     * only by GetCurrentStatusForVehicle and are cleared together with the vehicle id.
     */
    String vehicle_logged_in = "";
    String vehicle_logged_in_code = "";
    String vehicle_logged_in_last_contact = "";

    final static public Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    final static public Charset Shift_JIS = Charset.forName("Shift_JIS");
    final static public Charset UTF_8 = Charset.forName("UTF-8");
    /**
     * FM_SALT is mixed into every MD5 this class builds (scan check, registration, login, logout,
     * position). It is also handed to TrackingService, so both sides must use the same value.
     */
    final static public String OLD_SALT = "OLD_SALT_PLACEHOLDER";
    final static public String FM_SALT = "FM_SALT_PLACEHOLDER";


    /**
     * _latest_version is written only from a version reply (case 4 of CheckDeviceIsActivatedFor).
     * SetMessageForVersion compares it with the built-in _current_version.
     */
    int _latest_version;
    int _current_version = 30;

    String _project_id = "";
    String user_id = "";
    String Hash = "";
    String _str_email = "";
    String _str_phone = "";
    String _str_time = "";
    /**
     * Set in onCreate when a vehicle id and QR content were passed in, so the activity continues a
     * vehicle login on start.
     */
    Boolean go_on_with_login = false;
    String session_id;
    Boolean gps_manual = false;
    Boolean gps_automatic = false;
    /**
     * Default tracking interval in seconds, used when the activity is started without any extras.
     */
    public int GPS_UPDATE_RATE = 180;
    /**
     * scan_case and stage_nr are set just before the scanner is launched and read when its result
     * comes back, because onActivityResult receives nothing but the scan. They are not saved in
     * the instance state.
     */
    int scan_case;
    int stage_nr;
    /**
     * Tracking interval in seconds. It is multiplied by 1000 for requestLocationUpdates and for
     * the interval shown in the status text.
     */
    int gps_auto_seconds = 30;
    /**
     * Set by CheckDeviceId. _bool_device_activated mirrors the server's activation answer and
     * gates vehicle registration and login in SetBooleansForEnabled.
     */
    Boolean _bool_device_can_register = false;
    Boolean _bool_device_activated = false;

    Boolean _bool_scan_allowed_reg = false;
    Boolean _bool_scan_allowed_dep = false;
    Boolean _bool_scan_allowed_arr = false;

    /**
     * Mirrors the automatic-tracking toggle. Together with gps_automatic it decides in
     * shouldStartGPS whether pause and resume switch between the foreground listener and the
     * background service.
     */
    Boolean _bool_gps_enabled_by_user = false;
    /**
     * deviceInformation holds the status enums plus every _visible_* and _enabled_* flag this
     * class computes. offlineFileHandling is recreated on every CheckDataForSending call.
     */
    private DeviceInformation deviceInformation;
    private OfflineFileHandling offlineFileHandling;

    /**
     * locationManager/mll serve periodic tracking and are cleared by EndGPSlistenerNormal.
     * locationManagerOnce/mll_once serve a single fix and are unregistered inside their own
     * callback.
     */
    LocationManager locationManager, locationManagerOnce;
    LocationListener mll, mll_once;

    /**
     * Non-null only while the background TrackingService was started from here.
     * EndGPSlistenerBackground uses it to stop the service.
     */
    Intent TrackingServiceIntent;
    /**
     * Registered in onResume and unregistered in onPause. The two calls must stay paired, because
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     */
    NetworkStateReceiver networkStateReceiver = new NetworkStateReceiver(this);

    /**
     * Restores the session values, binds views, creates DeviceInformation, optionally resumes a
     * vehicle login and then starts the permission and loading chain through GetStarted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_main_page);
        _context=this;

        // Each of the following blocks reads one key: from the launching intent's extras on first
        // creation, or from the saved bundle when the activity is recreated. The keys must match
        // those written in onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _project_id= null;
            } else {
                _project_id= extras.getString("pid");
            }
        } else {
            _project_id= (String) savedInstanceState.getSerializable("pid");
        }
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                user_id= null;
            } else {
                user_id= extras.getString("uid");
            }
        } else {
            user_id= (String) savedInstanceState.getSerializable("uid");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                session_id= null;
            } else {
                session_id= extras.getString("sid");
            }
        } else {
            session_id= (String) savedInstanceState.getSerializable("sid");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                gps_manual= false;
            } else {
                gps_manual= extras.getBoolean("gps_manu");
            }
        } else {
            gps_manual= (Boolean) savedInstanceState.getSerializable("gps_manu");
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                gps_automatic= false;
            } else {
                gps_automatic= extras.getBoolean("gps_auto");
            }
        } else {
            gps_automatic= (Boolean) savedInstanceState.getSerializable("gps_auto");
        }

        // Without extras the interval falls back to GPS_UPDATE_RATE (180 s). With extras but no
        // "gps_seconds" key, Bundle.getInt returns 0, which later becomes a 0 ms update interval.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                gps_auto_seconds=GPS_UPDATE_RATE;
            } else {
                gps_auto_seconds=extras.getInt("gps_seconds");
            }
        } else {
            // A missing saved key yields null, and unboxing it into the int field throws. The
            // catch then falls back to 300 seconds.
            try {
                gps_auto_seconds = (Integer) savedInstanceState.getSerializable("gps_seconds");
            }catch (Exception e){
                e.printStackTrace();
                gps_auto_seconds = 300;
            }
        }


        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                vehicle_logged_in= null;
            } else {
                vehicle_logged_in= extras.getString("vid");
            }
        } else {
            vehicle_logged_in= (String) savedInstanceState.getSerializable("vid");
        }
        ArrayList<String> qrContent;

        // qrContent holds the fields of a scanned vehicle code. LoginForVehicle reads its entries
        // 0, 1 and 4, so the list needs at least five entries.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                qrContent= null;
            } else {
                qrContent= extras.getStringArrayList("qrContent");
            }
        } else {
            qrContent= (ArrayList<String>) savedInstanceState.getSerializable("qrContent");
        }

        // The login resumes only with a non-empty vehicle id and a QR list present. After
        // recreation the list is read from the saved bundle, so this stays false there.
        if (vehicle_logged_in!=null&&!vehicle_logged_in.equals("")&&qrContent!=null){
            go_on_with_login=true;
        }
        // DeviceInformation must exist before LoginForVehicle and GetStarted run. LoginForVehicle
        // fires before GetStarted creates offlineFileHandling, but its task reads that handler
        // only from a dialog button, after GetStarted has run.
        deviceInformation = new DeviceInformation(_context, user_id);
        // Binding the views must come before GetStarted, because SetEnabledOfViews and
        // SetColorsAndContents dereference every bound field.
        InitializeAll();



        if (go_on_with_login){
            LoginForVehicle(qrContent,FM_SALT);
        }
        GetStarted();

    }

    /**
     * Values are stored with putSerializable because onCreate reads them back with getSerializable
     * and casts them.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the keys onCreate reads back; qrContent is left out, it would log into the vehicle again
        outState.putSerializable("pid", _project_id);
        outState.putSerializable("uid", user_id);
        outState.putSerializable("sid", session_id);
        outState.putSerializable("gps_manu", gps_manual);
        outState.putSerializable("gps_auto", gps_automatic);
        outState.putSerializable("gps_seconds", gps_auto_seconds);
        outState.putSerializable("vid", vehicle_logged_in);
    }


    /**
     * Builds the custom category rows from two fixed definition strings; param is not read. Each
     * string is a category title followed by semicolon-separated button specs of the form
     * description:icon:show:enabled:mustScan.
     */
    private void GetProjectCategoriesAndButtons(String param) {
        List<String> parameters = new ArrayList<>();
        parameters.add("Categorie 1 title;Button 1:CAR:true:true:true;Button 2:BUS:true:true:true;Button 3:PLANE:true:true:true");
        parameters.add("Categorie 2 title;Button 4:BUS:true:true:false;Button 5:PLANE:true:true:true;Button 6:CAR:true:true:true");

        // categories is reset here, but _custom_categories is not cleared, so every call appends
        // another set of titles and rows below the existing ones.
        categories = new ArrayList<>();
        for ( String param_i : parameters ){
            String [] params_makebuttons = param_i.split(";");
            createCategoriesAndButtons(params_makebuttons);
        }



    }
    ArrayList<ButtonCategory> categories= new ArrayList<>();
    /**
     * params[0] is the category title and each later entry is one button spec. A spec with fewer
     * than five colon-separated parts throws ArrayIndexOutOfBoundsException. The icon part (index
     * 1) is not read; every button gets the btn_reg_login drawable.
     */
    private void createCategoriesAndButtons(String[] params){
        ButtonCategory one_category = new ButtonCategory();
        one_category.CategoryTitle=params[0];

        for(int i=1; i<params.length;i++){
            ProjectCategoryButton one_button = new ProjectCategoryButton();
            String[] params_button = params[i].split(":");
            one_button.BelongsToCategory=one_category.CategoryTitle;
            one_button.ButtonDescription=params_button[0];
            one_button.ImageDrawable=getResources().getDrawable(R.drawable.btn_reg_login);
            // Boolean.valueOf yields true only for "true" in any letter case. Any other text, such
            // as "yes" or "1", makes the flag false.
            one_button.ShouldShow=Boolean.valueOf(params_button[2]);
            one_button.IsEnabled=Boolean.valueOf(params_button[3]);
            one_button.MustQRscan=Boolean.valueOf(params_button[4]);
            // scan_id is the 1-based position of the spec in the category string, so hidden
            // buttons leave gaps. For example, with "Button 4", "Button 5" and "Button 6" the ids
            // are 1, 2 and 3 even if Button 5 were hidden.
            one_button.scan_id = i;

            // Only buttons whose show flag is true are kept; hidden ones get no view at all.
            if (one_button.ShouldShow) {
                one_category.buttons.add(one_button);
            }
        }
        _custom_categories.getLayoutParams();

        TextView category_title = new TextView(this);
        category_title.setText(one_category.CategoryTitle);
        LinearLayout.LayoutParams layoutParams_title= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams_title.setMargins(10,10,10,10);
        category_title.setLayoutParams(layoutParams_title);
        category_title.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        category_title.setPadding(2,2,2,2);
        category_title.setTextAppearance(this,R.style.TextAppearance_AppCompat_Medium);
        category_title.setTypeface(null, Typeface.BOLD);

        // The title is added before the scroll view, so each category title sits above its own
        // horizontal button row.
        _custom_categories.addView(category_title);
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(this);
        horizontalScrollView.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        LinearLayout.LayoutParams layoutParams_scroll= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams_scroll.setMargins(8,8,8,8);
        horizontalScrollView.setLayoutParams(layoutParams_scroll);
        horizontalScrollView.requestLayout();
        _custom_categories.addView(horizontalScrollView);

        // The horizontal row is placed inside a HorizontalScrollView so that a category with more
        // buttons than the screen width can be scrolled sideways.
        LinearLayout my_linear_layout_with_buttons= new LinearLayout(this);
        my_linear_layout_with_buttons.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        my_linear_layout_with_buttons.setOrientation(LinearLayout.HORIZONTAL);
        _linlay_buttons_added_from_project = new ArrayList<>();
        for (ProjectCategoryButton one_button : one_category.buttons) {
            CustomUserButton one_custom_button = new CustomUserButton(this,one_button);
            _linlay_buttons_added_from_project.add(one_custom_button);
            my_linear_layout_with_buttons.addView(one_custom_button._linear_layout_container);
            one_custom_button.setAll();
        }
        horizontalScrollView.addView(my_linear_layout_with_buttons);


    }

    /**
     * Binds every view field to the project_main_page layout. It has to run after setContentView,
     * and before any method that sets visibility, enablement, colours or listeners.
     */
    private void InitializeAll(){
        _imgbtn_inf_wifi = (ImageButton) findViewById(R.id.imageButtonProjectMainPageInformationWiFi);
        _imgbtn_inf_gps = (ImageButton) findViewById(R.id.imageButtonProjectMainPageInformationGPS);
        _imgbtn_inf_update = (ImageButton) findViewById(R.id.imageButtonProjectMainPageInformationUpdate);
        _imgbtn_inf_report = (ImageButton) findViewById(R.id.imageButtonProjectMainPageInformationReportIssue);

        _imgbtn_reg_dev = (ImageButton) findViewById(R.id.imageButtonProjectMainPageRegistrationDevice);
        _imgbtn_reg_vehic = (ImageButton) findViewById(R.id.imageButtonProjectMainPageRegistrationVehicle);
        _imgbtn_reg_login = (ImageButton) findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle);
        _imgbtn_reg_logout = (ImageButton) findViewById(R.id.imageButtonProjectMainPageRegistrationLogout);
        _imgbtn_reg_rep_coord = (ImageButton) findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates);

        _toggb_reg_turn_off_automatic = (ToggleButton) findViewById(R.id.toggleButtonProjectMainPageRegistrationTurnOffAutomatic);

        _tv_version_message = (TextView) findViewById(R.id.textViewProjectMainPageInformationVersionMessage);
        _tv_inf_status_header = (TextView) findViewById(R.id.textViewProjectMainPageInformationVehicleStatusName);
        _tv_inf_status_content = (TextView) findViewById(R.id.textViewProjectMainPageInformationVehicleStatusStatus);

        _linlay_inf_gps = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageInformationGPS);
        _linlay_inf_report_issue = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageInformationReportIssue);
        _linlay_inf_sync = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageInformationUpdate);
        _linlay_inf_wifi = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageInformationWiFi);
        _linlay_inf_status = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageInformationMyVehicleStatus);

        _linlay_reg_vehicle = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationVehicle);
        _linlay_reg_device = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationDevice);
        _linlay_reg_login = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationLoginVehicle);
        _linlay_reg_logout = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationLogout);
        _linlay_reg_report_coord = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationReportCoordinates);
        _linlay_reg_turn_off_automatic = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPageRegistrationTurnOffAutomatic);
        _linlay_main = (LinearLayout) findViewById(R.id.linearLayoutProjectMainPage);

        _custom_categories =(LinearLayout) findViewById(R.id.linearLayoutProjectMainPageCustomCategories);
    }

    /**
     * When DeviceInformation lacks required values, it shows a GPS alert and/or an internet alert
     * (both can appear at once) and only refreshes the views. Otherwise it starts the server
     * loading chain through StartLoadingProcess.
     */
    private void CheckIsReady() {
        if (!deviceInformation.hasAllValues()) {

            // CHECK GPS
            if (!deviceInformation._is_activated_gps) {
                new AlertDialog.Builder(_context)
                        .setTitle(getString(R.string.alert_header_gps_con))
                        .setMessage(getString(R.string.alert_message_gps_con))
                        .setPositiveButton(getString(R.string.button_ok_goto_gps_setting), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                deviceInformation.ShowGPSsettings();
                            }
                        }).setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            if (!deviceInformation._is_activated_internet) {
                new AlertDialog.Builder(_context)
                        .setTitle(getString(R.string.alert_header_internet_con))
                        .setMessage(getString(R.string.alert_message_internet_con))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            // Without the required values no server request is made; the views are just recomputed
            // from the current flags.
            GetStartedNextLevel();
        }else{
            StartLoadingProcess();
        }
    }

    /**
     * Entry point of the refresh cycle. It requests permissions, creates the offline handler and
     * uploads stored data, refreshes the views, updates the permission booleans, and continues to
     * CheckIsReady only when CheckGrants reports all grants. onCreate, onResume, the update
     * button, the logout error dialog and offline SetLastPos all call it.
     */
    private void GetStarted(){
        deviceInformation.getPermissionMultiple();
        // CheckDataForSending creates offlineFileHandling, so it has to run before anything in
        // this cycle uses that handler.
        CheckDataForSending();
        // The views are refreshed with the current flags first, before the grants are checked, so
        // the screen reflects the state even when the chain stops here.
        GetStartedNextLevel();
        deviceInformation.SetBooleansForPermissionGrants();
        boolean all_was_granted=deviceInformation.CheckGrants();
        if (all_was_granted){
            CheckIsReady();
        }

    }
    /**
     * Recomputes visibility, enabled flags and colours, then reattaches the click listeners.
     * Almost every async result and dialog button ends with this call so the screen follows the
     * new state.
     */
    private void GetStartedNextLevel(){
        SetEnabledOfViews();
        SetListenersOfViews();

    }

    /**
     * Derives the enabled flag of each action from the device status, permission group, vehicle
     * connection and connectivity stored in deviceInformation. Nothing here touches views;
     * SetEnabledOfViews applies the result.
     */
    private void SetBooleansForEnabled(){
        // This is true for every status except Banned, including Unknown and NotRegistered.
        Boolean device_is_registered=deviceInformation._enum_device_status!= DeviceInformation.DeviceStatus.Banned;
        Boolean automatic_done=_bool_device_activated;
        // Holds for any of the seven listed permission groups. Vehicle registration further below
        // uses the narrower can_register_vehicle set.
        Boolean can_register_vehicles =deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.CanRegisterVehicles ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsOrganizerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndTrveller ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean can_scan_travellers=deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndTrveller ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerAndOrganizer ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean can_scan_organizers=deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsOrganizerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerAndOrganizer ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean can_register_vehicle =deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.CanRegisterVehicles ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndTrveller ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean statuses_for_reg_arr =deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.DeparturedFromHome||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.DeparturedFromEvent||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.ArrivedAtEvent||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.CityTour||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.AtHotel;

        Boolean statuses_for_reg_dep =deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.DeparturedFromEvent||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.ArrivedAtEvent||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.OnReturnTrip||
                deviceInformation._enum_vehicle_status== DeviceInformation.VehicleStatus.ArrivedAtHome;



        // The wifi and GPS info buttons are enabled only when something is missing, so a click can
        // fix it. With internet on and permission granted, the wifi button is disabled.
        deviceInformation._enabled_wifi=!deviceInformation._is_activated_internet ||
                !deviceInformation._perm_granted_internet;

        deviceInformation._enabled_gps=!deviceInformation._is_activated_gps ||
                !deviceInformation._perm_granted_gps;

        // Reporting an issue needs all of these at once: not banned, traveller scanning, a
        // logged-in vehicle, a vehicle-registration group and internet.
        deviceInformation._enabled_report_issue=device_is_registered&&
                can_scan_travellers&&
                deviceInformation._enum_device_vehicle_conn== DeviceInformation.DeviceVehicleConnectivity.HasVehicleLoggedIn&&
                can_register_vehicles&&
                deviceInformation._is_activated_internet;

        deviceInformation._enabled_sync=true;
        deviceInformation._enabled_myvehicle_stat=true;

        // Device registration is offered only while the status is Unknown or NotRegistered and the
        // device is online.
        deviceInformation._enabled_reg_device= device_is_registered&&
                deviceInformation._is_activated_internet &&
                (deviceInformation._enum_device_status== DeviceInformation.DeviceStatus.Unknown ||
                deviceInformation._enum_device_status== DeviceInformation.DeviceStatus.NotRegistered);

        // Vehicle registration additionally needs the server to have confirmed activation
        // (automatic_done) and one of the four vehicle-registration groups.
        deviceInformation._enabled_reg_vehicle=device_is_registered&&
                automatic_done&&
                can_register_vehicle&&
                deviceInformation._is_activated_internet;

        // Login is enabled only while no vehicle is logged in, so a logged-in device cannot start
        // a second vehicle login.
        deviceInformation._enabled_reg_login=device_is_registered&&
                automatic_done&&
                can_scan_travellers&&
                deviceInformation._enum_device_vehicle_conn!= DeviceInformation.DeviceVehicleConnectivity.HasVehicleLoggedIn&&                deviceInformation._is_activated_internet;

        // Logout is enabled for a non-banned device whenever login is not. For example, an offline
        // device has login disabled and therefore logout enabled.
        deviceInformation._enabled_reg_logout=device_is_registered&&!deviceInformation._enabled_reg_login;

        // Reporting coordinates and the automatic toggle are enabled only while login is not
        // offered, and only in the GPS mode passed to this activity (manual or automatic).
        deviceInformation._enabled_reg_report_coord=!deviceInformation._enabled_reg_login&&
                                                    gps_manual ;

        deviceInformation._enabled_reg_turn_off_automatic=! deviceInformation._enabled_reg_login&&
                                                            gps_automatic;

    }

    /**
     * Hidden rows use GONE rather than INVISIBLE, so they take no space in the layout.
     */
    private void SetVisibilityOfViews(){
        SetBooleansForVisibility();

        _linlay_inf_wifi.setVisibility(deviceInformation._visible_wifi?View.VISIBLE:View.GONE);
        _linlay_inf_gps.setVisibility(deviceInformation._visible_gps?View.VISIBLE:View.GONE);
        _linlay_inf_report_issue.setVisibility(deviceInformation._visible_report_issue?View.VISIBLE:View.GONE);
        _linlay_inf_sync.setVisibility(deviceInformation._visible_sync?View.VISIBLE:View.GONE);
        _linlay_inf_status.setVisibility(deviceInformation._visible_myvehicle_stat?View.VISIBLE:View.GONE);

        _linlay_reg_device.setVisibility(deviceInformation._visible_reg_device?View.VISIBLE:View.GONE);
        _linlay_reg_vehicle.setVisibility(deviceInformation._visible_reg_vehicle?View.VISIBLE:View.GONE);
        _linlay_reg_login.setVisibility(deviceInformation._visible_reg_login?View.VISIBLE:View.GONE);
        _linlay_reg_logout.setVisibility(deviceInformation._visible_reg_logout?View.VISIBLE:View.GONE);
        _linlay_reg_report_coord.setVisibility(deviceInformation._visible_reg_report_coord?View.VISIBLE:View.GONE);
        _linlay_reg_turn_off_automatic.setVisibility(deviceInformation._visible_reg_turn_off_automatic?View.VISIBLE:View.GONE);

    }
    /**
     * Only the report row and the two GPS rows depend on state here. The device and vehicle
     * registration rows are set hidden unconditionally, and the wifi, GPS, sync, status, login and
     * logout rows visible.
     */
    private void SetBooleansForVisibility(){
        Boolean device_is_registered=deviceInformation._enum_device_status!= DeviceInformation.DeviceStatus.Banned;

        Boolean can_scan_travellers=deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.CanRegisterVehicles ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerAndOrganizer ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsOrganizerGroup ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndTrveller ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean  can_scan_organizers=deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsOrganizerGroup  ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsTravellerAndOrganizer ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;

        Boolean  can_register_vehicle =deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.CanRegisterVehicles ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndTrveller ||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsVehicleAndOrganizer||
                deviceInformation._enum_device_permissions== DeviceInformation.DevicePermissions.IsAll;


        deviceInformation._visible_wifi=true;

        deviceInformation._visible_gps=true;

        deviceInformation._visible_report_issue=device_is_registered;

        deviceInformation._visible_sync=true;
        deviceInformation._visible_myvehicle_stat=true;

        deviceInformation._visible_reg_device= false;

        deviceInformation._visible_reg_vehicle= false;

        deviceInformation._visible_reg_login=true;

        deviceInformation._visible_reg_logout=true;

        // _visible_reg_login is set true just above, so in practice the coordinate row is shown
        // exactly when gps_manual is true and the toggle row exactly when gps_automatic is true.
        deviceInformation._visible_reg_report_coord= gps_manual&&
                deviceInformation._visible_reg_login;

        deviceInformation._visible_reg_turn_off_automatic= gps_automatic&&deviceInformation._visible_reg_login;

    }

    /**
     * Order matters: the visibility flags, then the enabled flags, then the views, then
     * SetColorsAndContents, which reads the _enabled_* flags computed just before it.
     */
    private void SetEnabledOfViews(){
        SetVisibilityOfViews();
        SetBooleansForEnabled();
            _imgbtn_inf_wifi.setEnabled(deviceInformation._enabled_wifi);
            _imgbtn_inf_gps.setEnabled(deviceInformation._enabled_gps);
            _imgbtn_inf_report.setEnabled(deviceInformation._enabled_report_issue);
            _imgbtn_inf_update.setEnabled(deviceInformation._enabled_sync);

            _imgbtn_reg_dev.setEnabled(deviceInformation._enabled_reg_device);
            _imgbtn_reg_vehic.setEnabled(deviceInformation._enabled_reg_vehicle);
            _imgbtn_reg_login.setEnabled(deviceInformation._enabled_reg_login);
            _imgbtn_reg_logout.setEnabled(deviceInformation._enabled_reg_logout);
            _imgbtn_reg_rep_coord.setEnabled(deviceInformation._enabled_reg_report_coord);
            _toggb_reg_turn_off_automatic.setEnabled(deviceInformation._enabled_reg_turn_off_automatic);

            SetColorsAndContents();
    }

    /**
     * Reattaches listeners after every refresh. For wifi and GPS no listener is set when both
     * permission and connection are present, so a listener from an earlier call stays attached to
     * those buttons.
     */
    private void SetListenersOfViews(){

        // The update button reruns the full GetStarted cycle, including offline upload and the
        // server loading chain.
        _imgbtn_inf_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GetStarted();
            }
        });
        // Missing permission comes first: it triggers the permission request. Only a granted
        // permission with no connection shows the internet dialog.
        if(!deviceInformation._perm_granted_internet){
            _imgbtn_inf_wifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviceInformation.getPermissionMultiple();
                }
            });

        }else if(!deviceInformation._is_activated_internet){
            _imgbtn_inf_wifi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(_context)
                            .setTitle(getString(R.string.alert_header_internet_con))
                            .setMessage(getString(R.string.alert_message_internet_con))
                            .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            });
        }

        if(!deviceInformation._perm_granted_gps){
            _imgbtn_inf_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviceInformation.getPermissionMultiple();
                }
            });

        }else if(!deviceInformation._is_activated_gps){
            _imgbtn_inf_gps.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deviceInformation.ShowGPSsettings();
                }
            });
        }
        // The report listener is attached only while reporting is enabled. It passes the session
        // values to ReportIssue under the same keys this activity reads.
        if(deviceInformation._enabled_report_issue){
            _imgbtn_inf_report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(_context, ReportIssue.class);
                    intent.putExtra("vid",vehicle_logged_in);
                    intent.putExtra("sid",session_id);
                    intent.putExtra("pid",_project_id);
                    intent.putExtra("uid",user_id);
                    _context.startActivity(intent);

                }
            });

        }



        // Scan cases wired here: 1 registers a vehicle, 4 logs in to a vehicle, 5 logs out. Each
        // uses stage 0. Without internet the buttons only explain the missing connection.
        if(deviceInformation._is_activated_internet) {
            _imgbtn_reg_vehic.setOnClickListener(GetClickListenerForScanIntent(1,0));
        }else{
            _imgbtn_reg_vehic.setOnClickListener(GetClickListenerForInternetConnection());
        }
        if(deviceInformation._is_activated_internet) {
            _imgbtn_reg_login.setOnClickListener(GetClickListenerForScanIntent(4,0));
        }else{
            _imgbtn_reg_login.setOnClickListener(GetClickListenerForInternetConnection());
        }
        if(deviceInformation._is_activated_internet) {
            _imgbtn_reg_logout.setOnClickListener(GetClickListenerForScanIntent(5,0));
        }else{
            _imgbtn_reg_logout.setOnClickListener(GetClickListenerForInternetConnection());
        }
        // Both GPS actions need GPS switched on. Otherwise a click shows the GPS dialog instead of
        // starting a listener.
        if(deviceInformation._is_activated_gps) {
            _imgbtn_reg_rep_coord.setOnClickListener(GetClickListenerForSendingGPScoords());
        }else{
            _imgbtn_reg_rep_coord.setOnClickListener(GetClickListenerForGPSconnection());
        }
        if(deviceInformation._is_activated_gps) {
            _toggb_reg_turn_off_automatic.setOnClickListener(GetClickListenerForToggleAutomatic());
        }else{
            _toggb_reg_turn_off_automatic.setOnClickListener(GetClickListenerForGPSconnection());
        }

    }

    /**
     * Checking the toggle starts periodic foreground tracking. Unchecking it stops both the
     * foreground listener and the background service, because either may be running depending on
     * whether the activity was paused.
     */
    private View.OnClickListener GetClickListenerForToggleAutomatic(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ToggleButton tb = (ToggleButton) view;
                _bool_gps_enabled_by_user = tb.isChecked();
                if (_bool_gps_enabled_by_user){
                    StartGPSlistenerNormal();
                }else{
                    EndGPSlistenerNormal();
                    EndGPSlistenerBackground();
                }
            }
        };
    }
    /**
     * Each click requests a single fresh fix. MyLocationListenerOnce posts it and unregisters
     * itself.
     */
    private View.OnClickListener GetClickListenerForSendingGPScoords(){
        return new View.OnClickListener() {
            @Override
        public void onClick(View view) {
            StartGPSlistenerOnce();
        }
    };
}

    /**
     * Maps a pair of booleans to a colour name. Callers pass (internet on, action enabled). For
     * example, internet on with the action disabled gives "OnNoPermission", which is grey.
     */
    public String GetColorFor(boolean device_status, boolean permission){
        if(device_status&&permission){
            return "Active";
        }else if(device_status &&!permission){
            return "OnNoPermission";
        }else if(!device_status &&permission){
            return "OffPermission";
        }else return "Off";
    }

    /**
     * Starts with silver (192,192,192) for unknown names. Each name is tested separately and the
     * names differ, so at most one test matches. For example, "Active" gives blue and "default"
     * gives the theme's primary dark colour.
     */
    public int GetColorFor(String color) {
        int result = Color.rgb(192,192,192);
        if (color.equalsIgnoreCase("off")) {
            result = Color.rgb(255, 0, 0);
        }
        if (color.equalsIgnoreCase("OnNoPermission")) {
            result = Color.rgb(128, 128, 128);
        }
        if (color.equalsIgnoreCase("OffPermission")) {
            result = Color.rgb(255,255,0);
        }
        if (color.equalsIgnoreCase("On")) {
            result = Color.rgb(0,255,0);
        }
        if (color.equalsIgnoreCase("Active")) {
            result = Color.rgb(0,0,255);
        }
        if (color.equalsIgnoreCase("default")){
            result = _context.getResources().getColor(R.color.colorPrimaryDark);
        }
        return result;
    }


    /**
     * time is seconds since the epoch. The result is the elapsed "h:m:s" without zero padding; for
     * example, 3725 s ago gives "1:2:5". Unparsable input logs and returns an empty string.
     */
    private String getPassedTime(String time){
        String passed_time="";
        try {
            long content_time = Long.parseLong(time);
            long current = System.currentTimeMillis() / 1000L;
            long past = current - content_time;
            int[] time_units = splitToComponentTimes(past);
            passed_time = time_units[0]+":"+time_units[1]+":"+time_units[2];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return passed_time;
    }

    /**
     * The (int) cast applies to longVal before the division, so the input must fit in an int. For
     * 3725: hours 1, remainder 125, minutes 2, seconds 5.
     */
    public static int[] splitToComponentTimes(long longVal)
    {
        int hours = (int) longVal / 3600;
        int remainder = (int) longVal - hours * 3600;
        int mins = remainder / 60;
        remainder = remainder - mins * 60;
        int secs = remainder;

        int[] ints = {hours , mins , secs};
        return ints;
    }
    /**
     * content_time is seconds since the epoch. It is multiplied by 1000 for SimpleDateFormat and
     * inserted into the message_last_contact format. Empty input returns "", but non-numeric input
     * throws NumberFormatException, which is not caught here.
     */
    private String GetTextForStatus(String content_time) {
        String result = "";
        if (!content_time.equals("")) {
            long time = Long.parseLong(content_time)*1000L;
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.CANADA);
            String date = sdf.format(time);
            String last_contact = getResources().getString(R.string.message_last_contact);
            result=String.format(last_contact,date );
        }
        return result;
    }
    /**
     * Adds the interval text only while the toggle is checked. gps_auto_seconds is turned into
     * milliseconds because getDateFromMillis divides by 1000 again, so 180 shows as "00:03:00".
     */
    private String GetTextForAutomaticGPS(){
        String result = "";
        if(_toggb_reg_turn_off_automatic.isChecked()) {
            String automatic_tracking = _context.getResources().getString(R.string.message_automatic_tracking);
            result=String.format(automatic_tracking,getDateFromMillis(gps_auto_seconds*1000));
        }

        return result;
    }
    /**
     * Converts milliseconds to HH:MM:SS with two-digit parts. Hours do not wrap at 24: 90061000 ms
     * gives 90061 s, which is 25 h, 1 min, 1 s, so "25:01:01".
     */
    public static String getDateFromMillis(long d) {
        long diff = d / 1000;
        long seconds = diff % 60;
        long minutes = (diff / 60) % 60;
        long hours = (diff / 3600);
        return longToString(hours, 2) + ":" + longToString(minutes, 2) + ":" + longToString(seconds, 2);
    }

    /**
     * Left-pads with zeros up to digits characters; longer values are returned unchanged. For
     * example, (7, 2) gives "07" and (125, 2) gives "125".
     */
    public static String longToString(long number, int digits) {
        String result = Long.toString(number);
        while (result.length() < digits) {
            result = "0" + result;
        }
        return result;
    }

    /**
     * Used by GPS actions while GPS is off. It only informs; unlike the dialog in CheckIsReady it
     * offers no shortcut to the settings.
     */
    private View.OnClickListener GetClickListenerForGPSconnection(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(_context)
                        .setTitle(getString(R.string.alert_header_gps_con))
                        .setMessage(getString(R.string.alert_message_gps_con))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        };
    }
    /**
     * Used by the scan actions while offline. It only informs, and the next refresh reattaches the
     * scan listener once the internet flag is true.
     */
    private View.OnClickListener GetClickListenerForInternetConnection(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(_context)
                        .setTitle(getString(R.string.alert_header_internet_con))
                        .setMessage(getString(R.string.alert_message_internet_con))
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }
        };
    }

    /**
     * Stores the scan case and stage on the activity, because the result comes back later in
     * onActivityResult and VerifyData's dialog reads them from these fields. Both API-level
     * branches do the same thing.
     */
    private View.OnClickListener GetClickListenerForScanIntent(final int da_scan_case, final int da_stage_nr){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    if (deviceInformation.getAPIlevel()>=Build.VERSION_CODES.M) {

                        scan_case=da_scan_case;
                        stage_nr=da_stage_nr;
                        startScanIntent();
                    }else {
                        scan_case=da_scan_case;
                        stage_nr=da_stage_nr;
                        startScanIntent();
                    }


                }catch (Exception e){
                    // no scanner app available: open its store page
                    Uri marketUri = Uri.parse("market://details?id=com.google.zxing.client.android");
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
                    startActivity(marketIntent);
                }
            }

        };
    }

    /**
     * Configures ZXing's IntentIntegrator for QR codes only, without beep and with free
     * orientation, and requests the barcode image. The result comes back through onActivityResult.
     */
    private void startScanIntent(){
        ArrayList<String> BarcodeFormats= new ArrayList<>();
        BarcodeFormats.add(IntentIntegrator.QR_CODE);
        IntentIntegrator intentIntegrator = new IntentIntegrator((Activity)_context);
        intentIntegrator.setDesiredBarcodeFormats(BarcodeFormats);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
    }
    /**
     * parseActivityResult returns null for request codes that are not the integrator's, so other
     * results are ignored. Only RESULT_OK is handled, which means a cancelled scan changes
     * nothing. Double quotes are removed from the content before it is checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (intentResult != null) {

            if (resultCode == RESULT_OK){
                String ustring = intentResult.getContents().replace("\"", "");
                // A non-QR result sends the literal "Error" to VerifyData. It has no sixth field,
                // so it ends in VerifyData's catch and shows the invalid-code dialog.
                if(intentResult.getFormatName().equalsIgnoreCase("QR_CODE")) {
                    VerifyData(ustring,FM_SALT,";");
                }else {
                    VerifyData("Error",FM_SALT,";");
                }
            }
        }
    }
    /**
     * Returns the trimmed text after the first occurrence of splitter, for example "BusCode: 42"
     * with ":" gives "42". Null input or a missing splitter gives "". The +1 assumes a
     * one-character splitter.
     */
    private String getSecondPart(String param, String splitter){
        if (param !=null) {
            if (param.contains(splitter)) {
                String result= param.substring(param.indexOf(splitter) + 1);
                result=result.trim();
                return result;
            }
        }
        return "";
    }

    /**
     * Splits the scan on splitter and needs at least six fields, the sixth holding "hash: ...". It
     * recomputes the MD5 from the other fields and the salt, then asks for confirmation and
     * dispatches on scan_case if the hashes match, or offers to count an invalid scan if they do
     * not.
     */
    private void VerifyData(String ustring, String salt, String splitter){


        try {
            final ArrayList<String> content = new ArrayList<>();
            StringEditor stringEditor = new StringEditor();
            ustring = stringEditor.getWithUmlaut(ustring);
            String next = stringEditor.getWithUmlaut(ustring);
            // The loop stops when the splitter sits at index 0, so an empty field stops the split.
            // For example, "a;;b" yields "a" and ";b".
            while(next.indexOf(splitter)>0){
                content.add(next.substring(0, next.indexOf(splitter)));
                next=next.substring(next.indexOf(splitter)+1);
            }
            content.add(next);

            // The hash is the text after "hash: ". If that marker is missing, indexOf returns -1
            // and the substring starts at index 5 of the field instead.
            String comparewith_hash=content.get(5);
            comparewith_hash=comparewith_hash.substring(comparewith_hash.indexOf("hash: ")+6);
            // rebuild the hash from the code fields and the salt to compare it with the hash in the code
            String tm_hash = getSecondPart(content.get(0),":")
                             + getSecondPart(content.get(3),":")
                             + salt
                             + salt + stringEditor.getWithoutUmlaut(getSecondPart(content.get(2),":"))
                             + getSecondPart(content.get(4),":")
                             + salt + stringEditor.getWithoutUmlaut(getSecondPart(content.get(1),":"))
                             + salt;
            // The concatenation order is field 0, field 3, salt twice, field 2, field 4, salt,
            // field 1, salt, with fields 1 and 2 stripped of umlauts. It must match how the codes
            // were generated, and the comparison ignores the case of the hex digits.
            tm_hash= StringEditor.md5(tm_hash);
            // The connection is checked before any dialog. Offline, only the internet flag is
            // updated (and the views refreshed when online), and the scan is dropped.
            if(DeviceInformation.isInternetconnected(this)) {
                if (tm_hash.equalsIgnoreCase(comparewith_hash)) {
                    new AlertDialog.Builder(_context)
                            .setTitle(getString(R.string.alert_header_vehicle_reg))
                            .setMessage(ustring + "\n\n" +
                                    getString(R.string.scan_message_valid_bus) + "\n\n" +
                                    getString(R.string.scan_message_bus_will_reg))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // scan_case is read when the user confirms, not when the scan
                                    // arrived. Case 1 opens a second confirmation in RegisterBus,
                                    // and case 3 does nothing.
                                    switch (scan_case) {
                                        case 1:
                                            RegisterBus(content);
                                            break;
                                        case 2:
                                            UserScanning(content, stage_nr);
                                            break;
                                        case 3:
                                            break;
                                        case 4:
                                            LoginForVehicle(content, FM_SALT);
                                            break;
                                        case 5:
                                            LogoutForVehicle(content, FM_SALT);
                                            break;
                                    }
                                }
                            }).setIcon(android.R.drawable.ic_menu_edit).show();
                } else {
                    new AlertDialog.Builder(_context)
                            .setTitle(getString(R.string.alert_header_vehicle_verif))
                            .setMessage(ustring + "\n\n" +
                                    getString(R.string.scan_message_not_valid_bus) + "\n\n" +
                                    getString(R.string.scan_message_contact_event_manager))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    // Confirming the invalid-code dialog reports the scan to the
                                    // server as invalid for this user id.
                                    CountInvalidScan(user_id);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                }
            }else{
                CheckInternetConnection();
            }
        }catch (Exception e){
            new AlertDialog.Builder(_context)
                    .setTitle(getString(R.string.alert_header_vehicle_verif))
                    .setMessage(ustring + "\n\n" +
                            getString(R.string.scan_message_not_valid_code) + "\n\n" +
                            getString(R.string.scan_message_contact_event_manager))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            CountInvalidScan(user_id);
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Posts only the user id. JustCallTheURL ignores the reply, shows a short progress dialog and
     * refreshes the views when done.
     */
    private void CountValidScan(String _uid){
        String passing_data = "uid="+_uid;
        JustCallTheURL justCallTheURL = new JustCallTheURL(passing_data);
        justCallTheURL.execute(HTTP_URL_COUNT_VALID_SCAN);
    }

    private void CountInvalidScan(String _uid){
        String passing_data = "uid="+_uid;
        JustCallTheURL justCallTheURL = new JustCallTheURL(passing_data);
        justCallTheURL.execute(HTTP_URL_COUNT_INVALID_SCAN);
    }
    /**
     * CheckInternetConnection updates the internet flag first. Online, the status task fills the
     * vehicle code and last contact; offline, the stored vehicle is reloaded and the views are
     * refreshed.
     */
    private void GetCurrentStatusForVehicle(){
        CheckInternetConnection();
        if(deviceInformation._is_activated_internet) {

            String passing_data = "uid=" + user_id + "&"
                    + "sid=" + session_id + "&"
                    + "vid=" + vehicle_logged_in;
            GetCurrentStatusForVehicle getCurrentStatusForVehicle = new GetCurrentStatusForVehicle(passing_data);
            getCurrentStatusForVehicle.execute(HTTP_URL_GET_CURRENT_STATUS_FOR_VEHICLE);
        }else{
            offlineFileHandling.GetOfflineVehicleLoggedIn();
            GetStartedNextLevel();
        }
    }

    /**
     * Maps a server status code, case-insensitively, to a VehicleStatus and saves the current
     * vehicle locally for every recognised code. For example, "organizer1" gives
     * DeparturedFromEvent, while an unknown code gives NotRegistered without saving.
     */
    public DeviceInformation.VehicleStatus GetCurrentStatus(String result){
        if(result.equalsIgnoreCase("traveller0")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.DeparturedFromHome;
        }
        if(result.equalsIgnoreCase("traveller1")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.AtHotel;
        }
        if(result.equalsIgnoreCase("traveller2")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.CityTour;
        }
        if(result.equalsIgnoreCase("traveller3")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.OnReturnTrip;
        }
        if(result.equalsIgnoreCase("traveller4")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.ArrivedAtHome;
        }

        if(result.equalsIgnoreCase("organizer0")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.ArrivedAtEvent;
        }
        if(result.equalsIgnoreCase("organizer1")) {
            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
            return DeviceInformation.VehicleStatus.DeparturedFromEvent;
        }
        return DeviceInformation.VehicleStatus.NotRegistered;
    }

    /**
     * Asks once more before registering. The dialog shows the field list in List.toString form.
     * Fields 0, 1 and 2 are read as group code, bus code and city by stripping their prefixes.
     */
    private void RegisterBus(final ArrayList<String> content) {

        new AlertDialog.Builder(_context)
                .setTitle(getString(R.string.alert_header_vehicle_reg))
                .setMessage(content + "\n\n" +
                        getString(R.string.scan_message_valid_bus) + "\n\n" +
                        getString(R.string.scan_message_bus_will_reg))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String busCode= content.get(1).replace("BusCode: ","");
                        String regCode= content.get(0).replace("GroupCode: ","");
                        String busCity= content.get(2).replace("City: ","");

                        // _str_time is in milliseconds here, whereas SetLastPos sends seconds. The
                        // same time value goes into both the hash and the "t" parameter, so they
                        // must stay paired.
                        _str_time=String.valueOf(new Date().getTime());
                        // The hash is built as busCode, salt, user id, salt, time, salt. Only the
                        // city is URL-encoded in the body; the other values are sent as they are.
                        Hash= StringEditor.md5(busCode+FM_SALT+user_id+ FM_SALT+_str_time+ FM_SALT);

                        String passing_data;
                        try {
                            passing_data = "uid=" + user_id + "&"
                                    + "Hash=" + Hash + "&"
                                    + "bc=" + busCode + "&"
                                    + "gc=" + regCode + "&"
                                    + "city=" + URLEncoder.encode(busCity, "UTF-8") + "&"
                                    + "t=" + _str_time;
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            passing_data =  "uid="+user_id+"&"
                                    +"Hash="+Hash+"&"
                                    +"bc="+busCode+"&"
                                    +"gc="+regCode+"&"
                                    +"city="+busCity+"&"
                                    +"t="+_str_time;
                        }

                        RegisterVehicleInDatabase registerVehicleInDatabase = new RegisterVehicleInDatabase(passing_data);
                        registerVehicleInDatabase.execute(HTTP_URL_CHECK_AND_CREATE_VEHICLE);




                    }


                }).setIcon(android.R.drawable.ic_menu_edit).show();
    }
    /**
     * Reads entry 0 as the vehicle id, entry 1 as the vehicle code and entry 4 as the project id,
     * taking the project id from the code rather than from _project_id. location is empty until a
     * fix has arrived.
     */
    private void LoginForVehicle(ArrayList<String> qrContent, String salt){
            String _locat = location.replace("\n",",");

            String _busid= qrContent.get(0).replace("Vehicle-ID: ","");
            String _projectid= qrContent.get(4).replace("Project-ID: ","");
            String _vehicleCode= qrContent.get(1).replace("Vehiclecode: ","");

            // The hash order is salt, position, salt, project id, salt, user id directly followed
            // by session id, salt, vehicle id, salt, vehicle code. The server has to rebuild the
            // same string, so this order cannot change on one side only.
            String _valsh= StringEditor.md5(salt+_locat+ salt +_projectid+ salt +user_id +session_id+ salt + _busid
                    + salt +_vehicleCode);

            String passing_data = "uid="+user_id+"&"
                    +"sid="+session_id+"&"
                    +"valsh="+_valsh+"&"
                    +"vid="+_busid+"&"
                    +"pos="+Uri.encode(_locat)+"&"
                    +"vec="+_vehicleCode+"&"
                    +"pid="+_projectid;
            LoggingInForVehicle loggingInForVehicle = new LoggingInForVehicle(passing_data, _busid);
            loggingInForVehicle.execute(HTTP_URL_LOGIN_FOR_VEHICLE);
    }

    /**
     * Builds exactly the same hash and body as LoginForVehicle and differs only in the endpoint
     * and in the task that handles the reply.
     */
    private void LogoutForVehicle(ArrayList<String> qrContent, String salt){
        String _locat = location.replace("\n",",");

        String _busid= qrContent.get(0).replace("Vehicle-ID: ","");
        String _projectid= qrContent.get(4).replace("Project-ID: ","");
        String _vehicleCode= qrContent.get(1).replace("Vehiclecode: ","");

        String _valsh= StringEditor.md5(salt+_locat+ salt +_projectid+ salt +user_id +session_id+ salt + _busid
                + salt +_vehicleCode);

        String passing_data = "uid="+user_id+"&"
                +"sid="+session_id+"&"
                +"valsh="+_valsh+"&"
                +"vid="+_busid+"&"
                +"pos="+Uri.encode(_locat)+"&"
                +"vec="+_vehicleCode+"&"
                +"pid="+_projectid;
        LoggingOutForVehicle loggingOutForVehicle = new LoggingOutForVehicle(passing_data, _busid);
        loggingOutForVehicle.execute(HTTP_URL_LOGOUT_FOR_VEHICLE);
    }


    /**
     * Entry 1 loses its "BusCode:" prefix and all spaces, and "dc" carries the stage number. The
     * position is sent but no hash is added.
     */
    private void UserScanning(ArrayList<String> qrContent, int st_nr) {

        String _locat = location.replace("\n",",");

        String _busid = qrContent.get(1).replace("BusCode:","").replace(" ","");
        String passing_data = "uid="+user_id +"&"+
                "bc=" + _busid +"&"+
                "pos="+Uri.encode(_locat) +"&"+
                "dc=" +st_nr;
        RegisterTravellerScanning registerTravellerScanning = new RegisterTravellerScanning(passing_data,stage_nr
        );
        registerTravellerScanning.execute(HTTP_URL_REGISTER_TRAVELLER);
    }
    private void StartLoadingProcess() {

        CheckDeviceId(user_id);
    }

    /**
     * Marks the device as able to register, then asks the server about activation only when the id
     * has a non-space character; " " does nothing. The request sends the user_id field, not the
     * argument.
     */
    private void CheckDeviceId(String deviceid){
        _bool_device_can_register=true;
        if (deviceid !=null &&!deviceid.replace(" ","").equalsIgnoreCase("") ){
            DeviceActivated(user_id);
        }
    }

    /**
     * Case 0 tells the task's result handler to treat the reply as the activation state.
     */
    private void DeviceActivated(String uid) {
        String passing_data = "uid=" + uid + "&"
                + "sid=" + session_id;
        CheckDeviceIsActivatedFor checkDeviceIsActivatedFor = new CheckDeviceIsActivatedFor(passing_data, 0);
        checkDeviceIsActivatedFor.execute(HTTP_URL_IS_DEVICE_ACTIVATED);
    }

    /**
     * Online, the server is asked which vehicle this user is logged into for the project. Offline,
     * the stored vehicle is reloaded and the views are refreshed.
     */
    private void GetVehicleLoggedIn() {
        CheckInternetConnection();
        if(deviceInformation._is_activated_internet) {
            String passing_data = "uid=" + user_id + "&"
                    + "sid=" + session_id + "&"
                    + "pid=" + _project_id;
            GetLoggedInVehicleCode getLoggedInBus = new GetLoggedInVehicleCode(passing_data);
            getLoggedInBus.execute(HTTP_URL_GET_LOGGED_IN_VEHICLE);
        }else{
            offlineFileHandling.GetOfflineVehicleLoggedIn();
            GetStartedNextLevel();
        }
    }

    /**
     * Posts the user and session, then interprets the reply by case_permission: 0 updates the
     * device status from "true"/other, 4 parses the reply as the latest app version. Both paths
     * end by loading the logged-in vehicle and refreshing the views.
     */
    public class CheckDeviceIsActivatedFor extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;

        private String data_values;
        private int case_permission;

        public CheckDeviceIsActivatedFor(String data_values, int case_permission) {
            this.data_values=data_values;
            this.case_permission=case_permission;
        }

        /**
         * Writes data_values as the POST body, reads the whole reply and returns it. On any
         * exception it records the message in Error and cancels itself, so the result handler sees
         * Error set.
         */
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                // Only the connect timeout is set; reading the reply uses the connection's default
                // read timeout.
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                // getOutputStream already opens the connection, so the body is sent there and the
                // later connect() call has no further effect.
                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    // The reply's lines are joined without separators, so "true" followed by a
                    // newline still equals "true".
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                // After cancel(true) AsyncTask calls onCancelled instead of onPostExecute. The
                // override below forwards to onPostExecute so error handling runs in one place.
                this.cancel(true);
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        /**
         * Only a reply of "true" (any case) counts as activated, and an error counts as not
         * activated. Whatever the case, the permissions are set to IsAll afterwards, the listeners
         * are reattached, the logged-in vehicle is requested and the views are refreshed.
         */
        protected void onPostExecute(String result) {
            Boolean device_activated=false;
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    device_activated=true;
                    SetListenersOfViews();
                }
            }
            switch (case_permission){
                case 0:
                    // Status transitions: activated becomes RegisteredActivated; not activated
                    // keeps Unknown/NotRegistered as NotRegistered; any other status, including
                    // Banned, becomes RegisteredNotActivated.
                    _bool_device_activated=device_activated;
                    if (_bool_device_activated){
                        deviceInformation._enum_device_status= DeviceInformation.DeviceStatus.RegisteredActivated;
                    }else{
                        if (deviceInformation._enum_device_status== DeviceInformation.DeviceStatus.Unknown||
                                deviceInformation._enum_device_status== DeviceInformation.DeviceStatus.NotRegistered){
                            deviceInformation._enum_device_status= DeviceInformation.DeviceStatus.NotRegistered;
                        }else
                        deviceInformation._enum_device_status= DeviceInformation.DeviceStatus.RegisteredNotActivated;
                    }
                    break;
                case 4:
                    try{
                        // A non-numeric reply leaves _latest_version unchanged, which is 0 on
                        // first use, so the message shows that no update is available.
                        _latest_version= Integer.valueOf(result);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    SetMessageForVersion();
                    GetVehicleLoggedIn();
                    break;
            }
            // This runs after every reply, errors included, so the permission group is IsAll from
            // here on.
            deviceInformation._enum_device_permissions= DeviceInformation.DevicePermissions.IsAll;
            SetListenersOfViews();
            GetVehicleLoggedIn();

            GetStartedNextLevel();
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


    }

    /**
     * Posts user, session and project. A reply of "false" means no vehicle; any other reply is
     * taken as the logged-in vehicle id.
     */
    public class GetLoggedInVehicleCode extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;

        private String data_values;

        public GetLoggedInVehicleCode(String data_values) {
            this.data_values=data_values;
        }

        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String logged_in_vehicle) {
            if (Error == null) {
                if (logged_in_vehicle.equalsIgnoreCase("false")) {
                    // Clears the vehicle id, code and last contact together, marks the connection
                    // NoVehicleAtAll and deletes the stored vehicle file under external storage.
                    // The offline vehicle is reloaded only if the deletion succeeded.
                    vehicle_logged_in= vehicle_logged_in_code= vehicle_logged_in_last_contact= "";
                    deviceInformation._enum_device_vehicle_conn= DeviceInformation.DeviceVehicleConnectivity.NoVehicleAtAll;
                    boolean IsDeleted = offlineFileHandling.EraseTheLoggedInVehicleLocally(Environment.getExternalStorageDirectory() + File.separator +
                            OfflineFileHandling.FILE_NAME_APP_DIRECTORY + File.separator + OfflineFileHandling.FILE_NAME_LOGGED_IN_VEHICLE);
                    if (IsDeleted){
                        offlineFileHandling.GetOfflineVehicleLoggedIn();
                    }

                } else {
                    // Any reply other than "false", even an empty one, becomes the vehicle id. The
                    // id is saved locally and the status request is chained next.
                    vehicle_logged_in=logged_in_vehicle;
                    deviceInformation._enum_device_vehicle_conn= DeviceInformation.DeviceVehicleConnectivity.HasVehicleLoggedIn;
                    offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst(vehicle_logged_in);
                    GetCurrentStatusForVehicle();
                }

            } else {
                // On a network error the vehicle state stays as it was; only the log records the
                // message.
                Log.e("GetLoggedInBus",Error);
            }

            GetStartedNextLevel();
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


    }
    /**
     * Expects a reply of the form "code#lastContactSeconds". For example, "A12#1600000000" gives
     * code "A12" and last contact "1600000000". A reply of "false" leaves both fields unchanged.
     */
    public class GetCurrentStatusForVehicle extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;

        private String data_values;

        public GetCurrentStatusForVehicle(String data_values) {
            this.data_values = data_values;
        }

        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url = urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            if (Error == null) {
                if (result.equalsIgnoreCase("false")) {
                    Log.e("GetCurrentStat", result);
                } else {
                    try{
                    // Without a '#' there is no index 1. The catch then shows the server's
                    // message, through getPhpMessage, in place of the vehicle code.
                    vehicle_logged_in_code = result.split("#")[0];
                    vehicle_logged_in_last_contact = TextUtils.split(result, "#")[1];
                    }catch (Exception e){
                        vehicle_logged_in_code = new StringEditor().getPhpMessage(result,_context);
                    }
                }

            } else {
                Log.e("GetCurrentStat", Error);

            }

            GetStartedNextLevel();

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }


    }

    /**
     * Shows a blocking progress dialog, posts the registration, and then offers the outcome in a
     * non-cancelable dialog. On success OK starts another scan; on failure OK rechecks permissions
     * and the connection.
     */
    public class RegisterVehicleInDatabase extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        /**
         * The progress dialog is created when the task is constructed, so the task must be created
         * on the UI thread with a live activity context.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;

        public RegisterVehicleInDatabase(String data_values) {
            this.data_values=data_values;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_register));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage(getString(R.string.scan_message_successful_register_bus));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            // scan_case is set back to 1 so that the next scan registers a vehicle
                            // again; stage_nr keeps its last value.
                            scan_case=1;
                            startScanIntent();


                        }
                    });
                    afterDialog.setButton(afterDialog.BUTTON_NEGATIVE, _context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                        }
                    });
                } else{
                    afterDialog.setMessage(getString(R.string.scan_message_failed_register_bus)+"\n\n"+
                            new StringEditor().getPhpMessage(result,_context));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();

                            deviceInformation.getPermissionMultiple();
                            CheckInternetConnection();
                        }
                    });
                    afterDialog.setButton(afterDialog.BUTTON_NEGATIVE, _context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();                        }
                    });


                }

            } else {
                afterDialog.setMessage(String.format (_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                        CheckInternetConnection();
                    }
                });
                afterDialog.setButton(afterDialog.BUTTON_NEGATIVE, _context.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();                        }
                });
            }

            // Show Completion Message Box

            afterDialog.show();


            // The scan is counted as valid after every outcome, including failed registrations and
            // network errors.
            CountValidScan(user_id);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Same request pattern as vehicle registration. On success or failure OK only requests
     * permissions again, and on a network error the dialog is just closed. The views are refreshed
     * as soon as the dialog is shown.
     */
    public class RegisterDeviceInDatabase extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;

        public RegisterDeviceInDatabase(String data_values) {
            this.data_values=data_values;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_register));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage(getString(R.string.scan_message_successful_register));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            deviceInformation.getPermissionMultiple();

                        }
                    });
                } else{
                    afterDialog.setMessage(getString(R.string.scan_message_failed_register)+"\n\n"+
                            new StringEditor().getPhpMessage(result,_context));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            deviceInformation.getPermissionMultiple();
                        }
                    });

                }

            } else {
                afterDialog.setMessage(String.format (_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });

            }

            // Show Completion Message Box

            afterDialog.show();


            GetStartedNextLevel();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }


    /**
     * Posts to a counter endpoint and ignores both the reply and any error. It only closes its
     * progress dialog and refreshes the views.
     */
    public class JustCallTheURL extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;

        public JustCallTheURL(String data_values) {
            this.data_values=data_values;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_counting));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            //Close the progress dialog
            preDialog.dismiss();

            GetStartedNextLevel();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Posts a traveller scan for the vehicle and stage. On success OK reloads the vehicle status;
     * on a server failure OK refreshes the views; a network error only closes the dialog.
     */
    public class RegisterTravellerScanning extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;
        private int st_nr;

        public RegisterTravellerScanning(String data_values, int st_nr) {
            this.data_values=data_values;
            this.st_nr=st_nr;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_register_dep));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage(getString(R.string.scan_message_register_success));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            GetCurrentStatusForVehicle();
                        }
                    });                } else{
                    afterDialog.setMessage(getString(R.string.scan_message_register_fail)+"\n\n"+
                            new StringEditor().getPhpMessage(result,_context));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            GetStartedNextLevel();

                        }
                    });

                }

            } else {
                afterDialog.setMessage(String.format (_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });

            }

            // Show Completion Message Box

            afterDialog.show();


            // As with vehicle registration, the scan is counted as valid whatever the outcome.
            CountValidScan(user_id);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }
    /**
     * Posts the login. On "true" the vehicle id and connection are updated at once, before the
     * user confirms, so the view refresh from the following CountValidScan already shows the
     * vehicle as logged in.
     */
    public class LoggingInForVehicle extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;
        private String vehicle_id;

        public LoggingInForVehicle(String data_values, String vehicle_id) {
            this.data_values=data_values;
            this.vehicle_id=vehicle_id;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_login));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    vehicle_logged_in=vehicle_id;
                    deviceInformation._enum_device_vehicle_conn= DeviceInformation.DeviceVehicleConnectivity.HasVehicleLoggedIn;
                    afterDialog.setMessage(getString(R.string.scan_message_login_success));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            // On OK the vehicle is stored for offline use and the server is
                            // queried again, which also chains the status request.
                            offlineFileHandling.SaveTheLoggedInVehicleLocallyFirst( vehicle_logged_in);
                            GetVehicleLoggedIn();
                            GetStartedNextLevel();

                        }
                    });
                } else{
                    afterDialog.setMessage(getString(R.string.scan_message_login_fail)+"\n\n"+
                            new StringEditor().getPhpMessage(result,_context));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            // A failed login changes no state and only refreshes the views. A
                            // network error below just closes the dialog.
                            GetStartedNextLevel();
                        }
                    });

                }

            } else {
                afterDialog.setMessage(String.format (_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                    }
                });

            }

            // Show Completion Message Box

            afterDialog.show();


            CountValidScan(user_id);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Posts the logout and shows the same progress text as the login. The state is reset only when
     * the user confirms a "true" reply.
     */
    public class LoggingOutForVehicle extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;
        private String vehicle_id;

        public LoggingOutForVehicle(String data_values, String vehicle_id) {
            this.data_values=data_values;
            this.vehicle_id=vehicle_id;
        }

        protected void onPreExecute() {
            preDialog.setMessage(getString(R.string.scan_message_login));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url=urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
                preDialog.dismiss();
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {
            preDialog.dismiss();
            final ProgressDialog afterDialog = new ProgressDialog(_context);
            afterDialog.setCancelable(false);
            if (Error == null) {
                if (result.equalsIgnoreCase("true")) {
                    afterDialog.setMessage(getString(R.string.scan_message_logout_success));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            // The status becomes Registered and the connection
                            // HadVehicleLoggedOut. All three vehicle fields are cleared, so
                            // SetLastPos stops posting afterwards.
                            deviceInformation._enum_vehicle_status=DeviceInformation.VehicleStatus.Registered;
                            deviceInformation._enum_device_vehicle_conn= DeviceInformation.DeviceVehicleConnectivity.HadVehicleLoggedOut;
                            vehicle_logged_in= vehicle_logged_in_code= vehicle_logged_in_last_contact= "";
                            // Only the foreground listener is stopped here; a running
                            // TrackingService is left as it is.
                            EndGPSlistenerNormal();
                            if (offlineFileHandling.EraseTheLoggedInVehicleLocally(Environment.getExternalStorageDirectory() + File.separator +
                                    OfflineFileHandling.FILE_NAME_APP_DIRECTORY + File.separator + OfflineFileHandling.FILE_NAME_LOGGED_IN_VEHICLE)){
                                offlineFileHandling.GetOfflineVehicleLoggedIn();
                            }
                            GetStartedNextLevel();
                        }
                    });
                } else{
                    afterDialog.setMessage(getString(R.string.scan_message_logout_fail)+"\n\n"+
                            new StringEditor().getPhpMessage(result,_context));
                    afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            afterDialog.dismiss();
                            GetStartedNextLevel();
                        }
                    });

                }

            } else {
                afterDialog.setMessage(String.format (_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(afterDialog.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        afterDialog.dismiss();
                        // After a network error OK reruns the full GetStarted cycle, unlike the
                        // login task, which only closes its dialog.
                        GetStarted();                        }
                });

            }

            // Show Completion Message Box

            afterDialog.show();


            CountValidScan(user_id);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }
    }

    /**
     * Posts the current position only while a vehicle is logged in. The hash order is salt,
     * position, salt, project id, salt, user id directly followed by session id, salt, vehicle id,
     * salt, timestamp; the timestamp is in seconds and is also sent as "t".
     */
    private void SetLastPos() {

        if (vehicle_logged_in != null && !vehicle_logged_in.equalsIgnoreCase("")){
        String _locat = location.replace("\n",",");
        String _timestamp = String.valueOf(System.currentTimeMillis()/1000L);

            String _valsh = StringEditor.md5(FM_SALT + _locat + FM_SALT + _project_id + FM_SALT + user_id + session_id + FM_SALT + vehicle_logged_in + FM_SALT + _timestamp);
            String passing_data = "uid=" + user_id + "&" +
                    "sid=" + session_id + "&" +
                    "vid=" + vehicle_logged_in + "&" +
                    "pid=" + _project_id + "&" +
                    "pos=" + Uri.encode(_locat) + "&" +
                    "valsh=" + _valsh + "&" +
                    "t=" + _timestamp;
            CheckInternetConnection();
            // The INTERNET permission is checked through the PackageManager, together with the
            // connectivity flag that CheckInternetConnection has just updated.
            if (_context.getPackageManager().checkPermission(Manifest.permission.INTERNET, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED&&
                deviceInformation._is_activated_internet) {

                SetLastPosition setLastPosition = new SetLastPosition(passing_data);
                setLastPosition.execute(HTTP_URL_SET_LAST_POS);
            }else {
                // GetStarted runs first because its CheckDataForSending creates a fresh
                // offlineFileHandling, and the position is then stored through that new handler
                // for a later upload.
                GetStarted();
                offlineFileHandling.SavePositionOffline(HTTP_URL_SET_LAST_POS,passing_data);
            }

        }else {
            // With no vehicle logged in nothing is sent; the stored vehicle is only reloaded.
            offlineFileHandling.GetOfflineVehicleLoggedIn();
        }
    }
    /**
     * Posts one position. A network error is shown as a toast, and every outcome then reloads the
     * vehicle status, refreshes the views and retries the offline upload.
     */
    public class SetLastPosition extends AsyncTask<String, Integer, String> {
        private String Content = "";
        private String Error = null;
        private String data_values;

        public SetLastPosition(String data_values) {
            this.data_values = data_values;
        }


        protected String doInBackground(String... urls) {
            try {
                //Connect to the website
                String url = urls[0];

                URL website = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) website.openConnection();
                connection.setDoOutput(true);
                connection.setConnectTimeout(30 * 1000); // 30 sec limit
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                out.print(data_values);
                out.close();
                connection.connect();


                //Read the response
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));


                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    Content += inputLine;
                }
                br.close();
                connection.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                this.cancel(true);
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }

        protected void onPostExecute(String result) {

                if (Error != null) {
                    Toast.makeText(_context, String.format(getString(R.string.error_message_default), Error), Toast.LENGTH_LONG).show();
                }
                GetCurrentStatusForVehicle();
                GetStartedNextLevel();
                CheckDataForSending();


        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

    }
    /**
     * Pause and resume switch tracking modes only when automatic mode was passed in and the user
     * has turned tracking on.
     */
    private boolean shouldStartGPS(){
        return (gps_automatic&& _bool_gps_enabled_by_user);
    }
    /**
     * Handles one fix: it builds the location string, posts it through SetLastPos, shows a toast
     * and unregisters itself so later fixes are ignored.
     */
    private class MyLocationListenerOnce implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc) {

            if (location != null ) {
                location = "";
                Log.v("LocListener", "Longitude: " + loc.getLongitude());
                Log.v("LocListener", "Latitude: " + loc.getLatitude());


                // city stays null when the geocoder finds nothing or fails, and string
                // concatenation then appends the text "null", as in "8.68,50.11,0.0,null".
                String city = null;
                Geocoder geocoder = new Geocoder(_context, Locale.getDefault());




                List<Address> addresses;
                try {
                    addresses = geocoder.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {
                        System.out.println(addresses.get(0).getLocality());
                        addresses.get(0).getMaxAddressLineIndex();
                        city = addresses.get(0).getLocality();
                    }
                } catch (IOException e) {
                    // A geocoder IOException refreshes the views but does not stop the fix: the
                    // position is still built and posted without a city.
                    e.printStackTrace();
                    GetStartedNextLevel();
                }

                try {
                    location = loc.getLongitude() + "," + loc.getLatitude() + "," + loc.getSpeed() + "," + city;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SetLastPos();
                Toast.makeText(_context, getText(R.string.scan_message_send_pos), Toast.LENGTH_LONG).show();
            }
            // Unregistering inside the callback makes this a single-shot request even though it
            // was registered with a 0 ms interval.
            locationManagerOnce.removeUpdates(mll_once);


        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }
    /**
     * Periodic counterpart of MyLocationListenerOnce. It stays registered, rebuilds location and
     * posts it through SetLastPos on every fix, at the interval set in StartGPSlistenerNormal.
     */
    private class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location loc) {

            location = "";
            Log.v("LocListener","Longitude: " + loc.getLongitude());
            Log.v("LocListener","Latitude: " + loc.getLatitude());


            String city=null;
            Geocoder geocoder = new Geocoder(_context, Locale.getDefault());



            List<Address> addresses;
            try {
                addresses = geocoder.getFromLocation(loc.getLatitude(),loc.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                    addresses.get(0).getMaxAddressLineIndex();
                    city = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
                GetStartedNextLevel();
            }

            try {
                    location = loc.getLongitude() + "," + loc.getLatitude() + "," + loc.getSpeed() + "," + city;
            }catch (Exception e){
                e.printStackTrace();
            }
                SetLastPos();



        }

        @Override
        public void onProviderDisabled(String provider) {
        }
        @Override
        public void onProviderEnabled(String provider) {
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Called from onPause. It only switches when DeviceInformation allows background tracking and
     * the toggle is checked: it stops the foreground listener and starts TrackingService.
     */
    private void SwitchToBackgroundGPS(){
        Log.i("GPSlistener", "Switch to Background GPS");
        if (deviceInformation._shall_start_gps_background&&_toggb_reg_turn_off_automatic.isChecked()) {
            EndGPSlistenerNormal();
            StartGPSListenerBackground();
        }
    }
    /**
     * Called from onResume, mirroring SwitchToBackgroundGPS: the service is stopped before
     * foreground updates are requested again, so the two do not run side by side.
     */
    private void SwitchToNormalGPS(){
        Log.i("GPSlistener", "Switch to Normal GPS");
        if (deviceInformation._shall_start_gps_background&&_toggb_reg_turn_off_automatic.isChecked()) {
            EndGPSlistenerBackground();
            StartGPSlistenerNormal();
        }
    }
    /**
     * With _latest_version still 0, or equal to the built-in 30, the "no update" text is shown.
     */
    private void SetMessageForVersion(){
        try {
            if (_latest_version > _current_version) {
                _tv_version_message.setText(getString(R.string.app_status_update_available));
            } else {
                _tv_version_message.setText(getString(R.string.app_status_no_update));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * The field is cleared afterwards, so a second call does nothing.
     */
    private void EndGPSlistenerBackground() {
        if (TrackingServiceIntent != null){
            stopService(TrackingServiceIntent);
        }
        TrackingServiceIntent = null;
    }
    /**
     * When mll is null the removal is skipped. Both references are cleared, so
     * StartGPSlistenerNormal must create new ones.
     */
    private void EndGPSlistenerNormal() {

        try{
            if (mll !=null) {
                locationManager.removeUpdates(mll);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            locationManager=null;
        }catch (Exception e){
            e.printStackTrace();
        }
        try{
            mll =null;
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The extras use their own keys ("projectid", "gps_sec", "salt"), which TrackingService must
     * read. The vehicle id captured here does not change if the vehicle changes later.
     */
    private void StartGPSListenerBackground() {
        TrackingServiceIntent = new Intent(_context,TrackingService.class);
        TrackingServiceIntent.setAction("com.galrinia.fleetmanagement.tracking_service");
        TrackingServiceIntent.putExtra("vid",vehicle_logged_in);
        TrackingServiceIntent.putExtra("uid",user_id);
        TrackingServiceIntent.putExtra("sid",session_id);
        TrackingServiceIntent.putExtra("projectid",_project_id);
        TrackingServiceIntent.putExtra("gps_sec",gps_auto_seconds);
        TrackingServiceIntent.putExtra("salt",FM_SALT);
        _context.startService(TrackingServiceIntent);
    }

    /**
     * Creates a new offline handler on every call and reloads the stored vehicle. It uploads saved
     * data only when some exists and the device is connected.
     */
    private void CheckDataForSending() {
        offlineFileHandling = new OfflineFileHandling(_context, deviceInformation);
        offlineFileHandling.GetOfflineVehicleLoggedIn();

            if (offlineFileHandling.DataSaved()) {
                if (DeviceInformation.isInternetconnected(_context) ){

                    offlineFileHandling.UploadAllTheDatas();
                }
            }
    }

    /**
     * With fine-location permission it requests GPS updates with 0 ms and 0 m limits, so the first
     * fix arrives as soon as possible. Without it, it records the missing grant, asks for
     * permissions and refreshes the views. Any exception is shown in an error dialog.
     */
    private void StartGPSlistenerOnce() {
        try{
            // Getting LocationManager object from System Service
            // LOCATION_SERVICE
            if (_context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                deviceInformation._perm_granted_gps=true;
        locationManagerOnce = (LocationManager) getSystemService(
                Context.LOCATION_SERVICE);

        mll_once= new MyLocationListenerOnce();

        locationManagerOnce.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,0L,0f,
                mll_once);
            }else{
                deviceInformation._perm_granted_gps=false;
                deviceInformation.getPermissionMultiple();
                GetStartedNextLevel();

            }
        }catch(Exception e)
        {
            new AlertDialog.Builder(_context)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.issue_message_error) +":\n\n"+e.getMessage()).setCancelable(true)
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }

    }
    /**
     * The minimum time between updates is gps_auto_seconds in milliseconds (180 s gives 180000 ms)
     * and the minimum distance is 0, so fixes arrive on time even without movement.
     */
    private void StartGPSlistenerNormal() {
        try{
            // Getting LocationManager object from System Service
        // Requesting the location updates
            if (_context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                deviceInformation._perm_granted_gps=true;
            locationManager = (LocationManager) getSystemService(
                    Context.LOCATION_SERVICE);
            mll= new MyLocationListener();
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, gps_auto_seconds*1000, 0,
                    mll);
            }else{
                deviceInformation._perm_granted_gps=false;
                deviceInformation.getPermissionMultiple();
                GetStartedNextLevel();

            }
        }catch(Exception e)
    {
        new AlertDialog.Builder(_context)
                .setTitle(getString(R.string.error))
                .setMessage(getString(R.string.issue_message_error) +":\n\n"+e.getMessage()).setCancelable(true)
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    }


    /**
     * Only sets the internet flag, and refreshes the views only when connected. Callers read the
     * flag right after this call.
     */
    private void CheckInternetConnection(){
        if (!DeviceInformation.isInternetconnected(this)){

            deviceInformation._is_activated_internet = false;
        }
        else {
            deviceInformation._is_activated_internet = true;
            GetStartedNextLevel();
        }

    }

    /**
     * Colours the GPS, wifi and update buttons by the four combinations of enabled and permission:
     * both on gives green (blue for update), on without permission grey, off with permission
     * yellow, both off red. It then fills the vehicle status text.
     */
    private void SetColorsAndContents(){
            if (deviceInformation._is_activated_gps&&deviceInformation._perm_granted_gps){
                _imgbtn_inf_gps.setColorFilter(GetColorFor("On"));
                _imgbtn_inf_gps.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_info_gps));
            }
            if (!deviceInformation._is_activated_gps&&deviceInformation._perm_granted_gps){
                _imgbtn_inf_gps.setColorFilter(GetColorFor("OffPermission"));
                _imgbtn_inf_gps.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_gps_off));
            }
            if (deviceInformation._is_activated_gps&&!deviceInformation._perm_granted_gps){
                _imgbtn_inf_gps.setColorFilter(GetColorFor("OnNoPermission"));
                _imgbtn_inf_gps.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_info_gps));
            }
            if (!deviceInformation._is_activated_gps&&!deviceInformation._perm_granted_gps){
                _imgbtn_inf_gps.setColorFilter(GetColorFor("Off"));
                _imgbtn_inf_gps.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_gps_off));
            }

            if (deviceInformation._is_activated_internet&&deviceInformation._perm_granted_internet){
                _imgbtn_inf_wifi.setColorFilter(GetColorFor("On"));
                _imgbtn_inf_wifi.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_info_wifi));
            }
            if (!deviceInformation._is_activated_internet&&deviceInformation._perm_granted_internet){
                _imgbtn_inf_wifi.setColorFilter(GetColorFor("OffPermission"));
                _imgbtn_inf_wifi.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_wifi_off));
            }
            if (deviceInformation._is_activated_internet&&!deviceInformation._perm_granted_internet){
                _imgbtn_inf_wifi.setColorFilter(GetColorFor("OnNoPermission"));
                _imgbtn_inf_wifi.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_info_wifi));
            }
            if (!deviceInformation._is_activated_internet&&!deviceInformation._perm_granted_internet){
                _imgbtn_inf_wifi.setColorFilter(GetColorFor("Off"));
                _imgbtn_inf_wifi.setImageDrawable(_context.getResources().getDrawable(R.drawable.btn_wifi_off));
            }


        if (deviceInformation._is_activated_internet&&deviceInformation._perm_granted_internet){
            _imgbtn_inf_update.setColorFilter(GetColorFor("Active"));
        }
        if (!deviceInformation._is_activated_internet&&deviceInformation._perm_granted_internet){
            _imgbtn_inf_update.setColorFilter(GetColorFor("OffPermission"));
        }
        if (deviceInformation._is_activated_internet&&!deviceInformation._perm_granted_internet){
            _imgbtn_inf_update.setColorFilter(GetColorFor("OnNoPermission"));
        }
        if (!deviceInformation._is_activated_internet&&!deviceInformation._perm_granted_internet){
            _imgbtn_inf_update.setColorFilter(GetColorFor("Off"));
        }

        // The report and registration buttons use the two-argument GetColorFor with (internet,
        // enabled). For example, internet on and enabled gives blue, and internet off while
        // enabled gives yellow.
        _imgbtn_inf_report.setColorFilter(GetColorFor(GetColorFor(deviceInformation._is_activated_internet, deviceInformation._enabled_report_issue)));

            _imgbtn_reg_dev.setColorFilter(GetColorFor(GetColorFor(deviceInformation._is_activated_internet, deviceInformation._enabled_reg_device)));
            _imgbtn_reg_vehic.setColorFilter(GetColorFor(GetColorFor(deviceInformation._is_activated_internet, deviceInformation._enabled_reg_vehicle)));
            _imgbtn_reg_login.setColorFilter(GetColorFor(GetColorFor(deviceInformation._is_activated_internet, deviceInformation._enabled_reg_login)));
            _imgbtn_reg_logout.setColorFilter(GetColorFor(GetColorFor(deviceInformation._is_activated_internet, deviceInformation._enabled_reg_logout)));
            // The status header shows the vehicle code, and the content shows the last-contact
            // line plus the tracking line, each empty when there is nothing to show.
            _tv_inf_status_header.setText(vehicle_logged_in_code);
            _tv_inf_status_content.setText (GetTextForStatus(vehicle_logged_in_last_contact)+"\n"+ GetTextForAutomaticGPS());
}

    /**
     * Called by NetworkStateReceiver when connectivity returns. It retries the upload of positions
     * stored while offline.
     */
    @Override
    public void networkAvailable() {
        Log.d("jdoe", "I'm in");
        CheckDataForSending();
    }

    @Override
    public void networkUnavailable() {
        Log.d("jdoe", "I am with myself!");
    }


    /**
     * The receiver is registered on every resume, and automatic tracking moves back to the
     * foreground listener before the full GetStarted cycle reruns.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        if (shouldStartGPS()) {
            SwitchToNormalGPS();

        }
        GetStarted();


    }

    /**
     * The receiver is unregistered on every pause, matching onResume, and automatic tracking is
     * handed to TrackingService while the activity is not shown.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(networkStateReceiver);
        if (shouldStartGPS()) {
            SwitchToBackgroundGPS();
        }
    }


}
