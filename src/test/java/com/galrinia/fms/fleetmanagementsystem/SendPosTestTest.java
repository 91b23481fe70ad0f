/*
 * Checks the starting page's test-send flow. The form dialog is filled through views found by
 * type, and one GPS fix is then simulated. The test expects a dialog showing a link, plus an item
 * in ExternalUsers.ITEMS, keyed by the entered title, that holds the fix and the message.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.ExternalUsers;

/** The test position from the starting page. */
@RunWith(RobolectricTestRunner.class)
public class SendPosTestTest extends AppTestSupport {

    /**
     * Collects views of the given type depth-first, the view itself first. texts.get(0) and get(1)
     * therefore follow the form's layout order.
     */
    private static <T extends View> List<T> find(View view, Class<T> kind, List<T> found) {
        if (kind.isInstance(view)) found.add(kind.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), kind, found);
        }
        return found;
    }

    @Test
    public void testSendPostsTheItemAfterOneFixAndShowsTheWebLink() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        StartingPage page = Robolectric.buildActivity(StartingPage.class).setup().get();
        LocationManager gps = page.getSystemService(LocationManager.class);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        page.findViewById(R.id.buttonStartingPageTestSend).performClick();

        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        View fields = shadowOf(form).getView();
        List<EditText> texts = find(fields, EditText.class, new ArrayList<>());
        // A nanoTime title makes the ITEMS key unique to this run.
        String title = "Bus " + System.nanoTime();
        texts.get(0).setText(title);
        find(fields, CheckBox.class, new ArrayList<>()).get(0).performClick();
        texts.get(1).setText("driver's flat tyre");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(11.5);
        fix.setLatitude(48.1);
        fix.setTime(System.currentTimeMillis());
        // One fix is enough; the result dialog is awaited right after it.
        shadowOf(gps).simulateLocation(fix);
        waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof TextView);
        assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString()
                .contains("https://positions.example/publicproject/"));
        ExternalUsers.Item item = ExternalUsers.ITEMS.get(title);
        assertEquals("CAR", item.type);
        // Positions are stored as longitude then latitude: 11.5 at index 0 and 48.1 at index 1.
        assertEquals(11.5, item.positions.get(0)[0], 1e-9);
        assertEquals(48.1, item.positions.get(0)[1], 1e-9);
        // The apostrophe in the message arrives escaped as \' inside the single-quoted field.
        assertTrue(item.issues.get(0).contains("'message': 'driver\\'s flat tyre'"));
    }
}
