/*
 * Keeps position reports and the logged-in vehicle in files under an app folder on external
 * storage, and later sends the stored reports to the server. SavePositionOffline adds one
 * "url?data" line to the positions file by decoding its whole content, appending the line and
 * encoding it again through createNewContent. UploadAllTheDatas reads that file and POSTs only its
 * first line through SendAndSaveTheURL. When the server answers "true", the task rewrites the file
 * with the remaining lines and calls UploadAllTheDatas again, so lines leave one at a time in file
 * order until the file is deleted. The vehicle file is written by
 * SaveTheLoggedInVehicleLocallyFirst and read back by GetOfflineVehicleLoggedIn, which marks the
 * shared DeviceInformation as having a vehicle logged in.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;
import com.galrinia.fms.fleetmanagementsystem.tools.TextfileHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class OfflineFileHandling {

    public static final String FILE_NAME_LOGGED_IN_VEHICLE = "vehicle.xml";
    public static final String FILE_NAME_APP_DIRECTORY = "FleetManagementSystemScienceApps";
    public static final String FILE_NAME_POSITIONS = "pos.xml";

    private Context _context;
    private DeviceInformation deviceInformation;
    /**
     * Holds the decoded vehicle file content once GetOfflineVehicleLoggedIn has read it; it stays
     * empty when no vehicle was found.
     */
    String vehicle_logged_in_offline = "";

    public OfflineFileHandling(Context context, DeviceInformation device_information) {
        this._context = context;
        this.deviceInformation = device_information;
    }


    /**
     * Starts sending one stored line at a time; each successful reply makes the task call this
     * method again for the next line.
     */
    public void UploadAllTheDatas() {
        try {
            File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, FILE_NAME_POSITIONS);
            // With no positions file there is nothing queued, so the method returns without
            // starting a request.
            if (checkFile.exists()) {

                TextfileHandling textfileHandling = new TextfileHandling();
                StringEditor se = new StringEditor();
                String temp_data = textfileHandling.readFromFile(_context, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME_APP_DIRECTORY + File.separator + FILE_NAME_POSITIONS);
                temp_data = se.decryption(temp_data);
                // If the file is empty or its first line has no "?", indexOf gives -1 and
                // substring throws; the catch below swallows it and nothing is sent.
                String[] file_content = temp_data.split("\n");

                // Each line is "url?data"; only the first line is sent now, the rest is kept
                String url = file_content[0].substring(0, file_content[0].indexOf("?"));
                // The split uses the first "?", so the url part must not contain one, but the data
                // part may. Example: file "a?x\nb?y\nc?z" gives url "a", data "x", and leaves
                // ["b?y", "c?z"] to save.
                String data_values = file_content[0].substring(file_content[0].indexOf("?") + 1);

                // A one-line file yields an empty array, which onPostExecute takes as the signal
                // to delete the file instead of rewriting it.
                String[] content_to_save = new String[file_content.length - 1];
                int index = 0;
                for (int i = 1, j = file_content.length; i < j; i++) {
                    content_to_save[index] = file_content[i];
                    index++;
                }
                SendAndSaveTheURL sendAndSave = new SendAndSaveTheURL(data_values, content_to_save);
                // execute returns at once; the file is only changed later in onPostExecute, after
                // the server has answered.
                sendAndSave.execute(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false unless DeviceInformation reports both read and write storage permission after
     * getPermissionMultiple; otherwise it reports whether any positions are queued.
     */
    public boolean DataSaved() {

        deviceInformation.getPermissionMultiple();
        if (deviceInformation._perm_granted_ext_storage_write && deviceInformation._perm_granted_ext_storage_read) {
            File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, FILE_NAME_POSITIONS);
            return checkFile.exists();

        } else {
            return false;
        }
    }


    /**
     * Encodes the server response with StringEditor and stores it as vehicle.xml; exceptions are
     * printed and not passed on.
     */
    public void SaveTheLoggedInVehicleLocallyFirst(String content_as_htmlresponse) {

        try {
            StringEditor se = new StringEditor();
            String content = se.encryption(content_as_htmlresponse);
            SaveTheLoggedInVehicleLocallyFinally(content, FILE_NAME_LOGGED_IN_VEHICLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes content to filename inside the app folder, creating the folder first if needed.
     */
    public void SaveTheLoggedInVehicleLocallyFinally(String content, String filename) {
        boolean success = true;
        // Create a new output directory in external storage
        File checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY);
        if (!checkDir.exists()) {
            Log.e("Not Found Dir", "Not Found Dir  ");
            // mkdir creates only the last folder level; if it fails, the alert below is shown and
            // nothing is written.
            success = checkDir.mkdir();
        }
        if (success) {
            try {
                TextfileHandling textfileHandling = new TextfileHandling();

                File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, filename);
                // The FileWriter(File) constructor truncates the file, so after the append it
                // holds only this content.
                FileWriter newFile = new FileWriter(checkFile);
                newFile.append(content);
                newFile.flush();
                newFile.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AlertDialog alertDialog = new AlertDialog.Builder(_context)
                    .setTitle(_context.getString(R.string.error))
                    .setMessage(_context.getString(R.string.alert_message_storage_write_failed))
                    .setPositiveButton(_context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    }

    /**
     * Unlike the save methods, filename here is a full path, not a name inside the app folder; the
     * result is false when the file could not be deleted.
     */
    public boolean EraseTheLoggedInVehicleLocally(String filename) {
        File checkFile = new File(filename);
        return checkFile.delete();
    }


    /**
     * Reads vehicle.xml, decodes it into vehicle_logged_in_offline and updates the connectivity
     * state on the shared DeviceInformation.
     */
    public void GetOfflineVehicleLoggedIn() {
        boolean success = true;
        try {

            File checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY);
            if (!checkDir.exists()) {
                Log.e("Not Found Dir", "Not Found Dir  ");
                success = checkDir.mkdir();
            }
            if (success) {
                Log.e("Found Dir", "Found Dir  ");
                TextfileHandling textfileHandling = new TextfileHandling();
                String content = textfileHandling.readFromFile(_context, Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY + File.separator + FILE_NAME_LOGGED_IN_VEHICLE);

                if (isVehicleFile(content)) {
                    StringEditor se = new StringEditor();
                    vehicle_logged_in_offline = se.decryption(content);
                    // Only non-empty decoded content changes the state; otherwise the connectivity
                    // enum keeps its earlier value.
                    if (!vehicle_logged_in_offline.equalsIgnoreCase("")) {
                        deviceInformation._enum_device_vehicle_conn = DeviceInformation.DeviceVehicleConnectivity.HasVehicleLoggedIn;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the folder check, reading or decoding ends up here and is shown
            // to the user with its message.
            AlertDialog alertDialog = new AlertDialog.Builder(_context)
                    .setTitle(_context.getString(R.string.error))
                    .setMessage(_context.getString(R.string.issue_message_error) + ":" + "\n\n" + e.getMessage())
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

    }

    /**
     * Inner task so it can use the outer _context and call UploadAllTheDatas again after a
     * successful send.
     */
    public class SendAndSaveTheURL extends AsyncTask<String, Integer, String> {
        /**
         * Collects the response body; lines are joined without separators.
         */
        private String Content = "";
        private String[] content_to_save = null;
        /**
         * Set to the exception message when the request fails.
         */
        private String Error = null;
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private String data_values;


        public SendAndSaveTheURL(String data_v, String[] content) {
            this.data_values = data_v;
            this.content_to_save = content;
        }

        /**
         * The dialog cannot be cancelled by the user, so it stays until onPostExecute or the catch
         * block dismisses it.
         */
        protected void onPreExecute() {
            preDialog.setMessage(_context.getString(R.string.scan_message_send_pos));
            preDialog.setCancelable(false);
            preDialog.show();
        }

        @Override
        protected String doInBackground(String... arg0) {

            try {
                // Url
                String urlStr = arg0[0];
                URL url = new URL(urlStr);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                // Only the connect time is limited to 30 seconds; reading the reply uses the
                // connection's default.
                con.setConnectTimeout(30000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                PrintWriter out = new PrintWriter(con.getOutputStream());
                // data_values is sent as-is as the form-urlencoded body.
                out.print(data_values);
                out.close();

                con.connect();

                BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                String tempValue;
                while ((tempValue = br.readLine()) != null) {
                    // With no separators, a reply of "true\n" becomes "true", which is the value
                    // onPostExecute checks for.
                    Content = Content + tempValue;
                }
                br.close();
                con.disconnect();

            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, with
                // whatever Content holds (usually still empty).
                this.cancel(true);
                preDialog.dismiss();
            }

            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // A failed request goes through the same check; since its result is not "true", the
            // file is left unchanged and the line is sent again on the next UploadAllTheDatas
            // call.
            onPostExecute(result);
        }

        protected void onProgressUpdate(Integer... a) {

        }

        @Override
        protected void onPostExecute(String result) {

            preDialog.dismiss();

            // The whole reply must equal "true", ignoring case; any other reply keeps the line
            // queued.
            if (result.equalsIgnoreCase("true")) {
                try {
                    String temp_to_save = "";
                    if (content_to_save.length > 0) {
                        for (String line_from_temp_save:content_to_save) {
                            // Puts back the "\n" separators that were removed when
                            // UploadAllTheDatas split the lines.
                            temp_to_save = temp_to_save + line_from_temp_save + "\n";
                        }

                        StringEditor se = new StringEditor();
                        temp_to_save = se.encryption(temp_to_save);

                        File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, FILE_NAME_POSITIONS);
                        FileWriter newFile = new FileWriter(checkFile);
                        newFile.append(temp_to_save);
                        newFile.flush();
                        newFile.close();

                        // Sends the next line. Example: three queued lines lead to three requests,
                        // each started only after the one before it succeeded.
                        UploadAllTheDatas();
                    } else {
                        // The line just sent was the last one, so the positions file is removed.
                        File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, FILE_NAME_POSITIONS);
                        if (checkFile.exists()) {
                            boolean successfullyDeleted = checkFile.delete();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Appends one position to the queue file. Permissions are checked through PackageManager; if
     * either is missing, permissions are requested and this position is not stored.
     */
    public void SavePositionOffline(String url, String data_values) {

        if ((_context.getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED) && (_context.getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, _context.getPackageName()) == PackageManager.PERMISSION_GRANTED)) {

            boolean success = true;
            // Create a new output directory in external storage
            File checkDir = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY);
            if (!checkDir.exists()) {
                Log.e("Not Found Dir", "Not Found Dir  ");
                success = checkDir.mkdir();
            }
            if (success) {
                try {
                    TextfileHandling textfileHandling = new TextfileHandling();
                    String temp_data_to_save_new = "";
                    String temp_data_from_saved_file = "";

                    File checkFile = new File(Environment.getExternalStorageDirectory() + File.separator + FILE_NAME_APP_DIRECTORY, FILE_NAME_POSITIONS);

                    // With no file, an empty string goes to createNewContent as the existing
                    // content.
                    if (checkFile.exists())
                    {
                        temp_data_from_saved_file = textfileHandling.readFromFile(_context, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + FILE_NAME_APP_DIRECTORY + File.separator + FILE_NAME_POSITIONS);
                    }

                    if (CheckOfflineFileHash(temp_data_from_saved_file)) {

                        // Same "url?data" format that UploadAllTheDatas splits on the first "?".
                        temp_data_to_save_new = url + "?" + data_values;

                        temp_data_to_save_new = createNewContent(temp_data_from_saved_file, temp_data_to_save_new);
                        // Null means createNewContent failed; the existing file is then left
                        // untouched.
                        if (temp_data_to_save_new != null) {
                            Log.i("WritingOfflineFile", temp_data_to_save_new);
                            // Rewrites the whole file with all lines encoded again, not just the
                            // new one.
                            FileWriter newFile = new FileWriter(checkFile);
                            newFile.append(temp_data_to_save_new);
                            newFile.flush();
                            newFile.close();
                        }
                    } else {
                        AlertDialog alertDialog = new AlertDialog.Builder(_context)
                                .setTitle(_context.getString(R.string.error))
                                .setMessage(_context.getString(R.string.alert_message_manipulated_file))
                                .setPositiveButton(_context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(_context)
                        .setTitle(_context.getString(R.string.error))
                        .setMessage(_context.getString(R.string.alert_message_storage_write_failed))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }

        } else {
            deviceInformation.getPermissionMultiple();
        }
    }


    /**
     * Decodes the existing content, adds the new line with a trailing "\n" and encodes the result
     * again; any exception makes it return null.
     */
    public String createNewContent(String file_conten_to_add_to, String content_to_add) {

        String result = null;
        try {
            StringEditor se = new StringEditor();
            result = se.decryption(file_conten_to_add_to);
            result = result + content_to_add + "\n";
            result = se.encryption(result);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private boolean isVehicleFile(String temp_data_from_saved_file) {

        return true;
    }


    private boolean CheckOfflineFileHash(String temp_data_from_saved_file) {

        return true;
    }


}
