/*
 * Runs ProjectMainPage, its ReportIssue screen and TrackingService under Robolectric against
 * StubServer and the Vehicles maps. The tests check vehicle login and logout by QR code, manual
 * and automatic position reports, and offline saving with later upload. They also check behaviour
 * without permissions, mobile network or geocoder. Each test gets a fresh activated user and
 * session, plus project and vehicle ids from a random prefix, and loggedIn() seeds the server as
 * if that user already sat in the vehicle. Shadows steer the device: granted permissions, enabled
 * GPS, simulated locations and a mobile network that goes up or down. Results are read back from
 * the server maps, from files in an external storage folder, and from dialogs found by their text.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.project_main_page.ProjectMainPage;
import com.galrinia.fms.fleetmanagementsystem.project_main_page.ReportIssue;
import com.galrinia.fms.fleetmanagementsystem.project_main_page.TrackingService;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import stubserver.StubServer;
import stubserver.Vehicles;

@RunWith(RobolectricTestRunner.class)
public class ProjectMainPageTest extends AppTestSupport {

    /**
     * Prefix of every position request line. Saved files are compared against it, and the upload
     * test writes files with it, carrying uid, sid, vid and pid as query parameters.
     */
    private static final String SET_LAST_POS = "https://fms-server.example/FleetManagementSystem/eigene/phpfiles/device_vehicle_management/set_last_pos_new_new.php";
    private Application app;
    private String uid, sid, pid, vid;
    /**
     * The page keeps vehicle.xml (the logged-in vehicle id) and pos.xml (positions waiting for
     * upload) here, both encrypted with StringEditor.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "FleetManagementSystemScienceApps");

    @Before
    public void userWithGpsAndNetwork() {
        app = RuntimeEnvironment.getApplication();
        // An eight-character UUID prefix keeps names unique, because the server maps are static
        // and shared by every test in the run.
        String name = "pmp" + UUID.randomUUID().toString().substring(0, 8);
        // Changes to and reads of the server maps are done under the StubServer class lock, as in
        // loggedIn and positionsWith.
        synchronized (StubServer.class) {
            StubServer.User user = StubServer.newUser(name, name + "@example.org");
            user.activated = true;
            uid = user.uid;
            sid = StubServer.newSession(user);
        }
        pid = "P" + name;
        vid = "V" + name;
        // GPS is enabled for every test, so only permissions, network and geocoder vary between
        // tests.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** loggedIn() --> the server knows the vehicle and has the user logged into it, as after a vehicle login. */
    private Vehicles.Vehicle loggedIn() {
        // The LOGINS key is uid#pid, so a user can be on a different vehicle in each project. The
        // assertions read the same key back.
        synchronized (StubServer.class) {
            // The vehicle code is BUS- plus the vehicle id, which is the header text waitForStatus
            // expects after start.
            Vehicles.Vehicle vehicle = new Vehicles.Vehicle(vid, "BUS-" + vid);
            Vehicles.VEHICLES.put(vid, vehicle);
            Vehicles.LOGINS.put(uid + "#" + pid, vid);
            return vehicle;
        }
    }

    /** start() --> ProjectMainPage started with the extras EnterProjectCode gives it for "show project". */
    private ActivityController<ProjectMainPage> start(boolean manual, boolean automatic) {
        // vid is passed empty, so the page must learn the vehicle from the server. The casts
        // select putExtra's Serializable overload, so the extras are stored as boxed Boolean and
        // Integer objects. A gps_seconds value of 45 becomes the 45 000 ms request interval
        // checked in the automatic test.
        Intent intent = new Intent(app, ProjectMainPage.class).putExtra("pid", pid).putExtra("uid", uid).putExtra("sid", sid)
                .putExtra("vid", "").putExtra("gps_manu", (Boolean) manual).putExtra("gps_auto", (Boolean) automatic)
                .putExtra("gps_seconds", (Integer) 45);
        return Robolectric.buildActivity(ProjectMainPage.class, intent).setup();
    }

    /**
     * Polls the vehicle name header. An empty code means that no vehicle is shown.
     */
    private static void waitForStatus(Activity page, String code) {
        TextView header = (TextView) page.findViewById(R.id.textViewProjectMainPageInformationVehicleStatusName);
        waitUntil(() -> header.getText().toString().equals(code));
    }

    /** qrCode() --> a vehicle's QR code; its hash is built as ProjectMainPage.VerifyData checks it. */
    private String qrCode(String code, boolean validHash) {
        String s = ProjectMainPage.FM_SALT;
        // The md5 input is, in order: vehicle id, company, salt twice, city, project id, salt,
        // code and salt.
        String hash = StringEditor.md5(vid + "Reisen" + s + s + "Wien" + pid + s + code + s);
        // For an invalid code, every 'a' in the digest becomes 'b' and a '0' is appended. The
        // result is one character longer than the real digest, so it can never match it.
        return "Vehicle-ID: " + vid + ";Vehiclecode: " + code + ";City: Wien;Company: Reisen;Project-ID: " + pid
                + ";hash: " + (validHash ? hash : hash.replace('a', 'b') + "0");
    }

    /** scan() --> clicks the button, then answers the QR scanner with the code. */
    private void scan(Activity page, int button, String code) {
        // The login and logout buttons each open a scanner for result. The reply carries the code
        // text in SCAN_RESULT with the QR_CODE format.
        page.findViewById(button).performClick();
        Intent scanner = shadowOf(page).getNextStartedActivityForResult().intent;
        shadowOf(page).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // A condition that is already true is used to let queued work run once before the test
        // goes on.
        waitUntil(() -> true);
    }

    /** dialog() --> the newest showing dialog that shows the text (null if none). */
    private static AlertDialog dialog(String text) {
        // Walks the shown dialogs from newest to oldest, so when several showing dialogs contain
        // the text, the latest one wins. text() gathers all the text under the decor view.
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog dialog = ShadowDialog.getShownDialogs().get(i);
            if (dialog.isShowing() && text(dialog.getWindow().getDecorView()).contains(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** clickOk() --> waits for the dialog with the text, clicks its positive button and gives what it showed. */
    private static String clickOk(String text) {
        // The dialog is searched twice, once inside the poll and once to get it, because waitUntil
        // returns no value.
        waitUntil(() -> dialog(text) != null);
        AlertDialog dialog = dialog(text);
        // The text is read before clicking, while the dialog still shows.
        String message = text(dialog.getWindow().getDecorView());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);
        return message;
    }

    private void network(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A mobile NetworkInfo that is connected or disconnected. When the network is down, the
        // active network is also cleared, so the page sees no connection at all.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, up);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
    }

    /**
     * Every location has latitude 48.2, so a posted position shows up as longitude then ",48.2" in
     * the pos field. For example, 16.31 becomes 16.31,48.2, which positionsWith searches for. The
     * time also sets elapsed realtime, converting milliseconds to nanoseconds.
     */
    private void fix(double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(48.2);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1_000_000);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        waitUntil(() -> true);
    }

    private static int positionsWith(String text) {
        synchronized (StubServer.class) {
            // Counts posted forms whose pos field contains the text, under the same class lock
            // used for the other map access.
            return (int) Vehicles.POSITIONS.stream().filter(form -> form.get("pos").contains(text)).count();
        }
    }

    private String savedPositions() throws Exception {
        // pos.xml holds encrypted text, and decrypting it yields the saved request lines.
        return new StringEditor().decryption(new String(Files.readAllBytes(new File(dir, "pos.xml").toPath())));
    }

    @Test
    public void startShowsTheLoggedInVehicleWithItsStatusAndLastContact() throws Exception {
        grant();
        // lastContact is stored in seconds. The page must show it times 1000, as milliseconds,
        // formatted day.month.year hour:minute in the Canadian locale.
        loggedIn().lastContact = "1700000000";
        ProjectMainPage page = start(true, false).get();
        waitForStatus(page, "BUS-" + vid);
        TextView status = (TextView) page.findViewById(R.id.textViewProjectMainPageInformationVehicleStatusStatus);
        assertTrue(status.getText().toString().startsWith("Last contact: "
                + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.CANADA).format(1700000000000L)));
        // With a vehicle logged in, only the login button is disabled; logout, position report and
        // issue report are enabled.
        assertFalse(page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());
        assertTrue(page.findViewById(R.id.imageButtonProjectMainPageRegistrationLogout).isEnabled());
        assertTrue(page.findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).isEnabled());
        assertTrue(page.findViewById(R.id.imageButtonProjectMainPageInformationReportIssue).isEnabled());
        // Starting the page writes the server's vehicle id to vehicle.xml, encrypted.
        assertEquals(vid, new StringEditor().decryption(new String(Files.readAllBytes(new File(dir, "vehicle.xml").toPath()))));

        // logged out elsewhere: "update" clears the header
        Vehicles.LOGINS.remove(uid + "#" + pid);
        page.findViewById(R.id.imageButtonProjectMainPageInformationUpdate).performClick();
        waitForStatus(page, "");
    }

    @Test
    public void loginAndLogoutByScanningTheVehicleCode() {
        grant();
        ProjectMainPage page = start(true, false).get();
        waitUntil(() -> page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());

        // No vehicle is seeded here. After login, the header shows the scanned code BUS-7, and
        // LOGINS holds this vehicle id.
        scan(page, R.id.imageButtonProjectMainPageRegistrationLoginVehicle, qrCode("BUS-7", true));
        // Two dialogs follow in order: first the local code check, then the server's login result.
        clickOk(app.getString(R.string.scan_message_valid_bus));
        clickOk(app.getString(R.string.scan_message_login_success));
        waitForStatus(page, "BUS-7");
        assertEquals(vid, Vehicles.LOGINS.get(uid + "#" + pid));
        assertTrue(new File(dir, "vehicle.xml").exists());
        assertFalse(page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());

        // Logout needs the same vehicle's code to be scanned again.
        scan(page, R.id.imageButtonProjectMainPageRegistrationLogout, qrCode("BUS-7", true));
        clickOk(app.getString(R.string.scan_message_valid_bus));
        clickOk(app.getString(R.string.scan_message_logout_success));
        waitForStatus(page, "");
        assertNull(Vehicles.LOGINS.get(uid + "#" + pid));
        // Logout deletes vehicle.xml and enables the login button again.
        assertFalse(new File(dir, "vehicle.xml").exists());
        assertTrue(page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());
    }

    @Test
    public void aCodeWithAWrongHashOrAnotherVehiclesCodeDoesNotLogIn() {
        grant();
        synchronized (StubServer.class) {
            // The server knows this vehicle as BUS-1. A valid code for BUS-2 therefore passes the
            // hash check, but the server refuses the login.
            Vehicles.VEHICLES.put(vid, new Vehicles.Vehicle(vid, "BUS-1"));
        }
        ProjectMainPage page = start(true, false).get();
        waitUntil(() -> page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());

        // A code with a bad hash ends at the not-valid dialog.
        scan(page, R.id.imageButtonProjectMainPageRegistrationLoginVehicle, qrCode("BUS-1", false));
        clickOk(app.getString(R.string.scan_message_not_valid_bus));

        scan(page, R.id.imageButtonProjectMainPageRegistrationLoginVehicle, qrCode("BUS-2", true));
        clickOk(app.getString(R.string.scan_message_valid_bus));
        assertTrue(clickOk(app.getString(R.string.scan_message_login_fail)).contains("The code BUS-2 does not belong to vehicle " + vid + "."));
        assertNull(Vehicles.LOGINS.get(uid + "#" + pid));
        assertFalse(new File(dir, "vehicle.xml").exists());
    }

    @Test
    public void reportPositionOnceAndSaveItOfflineUntilTheNetworkComesBack() throws Exception {
        grant();
        loggedIn();
        ProjectMainPage page = start(true, false).get();
        waitForStatus(page, "BUS-" + vid);

        // In a manual report, the click asks for a position, and the next simulated location is
        // the one reported.
        page.findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).performClick();
        fix(16.31, 1000);
        // While online, the position reaches the server exactly once, and the status line switches
        // to the last contact.
        waitUntil(() -> positionsWith("16.31,48.2") == 1);
        TextView status = (TextView) page.findViewById(R.id.textViewProjectMainPageInformationVehicleStatusStatus);
        waitUntil(() -> status.getText().toString().startsWith("Last contact"));

        // While offline, the request line is written to pos.xml instead. The comma in pos is
        // percent-encoded, so 16.32,48.2 is saved as 16.32%2C48.2.
        network(false);
        page.findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).performClick();
        fix(16.32, 2000);
        assertTrue(savedPositions().startsWith(SET_LAST_POS + "?uid=" + uid + "&sid=" + sid + "&vid=" + vid + "&pid=" + pid + "&pos=16.32%2C48.2"));
        assertEquals(0, positionsWith("16.32,48.2"));

        network(true);
        // The connectivity broadcast triggers the upload of pos.xml. The line must reach the
        // server exactly once, and the file must then be gone.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitUntil(() -> positionsWith("16.32,48.2") == 1 && !new File(dir, "pos.xml").exists());
    }

    @Test
    public void automaticTrackingPostsEachFixAndTheServiceTakesOverOnPause() {
        grant();
        loggedIn();
        ActivityController<ProjectMainPage> controller = start(false, true);
        waitForStatus(controller.get(), "BUS-" + vid);

        // The first click turns tracking on, and each location that arrives while it is on is
        // posted.
        controller.get().findViewById(R.id.toggleButtonProjectMainPageRegistrationTurnOffAutomatic).performClick();
        fix(16.41, 1000);
        // Locations an hour apart (1000 ms, then 3 600 000 ms) are each posted once.
        fix(16.42, 3_600_000);
        waitUntil(() -> positionsWith("16.41,48.2") == 1 && positionsWith("16.42,48.2") == 1);
        View toggle = controller.get().findViewById(R.id.toggleButtonProjectMainPageRegistrationTurnOffAutomatic);
        // While tracking is toggled off, the 16.44 location is not posted. Tracking is turned back
        // on before the pause.
        toggle.performClick();
        fix(16.44, 5_400_000);
        toggle.performClick();

        // Pausing records a start of TrackingService whose intent carries the vehicle id.
        controller.pause();
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(vid, tracking.getStringExtra("vid"));
        // Robolectric only records the started service, so the test builds it from that intent and
        // runs onCreate and onStartCommand.
        ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1);
        // The service's GPS request must use the 45 000 ms interval that comes from gps_seconds
        // 45.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationRequests(LocationManager.GPS_PROVIDER)
                .stream().anyMatch(request -> request.getIntervalMillis() == 45_000));
        fix(16.43, 7_200_000);
        waitUntil(() -> positionsWith("16.43,48.2") == 1);
        assertEquals(0, positionsWith("16.44,48.2")); // toggled off: not posted

        // stopped, the service leaves no GPS request that would post
        service.destroy();
        // After destroy, no location listener may remain registered.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void savedPositionsAreUploadedLineByLineWhenThePageStarts() throws Exception {
        grant();
        loggedIn();
        // The assertion requires that mkdirs creates the folder, so the folder must not exist
        // before this test.
        assertTrue(dir.mkdirs());
        // The template's longitude is 16.5 followed by one digit, plus a time. Formatting with (1,
        // 100) and (2, 200) gives two lines for 16.51 with t=100 and 16.52 with t=200.
        String line = SET_LAST_POS + "?uid=" + uid + "&sid=" + sid + "&vid=" + vid + "&pid=" + pid + "&pos=16.5%s,48.2,0.0,null&valsh=x&t=%s\n";
        Files.write(new File(dir, "pos.xml").toPath(), new StringEditor().encryption(String.format(line, 1, 100) + String.format(line, 2, 200)).getBytes());
        start(true, false);
        // Starting the page uploads each saved line and removes the file. The last line's t=200
        // ends up as the vehicle's lastContact.
        waitUntil(() -> positionsWith("16.52,48.2") == 1 && !new File(dir, "pos.xml").exists());
        assertEquals(1, positionsWith("16.51,48.2"));
        assertEquals("200", Vehicles.VEHICLES.get(vid).lastContact);
    }

    @Test
    public void reportIssueSendsTheIssueForTheLoggedInVehicle() {
        grant();
        loggedIn();
        ProjectMainPage page = start(true, false).get();
        waitForStatus(page, "BUS-" + vid);
        page.findViewById(R.id.imageButtonProjectMainPageInformationReportIssue).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(ReportIssue.class.getName(), intent.getComponent().getClassName());

        // ReportIssue is built from the recorded intent, so it receives the extras ProjectMainPage
        // gave it.
        ReportIssue report = Robolectric.buildActivity(ReportIssue.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.editTextReportIssueMessage)).setText("Flat tyre near Linz");
        report.findViewById(R.id.buttonReportIssueSend).performClick();
        waitUntil(() -> dialog(app.getString(R.string.report_issue_sent)) != null);
        synchronized (StubServer.class) {
            // The newest issue form must carry the logged-in vehicle id.
            assertEquals(vid, Vehicles.ISSUES.get(Vehicles.ISSUES.size() - 1).get("vid"));
            assertTrue(Vehicles.ISSUES.stream().anyMatch(form -> form.get("msg").equals("Flat tyre near Linz") && form.get("uid").equals(uid)));
        }
    }

    @Test
    public void theRecreatedPageKeepsItsProjectAndGpsSettings() {
        grant();
        loggedIn();
        ActivityController<ProjectMainPage> controller = start(true, false);
        waitForStatus(controller.get(), "BUS-" + vid);
        // recreate() rebuilds the activity. The page must show the vehicle again and keep the
        // manual position button enabled.
        controller.recreate();
        waitForStatus(controller.get(), "BUS-" + vid);
        assertTrue(controller.get().findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).isEnabled());
    }

    @Test
    public void aFailingRequestShowsItsErrorOrLetsTheStartGoOn() {
        grant();
        ProjectMainPage page = start(true, false).get();
        waitUntil(() -> page.findViewById(R.id.imageButtonProjectMainPageRegistrationLoginVehicle).isEnabled());
        // The login request fails, and the default error dialog appears after the code check.
        withoutRoute("login_for_vehicle_new.php", () -> {
            scan(page, R.id.imageButtonProjectMainPageRegistrationLoginVehicle, qrCode("BUS-7", true));
            clickOk(app.getString(R.string.scan_message_valid_bus));
            // The format argument is empty, so the search text is the default error message with
            // nothing filled in. The dialog's full text must name the failed script.
            assertTrue(clickOk(app.getString(R.string.error_message_default, "")).contains("login_for_vehicle_new.php"));
        });
        assertNull(Vehicles.LOGINS.get(uid + "#" + pid));

        loggedIn();
        // Without the device activation check, the start must still go on and show the vehicle.
        withoutRoute("check_device_activated.php", () -> waitForStatus(start(true, false).get(), "BUS-" + vid));
    }

    /** NoAddressGeocoder --> a geocoder without a backend: getFromLocation gives null. */
    @Implements(Geocoder.class)
    public static class NoAddressGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return null;
        }
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void theServiceRunsWithoutLocationPermissionAndPostsOnAWifiOnlyDeviceWithoutGeocoder() {
        Intent tracking = new Intent(app, TrackingService.class).putExtra("vid", vid).putExtra("uid", uid).putExtra("sid", sid)
                .putExtra("projectid", pid).putExtra("gps_sec", 45).putExtra("salt", "");
        // The package's requested permissions are emptied for one service run and restored right
        // after it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] requested = info.requestedPermissions;
        info.requestedPermissions = new String[0]; // no permission granted, as the service's package manager check sees it
        // Created, started and destroyed without permissions, the service must not throw.
        Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1).destroy();
        info.requestedPermissions = requested;

        grant();
        loggedIn();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The mobile network is removed and Wi-Fi is connected, so any post must go over Wi-Fi.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Robolectric.buildService(TrackingService.class, tracking).create().startCommand(0, 1);
        fix(16.61, 1000);
        // Without an address, the posted pos is the coordinates followed by 0.0,null, for example
        // 16.61,48.2,0.0,null.
        waitUntil(() -> positionsWith("16.61,48.2,0.0,null") == 1);
    }

    @Test
    @Config(shadows = NoAddressGeocoder.class)
    public void reportingOfflineWithoutVehicleIdOrAddressSavesNothing() {
        grant();
        network(false);
        // There is no vid extra, no vehicle on the server, no network and no address, and the
        // report must leave no pos.xml behind.
        Intent intent = new Intent(app, ProjectMainPage.class).putExtra("pid", pid).putExtra("uid", uid).putExtra("sid", sid)
                .putExtra("gps_manu", true);
        ProjectMainPage page = Robolectric.buildActivity(ProjectMainPage.class, intent).setup().get();
        page.findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).performClick();
        fix(16.71, 1000);
        assertFalse(new File(dir, "pos.xml").exists());
    }

    @Test
    public void anOfflineSaveLeavesAPositionsFileItCannotReadAsItWas() throws Exception {
        grant();
        loggedIn();
        ProjectMainPage page = start(true, false).get();
        waitForStatus(page, "BUS-" + vid);
        // The first 20 characters of an encrypted line make a positions file that cannot be read
        // back.
        String cut = new StringEditor().encryption(SET_LAST_POS + "?uid=" + uid).substring(0, 20);
        Files.write(new File(dir, "pos.xml").toPath(), cut.getBytes());
        network(false);
        page.findViewById(R.id.imageButtonProjectMainPageRegistrationReportCoordinates).performClick();
        fix(16.81, 1000);
        // Saving offline must leave that unreadable file unchanged.
        assertEquals(cut, new String(Files.readAllBytes(new File(dir, "pos.xml").toPath())));
    }

    @Test
    public void withoutPermissionsWifiAndGpsAskForThemAndUpdateRunsTheStartAgain() {
        // No grant() here, so the page starts without permissions and shows the dialog asking for
        // them.
        loggedIn();
        ProjectMainPage page = start(true, false).get();
        waitUntil(() -> true);
        assertNotNull(dialog(app.getString(R.string.give_permission_grants)));
        for (int button : new int[]{R.id.imageButtonProjectMainPageInformationWiFi, R.id.imageButtonProjectMainPageInformationGPS}) {
            // Each button must issue a new permission request, detected by a different
            // last-requested object.
            Object before = shadowOf(page).getLastRequestedPermission();
            page.findViewById(button).performClick();
            assertNotSame(before, shadowOf(page).getLastRequestedPermission());
        }
        // Without permissions, the start stops before showing any vehicle.
        assertEquals("", ((TextView) page.findViewById(R.id.textViewProjectMainPageInformationVehicleStatusName)).getText().toString());

        grant();
        // Once permissions are granted, the update button runs the start again and the vehicle
        // appears.
        page.findViewById(R.id.imageButtonProjectMainPageInformationUpdate).performClick();
        waitForStatus(page, "BUS-" + vid);
    }
}
