/*
 * Drives the ChooseUserOrManager activity under Robolectric against StubServer. A signed-in user
 * picks the project path, the manager button shows only a notice, and logout removes the server
 * session and the Firebase user. Each test builds the activity from an intent carrying uid, sid,
 * display name and the anon flag, then clicks buttons and polls with waitUntil because logout
 * completes later. Users and sessions live in StubServer's static maps, so each test makes a fresh
 * user with a nanoTime-based address that cannot clash with other tests.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChooseUserOrManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The choice after a sign-in, and the logout at the server. */
@RunWith(RobolectricTestRunner.class)
public class ChooseUserOrManagerTest extends AppTestSupport {

    @Before
    public void signedOut() {
        // Signing out before each test keeps a Firebase user left by an earlier test from being
        // the current user. The first test's last assertion expects no current user after logout.
        AuthUI.getInstance().signOut(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start and resume, so the views exist when the test clicks them. The
     * anon extra is true here, and the first test checks that it is passed on unchanged.
     */
    private static ChooseUserOrManager open(String uid, String sid) {
        return Robolectric.buildActivity(ChooseUserOrManager.class, new Intent(RuntimeEnvironment.getApplication(),
                ChooseUserOrManager.class).putExtra("uid", uid).putExtra("sid", sid).putExtra("uname", "Ute")
                .putExtra("anon", true)).setup().get();
    }

    @Test
    public void userOpensProjectsManagerIsNotAvailableLogoutEndsTheSession() {
        StubServer.User user = StubServer.newUser("Ute", "u" + System.nanoTime() + "@mail.example");
        String sid = StubServer.newSession(user);
        // The anonymous Firebase sign-in gives logout a current user to sign out, which the final
        // null check of this test relies on.
        FirebaseAuth.getInstance().signInAnonymously();
        ChooseUserOrManager page = open(user.uid, sid);
        assertEquals("Logged in as Ute", ((TextView) page.findViewById(R.id.textViewChooseUserOrManagerLoggedInAs)).getText().toString());

        page.findViewById(R.id.buttonChooseUserOrManagerSetUser).performClick();
        // getNextStartedActivity consumes the recorded intent, so it is read right after the click
        // that started it.
        Intent projects = shadowOf(page).getNextStartedActivity();
        assertEquals(EnterProjectCode.class.getName(), projects.getComponent().getClassName());
        assertEquals(user.uid, projects.getStringExtra("uid"));
        assertEquals(sid, projects.getStringExtra("sid"));
        assertEquals("Ute", projects.getStringExtra("uname"));
        assertTrue(projects.getBooleanExtra("anon", false));

        page.findViewById(R.id.buttonChooseUserOrManagerSetManager).performClick();
        Dialog notYet = ShadowDialog.getLatestDialog();
        // The dialog's content root holds a single LinearLayout. Its first child is read as the
        // message, and its third child is clicked to close the notice, so a change to that layout
        // moves these indexes.
        LinearLayout content = (LinearLayout) ((android.view.ViewGroup) notYet.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(page.getString(R.string.string_message_project_manager_not_available_yet), ((TextView) content.getChildAt(0)).getText().toString());
        content.getChildAt(2).performClick();
        assertFalse(notYet.isShowing());

        page.findViewById(R.id.buttonChooseUserOrManagerLogout).performClick();
        // Logout answers later, and the page finishing is the sign that the server call returned
        // with success.
        waitUntil(page::isFinishing);
        assertNull(StubServer.SESSIONS.get(sid));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void logoutFailsWhenTheServerDoesNotAnswerAndAfterARecreateStillWorks() {
        StubServer.User user = StubServer.newUser("Ute", "u" + System.nanoTime() + "@mail.example");
        String sid = StubServer.newSession(user);
        // recreate() after setup() checks that the logout button still works on an activity
        // rebuilt from the same intent.
        ChooseUserOrManager page = Robolectric.buildActivity(ChooseUserOrManager.class, new Intent(RuntimeEnvironment.getApplication(),
                ChooseUserOrManager.class).putExtra("uid", user.uid).putExtra("sid", sid).putExtra("uname", "Ute")
                .putExtra("anon", true)).setup().recreate().get();
        withoutRoute("logout_user_external.php", () -> {
            page.findViewById(R.id.buttonChooseUserOrManagerLogout).performClick();
            // While the block runs, the page must show the failure dialog instead of finishing.
            waitUntil(() -> dialogShows("Logout failed!"));
        });
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After the block, the same click must reach the server, end the session and finish the
        // page.
        page.findViewById(R.id.buttonChooseUserOrManagerLogout).performClick();
        waitUntil(page::isFinishing);
        assertNull(StubServer.SESSIONS.get(sid));
    }

    @Test
    public void logoutWithAnUnknownSessionFails() {
        // Neither this uid nor this sid was ever created in StubServer, so the server has no
        // session to end.
        ChooseUserOrManager page = open("nobody", "no-session");
        page.findViewById(R.id.buttonChooseUserOrManagerLogout).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logout failed!", shadowOf(failed).getMessage().toString());
        // A failed logout leaves the page open, so the user can try again.
        assertFalse(page.isFinishing());
    }
}
