/*
 * Runs as a started Android service that tracks the device location and reports it to a server for
 * one vehicle. onCreate registers two listeners on the network and GPS providers, and these only
 * refresh the shared _location_ string. onStartCommand reads the vehicle, user, session and
 * project ids and a GPS interval from the intent, then registers MyLocationListener on GPS at that
 * interval. Each fix that listener receives is formatted into _location_ and passed to SetLastPos,
 * which either posts it with SetLastPosition on a background thread or appends it, encrypted, to a
 * file on external storage. When no vehicle id is set, SetLastPos instead loads one from a stored
 * file for later fixes.
 */
package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.galrinia.fms.fleetmanagementsystem.R;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;
import com.galrinia.fms.fleetmanagementsystem.tools.TextfileHandling;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class TrackingService extends Service {

    private static final String TAG = "BackGTrackingServiceGPS";
    /**
     * Interval in milliseconds for the two provider listeners registered in onCreate, while
     * LOCATION_DISTANCE below is their minimum distance in metres; MyLocationListener uses gps_sec
     * instead.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private LocationManager mLocationManager = null;
    private MyLocationListener mll;
    /**
     * Default report interval in seconds, used only when the start intent carries no extras at
     * all.
     */
    private int GPS_UPDATE_RATE = 180;
    private String salt = "";
    /**
     * Latest fix as "longitude,latitude,speed,locality", written by both listener types and read
     * by SetLastPos; the text "null" is used as locality when geocoding finds none.
     */
    private String _location_ = "";
    private String vid = "";
    private String user_id = "";
    private String project_id = "";
    private String session_id = "";
    /**
     * Seconds; multiplied by 1000 for requestLocationUpdates, so the default 180 becomes 180000
     * ms.
     */
    private int gps_sec = GPS_UPDATE_RATE;

    /**
     * Index 0 is GPS and index 1 is network; onCreate registers by these indexes and onDestroy
     * removes them all.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(TAG, "onStartCommand");
        // With extras present, each value comes from getSerializable. If "gps_sec" is missing,
        // unboxing null throws, the catch swallows it, and salt and the GPS registration below are
        // skipped while the ids read before it are kept. The registration also needs
        // mLocationManager and mll from onCreate, so without location permission it throws into
        // the same catch.
        try {
            Bundle extras = intent.getExtras();
            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.vid = null;
                    Log.d(TAG,"vid = null");
                } else {
                    this.vid = b.getString("vid");
                    Log.d(TAG,"vid = "+vid);
                }

            } else {
                this.vid = (String) extras.getSerializable("vid");
                Log.d(TAG,"vid = "+vid);
            }

            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.user_id = null;
                } else {
                    this.user_id = b.getString("uid");
                }

            } else {
                this.user_id = (String) extras.getSerializable("uid");
            }

            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.session_id = null;
                } else {
                    this.session_id = b.getString("sid");
                }

            } else {
                this.session_id = (String) extras.getSerializable("sid");
            }

            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.project_id = null;
                } else {
                    this.project_id = b.getString("projectid");
                }

            } else {
                this.project_id = (String) extras.getSerializable("projectid");
            }

            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.gps_sec = GPS_UPDATE_RATE;
                } else {
                    this.gps_sec = b.getInt("gps_sec");
                }

            } else {
                this.gps_sec = (Integer) extras.getSerializable("gps_sec");
            }

            if(extras == null) {
                Bundle b = intent.getExtras();
                if(b == null) {
                    this.salt = null;
                } else {
                    this.salt = b.getString("salt");
                }

            } else {
                this.salt = (String) extras.getSerializable("salt");
            }
            // erst jetzt ist gps_sec des Projekts bekannt
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this.gps_sec * 1000, 0, mll);


        } catch(Exception e) {
            e.printStackTrace();
        }

        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // can pass a null intent, whose exception the catch above absorbs.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        // Leaves mLocationManager null when fine location permission is missing, so nothing is
        // registered.
        initializeLocationManager();
        if (mLocationManager == null) {
            // no location permission: no location manager to ask
            return;
        }

        try {
            // Network first, then GPS; each registration has its own catch so a missing provider
            // does not stop the other.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        if (mLocationManager != null) {
            // Each removal is guarded separately so one failure does not keep the other listener
            // registered.
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
            // mll was registered in onStartCommand; this removal sits outside any try.
            mLocationManager.removeUpdates(mll);
        }
    }

    /**
     * Creates mLocationManager and mll only when ACCESS_FINE_LOCATION is granted; otherwise both
     * stay null and onCreate returns early.
     */
    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        Integer permissionCheck = getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, getPackageName());
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            mll = new MyLocationListener();
        }
    }

    /**
     * True when the mobile or Wi-Fi network reports CONNECTED; a missing ConnectivityManager,
     * other network types or any other state give false. SetLastPos uses it to choose between
     * sending and offline storage.
     */
    public static boolean isInternetconnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null &&
                (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * The only listener whose fixes are sent: each fix goes to SetLastPos, at the gps_sec interval
     * set in onStartCommand.
     */
    private class MyLocationListener implements android.location.LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            // Cleared first so that a failure while building the string leaves it empty rather
            // than holding the previous fix.
            _location_ = "";
            String longitudeText = "Longitude: " + location.getLongitude();
            Log.v("LocListener", longitudeText);
            String latitudeText = "Latitude: " + location.getLatitude();
            Log.v("LocListener", "Longitude: " + longitudeText + "\nLatitude: " + latitudeText);
            Geocoder gcd = new Geocoder(getApplicationContext(), java.util.Locale.getDefault());
            List<Address> addresses = null;
            String myplace = null;
            try {
                // Asks for at most one address; on IOException myplace stays null and the fix is
                // still reported.
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                    addresses.get(0).getMaxAddressLineIndex();
                    myplace = addresses.get(0).getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                // For example, longitude 8.5, latitude 47.25, speed 0.0 and no locality give
                // "8.5,47.25,0.0,null".
                _location_ = String.valueOf(location.getLongitude())+","+ String.valueOf(location.getLatitude()) +","+ location.getSpeed()+","+myplace;
            }catch (Exception e){
                e.printStackTrace();
            }

            SetLastPos();
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }
    }

    /**
     * Builds a checksummed form body from the current ids and _location_, then sends it or stores
     * it offline; without a vid it only tries to load one.
     */
    private void SetLastPos() {
        if(this.vid != null && !this.vid.equalsIgnoreCase("")) {
            String url = "https://fleet-tracking.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/set_last_pos_new_new.php";
            // Turns any newline into a comma so the position stays one field and one line in the
            // offline file.
            String pos = this._location_.replace("\n", ",");
            // Whole seconds, for example 1234567 ms gives t = "1234".
            long unixTime = System.currentTimeMillis() / 1000L;
            String t = String.valueOf(unixTime);
            // Checksum over the request fields
            String valsh = StringEditor.md5("SALT_PLACEHOLDER" + pos + "SALT_PLACEHOLDER" + project_id + "SALT_PLACEHOLDER" + user_id + session_id + "SALT_PLACEHOLDER" + vid + "SALT_PLACEHOLDER" + t);
            // valsh covers the same pos and t sent here, so both must stay the values used for the
            // checksum. The body lists uid, sid, vid, pid, pos, valsh and t, and only pos is
            // URI-encoded.
            String data_values = "uid=" + this.user_id + "&sid=" + this.session_id + "&vid=" + this.vid + "&pid=" + this.project_id + "&pos=" + Uri.encode(pos) + "&valsh=" + valsh + "&t=" + t;
            Integer permissionCheck = getPackageManager().checkPermission(Manifest.permission.INTERNET, getPackageName());
            // Needs both the INTERNET permission and a connected mobile or Wi-Fi network;
            // otherwise the full request is kept offline.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED && isInternetconnected(getApplicationContext())) {
                new SetLastPosition(data_values).execute(new String[]{url});
            } else {
                SavePositionOffline(url, data_values);
            }

        } else {
            // This fix is neither sent nor stored; a vid loaded here applies from the next fix on.
            GetOfflineBusLoggedIn();
        }
    }

    /**
     * Reads the logged-in vehicle file from the app folder on external storage, decrypts it with
     * StringEditor and uses the text as vid; any exception leaves vid unchanged.
     */
    private void GetOfflineBusLoggedIn() {
        try {
            boolean success = true;
            File folder = new File(Environment.getExternalStorageDirectory()
                    + File.separator + OfflineFileHandling.FILE_NAME_APP_DIRECTORY);
            if (!folder.exists()) {
                Log.e("Not Found Dir", "Not Found Dir  ");
                // mkdir creates only the last directory level; if it fails, nothing is read.
                success = folder.mkdir();
            }
            if (success) {
                Log.e("Found Dir", "Found Dir  ");
                String ret = "";
                String filePathName = Environment.getExternalStorageDirectory() + File.separator + OfflineFileHandling.FILE_NAME_APP_DIRECTORY + File.separator + OfflineFileHandling.FILE_NAME_LOGGED_IN_VEHICLE;
                TextfileHandling tfh = new TextfileHandling();
                ret = tfh.readFromFile(getApplicationContext(), filePathName);
                StringEditor se = new StringEditor();
                ret = se.decryption(ret);
                vid = ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs data_values as a form to the URL given to execute and gathers the response body in
     * Content; the result is not used afterwards.
     */
    public class SetLastPosition extends AsyncTask<String,Integer,String> {

        private String Content = "";
        private String Error = null;
        private String data_values = null;

        public SetLastPosition(String data_values){
            this.data_values = data_values;
        }

        protected void onPreExecute(){}

        /**
         * Runs off the main thread. The body is written before the response is read, and any
         * exception (including getInputStream on an HTTP error status) stores its message in Error
         * and cancels the task, so onCancelled runs instead of onPostExecute.
         */
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setDoOutput(true);
                con.setConnectTimeout(30000);
                con.setRequestMethod("POST");
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Send the request
                PrintWriter out = new PrintWriter(con.getOutputStream());
                out.print(data_values);
                // Closing the writer flushes the body; getOutputStream has already connected, so
                // connect below has no further effect.
                out.close();
                // Get the response
                con.connect();
                BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    // Lines are joined without separators.
                    Content = Content + line;
                }
                rd.close();
                con.disconnect();
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                Error = ex.getMessage();
                this.cancel(true);
            }
            return Content;
        }

        @Override
        protected void onCancelled(String result) {
            // Sends the cancelled result to the same handler as a normal finish; both do nothing
            // with it.
            onPostExecute(result);
        }

        protected void onProgressUpdate(Integer ... value) {

        }

        protected void onPostExecute(String Content) {
        }
    }

    /**
     * Decrypts bef, appends aft and a newline, and re-encrypts the whole text; on any exception it
     * returns null and the caller writes nothing. For example, stored text "A\n" plus aft "B"
     * becomes the encryption of "A\nB\n".
     */
    private String createNewContent(String bef, String aft) {
        String result = null;
        try {
            StringEditor se = new StringEditor();
            result = se.decryption(bef);
            result += aft + "\n";
            result = se.encryption(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Needs both write and read external storage permission; without either, the request is
     * dropped without notice. Each stored line is url + "?" + the form body.
     */
    private void SavePositionOffline(String url, String data_values) {
        Integer permissionCheck = 0;
        if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            permissionCheck = getPackageManager().checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, getPackageName());
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                boolean success = true;
                File folder = new File(Environment.getExternalStorageDirectory()
                        + File.separator + OfflineFileHandling.FILE_NAME_APP_DIRECTORY);
                if (!folder.exists()) {
                    Log.e("Not Found Dir", "Not Found Dir  ");
                    success = folder.mkdir();
                }
                if (success) {
                    try {
                        TextfileHandling tfh = new TextfileHandling();
                        File file = new File(Environment.getExternalStorageDirectory() + File.separator + OfflineFileHandling.FILE_NAME_APP_DIRECTORY, OfflineFileHandling.FILE_NAME_POSITIONS);
                        String output = "";
                        // A missing file starts from "" and that text still goes through
                        // createNewContent.
                        if (file.exists()) {
                            output = tfh.readFromFile(getApplicationContext(), Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + OfflineFileHandling.FILE_NAME_APP_DIRECTORY + File.separator + OfflineFileHandling.FILE_NAME_POSITIONS);
                        }
                        output = createNewContent(output, url + "?" + data_values);
                        if (output != null) {
                            Log.i("WritingOfflineFile", output);
                            // FileWriter without the append flag truncates the file, so the whole
                            // re-encrypted content replaces it each time.
                            FileWriter fw = new FileWriter(file);
                            fw.append(output);
                            fw.flush();
                            fw.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Shown only when the app directory cannot be created.
                    Toast.makeText(getApplicationContext(), getString(R.string.alert_message_storage_write_failed), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shares its name with the platform interface, which it therefore implements by its full name.
     * It only updates _location_ and never calls SetLastPos.
     */
    private class LocationListener implements android.location.LocationListener
    {
        Location mLastLocation;
        public LocationListener(String provider)
        {
            Log.e(TAG, "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider, and each fix is copied into it
            // by set.
            mLastLocation = new Location(provider);
        }
        @Override
        public void onLocationChanged(Location location)
        {
            Log.e(TAG, "onLocationChanged: " + location);
            mLastLocation.set(location);
            Geocoder geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
            List<Address> addresses = null;
            String myplace = null;
            try {

                addresses = geocoder.getFromLocation(mLastLocation.getLatitude(),mLastLocation.getLongitude(), 1);

                if (addresses != null && addresses.size() > 0) {
                    System.out.println(addresses.get(0).getLocality());
                    addresses.get(0).getMaxAddressLineIndex();
                    myplace = addresses.get(0).getLocality();
                }
                // Inside the try, so a geocoder IOException leaves _location_ at its previous
                // value, unlike MyLocationListener, which still reports the fix.
                _location_ = String.valueOf(mLastLocation.getLongitude())+","+ String.valueOf(mLastLocation.getLatitude()) +","+ mLastLocation.getSpeed()+","+myplace;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onProviderDisabled(String provider)
        {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }
        @Override
        public void onProviderEnabled(String provider)
        {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }
}
