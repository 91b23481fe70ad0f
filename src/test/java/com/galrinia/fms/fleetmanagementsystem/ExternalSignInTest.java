/*
 * Exercises StartingPage's external sign-ins: anonymous, Google, Facebook, and a Firebase user
 * already signed in when the page starts. Each must end on ChooseUserOrManager with a live server
 * session. A sign-in button starts an activity for result, and answer() returns an account intent
 * to it. The page then registers the user on the stub server when new, and logs in. chooser()
 * follows that tail: it clicks OK on the registration dialog when one is expected, then reads the
 * intent for ChooseUserOrManager and checks that its sid maps to its uid. Failure cases run one
 * step inside withoutRoute for a single server script and wait for that step's message.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.firebase.ui.auth.AuthUI;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChooseUserOrManager;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ExternalUsers;
import stubserver.StubServer;

/** Anonymous, Google and Facebook sign-in and the onStart path: sign-in through the stand-ins, then the server's external users. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSignInTest extends AppTestSupport {
    /**
     * The nanoTime id keeps provider ids and addresses unique across tests, because StubServer and
     * ExternalUsers keep their maps in static fields.
     */
    private final String id = String.valueOf(System.nanoTime());
    /**
     * Set by start() and read by chooser() and answer(), so start() must run before either of
     * them.
     */
    private StartingPage page;

    @Before
    public void signedOut() {
        AuthUI.getInstance().signOut(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_FINE_LOCATION); // no permission request from onCreate
    }

    private StartingPage start() {
        return page = Robolectric.buildActivity(StartingPage.class).setup().get();
    }

    /**
     * Returns the positive button only while the newest alert is a showing ProgressDialog with the
     * registration message, and null otherwise, so waitUntil can poll it. The caller invokes it
     * twice: once to wait and once to click.
     */
    private static Button registeredOk() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog && dialog.isShowing() && "You have been registered successfully."
                .equals(String.valueOf(shadowOf((ProgressDialog) dialog).getMessage())) ? dialog.getButton(DialogInterface.BUTTON_POSITIVE) : null;
    }

    /** The path after the sign-in: OK on the registered dialog when new, then ChooseUserOrManager opens. */
    private Intent chooser(boolean registers) {
        // Only a first-time account gets the registration dialog. An account the server already
        // knows goes straight to the chooser, hence chooser(false) in the onStart test.
        if (registers) {
            waitUntil(() -> registeredOk() != null);
            registeredOk().performClick();
        }
        // peekNextStartedActivity waits without consuming, so the get on the next line still finds
        // the same intent.
        waitUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ChooseUserOrManager.class.getName(), next.getComponent().getClassName());
        // The sid handed on must be a StubServer session whose owner is the uid handed on.
        assertEquals(next.getStringExtra("uid"), StubServer.SESSIONS.get(next.getStringExtra("sid")));
        return next;
    }

    /** The host answers the sign-in screen that the button started, with this account. */
    private ShadowActivity.IntentForResult answer(int button, int result, Intent account) {
        page.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
        // The click records an intent in both the for-result list and the plain started list. The
        // plain one is drained here, so chooser() later sees only the intent for
        // ChooseUserOrManager.
        shadowOf(page).getNextStartedActivity();
        // receiveResult delivers the account intent to the page's result handling, as if the
        // sign-in screen had returned it.
        shadowOf(page).receiveResult(asked.intent, result, account);
        return asked;
    }

    @Test
    public void anonymousSignInRegistersAndLogsIn() {
        start().findViewById(R.id.imageButtonStartingPageTravellerLoginAnonymous).performClick();
        Intent next = chooser(true);
        assertTrue(next.getBooleanExtra("anon", false));
        // ExternalUsers.FUIDS maps the server uid to the Firebase uid, which ties the new server
        // user to the anonymous Firebase account.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), ExternalUsers.FUIDS.get(next.getStringExtra("uid")));
        assertTrue(StubServer.USERS.get(next.getStringExtra("uid")).anonymous);
    }

    @Test
    public void googleSignInRegistersTheNewEmailThenLogsIn() {
        start();
        ShadowActivity.IntentForResult asked = answer(R.id.buttonStartingPageTravellerSignInGoogle, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("email", "g" + id + "+fleet@mail.example").putExtra("displayName", "Gina"));
        // Pins the request code that the Google button starts its sign-in screen with.
        assertEquals(700, asked.requestCode);
        Intent next = chooser(true);
        assertEquals("Gina", next.getStringExtra("uname"));
        // A default of true means the extra must be present and false for a Google account.
        assertFalse(next.getBooleanExtra("anon", true));
        assertEquals("g" + id + "+fleet@mail.example", StubServer.USERS.get(next.getStringExtra("uid")).email);
    }

    @Test
    public void facebookSignInGoesTheSamePath() {
        start();
        answer(R.id.buttonStartingPageTravellerSignInFacebook, Activity.RESULT_OK,
                new Intent().putExtra("id", id).putExtra("email", "f" + id + "@mail.example").putExtra("name", "Fred"));
        Intent next = chooser(true);
        assertEquals("Fred", next.getStringExtra("uname"));
    }

    @Test
    public void userStillSignedInAtStartLogsInFromOnStart() {
        StubServer.User known = StubServer.newUser("Olga", "o" + id + "@mail.example");
        known.activated = true;
        // Mapping the Firebase provider id to the known, activated user lets this sign-in find an
        // existing account, so chooser(false) expects no registration dialog.
        ExternalUsers.FUIDS.put(known.uid, "google.com:" + id);
        // Signing in before start() means the page finds a current user on start and logs in
        // without any button being pressed.
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                AuthCredential.makeToken("google.com", id, known.email, "Olga"), null));
        start();
        Intent next = chooser(false);
        assertEquals(known.uid, next.getStringExtra("uid"));
        assertEquals("Olga", next.getStringExtra("uname"));
    }

    @Test
    public void failedSignInRequestsSayWhy() {
        // Each block makes one server script unavailable and waits for that step's message. The
        // anonymous check shows a dialog, the email check shows a toast, and the login from
        // onStart shows a dialog.
        withoutRoute("userExistenz_ueberpruefen_und_anlegen_external_anonym.php", () -> {
            start().findViewById(R.id.imageButtonStartingPageTravellerLoginAnonymous).performClick();
            waitUntil(() -> dialogShows("There was an Error: "));
        });
        withoutRoute("check_only_email_exists.php", () -> {
            start();
            answer(R.id.buttonStartingPageTravellerSignInGoogle, Activity.RESULT_OK,
                    new Intent().putExtra("id", id).putExtra("email", "c" + id + "@mail.example").putExtra("displayName", "Cleo"));
            waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Output : "));
        });
        // The login failure needs a known Google user who is already signed in, so that starting
        // the page goes straight to the login script.
        StubServer.User known = StubServer.newUser("Lena", "l" + id + "@mail.example");
        ExternalUsers.FUIDS.put(known.uid, "google.com:l" + id);
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(
                AuthCredential.makeToken("google.com", "l" + id, known.email, "Lena"), null));
        withoutRoute("login_user_external.php", () -> {
            start();
            waitUntil(() -> dialogShows("Login failed!"));
        });
    }

    @Test
    public void cancelledGoogleSignInLeavesTheUserSignedOut() {
        start();
        answer(R.id.buttonStartingPageTravellerSignInGoogle, Activity.RESULT_CANCELED, null);
        // Idling the main looper lets any work posted by the cancelled result run before the
        // checks.
        shadowOf(page.getMainLooper()).idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // No follow-up activity is expected; answer() already drained the intents of the sign-in
        // screen.
        assertNull(shadowOf(page).getNextStartedActivity());
    }
}
