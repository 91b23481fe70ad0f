/*
 * Sets up the project-creation screen. It takes the user id and session id from the launching
 * intent's extras, or from the saved bundle when the activity is recreated, and then binds the
 * views and attaches listeners. A text watcher keeps the project name filtered as the user types.
 * On a create click, the ids, a fixed type number, the name and the project data are joined with a
 * salt and hashed with MD5. The hash and the same values are then posted as a form body by a
 * background task, and the server's reply, or an error text, is shown in a dialog.
 */
package com.galrinia.fms.fleetmanagementsystem.event_manager_package;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start page for the event manager: reads the user and session ids and creates a project.
 */
public class EventManagerStartPage extends AppCompatActivity {
    private TableLayout _tbl_project_list;
    private EditText _edt_project_name;
    private ImageButton _btn_update_list;
    private Button _btn_create_new_project;
    /**
     * Null when the activity is started without extras. It is read at click time, so the value in
     * place when the button is pressed is the one that gets sent.
     */
    private String _uid = "";
    private String _sid = "";
    private String _str_project_name = "";
    private Context _context;
    private String str_project_data_content = "";
    /**
     * Reset to false on every click and sent as the prov parameter.
     */
    boolean _bool_stid_is_provisoric = false;
    // URL to create a project.
    public static final String URL_CREATE_PROJECT = "https://fms-server.example/FleetManagementSystem/eigene/phpfiles/project_management/userExistenz_ueberpruefen_und_projekt_anlegen.php";
    /**
     * Placed before, between and after the hashed fields. The same value must be used on both
     * sides for the digest to match.
     */
    private static String SALT_VEH     = "SALT_PLACEHOLDER";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_manager_start_page);
        _context = this;
        // A fresh start reads the intent extras. A recreation (for example after rotation) reads
        // the values that onSaveInstanceState stored under the same keys.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                _uid = null;
            } else {
                this._uid = extras.getString("uid");
            }
        } else {
            _uid = (String) savedInstanceState.getSerializable("uid");
        }
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                _sid = null;
            } else {
                this._sid = extras.getString("sid");
            }
        } else {
            _sid = (String) savedInstanceState.getSerializable("sid");
        }
        InitializeAll();
        SetListeners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate, or the ids are lost on recreation.
        outState.putSerializable("uid", _uid);
        outState.putSerializable("sid", _sid);
    }

    /**
     * Must run after setContentView. findViewById only finds views in the inflated layout, and
     * SetListeners dereferences these fields.
     */
    private void InitializeAll()
    {
        _edt_project_name = (EditText) findViewById(R.id.editTextEventManagerStartPageCreateNewProject);
        _btn_create_new_project = (Button) findViewById(R.id.buttonEventManagerStartPageCreateNewProject);
        _btn_update_list = (ImageButton) findViewById(R.id.imageButtonEventManagerStartPageListHeaderUpdate);
        _tbl_project_list = (TableLayout) findViewById(R.id.tableLayoutEventManagerStartPageMyProjectsList);
    }

    private void SetListeners()
    {
        _btn_create_new_project.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _bool_stid_is_provisoric = false;
                str_project_data_content = "true;true,300";
                // The field order here is sid, uid, "117", name+"continuous" (with no salt between
                // those two), data. The receiver must rebuild the digest from the posted values in
                // exactly this order, so changing any value below without changing it here breaks
                // validation.
                String validation_hash = StringEditor.md5(
                        SALT_VEH +
                                _sid +
                        SALT_VEH +
                                _uid +
                        SALT_VEH +
                        "117" +
                        SALT_VEH +
                                _str_project_name +
                                "continuous" +
                        SALT_VEH +
                                str_project_data_content +
                        SALT_VEH);
                // The kind, stid and data values must be the same strings that were hashed above.
                // The name has already been limited by the text watcher to letters, digits,
                // spaces, underscores and hyphens.
                String params = "" +
                        "uid=" + _uid +
                        "&prj_kind=continuous" +
                        "&prj_name=" + _str_project_name +
                        "&sid=" + _sid +
                        "&prj_data="  + str_project_data_content +
                        "&stid=117" +
                        "&valsh=" +  validation_hash +
                        "&prov=" +  _bool_stid_is_provisoric
                        ;
                // A new task is created for each click because an AsyncTask instance can be
                // executed only once. The network work runs off the UI thread.
                new CreateProject(params).execute(URL_CREATE_PROJECT);
            }
        });
        _btn_update_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        _edt_project_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // validate first:
                Pattern p = Pattern.compile("[ a-zA-Z0-9_-]+");
                Matcher m = p.matcher(_edt_project_name.getText().toString());
                // matches() needs the whole text to fit the pattern, and + needs at least one
                // character. For example, "Fleet 2" is stored, while "" or "a.b" leaves
                // _str_project_name empty.
                if (m.matches() && !_str_project_name.contains("@") && !_str_project_name.contains("."))
                {

                    _str_project_name = _edt_project_name.getText().toString();
                } else {
                    _str_project_name = "";
                }
            }

             });

    }

    // Sends the create-project request and shows the server's reply.
    public class CreateProject extends AsyncTask<String, Integer, String> {

        /**
         * The ready-made form body given to the constructor and written unchanged to the request.
         */
        private String data_values;
        /**
         * readLine drops line breaks, so a reply with several lines is joined here without
         * separators.
         */
        private String Content = "";

        public CreateProject(String param) {
            this.data_values = param;
        }

        @Override
        protected String doInBackground(String ... urls) {

            try {
                // Only the first URL argument is used.
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                conn.setDoOutput(true);
                // Limits only the time to establish the connection, to 30,000 ms.
                conn.setConnectTimeout(30000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Writing the body opens the connection, so it has already been made when
                // connect() is reached.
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
                // Any failure replaces the partial reply with the formatted default error text,
                // including an HTTP error status, since getInputStream throws an IOException for
                // those.
                Content = String.format(getString(R.string.error_message_default), e.getMessage());
            }

            return Content;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so the dialog can be built here using the activity stored in
            // _context.
            new AlertDialog.Builder(_context).setMessage(result).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
