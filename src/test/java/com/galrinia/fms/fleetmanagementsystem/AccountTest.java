/*
 * Drives the account screens under Robolectric against the stub server. Each test builds
 * activities, types into fields, clicks buttons and runs the main looper until the app's
 * background requests post their dialogs. The helpers open pages the way the starting page
 * launches them, create and activate users by direct HTTP calls to the stub, and read codes and
 * links from the stub's outbox. Names from unique() let the tests share the server's user table
 * without clashing. start() and open() record the starting page and the intent it launched, so a
 * test can feed a finished page's result back into it.
 */
package com.galrinia.fms.fleetmanagementsystem;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galrinia.fms.fleetmanagementsystem.user_management.ChangeEmail;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChangePassword;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChooseUserOrManager;
import com.galrinia.fms.fleetmanagementsystem.user_management.ForgotPassword;
import com.galrinia.fms.fleetmanagementsystem.user_management.LoginPage;
import com.galrinia.fms.fleetmanagementsystem.user_management.Register;
import com.galrinia.fms.fleetmanagementsystem.user_management.RegisterPage;
import com.galrinia.fms.fleetmanagementsystem.user_management.ResendActivationKey;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** Registering, logging in, the password and email pages and the device account, through the app's screens and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestSupport {

    /**
     * Static, so it keeps growing across all tests of the class and every generated name gets a
     * distinct suffix.
     */
    private static int count;
    /**
     * Set by start() and open(). receiveResult needs the same page and intent that started the
     * child activity.
     */
    private StartingPage page;
    private Intent started;

    @Test
    public void registerChecksLiveCreatesTheAccountAndOpensTheLoginPage() {
        String name = unique();
        RegisterPage register = open(R.id.buttonStartingPageTravellerRegister, RegisterPage.class);
        fillRegister(register, name, email(name), "Secret1", "Secret1");
        // The button is enabled only after the live checks of name and email come back, so the
        // test runs the looper until then.
        waitUntil(() -> register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        for (int mark : new int[]{R.id.imageViewRegisterPageUserName, R.id.imageViewRegisterPageEmailValue,
                R.id.imageViewRegisterPagePasswordOne, R.id.imageViewRegisterPagePasswordTwo}) {
            // All four field markers must show the OK drawable once every check has passed.
            assertEquals(R.drawable.btn_ok, shadowOf(((ImageView) register.findViewById(mark)).getDrawable()).getCreatedFromResId());
        }
        register.findViewById(R.id.buttonRegisterPageRegister).performClick();
        confirm("You have been registered successfully");
        // Registration leaves the account inactive and mails an activation link.
        assertFalse(user(name).activated);
        assertNotNull(mailed(email(name), "(https://\\S+activate\\.php\\?key=\\S+)"));
        assertTrue(register.isFinishing());
        // Hands RegisterPage's result back to the starting page as if the user returned, and the
        // starting page must then launch LoginPage.
        shadowOf(page).receiveResult(started, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals(LoginPage.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerStaysDisabledForTakenNamesOrEmailsAndWeakOrMismatchedPasswords() {
        // taken is an active account. Its name, then its email, each must disable the button until
        // the fresh value is typed back.
        String taken = activeUser("Secret1"), name = unique();
        RegisterPage register = Robolectric.buildActivity(RegisterPage.class).setup().get();
        fillRegister(register, name, email(name), "Secret1", "Secret1");
        waitUntil(() -> register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        set(register, R.id.editTextRegisterPageUserName, taken);
        waitUntil(() -> !register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        set(register, R.id.editTextRegisterPageUserName, name);
        waitUntil(() -> register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        set(register, R.id.editTextRegisterPageEmailValue, email(taken));
        waitUntil(() -> !register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        set(register, R.id.editTextRegisterPageEmailValue, email(name));
        waitUntil(() -> register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        // The cases are a password without a capital or digit, two different passwords, and a
        // valid matching pair. Only the last enables the button, and the check runs without
        // waiting.
        for (String[] passwords : new String[][]{{"secret", "secret"}, {"Secret1", "Secret2"}, {"Secret1", "Secret1"}}) {
            set(register, R.id.editTextRegisterPagePasswordOne, passwords[0]);
            set(register, R.id.editTextRegisterPagePasswordTwo, passwords[1]);
            assertEquals(passwords[0].equals("Secret1") && passwords[1].equals("Secret1"),
                    register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        }
    }

    @Test
    public void logInReachesChooseUserOrManagerWithTheName() {
        String name = activeUser("Secret1");
        LoginPage login = logIn(name, "Secret1");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        Intent next = shadowOf(page).getNextStartedActivity();
        // The sid handed on must map to this user's uid in the stub's session table.
        assertEquals(user(name).uid, StubServer.SESSIONS.get(next.getStringExtra("sid")));
        ChooseUserOrManager choose = Robolectric.buildActivity(ChooseUserOrManager.class, next).setup().get();
        assertEquals("Logged in as " + name,
                ((TextView) choose.findViewById(R.id.textViewChooseUserOrManagerLoggedInAs)).getText().toString());
    }

    @Test
    public void logInFailsBeforeActivationAndWithAWrongPassword() {
        String name = unique();
        createUser(name, "Secret1");
        logIn(name, "Secret1");
        // An unactivated account gets this message rather than a login.
        confirm("You are either not registered or your account has not been activated yet.");
        activate(name);
        LoginPage login = logIn(name, "Wrong1");
        confirm("Login failed!");
        // A failed login keeps the page open, so no result is sent back.
        assertFalse(login.isFinishing());
    }

    @Test
    public void resendActivationMailsALinkThatActivates() {
        String name = unique();
        createUser(name, "Secret1");
        ResendActivationKey resend = open(R.id.textViewStartingPageTravellerResendActivation, ResendActivationKey.class);
        set(resend, R.id.editTextResendActivationUsernameEmail, email(name));
        resend.findViewById(R.id.buttonResendActivationSend).performClick();
        confirm("The activation key has been sent to your email address.");
        assertTrue(resend.isFinishing());
        // Follows the newest link, the one just resent, because mailed() searches from the end of
        // the outbox.
        activate(name);
        assertTrue(user(name).activated);
    }

    @Test
    public void forgotPasswordResetsWithTheMailedCodeOnly() {
        String name = activeUser("Secret1");
        ForgotPassword forgot = open(R.id.textViewStartingPageTravellerForgotPassword, ForgotPassword.class);
        set(forgot, R.id.editTextForgotPasswordUsernameEmail, email(name));
        forgot.findViewById(R.id.buttonForgotPasswordGetcode).performClick();
        confirm("A code has been sent to your email address.");
        String code = mailed(email(name), "reset your password: (\\S+)");
        set(forgot, R.id.editTextForgotPasswordCode, "wrong" + code);
        set(forgot, R.id.editTextForgotPasswordNewPasswOne, "Newpass2");
        set(forgot, R.id.editTextForgotPasswordNewPasswTwo, "Newpass2");
        // The first attempt prefixes the real code with "wrong" and must be refused before the
        // real code is accepted.
        forgot.findViewById(R.id.buttonForgotPasswordReset).performClick();
        confirm("The password could not be changed.");
        set(forgot, R.id.editTextForgotPasswordCode, code);
        forgot.findViewById(R.id.buttonForgotPasswordReset).performClick();
        confirm("Your password has been changed.");
        assertTrue(forgot.isFinishing());
        // The page finishes only after a successful login, so this proves the new password works.
        waitUntil(logIn(name, "Newpass2")::isFinishing);
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() {
        String name = activeUser("Secret1");
        ChangePassword change = open(R.id.textViewStartingPageTravellerChangePassword, ChangePassword.class);
        set(change, R.id.editTextChangePasswordUsernameEmail, name);
        set(change, R.id.editTextChangePasswordOldPassw, "Secret1");
        set(change, R.id.editTextChangePasswordNewPasswOne, "Changed3");
        set(change, R.id.editTextChangePasswordNewPasswTwo, "Changed3");
        change.findViewById(R.id.buttonChangePasswordSend).performClick();
        confirm("Your password has been changed.");
        LoginPage login = logIn(name, "Changed3");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void changeEmailWithTheMailedCode() {
        // Prefixing "new" gives a distinct address that keeps the "+" the forms must send.
        String name = activeUser("Secret1"), newEmail = "new" + email(name);
        ChangeEmail change = open(R.id.textViewStartingPageTravellerChangeEmail, ChangeEmail.class);
        set(change, R.id.editTextChangeEmailEmail, name);
        set(change, R.id.editTextChangeEmailCurrentPassw, "Secret1");
        change.findViewById(R.id.buttonChangeEmailGetcode).performClick();
        confirm("A code has been sent to your email address.");
        set(change, R.id.editTextChangeEmailCode, mailed(email(name), "change your email address: (\\S+)"));
        set(change, R.id.editTextChangeEmailNewEmailOne, newEmail);
        set(change, R.id.editTextChangeEmailNewEmailTwo, newEmail);
        change.findViewById(R.id.buttonChangeEmailReset).performClick();
        confirm("Your email address has been changed.");
        assertEquals(newEmail, user(name).email);
    }

    @Test
    public void registerCreatesADeviceAccount() {
        String name = unique();
        // Calls Register directly with a serial and phone number, as device registration does,
        // instead of using the page.
        new Register(start(), name, email(name), "SN" + name, "0123456").CheckAndCreateUser();
        waitUntil(() -> dialogShows("You have been registered successfully"));
        assertEquals(email(name), user(name).email);
        assertEquals("0123456", user(name).phone);
    }

    @Test
    public void failedRequestsShowTheirErrors() {
        String name = activeUser("Secret1");
        // Each removed route answers 404, and each screen must show its own failure text.
        withoutRoute("resend_activation_code.php", () -> {
            ResendActivationKey resend = open(R.id.textViewStartingPageTravellerResendActivation, ResendActivationKey.class);
            set(resend, R.id.editTextResendActivationUsernameEmail, email(name));
            resend.findViewById(R.id.buttonResendActivationSend).performClick();
            confirm("The activation key could not be sent.");
        });
        withoutRoute("get_salt.php", () -> {
            logIn(name, "Secret1");
            confirm("An error occurred.");
        });
        withoutRoute("login_user.php", () -> {
            logIn(name, "Secret1");
            confirm("Login failed!");
        });
        // Each row names the route to remove and the text expected. The first two fail at the
        // get-code click, while change_email.php needs the full flow with a mailed code.
        String[][] changeSteps = {{"get_salt.php", "An error occurred."}, {"get_code_for_email_change.php", "The code could not be sent."},
                {"change_email.php", "The email address could not be changed."}};
        for (String[] step : changeSteps) {
            withoutRoute(step[0], () -> {
                ChangeEmail change = open(R.id.textViewStartingPageTravellerChangeEmail, ChangeEmail.class);
                set(change, R.id.editTextChangeEmailEmail, name);
                set(change, R.id.editTextChangeEmailCurrentPassw, "Secret1");
                change.findViewById(R.id.buttonChangeEmailGetcode).performClick();
                if (!step[0].equals("change_email.php")) {
                    confirm(step[1]);
                    return;
                }
                confirm("A code has been sent to your email address.");
                set(change, R.id.editTextChangeEmailCode, mailed(email(name), "change your email address: (\\S+)"));
                set(change, R.id.editTextChangeEmailNewEmailOne, "new" + email(name));
                set(change, R.id.editTextChangeEmailNewEmailTwo, "new" + email(name));
                change.findViewById(R.id.buttonChangeEmailReset).performClick();
                confirm(step[1]);
            });
        }
        String other = unique();
        RegisterPage register = Robolectric.buildActivity(RegisterPage.class).setup().get();
        fillRegister(register, other, email(other), "Secret1", "Secret1");
        waitUntil(() -> register.findViewById(R.id.buttonRegisterPageRegister).isEnabled());
        // The page is filled and enabled before the route is removed, so only the final create
        // call meets the 404. The page and the Register class must both report it.
        withoutRoute("userExistenz_ueberpruefen_und_anlegen.php", () -> {
            register.findViewById(R.id.buttonRegisterPageRegister).performClick();
            confirm("There was an Error: ");
            new Register(start(), other, email(other), "SN" + other, "0123456").CheckAndCreateUser();
            confirm("There was an Error: ");
        });
    }

    @Test
    public void anAnswerAfterThePageWasLeftShowsNoDialog() throws Exception {
        String name = unique();
        createUser(name, "Secret1");
        // The controller is kept so the test can drive the activity's lifecycle after the click.
        ActivityController<ResendActivationKey> resend = Robolectric.buildActivity(ResendActivationKey.class).setup();
        set(resend.get(), R.id.editTextResendActivationUsernameEmail, email(name));
        resend.get().findViewById(R.id.buttonResendActivationSend).performClick();
        resend.get().onBackPressed();
        // The page is left and destroyed while its request is still in flight.
        resend.pause().stop().destroy();
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after); // runs once the resend task has posted its answer
        after.get();
        // Runs the looper so the resend task's posted onPostExecute actually executes.
        waitUntil(() -> true);
        // Because the page was destroyed, the late answer must not open any dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pagesKeepTheirValuesWhenRecreated() {
        // Serial, phone and one account extra, as the starting page hands them to a page.
        Intent device = new Intent().putExtra("PhoneSerial", "SN-77").putExtra("PhoneNumber", "0123456")
                .putParcelableArrayListExtra("EmailAccounts", new ArrayList<>(Arrays.asList(new Account("ana@mail.example", "com.google"))));
        // recreate() destroys and rebuilds the activity with its saved state, and the values must
        // survive that.
        RegisterPage register = Robolectric.buildActivity(RegisterPage.class, device).setup().recreate().get();
        assertEquals("SN-77", text(register.findViewById(R.id.textViewRegisterPageSerialNumberValue)).trim());
        assertEquals("0123456", text(register.findViewById(R.id.textViewRegisterPagePhoneNumberValue)).trim());
        LoginPage login = Robolectric.buildActivity(LoginPage.class, device).setup().recreate().get();
        // The one account passed must be the spinner's only entry.
        assertEquals(1, ((Spinner) login.findViewById(R.id.spinnerLoginPageEmail)).getCount());
    }

    // ---- helpers


    private StartingPage start() {
        // Signs out of Firebase so each new starting page begins without a signed-in user.
        FirebaseAuth.getInstance().signOut();
        return page = Robolectric.buildActivity(StartingPage.class).setup().get();
    }

    /** open() --> clicks a view of a new starting page and builds the page it starts for a result. */
    private <T extends Activity> T open(int viewId, Class<T> type) {
        start().findViewById(viewId).performClick();
        started = shadowOf(page).getNextStartedActivity();
        // Fails at once if the click started a different screen.
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /**
     * Returns without waiting, so the caller either confirms an error dialog or waits for the page
     * to finish.
     */
    private LoginPage logIn(String name, String password) {
        LoginPage login = open(R.id.buttonStartingPageTravellerLogin, LoginPage.class);
        set(login, R.id.editTextLoginPageUsername, name);
        set(login, R.id.editTextLoginPagePassword, password);
        login.findViewById(R.id.buttonLoginPageLogin).performClick();
        return login;
    }

    private static void fillRegister(RegisterPage register, String name, String email, String one, String two) {
        set(register, R.id.editTextRegisterPageUserName, name);
        set(register, R.id.editTextRegisterPageEmailValue, email);
        set(register, R.id.editTextRegisterPagePasswordOne, one);
        set(register, R.id.editTextRegisterPagePasswordTwo, two);
    }

    private static void set(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** confirm() --> waits for the dialog with this text and clicks its OK button. */
    private static void confirm(String text) {
        waitUntil(() -> dialogShows(text));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this runs the looper once more to finish the dismissal
        // and anything it posts.
        waitUntil(() -> true);
    }

    private static String unique() {
        // The remainder gives up to six digits of time, and count keeps two names distinct even
        // when the remainder repeats. For example, acct123456x0 is followed by acct123457x1.
        return "acct" + (System.nanoTime() % 1000000) + "x" + count++;
    }

    private static String email(String name) {
        // The address is derived from the name, so tests can find a user's mail from the name
        // alone.
        return name + "+fleet@mail.example"; // a "+" that the forms must send as typed
    }

    private static StubServer.User user(String name) {
        // Reads USERS under the StubServer class lock, the same lock mailed() takes. get() fails
        // the test if no user has this name.
        synchronized (StubServer.class) {
            return StubServer.USERS.values().stream().filter(u -> name.equals(u.name)).findFirst().get();
        }
    }

    /** mailed() --> the first group of the pattern in the latest mail to this address. */
    private static String mailed(String to, String pattern) {
        synchronized (StubServer.class) {
            // Searches newest first, so a resent link or code wins over older mails.
            for (int i = StubServer.OUTBOX.size() - 1; i >= 0; i--) {
                Matcher m = Pattern.compile(pattern).matcher(StubServer.OUTBOX.get(i));
                // The header must match the full address followed by a newline, so a mail to "new"
                // plus the address is not taken for the old one.
                if (StubServer.OUTBOX.get(i).startsWith("To: " + to + "\n") && m.find()) {
                    return m.group(1);
                }
            }
        }
        // Reached only when no mail to the address holds a match.
        throw new AssertionError("no such mail to " + to);
    }

    /**
     * Sends a POST when a body is given and a GET otherwise. Any failure, including an error
     * status from getInputStream, becomes an AssertionError.
     */
    private static String http(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                connection.setDoOutput(true);
                connection.getOutputStream().write(body.getBytes(UTF_8));
            }
            return new String(connection.getInputStream().readAllBytes(), UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** createUser() --> an account registered on the server, not yet activated. */
    private static void createUser(String name, String password) {
        // The salt is the stub's md5 of the name, and the hash is sent as md5(password + salt)
        // followed by ":" and the salt. The email is URL-encoded so its "+" is not read as a
        // space, and the server must reply "true".
        String salt = StubServer.md5(name);
        assertEquals("true", http("https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/userExistenz_ueberpruefen_und_anlegen.php",
                "usrname=" + name + "&email=" + URLEncoder.encode(email(name), UTF_8) + "&passHash=" + StubServer.md5(password + salt) + ":" + salt));
    }

    /** activate() --> follows the activation link mailed to the user. */
    private static void activate(String name) {
        // The GET of the mailed link must answer with "has been activated".
        assertTrue(http(mailed(email(name), "(https://\\S+activate\\.php\\?key=\\S+)"), null).contains("has been activated"));
    }

    /**
     * Gives a fresh name whose account is created and already activated, ready for login tests.
     */
    private static String activeUser(String password) {
        String name = unique();
        createUser(name, password);
        activate(name);
        return name;
    }
}
