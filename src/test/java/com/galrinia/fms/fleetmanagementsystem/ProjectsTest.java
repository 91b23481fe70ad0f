/*
 * Drives the project pages under Robolectric against the stub server. Each test builds an activity
 * with a "uid" and "sid" taken from a fresh stub user, clicks its controls, and checks both the
 * dialog the page shows and the server's static tables (Projects, Vehicles). The helpers chain
 * together: an action such as enterCode or scan ends in nextDialog, which waits for a showing
 * dialog other than the one passed in. ok then confirms that dialog and runs the main looper, so
 * each step hands its last dialog to the next. Table rows are read by column: 0 is the leave
 * button, 1 the name and 3 the show-project button.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.event_manager_package.EventManagerStartPage;
import com.galrinia.fms.fleetmanagementsystem.event_manager_package.ShowAndEditMyProject;
import com.galrinia.fms.fleetmanagementsystem.project_main_page.ProjectMainPage;
import com.galrinia.fms.fleetmanagementsystem.tools.StringEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stubserver.Projects;
import stubserver.Projects.Project;
import stubserver.StubServer;
import stubserver.Vehicles;

@RunWith(RobolectricTestRunner.class)
public class ProjectsTest extends AppTestSupport {

    /**
     * Nanosecond suffix for every name, user and vehicle id. JUnit makes a new instance for each
     * test method, so records from different tests in the shared static tables don't share a name
     * that byName or the list checks could confuse.
     */
    private final String n = String.valueOf(System.nanoTime());

    @Test
    public void eventManagerCreatesAProjectFromAValidName() {
        String[] manager = user("manager");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EventManagerStartPage.class)
                .putExtra("uid", manager[0]).putExtra("sid", manager[1]);
        EventManagerStartPage page = Robolectric.buildActivity(EventManagerStartPage.class, start).setup().get();
        EditText name = (EditText) page.findViewById(R.id.editTextEventManagerStartPageCreateNewProject);
        name.setText("Summer Fest " + n);
        page.findViewById(R.id.buttonEventManagerStartPageCreateNewProject).performClick();
        Dialog reply = nextDialog(null);
        assertTrue(text(reply.getWindow().getDecorView()).contains("true"));
        Project project = byName("Summer Fest " + n);
        assertEquals(manager[0], project.owner);
        // No GPS settings were given, so the project carries the default "true;true,300": manual
        // on, automatic on, 300 seconds, read the way the list test reads "false;true,45".
        assertEquals("true;true,300", project.gps);
        // a name the pattern refuses is sent empty and refused by the server
        int count = Projects.PROJECTS.size();
        name.setText("bad@name" + n);
        page.findViewById(R.id.buttonEventManagerStartPageCreateNewProject).performClick();
        // Passing reply makes nextDialog wait for a newer dialog instead of returning the first
        // answer again.
        assertTrue(text(nextDialog(reply).getWindow().getDecorView()).contains("false"));
        assertEquals(count, Projects.PROJECTS.size());
    }

    @Test
    public void showAndEditMyProjectShowsItsLayout() {
        // Built without uid or sid extras; the layout and its title must still show.
        ShowAndEditMyProject page = Robolectric.buildActivity(ShowAndEditMyProject.class).setup().get();
        assertTrue(text(page.getWindow().getDecorView()).contains(page.getString(R.string.title_my_project)));
    }

    @Test
    public void projectListRegistersSortsFiltersLeavesAndShowsAProject() {
        String[] me = user("traveller");
        // Only zulu starts with this user as a member. alpha is joined by code and mike on the
        // server side, so the list is tested along three paths.
        Project zulu = Projects.newProject("0", "continuous", "Zulu " + n, "117", "true;false,30");
        Project alpha = Projects.newProject("0", "continuous", "alpha " + n, "117", "false;true,45");
        Project mike = Projects.newProject("0", "continuous", "Mike " + n, "117", "true;true,300");
        zulu.members.add(me[0]);
        EnterProjectCode page = open(me[0], me[1]);
        TableLayout table = (TableLayout) page.findViewById(R.id.tableLayoutEnterProjectCodeMyProjectsList);
        // At first only zulu is listed, because the other two projects have no membership for this
        // user yet.
        waitUntil(() -> names(table).equals(Arrays.asList(zulu.name)));

        Dialog dialog = enterCode(page, alpha.code, null);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.message_successfully_registered)));
        ok(dialog);
        waitUntil(() -> names(table).equals(Arrays.asList(zulu.name, alpha.name)));
        // Entering the same code again is refused with the already-in message instead of
        // registering twice.
        dialog = enterCode(page, alpha.code, dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.error_message_already_in)));
        ok(dialog);

        // added on the server: shown after "update"
        mike.members.add(me[0]);
        // The update button reloads the list, so the membership added on the server shows up as a
        // third row.
        page.findViewById(R.id.imageButtonEnterProjectCodeListHeaderUpdate).performClick();
        waitUntil(() -> names(table).size() == 3);

        sortByName(page, R.string.sort_order_asc);
        // Worked order: ascending gives alpha, Mike, Zulu, so the sort ignores case. A plain
        // String.compareTo would put the capitals first and give Mike, Zulu, alpha.
        assertEquals(Arrays.asList(alpha.name, mike.name, zulu.name), names(table));
        sortByName(page, R.string.sort_order_desc);
        assertEquals(Arrays.asList(zulu.name, mike.name, alpha.name), names(table));

        page.findViewById(R.id.imageButtonEnterProjectCodeListHeaderFilter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        assertTrue(filter.isShowing());
        ok(filter);
        // Confirming the filter dialog without changes keeps the descending order as it was.
        assertEquals(Arrays.asList(zulu.name, mike.name, alpha.name), names(table));

        // the row's cancel button leaves the project
        ((TableRow) table.getChildAt(2)).getChildAt(0).performClick();
        // In descending order the rows are 1 zulu, 2 mike, 3 alpha, so row 2 is mike. filter is
        // the last dialog seen, so the removal message must be newer than it.
        dialog = nextDialog(filter);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.message_successfully_removed_from_project)));
        // The server's member list has already changed before the dialog is confirmed.
        assertFalse(mike.members.contains(me[0]));
        ok(dialog);
        waitUntil(() -> names(table).equals(Arrays.asList(zulu.name, alpha.name)));

        // "show project" opens the main page with the project's GPS settings
        ((TableRow) table.getChildAt(2)).getChildAt(3).performClick();
        // After mike is left, row 2 is alpha, so the intent carries alpha's id.
        Intent main = nextStarted(page);
        assertEquals(ProjectMainPage.class.getName(), main.getComponent().getClassName());
        assertEquals(alpha.id, main.getStringExtra("pid"));
        assertEquals(me[0], main.getStringExtra("uid"));
        assertEquals(me[1], main.getStringExtra("sid"));
        // alpha's "false;true,45" splits into gps_manu false, gps_auto true and gps_seconds 45.
        // Each getter's default is the opposite value, so a missing extra fails the check.
        assertFalse(main.getBooleanExtra("gps_manu", true));
        assertTrue(main.getBooleanExtra("gps_auto", false));
        assertEquals(45, main.getIntExtra("gps_seconds", 0));

        // leaving the last projects empties the list
        for (int left = 1; left >= 0; left--) {
            ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
            // Assigning back to dialog makes the next round wait for a dialog newer than this one.
            ok(dialog = nextDialog(dialog));
            // Final copy of the counter, because the lambda can't capture left, which the loop
            // changes. rows runs 1 then 0, and each click hits row 1, the first project still
            // listed.
            int rows = left;
            waitUntil(() -> names(table).size() == rows);
        }
    }

    @Test
    public void scanningAVehicleCodeRegistersForItsProjectAndOpensTheMainPage() {
        String[] me = user("scanner");
        Project project = Projects.newProject("0", "continuous", "Shuttle " + n, "117", "true;false,30");
        EnterProjectCode page = open(me[0], me[1]);
        // Signed with the app's own salt, so the page accepts the hash.
        String code = vehicleCode("V" + n, project.id, ProjectMainPage.FM_SALT);

        // A valid code brings two dialogs in turn: the valid-bus notice, then the registration
        // result.
        Dialog dialog = scan(page, code, "QR_CODE", null);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.scan_message_valid_bus)));
        ok(dialog);
        dialog = nextDialog(dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.message_successfully_registered)));
        assertTrue(project.members.contains(me[0]));
        ok(dialog);
        Intent main = nextStarted(page);
        assertEquals(ProjectMainPage.class.getName(), main.getComponent().getClassName());
        assertEquals(project.id, main.getStringExtra("pid"));
        assertEquals("V" + n, main.getStringExtra("vid"));
        assertEquals(me[1], main.getStringExtra("sid"));
        // qrContent is the scanned text split on ";" into its six fields, in order.
        assertEquals(new ArrayList<>(Arrays.asList(code.split(";"))), main.getStringArrayListExtra("qrContent"));
        // "true;false,30" gives manual GPS on and automatic off.
        assertTrue(main.getBooleanExtra("gps_manu", false));
        assertFalse(main.getBooleanExtra("gps_auto", true));
        // the main page it opens logs into the scanned vehicle
        Robolectric.buildActivity(ProjectMainPage.class, main).setup();
        waitUntil(() -> ("V" + n).equals(Vehicles.LOGINS.get(me[0] + "#" + project.id)));

        // a wrong hash: the not-valid dialog, and the scan is counted as invalid
        dialog = scan(page, vehicleCode("V" + n, project.id, "other salt"), "QR_CODE", dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.scan_message_not_valid_bus)));
        ok(dialog);
        waitUntil(() -> Integer.valueOf(1).equals(Projects.INVALID_SCANS.get(me[0])));
    }

    @Test
    public void unknownCodeBadSessionAndMalformedScansFail() {
        String[] me = user("failing");
        EnterProjectCode page = open(me[0], me[1]);
        Dialog dialog = enterCode(page, "unknown-" + n, null);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.error_message_failed_http)));
        ok(dialog);

        // Two fields and no hash is not a vehicle code at all, yet it still counts as one invalid
        // scan.
        dialog = scan(page, "Vehicle-ID: 1;Vehiclecode: 2", "QR_CODE", dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.scan_message_not_valid_code)));
        ok(dialog);
        waitUntil(() -> Integer.valueOf(1).equals(Projects.INVALID_SCANS.get(me[0])));
        // A correctly hashed code is refused too when the scanner reports EAN_13 instead of
        // QR_CODE.
        dialog = scan(page, vehicleCode("V" + n, "1", ProjectMainPage.FM_SALT), "EAN_13", dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.scan_message_not_valid_code)));

        // A fresh page with a session the server doesn't know. dialog is passed so that the older
        // message isn't taken again.
        open(me[0], "not-a-session");
        dialog = nextDialog(dialog);
        assertTrue(text(dialog.getWindow().getDecorView()).contains(page.getString(R.string.error_message_failed_http)));
    }

    @Test
    public void rotationKeepsTheUserAndSession() {
        String[] me = user("rotating");
        Project project = Projects.newProject("0", "continuous", "Ferry " + n, "117", "true;false,30");
        project.members.add(me[0]);
        Intent list = new Intent(RuntimeEnvironment.getApplication(), EnterProjectCode.class).putExtra("uid", me[0]).putExtra("sid", me[1]);
        // recreate() destroys and rebuilds the activity as a rotation does; the list must still
        // load for this uid and sid afterwards.
        EnterProjectCode page = Robolectric.buildActivity(EnterProjectCode.class, list).setup().recreate().get();
        TableLayout table = (TableLayout) page.findViewById(R.id.tableLayoutEnterProjectCodeMyProjectsList);
        waitUntil(() -> names(table).equals(Arrays.asList(project.name)));

        Intent manager = new Intent(RuntimeEnvironment.getApplication(), EventManagerStartPage.class).putExtra("uid", me[0]).putExtra("sid", me[1]);
        EventManagerStartPage created = Robolectric.buildActivity(EventManagerStartPage.class, manager).setup().recreate().get();
        ((EditText) created.findViewById(R.id.editTextEventManagerStartPageCreateNewProject)).setText("Autumn Fest " + n);
        created.findViewById(R.id.buttonEventManagerStartPageCreateNewProject).performClick();
        // The latest dialog before the click is passed as previous, so only the reply to the
        // create request qualifies.
        assertTrue(text(nextDialog(ShadowDialog.getLatestDialog()).getWindow().getDecorView()).contains("true"));
        assertEquals(me[0], byName("Autumn Fest " + n).owner);
    }

    @Test
    public void failingRequestsShowTheirError() {
        String[] me = user("offline");
        Project project = Projects.newProject("0", "continuous", "Tram " + n, "117", "true;false,30");
        project.members.add(me[0]);
        EnterProjectCode page = open(me[0], me[1]);
        TableLayout table = (TableLayout) page.findViewById(R.id.tableLayoutEnterProjectCodeMyProjectsList);
        waitUntil(() -> names(table).size() == 1);

        // Each step runs while one php file fails and hands on its dialog, so the next step waits
        // for a newer one.
        Dialog list = failing("projekt_liste_for_user.php", () -> {
            page.findViewById(R.id.imageButtonEnterProjectCodeListHeaderUpdate).performClick();
            return nextDialog(null);
        });
        Dialog register = failing("add_user_to_project_code.php", () -> enterCode(page, project.code, list));
        Dialog leave = failing("remove_user_from_project.php", () -> {
            ((TableRow) table.getChildAt(1)).getChildAt(0).performClick();
            return nextDialog(register);
        });
        failing("projekt_laden.php", () -> {
            ((TableRow) table.getChildAt(1)).getChildAt(3).performClick();
            return nextDialog(leave);
        });
        // The failed leave kept the membership, and the failed load started no activity.
        assertTrue(project.members.contains(me[0]));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /** failing() --> runs the step while the php file fails: the dialog it brings shows the error. */
    private static Dialog failing(String file, Supplier<Dialog> step) {
        // One-slot array, because the lambda can't assign a local; the step's dialog is stored
        // here.
        Dialog[] shown = new Dialog[1];
        withoutRoute(file, () -> shown[0] = step.get());
        assertTrue(text(shown[0].getWindow().getDecorView()).contains(RuntimeEnvironment.getApplication().getString(R.string.error_message_default, "")));
        ok(shown[0]);
        return shown[0];
    }

    /**
     * Creates a new, activated stub user and opens a session. Index 0 holds the uid and index 1
     * the session id that pages read as "sid".
     */
    private String[] user(String name) {
        StubServer.User user = StubServer.newUser(name + n, name + n + "@mail.example");
        user.activated = true;
        return new String[]{user.uid, StubServer.newSession(user)};
    }

    private static Project byName(String name) {
        // findFirst().get() throws NoSuchElementException when no project has the name, which
        // fails the test.
        return Projects.PROJECTS.values().stream().filter(p -> name.equals(p.name)).findFirst().get();
    }

    private static EnterProjectCode open(String uid, String sid) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), EnterProjectCode.class).putExtra("uid", uid).putExtra("sid", sid);
        return Robolectric.buildActivity(EnterProjectCode.class, start).setup().get();
    }

    /** vehicleCode() --> a vehicle's QR text, hashed as VerifyData checks it. */
    private static String vehicleCode(String vid, String pid, String salt) {
        // The hash input runs: vehicle id, seats "8", the salt twice, the name with umlauts
        // replaced, project id, salt, the code, salt. A field changed in the text must be changed
        // here too.
        StringEditor editor = new StringEditor();
        String hash = StringEditor.md5(vid + "8" + salt + salt + editor.getWithoutUmlaut("Flughafen Süd") + pid + salt
                + editor.getWithoutUmlaut("BUS-7") + salt);
        // Six fields separated by ";". The name keeps its umlaut in the text, while the hash uses
        // the replaced form.
        return "Vehicle-ID: " + vid + ";Vehiclecode: BUS-7;Name: Flughafen Süd;Seats: 8;Project-ID: " + pid + ";hash: " + hash;
    }

    /** scan() --> plays zxing's scanner app: answers the IntentIntegrator's request with the code. */
    private static Dialog scan(EnterProjectCode page, String contents, String format, Dialog previous) {
        page.findViewById(R.id.buttonEnterProjectCodeQRscan).performClick();
        Intent scanner = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(page).getNextStartedActivity().getAction());
        // Answers as the scanner app would, with RESULT_OK and the SCAN_RESULT and
        // SCAN_RESULT_FORMAT extras that zxing's IntentIntegrator reads.
        shadowOf(page).receiveResult(scanner, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
        return nextDialog(previous);
    }

    private static Dialog enterCode(EnterProjectCode page, String code, Dialog previous) {
        ((EditText) page.findViewById(R.id.editTextEnterProjectCodeTitleEnter)).setText(code);
        page.findViewById(R.id.buttonEnterProjectCodeTitleEnter).performClick();
        return nextDialog(previous);
    }

    private static void sortByName(EnterProjectCode page, int order) {
        // The sort dialog is searched by its visible text: first the order, then the name column,
        // then it is confirmed. If a label is absent, find returns null and the click throws.
        page.findViewById(R.id.imageButtonEnterProjectCodeListHeaderSortList).performClick();
        View sort = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        find(sort, page.getString(order)).performClick();
        find(sort, page.getString(R.string.header_project_list_element_name)).performClick();
        ok(ShadowDialog.getLatestDialog());
    }

    private static List<String> names(TableLayout table) {
        List<String> names = new ArrayList<>();
        // Starts at 1, skipping the table's first row; column 1 of each row holds the project
        // name.
        for (int row = 1; row < table.getChildCount(); row++) {
            names.add(((TextView) ((TableRow) table.getChildAt(row)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    private static Dialog nextDialog(Dialog previous) {
        // A dialog counts as next only if it is showing, differs by identity from previous and has
        // some text, so an earlier or dismissed dialog is not taken.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing() && !(text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).isEmpty()));
        return ShadowDialog.getLatestDialog();
    }

    private static Intent nextStarted(Activity page) {
        // peek leaves the intent queued while waiting; get then removes it, so the next call sees
        // the following start.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending work lets the click's effects, such as a list reload,
        // land before the next check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Depth-first search: the view itself is checked before its children, and the first match
        // wins. contentEquals compares the whole text, so a partial label doesn't match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
