package com.galrinia.fms.fleetmanagementsystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.project_main_page.DeviceInformation;
import com.galrinia.fms.fleetmanagementsystem.project_main_page.ProjectListElement;
import com.galrinia.fms.fleetmanagementsystem.project_main_page.ProjectMainPage;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/*
    Zum Hinzufuegen bzw Registrieren fuer ein Projekt gibt
    es 3 Moeglichkeiten: QR Code einscannen, ID eingeben oder
    ueber die Liste mit den Projekten in denen der User
    angemeldet ist.
 */

public class EnterProjectCode extends AppCompatActivity {

    private String _snr;
    private String _did;
    private String _phn;
    private String _uid;
    private String _sid;

    private EditText _et_project_id;
    // Button um Projekt mit ID hinzu zu fuegen und
    // anzumelden
    private Button _btn_add_and_reg_project;
    // Button um QR Code fuer Projekt und Vehicle zu
    // scannen und dafuer anzumelden bzw einzuloggen
    private Button _btn_scan_for_proj_and_veh;

    // Buttons fuer Filter und Sortierung
    private ImageButton _imgbtn_filter_list;
    private ImageButton _imgbtn_sort_list_by;
    // Button fuer aktualisieren der Liste
    private ImageButton _imgbtn_update_list;

    // Listen zur Darstellung der Projekte
    private LinearLayout _linlay_list;
    private TableLayout _tabllay_list;

    private Context _context;

    // diese Listen werden verwendet und angezeigt
    // list_elements -> alle Elemente
    private ArrayList<ProjectListElement> list_elements = new ArrayList<>();

    // darstellung der listen elemente
    public static final float TEXT_SIZE = 16;

    // Intent Variablen
    public static final String VARIABLE_USERID = "uid";
    public static final String VARIABLE_SESSION_ID = "sid";

    // Intent Variablen fuer ProjectMainPage
    public static final String VARIABLE_PROJECTID = "pid";
    public static final String VARIABLE_VEHICLEID = "vid";
    public static final String VARIABLE_QR_CONTENT = "qrContent";
    // gps
    public static final String VARIABLE_GPS_MANU = "gps_manu";
    public static final String VARIABLE_GPS_AUTO = "gps_auto";
    public static final String VARIABLE_GPS_SECONDS = "gps_seconds";

    private Boolean gps_manu;
    private Boolean gps_auto;
    /**
     * This default is used when a loaded project has automatic GPS switched off.
     */
    private Integer gps_seconds = 30;

    // SALT fuer die Hashes der Web Aktionen
    private static final String SALT = "CHANGE_ME_SALT";

    // php file URL's
    private static final String URL_ADD_USER_TO_PROJECT = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/project_management/add_user_to_project.php";
    private static final String URL_ADD_USER_TO_PROJECT_CODE = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/project_management/add_user_to_project_code.php";
    private static final String URL_REMOVE_USER_FROM_PROJECT = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/project_management/remove_user_from_project.php";
    private static final String URL_LOGOUT_USER_FROM_VEHICLE = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/logout_user_from_vehicle.php";
    public static final String URL_GET_PROJECT_LIST = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/project_management/projekt_liste_for_user.php";
    public static final String URL_LOAD_PROJECT = "https://fms-backend.example/FleetManagementSystem/eigene/phpfiles/project_management/projekt_laden.php";

    public static final String HTTP_URL_COUNT_VALID_SCAN = "https://fms-backend.example/FleetManagement/phpfiles/device_vehicle_management/count_valid_scan.php";
    public static final String HTTP_URL_COUNT_INVALID_SCAN = "https://fms-backend.example/FleetManagement/phpfiles/device_vehicle_management/count_invalid_scan.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_project_code);

        // Dialogs and the nested tasks use _context. Several places cast it to Activity, so it
        // must stay this activity.
        _context = this;

        // A saved state takes precedence over the Intent. If the Intent has no extras, the id
        // stays null.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _uid= null;
            } else {
                _uid= extras.getString(VARIABLE_USERID);
            }
        } else {
            _uid= (String) savedInstanceState.getSerializable(VARIABLE_USERID);
        }

        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                _sid= null;
            } else {
                _sid= extras.getString(VARIABLE_SESSION_ID);
            }
        } else {
            _sid= (String) savedInstanceState.getSerializable(VARIABLE_SESSION_ID);
        }

        // Views must be looked up before listeners are attached and before the list request
        // completes. Otherwise these calls would hit null fields.
        InitializeAll();
        SetListeners();

        // lade liste um anzuzeigen
        // die projekte in denen der user angemeldet ist
        UpdateList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are the same ones used for the Intent extras. onCreate reads them back from
        // the saved state under those names.
        outState.putSerializable(VARIABLE_USERID, _uid);
        outState.putSerializable(VARIABLE_SESSION_ID, _sid);
    }

    /**
     * Aktualisiert die Liste, d.h. alle Elemente in
     * der Liste werden aktualisiert und am Bildschirm neu
     * angezeigt
     *
     * Sind zunaechst auch die Elemente vollstaendig?
     */
    private void UpdateList() {

        // lade Liste mit Projektelementen, in denen
        // der user angemeldet ist und zeige diese
        // am Bildschirm an
        LoadProjectList();
    }

    private void LoadProjectList() {

        String da_uid= _uid;
        String da_sid= _sid;
        // valsh is built from three salts, uid, sid and a final salt. A change here changes the
        // value sent with every list request.
        String da_hash= SALT+SALT+SALT+da_uid+da_sid+SALT;
        String da_data;
        da_hash= StringEditor.md5(da_hash);

        // Values are concatenated without URL encoding. If uid or sid is null, the text "null" is
        // sent and hashed.
        da_data= "uid=" + da_uid+ "&sid=" + da_sid+ "&valsh=" + da_hash;

        // starte den async task
        new getUsersProjectList(da_data, getIntent()).execute(URL_GET_PROJECT_LIST);

        // last thing ist ui update von den angelegten elementen
        // erfolgt in data retrieving methode
    }

    private void RetrieveProjectList(String a_get_data) {
        // getListElements bekommt den String uebermittelt und arbeitet diesen auf
        // den output hat man dann in list_elements
        if (getListElements(a_get_data)) {
            // The view is redrawn only after a successful parse. On failure the old rows remain.
            UpdateListView();
        }

    }

    /*
        Bekommt den String vom Server.
        Dieser ist in einer bestimmten Strukur und dient dazu, dass
        alle Informationen in einem String sind und man bei bedarf diesen
        return String bequem in eigene Zeichen zerlegen kann.

        Struktur wie folgt:

        * alle PROJEKTE, getrennt durch |
        * PROJEKT zerlegt:
        * projekt_id#title#gps


     */

    private boolean getListElements(String a_get_data) {

        try {
            String[] data_cont;

            // Liste
            ArrayList<ProjectListElement> temp_list= new ArrayList<>();

            // | durch ~ ersetzen und aufteilen
            data_cont= a_get_data.replace("|", "~").split("~");

            for (String one_project : data_cont) {
                // leere Antwort (keine Projekte) ergibt eine leere Liste
                if (one_project.isEmpty()) {
                    continue;
                }
                ProjectListElement temp_element= new ProjectListElement();

                // Erstelle ein neues Element fur die Liste
                String[] temp_proj_cont= one_project.split("#");

                // zweite Stelle ist der name
                temp_element.project_name= temp_proj_cont[1];

                // erste Stelle ist die ID
                temp_element.project_id= temp_proj_cont[0];

                // The third part is optional and has the form "manual;auto,seconds". For example,
                // "true;false" sets manual on and auto off and leaves gps_seconds as it is.
                if (temp_proj_cont.length > 2) {
                    // dann haben wir gps einstellungen
                    // format: b1;b2,time
                    String[] temp_gps_set= temp_proj_cont[2].split(";");

                    // A GPS part without ';' leaves all GPS fields untouched.
                    if (temp_gps_set.length>1) {
                        // manuell
                        temp_element.gps_manual= Boolean.parseBoolean(temp_gps_set[0]);

                        // automatisch
                        String[] temp_gps_auto= temp_gps_set[1].split(",");
                        // parseBoolean gives true only for "true", ignoring case. Any other text
                        // means false.
                        temp_element.gps_auto= Boolean.parseBoolean(temp_gps_auto[0]);
                        if (temp_element.gps_auto) {
                            // Non-numeric seconds throw NumberFormatException, which fails the
                            // whole list, not just this entry.
                            temp_element.gps_seconds= Integer.parseInt(temp_gps_auto[1]);
                        }
                    }
                }

                // Hinzufuegen wenn noch nicht vorhanden
                if (!checkIdAlreadyThere(temp_list, temp_element)) {
                    temp_list.add(temp_element);
                }
            }

            // list elements nun der temp list
            list_elements= temp_list;

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Linear scan over the list. Building the whole list this way costs quadratic time in the
     * number of projects.
     */
    private boolean checkIdAlreadyThere(ArrayList<ProjectListElement> list, ProjectListElement proel) {

        for (ProjectListElement list_element : list) {
            if (list_element.project_id.equalsIgnoreCase(proel.project_id)) {
                return true;
            }
        }

        // Sonst nicht vorhanden, also false zurueck
        return false;
    }

    private boolean getListElementsOLD(String a_get_data) {
        try {

            String[] delimeter = {"\\r?\\n"};

            // split
            String[] data_cont = a_get_data.split(delimeter[0]);

            // Liste
            ArrayList<ProjectListElement> temp_list = new ArrayList<>();

            for (String one_project : data_cont) {
                ProjectListElement temp_element = new ProjectListElement();

                // Erstelle ein neues Element fur die Liste
                String[] temp_proj_cont = one_project.split(";");

                // erste Stelle ist name
                temp_element.project_name = temp_proj_cont[0];

                // zweite Stelle ist die ID
                temp_element.project_id = temp_proj_cont[1];

                // dritte Stelle ist der generelle Stand des Projekts
                temp_element.project_status = temp_proj_cont[2];

                // Vierte stelle ist der Status des Nutzers im Projekt
                temp_element.project_user_status = temp_proj_cont[3];

                // Fuenfte stelle ist welches vehicle eingeloggt ist
                temp_element.project_vehicle_logged_in = temp_proj_cont[4];

                // Sechste stelle ist das Anmeldedatum
                temp_element.project_date = temp_proj_cont[5];

                // Fuege hinzu
                temp_list.add(temp_element);
            }

            // list elements nun der temp list
            list_elements = temp_list;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /*
        Stellt die Liste am Bildschirm dar
        durch setzen der Werte der View's
     */
    private void UpdateListView() {

        // leere die table layout bzw remove aller views auf ihr
        _tabllay_list.removeAllViews();

        // header der liste, ist als erstes eingefuegt
        // abstaende der header elemente
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(2, 2, 2, 2);
        TextView textViewSpace= new TextView(this);
        textViewSpace.setText(" ");
        // header, name
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(2, 2, 2, 2);
        TextView textViewName= new TextView(this);
        textViewName.setText(getResources().getString(R.string.header_project_list_element_name));
        textViewName.setTextSize(TEXT_SIZE);
        textViewName.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        // header, id
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(2, 2, 2, 2);
        TextView textViewID= new TextView(this);
        textViewID.setText(getResources().getString(R.string.header_project_list_element_id));
        textViewID.setTextSize(TEXT_SIZE);
        textViewID.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        // buttons
        // cancel
        mParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mParams.setMargins(2, 2, 2, 2);
        TextView textViewCancelButton= new TextView(this);
        textViewCancelButton.setText(" ");

        // The header has four columns matching the data rows: button, name, id, button. The blank
        // texts keep the first and last columns aligned.
        TableRow tableRowHeader= new TableRow(this);
        tableRowHeader.addView(textViewSpace, 0);
        tableRowHeader.addView(textViewName, 1);
        tableRowHeader.addView(textViewID, 2);
        tableRowHeader.addView(textViewCancelButton, 3);

        _tabllay_list.addView(tableRowHeader);

        // wenn listElements geladen
        if (list_elements != null) {
            // iteriere ueber alle element der liste
            for (final ProjectListElement projel : list_elements) {

                // nur anzeigen, hier filter condition
                if (projel.show_in_list) {

                    // strings die angezeigt werden
                    String[] disp_values = {projel.project_name, projel.project_id};

                    // einzelnes element in der liste
                    TableRow tableRow = new TableRow(this);
                    tableRow.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));

                    // button um sich wieder abzumelden
                    ImageButton imageButtonUnreg = new ImageButton(this);
                    imageButtonUnreg.setImageDrawable(getResources().getDrawable(R.drawable.btn_cancel));
                    imageButtonUnreg.setColorFilter(Color.rgb(192, 0, 0));

                    // listener
                    imageButtonUnreg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // projel is final and captured per iteration, so each button acts on
                            // the project of its own row.
                            UnregisterFromProject(projel.project_id);
                        }
                    });

                    tableRow.addView(imageButtonUnreg, 0);

                    int col_index= 1;
                    for (String disp_value : disp_values) {
                        TextView tv= new TextView(this);
                        if (col_index == 6) {
                            // date
                            tv.setText(getDate(Long.valueOf(disp_value)));
                        } else {
                            tv.setText(disp_value);
                        }
                        tv.setEms(7);

                        tv.setPadding(2, 2, 2, 2);

                        tableRow.addView(tv, col_index);

                        col_index++;
                    }

                    // button zum goto in das project
                    Button show_project_button= new Button(this);
                    show_project_button.setText(getResources().getString(R.string.btn_show_project));
                    show_project_button.setTextColor(Color.rgb(0, 192, 0));

                    // listener
                    show_project_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opening from the list passes no vehicle and no QR content.
                            LoadProject(projel.project_id, "", null);
                        }
                    });

                    // After the loop col_index is 3, so the open button lands after the id column.
                    tableRow.addView(show_project_button, col_index);

                    _tabllay_list.addView(tableRow);
                }
            }
        }

    }

    /**
     * Fetches one project, then opens ProjectMainPage from getProjectContent.
     */
    private void LoadProject(String project_id, String vehicle_id, ArrayList<String> _da_cont) {
        String da_uid= _uid;
        String da_sid= _sid;
        // For loading a project the hash order is sid, project id, uid, each separated by the
        // salt.
        String da_hash= SALT+da_sid+SALT+project_id+SALT+da_uid+SALT;
        String da_data;
        da_hash= StringEditor.md5(da_hash);

        // An empty vehicle id and a null content list mean the project was opened from the list
        // rather than from a scan.
        da_data= "uid=" + da_uid+ "&sid=" + da_sid+ "&pid=" + project_id+ "&valsh=" + da_hash;

        // starte den async task
        new getProjectContent(da_data, getIntent(), project_id, vehicle_id, _da_cont).execute(URL_LOAD_PROJECT);

        // last thing ist ui update von den angelegten elementen
        // erfolgt in data retrieving methode
    }

    private String getDate(long timeStamp){

        try{
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
            // The timestamp is in seconds and is multiplied to milliseconds. For example, 86400
            // becomes one day after the epoch, formatted as dd.MM.yyyy in the default time zone.
            Date netDate = (new Date(timeStamp*1000L));
            return sdf.format(netDate);
        }
        catch(Exception ex){
            // Any failure yields "xx" instead of throwing into the table build.
            return "xx";
        }
    }

    /**
     * Initialisieren aller View Elemente
     */
    private void InitializeAll() {
        _et_project_id= (EditText) findViewById(R.id.editTextEnterProjectCodeTitleEnter);
        _btn_add_and_reg_project= (Button) findViewById(R.id.buttonEnterProjectCodeTitleEnter);
        _btn_scan_for_proj_and_veh= (Button) findViewById(R.id.buttonEnterProjectCodeQRscan);

        _imgbtn_filter_list= (ImageButton) findViewById(R.id.imageButtonEnterProjectCodeListHeaderFilter);
        _imgbtn_sort_list_by= (ImageButton) findViewById(R.id.imageButtonEnterProjectCodeListHeaderSortList);
        _imgbtn_update_list= (ImageButton) findViewById(R.id.imageButtonEnterProjectCodeListHeaderUpdate);

        _linlay_list= (LinearLayout) findViewById(R.id.linearLayoutEnterProjectCodeMyProjectsList);
        _tabllay_list= (TableLayout) findViewById(R.id.tableLayoutEnterProjectCodeMyProjectsList);
    }

    /**
     * Zeigt einen Dialog um die Sortierung
     * anpassen zu koennen
     */
    private void ShowSortAlertDialog() {

        // Den Layout fuer den Sort AlertDialog definieren
        LinearLayout linlay_main= new LinearLayout(_context);
        linlay_main.setOrientation(LinearLayout.VERTICAL);

        // radiogroup fuer order
        RadioGroup rg_order= new RadioGroup(_context);
        rg_order.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_order.setPadding(3, 3, 3, 3);

        // title fuer order
        TextView tv_title_sort_order= new TextView(_context);
        tv_title_sort_order.setText(getResources().getString(R.string.sort_order_select_title));
        // radiobutton fuer asc
        final RadioButton rb_sort_order_asc= new RadioButton(_context);
        rb_sort_order_asc.setText(getResources().getString(R.string.sort_order_asc));
        // radiobutton fuer desc
        final RadioButton rb_sort_order_desc= new RadioButton(_context);
        rb_sort_order_desc.setText(getResources().getString(R.string.sort_order_desc));

        // radiogroup set buttons
        rg_order.addView(tv_title_sort_order);
        rg_order.addView(rb_sort_order_asc);
        rg_order.addView(rb_sort_order_desc);

        linlay_main.addView(rg_order);

        // Radiogroup fuer Sortierung
        RadioGroup rg_sort_by= new RadioGroup(_context);
        rg_sort_by.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_sort_by.setPadding(3, 3, 3, 3);

        // title fuer sortieren nach
        TextView tv_title_sort= new TextView(_context);
        tv_title_sort.setText(getResources().getString(R.string.sort_key_select_title));
        // radiobutton fuer name
        final RadioButton rb_sort_by_name= new RadioButton(_context);
        rb_sort_by_name.setText(getResources().getString(R.string.header_project_list_element_name));
        // radiobutton fuer id
        final RadioButton rb_sort_by_id= new RadioButton(_context);
        rb_sort_by_id.setText(getResources().getString(R.string.header_project_list_element_id));
        // radiobutton fuer project status
        final RadioButton rb_sort_by_project_status= new RadioButton(_context);
        rb_sort_by_project_status.setText(getResources().getString(R.string.header_project_list_element_stat));
        // radiobutton fuer user status
        final RadioButton rb_sort_by_my_status= new RadioButton(_context);
        rb_sort_by_my_status.setText(getResources().getString(R.string.header_project_list_element_my_stat));
        // radiobutton fuer vehicle
        final RadioButton rb_sort_by_vehicle= new RadioButton(_context);
        rb_sort_by_vehicle.setText(getResources().getString(R.string.alert_header_vehicle_reg));
        // radiobutton fuer date
        final RadioButton rb_sort_by_date= new RadioButton(_context);
        rb_sort_by_date.setText(getResources().getString(R.string.date));

        // radiogroup set buttons
        rg_sort_by.addView(tv_title_sort);
        rg_sort_by.addView(rb_sort_by_name);
        rg_sort_by.addView(rb_sort_by_id);
        rg_sort_by.addView(rb_sort_by_project_status);
        rg_sort_by.addView(rb_sort_by_my_status);
        rg_sort_by.addView(rb_sort_by_vehicle);
        rg_sort_by.addView(rb_sort_by_date);

        linlay_main.addView(rg_sort_by);

        // Alert Dialog Building und verwenden des linearLayout
        new AlertDialog.Builder(_context)
                .setTitle(getString(R.string.button_sort))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            // The radio buttons sit directly in their RadioGroup, so at most one
                            // key and one direction can be checked at a time.
                            public void onClick(DialogInterface dialog, int which) {

                                // wenn name
                                if (rb_sort_by_name.isChecked()) {
                                    // sort by name
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            // Comparisons ignore case. Ids are compared as text,
                                            // so "10" sorts before "9".
                                            return a.project_name.compareToIgnoreCase(b.project_name);
                                        }
                                    });
                                }

                                // wenn id
                                if (rb_sort_by_id.isChecked()) {
                                    // sort by id
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            return a.project_id.compareToIgnoreCase(b.project_id);
                                        }
                                    });
                                }

                                // wenn project status
                                if (rb_sort_by_project_status.isChecked()) {
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            return a.project_status.compareToIgnoreCase(b.project_status);
                                        }
                                    });
                                }

                                // wenn user status
                                if (rb_sort_by_my_status.isChecked()) {
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            return a.project_user_status.compareToIgnoreCase(b.project_user_status);
                                        }
                                    });
                                }

                                // wenn vehicle
                                if (rb_sort_by_vehicle.isChecked()) {
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            return a.project_vehicle_logged_in.compareToIgnoreCase(b.project_vehicle_logged_in);
                                        }
                                    });
                                }

                                // wenn date
                                if (rb_sort_by_date.isChecked()) {
                                    Collections.sort(list_elements, new Comparator<ProjectListElement>(){
                                        public int compare(ProjectListElement a, ProjectListElement b){
                                            return a.project_date.compareToIgnoreCase(b.project_date);
                                        }
                                    });
                                }

                                // Descending order is produced by reversing the sorted list. With
                                // no key chosen, the current order is simply reversed.
                                if (rb_sort_order_desc.isChecked()) {
                                    Collections.reverse(list_elements);
                                }

                                dialog.dismiss();

                                // list_elements is sorted in place, so the redraw shows the new
                                // order. The next reload replaces the list and restores the server
                                // order.
                                UpdateListView();
                            }
                        })
                .setIcon(android.R.drawable.checkbox_on_background)
                .setView(linlay_main)
                .show();
    }


    /*
        Filter Dialog at displaying the list
     */
    private void ShowFilterDialog() {

        // Den Layout fuer den Sort AlertDialog definieren
        LinearLayout linlay_main= new LinearLayout(_context);
        linlay_main.setOrientation(LinearLayout.VERTICAL);

        // Checkbox um date zu filtern
        final CheckBox cb_date_filter= new CheckBox(_context);
        cb_date_filter.setText(getResources().getString(R.string.date));
        final LinearLayout linlay_date_filter= new LinearLayout(_context);
        linlay_date_filter.setOrientation(LinearLayout.VERTICAL);
        linlay_date_filter.setVisibility(View.GONE);
        // Radiogroup um zu definieren welche filter settings das date haben soll
        RadioGroup rg_date= new RadioGroup(_context);
        rg_date.setOrientation(RadioGroup.HORIZONTAL);
        rg_date.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_date.setPadding(3, 3, 3, 3);
        // Radiobuttons fuer show und la dont show
        RadioButton rb_show= new RadioButton(_context);
        rb_show.setText(getResources().getString(R.string.show));
        RadioButton rb_show_not= new RadioButton(_context);
        rb_show_not.setText(getResources().getString(R.string.show_not));
        // Set Radiobuttons
        rg_date.addView(rb_show);
        rg_date.addView(rb_show_not);
        // Add zum Linear Layout
        linlay_date_filter.addView(rg_date);

        // Checkbox um name zu filtern
        final CheckBox cb_name_filter= new CheckBox(_context);
        cb_name_filter.setText(getResources().getString(R.string.header_project_list_element_name));
        final LinearLayout linlay_name_filter= new LinearLayout(_context);
        linlay_name_filter.setOrientation(LinearLayout.VERTICAL);
        linlay_name_filter.setVisibility(View.GONE);
        // Radiogroup um zu definieren welche filter settings der name haben soll
        RadioGroup rg_name= new RadioGroup(_context);
        rg_name.setOrientation(RadioGroup.HORIZONTAL);
        rg_name.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_name.setPadding(3, 3, 3, 3);
        // Radiobuttons fuer show und la dont show
        RadioButton rb_show2= new RadioButton(_context);
        rb_show2.setText(getResources().getString(R.string.show));
        RadioButton rb_show_not2= new RadioButton(_context);
        rb_show_not2.setText(getResources().getString(R.string.show_not));
        // Set Radiobuttons
        rg_name.addView(rb_show2);
        rg_name.addView(rb_show_not2);
        // Add zum Linear Layout
        linlay_name_filter.addView(rg_name);

        // Checkbox um status zu filtern
        final CheckBox cb_status_filter= new CheckBox(_context);
        cb_status_filter.setText(getResources().getString(R.string.header_project_list_element_stat));
        final LinearLayout linlay_stat_filter= new LinearLayout(_context);
        linlay_stat_filter.setOrientation(LinearLayout.VERTICAL);
        linlay_stat_filter.setVisibility(View.GONE);
        // Radiogroup
        RadioGroup rg_stat= new RadioGroup(_context);
        rg_stat.setOrientation(RadioGroup.HORIZONTAL);
        rg_stat.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_stat.setPadding(3, 3, 3, 3);
        // Radiobuttons fuer show und la dont show
        RadioButton rb_show3= new RadioButton(_context);
        rb_show3.setText(getResources().getString(R.string.show));
        RadioButton rb_show_not3= new RadioButton(_context);
        rb_show_not3.setText(getResources().getString(R.string.show_not));
        // Set Radiobuttons
        rg_stat.addView(rb_show3);
        rg_stat.addView(rb_show_not3);
        // Add zum Linear Layout
        linlay_stat_filter.addView(rg_stat);

        // Checkbox um my status zu filtern
        final CheckBox cb_my_status_filter= new CheckBox(_context);
        cb_my_status_filter.setText(getResources().getString(R.string.header_project_list_element_my_stat));
        final LinearLayout linlay_mystat_filter= new LinearLayout(_context);
        linlay_mystat_filter.setOrientation(LinearLayout.VERTICAL);
        linlay_mystat_filter.setVisibility(View.GONE);
        // Radiogroup um zu definieren welche filter settings der my status haben soll
        RadioGroup rg_mystat= new RadioGroup(_context);
        rg_mystat.setOrientation(RadioGroup.HORIZONTAL);
        rg_mystat.setBackgroundDrawable(getResources().getDrawable(R.drawable.rahmen));
        rg_mystat.setPadding(3, 3, 3, 3);
        // Radiobuttons fuer show und la dont show
        RadioButton rb_show4= new RadioButton(_context);
        rb_show4.setText(getResources().getString(R.string.show));
        RadioButton rb_show_not4= new RadioButton(_context);
        rb_show_not4.setText(getResources().getString(R.string.show_not));
        // Set Radiobuttons
        rg_mystat.addView(rb_show4);
        rg_mystat.addView(rb_show_not4);
        // Add zum Linear Layout
        linlay_mystat_filter.addView(rg_mystat);

        // Zum Hauptview hinzufuegen
        linlay_main.addView(cb_name_filter);
        linlay_main.addView(linlay_name_filter);
        linlay_main.addView(cb_status_filter);
        linlay_main.addView(linlay_stat_filter);
        linlay_main.addView(cb_my_status_filter);
        linlay_main.addView(linlay_mystat_filter);
        linlay_main.addView(cb_date_filter);
        linlay_main.addView(linlay_date_filter);

        // Listener fuer checkboxen
        // 1. date
        cb_date_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linlay_date_filter.setVisibility(View.VISIBLE);
                } else {
                    linlay_date_filter.setVisibility(View.GONE);
                }
            }
        });
        // 2. name
        cb_name_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linlay_name_filter.setVisibility(View.VISIBLE);
                } else {
                    linlay_name_filter.setVisibility(View.GONE);
                }
            }
        });
        // 3. stat
        cb_status_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linlay_stat_filter.setVisibility(View.VISIBLE);
                } else {
                    linlay_stat_filter.setVisibility(View.GONE);
                }
            }
        });
        // 4. my stat
        cb_my_status_filter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    linlay_mystat_filter.setVisibility(View.VISIBLE);
                } else {
                    linlay_mystat_filter.setVisibility(View.GONE);
                }
            }
        });

        // Alert Dialog Building und verwenden des linearLayout
        new AlertDialog.Builder(_context)
                .setTitle(getString(R.string.button_filter))
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // 1. date
                                if (cb_date_filter.isChecked()) {

                                }
                                // 2. name
                                if (cb_name_filter.isChecked()) {

                                }
                                // 3. status
                                if (cb_status_filter.isChecked()) {

                                }
                                // 4. my status
                                if (cb_my_status_filter.isChecked()) {

                                }

                                dialog.dismiss();

                                // update list view
                                UpdateListView();
                            }
                        })
                .setIcon(android.R.drawable.checkbox_on_background)
                .setView(linlay_main)
                .show();

    }

    /**
     * Setzt die Listener fuer alles
     */
    private void SetListeners() {
        // 1. Reg Button
        _btn_add_and_reg_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterForProject(_et_project_id.getText().toString());
            }
        });

        // 2. QR Scan
        _btn_scan_for_proj_and_veh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScanIntent();
            }
        });

        // 3. Filter
        _imgbtn_filter_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowFilterDialog();
            }
        });

        // 4. Sort
        _imgbtn_sort_list_by.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowSortAlertDialog();
            }
        });

        // 5. Update List
        _imgbtn_update_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateList();
            }
        });
    }

    private void startScanIntent() {

        // erzeuge eine liste, darin sind eigentlich die formate die gescannt
        // werden duerfen bzw iwe bei standard qr/ean funktion aber wir
        // schraenken ein nur qr
        ArrayList<String> fmt= new ArrayList<>();
        // Only QR codes are requested from the scanner, so other barcode types are not offered.
        fmt.add(IntentIntegrator.QR_CODE);

        // The cast holds because _context is this activity, set in onCreate.
        IntentIntegrator qrs= new IntentIntegrator((Activity) _context);
        // scan Formate
        qrs.setDesiredBarcodeFormats(fmt);
        // piepen
        qrs.setBeepEnabled(false);
        // Orientierung lock
        qrs.setOrientationLocked(false);
        // Daten speichern als bild
        qrs.setBarcodeImageEnabled(true);
        // start
        qrs.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // kopiere den scan result
        IntentResult scanResult= IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        // ueberpruefe ob etwas da ist
        if (scanResult != null) {
            // nur bei scan ok
            if (resultCode == Activity.RESULT_OK) {

                String tempStringBuffer= scanResult.getContents();
                // ersetze " mit nichts, erzeugt damit kein Fehler
                tempStringBuffer= tempStringBuffer.replace("\"", "");

                // Ueberpruefe ob darin auch QR CODE ist (steht im BARCODE Format)
                if (scanResult.getFormatName().equalsIgnoreCase(IntentIntegrator.QR_CODE)) {
                    // Passt, weiter mit der Ver und Weiterverarbeitung
                    VerifyData(tempStringBuffer, ProjectMainPage.FM_SALT, ";");
                } else {
                    // Nein dann ist es wohl ein Barcode ver
                    VerifyData("Error", ProjectMainPage.FM_SALT, ";");
                }

            }
        }
    }

    /**
     * Returns the text after the first occurrence of the delimiter, trimmed. For example,
     * "Project-ID: 42" gives "42" and "a:b:c" gives "b:c". A null input, or an input without the
     * delimiter, gives "". Only one character after the match is skipped, so the delimiter is
     * expected to be a single character such as ':'.
     */
    private String getSecondPart(String s, String delimiter) {
        String temp= "";

        if (s != null && s.contains(delimiter)) {
            temp= s.substring(s.indexOf(delimiter)+1).trim();
        }

        return temp;
    }

    /*
        Methode im prinzip zum verifizieren
        und Anschliessendes Hinzufuegen bzw
        beginnend mit dem einloggen, evtl dann auf Projekt
        Main Page und las das drum rum das passiert dann in onPostExecute.
    */
    private void VerifyData(String da_string, String da_salt, String delimeter) {
        try {
            // Liste in welcher alles ist
            ArrayList<String> liste= new ArrayList<>();

            // Hash Object
            StringEditor hsh= new StringEditor();

            // da_string keeps the converted text for the dialogs. oringal_str is a second copy
            // that the loop below consumes.
            da_string= hsh.getWithUmlaut(da_string);
            String oringal_str= hsh.getWithUmlaut(da_string);

            // am Trennzeichen zerlegen
            while (oringal_str.indexOf(delimeter) > 0) {
                liste.add(oringal_str.substring(0, oringal_str.indexOf(delimeter)));

                oringal_str= oringal_str.substring(oringal_str.indexOf(delimeter) + 1);
            }

            // The text after the last delimiter is added here, so the list always holds one more
            // element than the number of cuts made.
            liste.add(oringal_str);

            // Hash ist immer an der Stelle 5
            String da_hash= liste.get(5);
            // hash ist der Teil ab hash:
            da_hash= da_hash.substring(da_hash.indexOf("hash: ")+6);

            // The expected hash is built from the part after the first ':' of fields 0, 3, 2, 4
            // and 1, in that order, with da_salt between them. Fields 2 and 1 also go through
            // getWithoutUmlaut. For example, fields "Vehicle-ID: 7", "Project-ID: 42" and "hash:
            // …" put "7" first and "42" fourth. Reordering any term gives a different digest, so
            // valid codes would then be rejected.
            String true_val_string= StringEditor.md5(getSecondPart(liste.get(0), ":") + getSecondPart(liste.get(3), ":") + da_salt + da_salt + hsh.getWithoutUmlaut(getSecondPart(liste.get(2), ":")) + getSecondPart(liste.get(4), ":") + da_salt + hsh.getWithoutUmlaut(getSecondPart(liste.get(1), ":")) + da_salt);

            // Without a connection neither dialog appears and nothing is registered, even when the
            // hash would match.
            if (DeviceInformation.isInternetconnected(this)) {
                //////////////////////////////////////////////////////////////////////////////
                // Jetzt gehts daran den check zu machen und je nachdem in die Ansage oder halt in
                // liste einzutragen und weitere Schritte (z.B. einloggen bzw anmelden)
                //////////////////////////////////////////////////////////////////////////////
                // Wenn Standard wert stimmt, dann gehts weiter sonst halt MSG und vielleicht auch noch
                // die Anzahl der falschen Eintraege protokollieren
                if (true_val_string.equalsIgnoreCase(da_hash)) {
                    // fertige Liste

                    // SCAN MELDUNG BEENDET ... JEZT AUTOMATISCHE ANMELDUNG GESTARTET

                    // Hier An- und weiterleiten
                    new AlertDialog.Builder(_context)
                            .setTitle(getString(R.string.alert_header_vehicle_reg))
                            .setMessage(da_string + "\n\n" +
                                    getString(R.string.scan_message_valid_bus) + "\n\n" +
                                    getString(R.string.scan_message_bus_will_reg))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Field 4 carries the project and field 0 the vehicle,
                                            // both still with their "Project-ID: " and
                                            // "Vehicle-ID: " prefixes. The whole field list
                                            // travels on to ProjectMainPage as the QR content.
                                            RegisterForProject(liste.get(4), liste.get(0), liste);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_menu_edit)
                            .show();
                } else {
                    new AlertDialog.Builder(_context)
                            .setTitle(getString(R.string.alert_header_vehicle_verif))
                            .setMessage(da_string + "\n\n" +
                                    getString(R.string.scan_message_not_valid_bus) + "\n\n" +
                                    getString(R.string.scan_message_contact_event_manager))
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // An invalid scan is counted only after the user
                                            // confirms the dialog. Dismissing it any other way
                                            // sends no count.
                                            CountInvalidScan(_uid);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            } else {
                // Kein Internet, dann auch nix machen
                CheckInternetConnection();
            }

        } catch (Exception e) {
            new AlertDialog.Builder(_context)
                    .setTitle(getString(R.string.alert_header_vehicle_verif))
                    .setMessage(da_string + "\n\n" +
                            getString(R.string.scan_message_not_valid_code) + "\n\n" +
                            getString(R.string.scan_message_contact_event_manager))
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    CountInvalidScan(_uid);
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    private void CountValidScan(String a_uid) {
        // send call to count the valid scans
        String data= "uid=" + a_uid;
        new JustCallTheURL(data).execute(HTTP_URL_COUNT_VALID_SCAN);
    }

    /**
     * Sends only the user id and ignores the reply.
     */
    private void CountInvalidScan(String a_uid) {
        // send call to count the invalid scans
        String data= "uid=" + a_uid;
        new JustCallTheURL(data).execute(HTTP_URL_COUNT_INVALID_SCAN);
    }

    private void CheckInternetConnection() {

        // display conn message
        DeviceInformation.isInternetconnected(this);
    }

    /*
         Hier Elemente entfernen/austragen aus dem Projekt
         Kein Alertdialog, denn das "austragen" geschieht ueber den Button
         in der Liste der Projekte in denen der User angemeldet ist
     */
    private void UnregisterFromProject(String project_id) {
        // data fuer das phpfile
        String da_uid= _uid;
        // Called from the cancel button of a list row, and runs without asking for confirmation.
        String da_sid= _sid;
        // hash ist salt uid salt project_id salt uid sid salt
        String da_hash= SALT+ da_uid+ SALT+ project_id+ SALT+ _uid+ _sid+ SALT;
        String da_data;
        da_hash= StringEditor.md5(da_hash);

        // Values are joined without URL encoding, so ids must not contain '&', '=' or spaces, or
        // the form body splits differently. If _uid or _sid is null, Java concatenation sends the
        // text "null".
        da_data= "uid=" + da_uid+ "&sid=" + da_sid+ "&prid=" + project_id+ "&utoaddid=" + _uid+ "&valsh=" + da_hash;

        // starte den async task
        new RemoveUserFromProject(da_data, getIntent()).execute(URL_REMOVE_USER_FROM_PROJECT);

        // last thing ist ui update von den angelegten elementen
        // erfolgt in data retrieving methode
    }


    /*
        Hier wird der User fuer das projekt angemeldet;
        ist das projekt schon in der FMS in der der User angemeldet ist,
        wird das natuerlich verhindert;
        Bei bedarf muss fuer das handling noch ein alert dialog hinzugefuegt werden
     */
    private void RegisterForProject(String project_id) {
        // data fuer das phpfile
        String da_uid= _uid;
        // Registers by the code typed into the text field, which is sent exactly as entered.
        String da_sid= _sid;
        // hash ist salt uid salt project_id salt uid sid salt
        String da_hash= SALT+ da_uid+ SALT+ project_id+ SALT+ _uid+ _sid+ SALT;
        String da_data;
        da_hash= StringEditor.md5(da_hash);

        // Empty vid and pid and a null content list mark this as the typed-code path. After
        // success, onPostExecute only reloads the list and does not open a project.
        da_data= "uid=" + da_uid+ "&sid=" + da_sid+ "&prc=" + project_id+ "&utoaddid=" + _uid+ "&valsh=" + da_hash;

        // starte den async task
        new RegisterUserForProject(da_data, getIntent(), "", "", null).execute(URL_ADD_USER_TO_PROJECT_CODE);

        // last thing ist ui update von den angelegten elementen
        // erfolgt in data retrieving methode
    }

    /*
        Hier wird der User fuer das projekt angemeldet;
        ist das projekt schon in der FMS in der der User angemeldet ist,
        wird das natuerlich verhindert;
        Bei bedarf muss fuer das handling noch ein alert dialog hinzugefuegt werden
     */
    private void RegisterForProject(final String da_project_id, String da_vehicle_id, final ArrayList<String> _da_cont) {
        // data fuer das phpfile
        String da_uid= _uid;
        String da_sid= _sid;
        // String.replace removes the prefix wherever it occurs. A value without the exact prefix,
        // including its space, passes through unchanged.
        String project_id= da_project_id.replace("Project-ID: ", "");
        String vehicle_id= da_vehicle_id.replace("Vehicle-ID: ", "");
        // hash ist salt uid salt project_id salt uid sid salt
        String da_hash= SALT+ da_uid+ SALT+ project_id+ SALT+ _uid+ _sid+ SALT;
        String da_data;
        da_hash= StringEditor.md5(da_hash);

        // Scanned codes send the id as prid to URL_ADD_USER_TO_PROJECT. Typed codes send it as prc
        // to the _CODE endpoint.
        da_data= "uid=" + da_uid+ "&sid=" + da_sid+ "&prid=" + project_id+ "&utoaddid=" + _uid+ "&valsh=" + da_hash;

        // starte den async task
        new RegisterUserForProject(da_data, getIntent(), vehicle_id, project_id, _da_cont).execute(URL_ADD_USER_TO_PROJECT);

    }

    /*
        Startet das Main Menu in dem der User angemeldet und eingeloggt ist
     */
    private void StartProjectMainPage(String project_id, String vehicle_id, ArrayList<String> _da_cont) {
        // Hands the ids, GPS settings and scanned fields to ProjectMainPage under the VARIABLE_
        // keys. The content list is null when the project was opened from the list.
        Intent intent= new Intent(this, ProjectMainPage.class);

        // project id
        intent.putExtra(VARIABLE_PROJECTID, project_id);

        // user id
        intent.putExtra(VARIABLE_USERID, _uid);

        // session
        intent.putExtra(VARIABLE_SESSION_ID, _sid);

        // vehicle
        intent.putExtra(VARIABLE_VEHICLEID, vehicle_id);

        // gps
        intent.putExtra(VARIABLE_GPS_MANU, gps_manu);
        intent.putExtra(VARIABLE_GPS_AUTO, gps_auto);
        intent.putExtra(VARIABLE_GPS_SECONDS, gps_seconds);

        // content
        intent.putExtra(VARIABLE_QR_CONTENT, _da_cont);

        // start main page
        startActivity(intent);
    }

    /*
        Regsitriert einen User beim Projekt;
        Es wird davon ausgegangen, dass die Werte die die Funktion bekommt, alle valide sind

        return code false = kein erfolg
        return code true = erfolg

        Falls vom Scan (vid und proj_cont gesetzt) wird das Projekt geladen und
        zur Projekt Main Page weiter geleitet,
        falls nicht bleibt es hier und refresht die liste
     */
    public class RegisterUserForProject extends AsyncTask<String, Integer, String>{

        /**
         * Registers the user for a project. Success and failure are both reported in a dialog, and
         * the follow-up step depends on whether the call came from a scan.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        // fuer preexecute und dann alle andere handling
        private String data_values;
        private String Error = null;
        private String Content = "";
        private Intent intent;

        // vehicle id wenn gescannt wird
        private String vid= "";
        // project id wenn gescannt wird
        private String pid= "";

        // project cont (bus scan)
        private ArrayList<String> proj_cont;

        // Konstruktor
        public RegisterUserForProject(String param, Intent intent, String _vid, String _pid, ArrayList<String> bus_cont) {
            this.data_values = param;
            this.intent = intent;
            vid= _vid;
            pid= _pid;
            proj_cont= bus_cont;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                String url = urls[0];

                final URL destination = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
                conn.setDoOutput(true);
                // The 30000 ms limit applies to establishing the connection only.
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // getOutputStream already opens the connection, so the later connect() has no
                // further effect. The body must be written before getInputStream reads the reply.
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(this.data_values);
                out.close();
                conn.connect();
                final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                // readLine drops line breaks, so a multi-line reply is joined into one string
                // without separators. The exact comparisons against "true" and "false" depend on
                // this.
                while ((line = rd.readLine()) != null) {
                    Content += line;
                }
                rd.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
                // onCancelled forwards there, so the Error branch still shows the message. Error
                // is set before cancelling so that branch can see it.
                cancel(true);
                preDialog.dismiss();
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Without this forwarding, a network failure would end silently with no dialog.
            onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // Only the exact, case-sensitive replies "true" and "already in" count as success.
                // Anything else, including an empty reply, is shown as a failure.
                if ( (result.equals("true")) || (result.equals("already in")) ) {
                    // Wenn true, alle eingaben loeschen, bei EditTrexts und dann
                    // Standard Erfolgs Meldung

                    // EditText Clearen
                    _et_project_id.setText("");

                    // Flushe Tastatur wenn noetig
                    View view = ((Activity) _context).getCurrentFocus();
                    // Hides the keyboard only if a view has focus, because a null window token
                    // cannot be used.
                    if ( view != null ) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }

                    if (result.equals("already in")) {
                        afterDialog.setMessage(_context.getResources().getString(R.string.error_message_already_in));
                    } else {
                        afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_registered));
                    }
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // A non-empty vid together with a content list marks the scan path,
                            // which continues into the project. The typed path only refreshes the
                            // list.
                            if ( (!vid.equals("")) && (proj_cont!=null) ) {
                                // User ist vom BUS eingeloggt
                                // also definitiv auch angemeldet, also
                                // sende ihn weiter
                                LoadProject(pid, vid, proj_cont);
                            } else {
                                // daten erneut laden
                                LoadProjectList();
                            }

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    // The word "false" is cut from the reply, so any remaining server text is
                    // shown as detail.
                    afterDialog.setMessage(_context.getResources().getString(R.string.error_message_failed_http) + "\n\n" + result.replace("false", ""));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else {
                // error_message_default is a format string that takes the exception message as its
                // single argument.
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

    /*
        Entfernt einen User aus dem Projekt
     */
    public class RemoveUserFromProject extends AsyncTask<String, Integer, String>{

        /**
         * Removes the user from a project and reloads the list after a successful reply.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        // fuer preexecute und dann alle andere handling
        private String data_values;
        private String Error = null;
        private String Content = "";
        private Intent intent;

        // Konstruktor
        public RemoveUserFromProject(String param, Intent intent) {
            this.data_values = param;
            this.intent = intent;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                String url = urls[0];

                final URL destination = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(this.data_values);
                out.close();
                conn.connect();
                final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    Content += line;
                }
                rd.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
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
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // Any reply containing "false" counts as a failure. Everything else, even an empty
                // reply, counts as success, which is looser than the check used for registration.
                if (result.contains("false")) {
                    afterDialog.setMessage(_context.getResources().getString(R.string.error_message_failed_http) + "\n\n" + result.replace("false", ""));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    afterDialog.setMessage(_context.getResources().getString(R.string.message_successfully_removed_from_project));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // daten erneut laden
                            LoadProjectList();

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                }
            } else {
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

    /*
        Schickt einen POST call weg, der sonst nix macht, fuer Statistik Zwecke
     */
    public class JustCallTheURL extends AsyncTask<String, Integer, String> {

        /**
         * Fire-and-forget POST. The reply is read but never evaluated.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        // fuer preexecute und dann alle andere handling
        private String data_values;
        private String Error = null;
        private String Content = "";

        // Konstruktor
        public JustCallTheURL(String param) {
            this.data_values = param;
        }

        @Override
        protected void onPreExecute() {

            // laden dialog
            preDialog.setMessage(getString(R.string.scan_message_counting));
            // The counting dialog cannot be cancelled. It is closed in onPostExecute, which
            // onCancelled also reaches when the request fails.
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                String url = urls[0];

                final URL destination = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(this.data_values);
                out.close();
                conn.connect();
                final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    Content += line;
                }
                rd.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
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
        protected void onProgressUpdate(Integer... values) {

        }

        @Override
        protected void onPostExecute(String result) {

            preDialog.dismiss();
        }
    }

    /*
            Bekommt die Liste der Projekte
            und setzt die Elemente der View

        */
    public class getUsersProjectList extends AsyncTask<String, Integer, String>{

        /**
         * Fetches the projects of the user and hands the raw reply to RetrieveProjectList. The
         * list view is touched only in onPostExecute, on the UI thread.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        // fuer preexecute und dann alle andere handling
        private String data_values;
        private String Error = null;
        private String Content = "";
        private Intent intent;

        // Konstruktor
        public getUsersProjectList(String param, Intent intent) {
            this.data_values = param;
            this.intent= intent;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                String url = urls[0];

                final URL destination = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(this.data_values);
                out.close();
                conn.connect();
                final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    Content += line;
                }
                rd.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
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
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // kommt false server seitig retour, dann Fehlermeldung
                if (result.equalsIgnoreCase("false")) {
                    afterDialog.setMessage(_context.getResources().getString(R.string.error_message_failed_http) + "\n\n" + result.replace("false", ""));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    // sonst die Liste aufbereiten und anzeigen
                    RetrieveProjectList(result);
                }
            } else {
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

    /*
        Bekommt ein Projekt aus der DB in der ein User angemeldet ist
        und setzt die Elemente der View

        Default (und sofern da string passt) wird es dann auch auf die Main Page
        umgehaengt. Das wir in postexec gemacht
    */
    public class getProjectContent extends AsyncTask<String, Integer, String>{

        /**
         * Loads one project, takes its GPS settings into the activity fields, then opens
         * ProjectMainPage with the given pid, vid and content list.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);

        // fuer preexecute und dann alle andere handling
        private String data_values;
        private String Error = null;
        private String Content = "";
        private String pid= "";
        private String vid= "";
        private Intent intent;
        private ArrayList<String> _da_cont;

        // Konstruktor
        public getProjectContent(String param, Intent intent, String project_id, String vehicle_id, ArrayList<String> da_cont) {
            this.data_values = param;
            this.intent= intent;
            pid= project_id;
            vid= vehicle_id;
            _da_cont= da_cont;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                String url = urls[0];

                final URL destination = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) destination.openConnection();
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(this.data_values);
                out.close();
                conn.connect();
                final BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    Content += line;
                }
                rd.close();
                conn.disconnect();

            } catch (Exception e) {
                System.out.println(e.getMessage());
                Error = e.getMessage();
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
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            ProgressDialog afterDialog = new ProgressDialog(_context);
            if (Error == null) {
                // kommt false server seitig retour, dann Fehlermeldung
                if (result.equals("false")) {
                    afterDialog.setMessage(_context.getResources().getString(R.string.error_message_failed_http) + "\n\n" + result.replace("false", ""));
                    afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            afterDialog.dismiss();
                        }
                    });
                    afterDialog.show();
                } else {
                    // gps einstellungen lesen und Project Main Page starten
                    try {
                        String[] projekt_elemente= result.split("|");
                        // '|' and '#' are both turned into '#', so the reply becomes one flat
                        // array and the GPS settings are expected at index 8. For example, eight
                        // fields followed by "true;true,45" give manual on, auto on and 45
                        // seconds.
                        projekt_elemente= result.replace("|", "#").split("#");
                        // A reply with fewer than nine fields, or GPS text without ';', throws.
                        // The catch below then shows the error, and the main page is not started.
                        String[] temp_gps_set= projekt_elemente[8].split(";");

                        // manuell
                        gps_manu= Boolean.parseBoolean(temp_gps_set[0]);

                        // automatisch
                        String[] temp_gps_auto= temp_gps_set[1].split(",");
                        gps_auto= Boolean.parseBoolean(temp_gps_auto[0]);
                        // When auto is off, gps_seconds keeps its previous value, which is 30 on
                        // the first load or whatever an earlier project left in this activity.
                        if (gps_auto) {
                            gps_seconds= Integer.parseInt(temp_gps_auto[1]);
                        }

                        // Start Project MainPage
                        StartProjectMainPage(pid, vid, _da_cont);
                    } catch (Exception e) {
                        afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), e.getMessage()));
                        afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                afterDialog.dismiss();
                            }
                        });
                        afterDialog.show();
                    }
                }
            } else {
                afterDialog.setMessage(String.format(_context.getResources().getString(R.string.error_message_default), Error));
                afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        afterDialog.dismiss();
                    }
                });
                afterDialog.show();
            }
        }
    }

}
