/*
 * Builds the starting page with no intent. It checks that the six sign-in and test controls exist
 * and are visible, and that the last permission request uses PERMISSIONS_MULTIPLE_REQUEST and
 * names five permissions.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartingPageTest extends AppTestSupport {

    @Test
    public void startShowsTheSignInControlsAndAsksForFivePermissionsAtOnce() {
        StartingPage page = Robolectric.buildActivity(StartingPage.class).setup().get();
        for (int id : new int[]{R.id.buttonStartingPageTravellerLogin, R.id.buttonStartingPageTravellerRegister,
                R.id.imageButtonStartingPageTravellerLoginAnonymous, R.id.buttonStartingPageTravellerSignInGoogle,
                R.id.buttonStartingPageTravellerSignInFacebook, R.id.buttonStartingPageTestSend}) {
            View control = page.findViewById(id);
            assertNotNull(control);
            assertEquals(View.VISIBLE, control.getVisibility());
        }
        // Only the last request is checked, so all five permissions must be requested in one call.
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(StartingPage.PERMISSIONS_MULTIPLE_REQUEST, request.requestCode);
        // assertArrayEquals is order-sensitive: storage read, storage write, camera, internet,
        // then fine location.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
    }
}
