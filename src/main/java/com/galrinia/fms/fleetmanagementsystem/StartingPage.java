/*
 * Hosts the launch screen, which offers several ways to sign in and hands each outcome to the next
 * step. Google, Facebook and anonymous sign-in each end in a Firebase Auth call. Each success, and
 * any user already signed in when onStart runs, goes to updateUI. updateUI fills a map of profile
 * fields and starts getTokenIdAsyncTask, which adds the user's ID token to the map and passes it
 * to SignInWithFirebaseScienceApps. The app's own account screens are started for a result, and
 * onActivityResult routes the login and register replies onward. onCreate must run first, because
 * it binds the views and builds the Google client and Facebook callback manager that the handlers
 * use.
 */
package com.galrinia.fms.fleetmanagementsystem;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrinia.fms.fleetmanagementsystem.project_main_page.DeviceInformation;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChangeEmail;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChangePassword;
import com.galrinia.fms.fleetmanagementsystem.user_management.ChooseUserOrManager;
import com.galrinia.fms.fleetmanagementsystem.user_management.ForgotPassword;
import com.galrinia.fms.fleetmanagementsystem.user_management.LoginPage;
import com.galrinia.fms.fleetmanagementsystem.user_management.RegisterPage;
import com.galrinia.fms.fleetmanagementsystem.user_management.ResendActivationKey;
import com.galrinia.fms.fleetmanagementsystem.user_management.SignInWithFirebaseScienceApps;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartingPage extends AppCompatActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from each other, and from codes the Facebook SDK uses, because every result
     * also goes through mCallbackManager before these codes are compared.
     */
    private static final int RC_SIGN_IN = 700; //google sign in
    private static final int LOGIN_ACTIVITY_CODE = 100;
    private static final int REGISTER_ACTIVITY_CODE = 200;
    private static final int FORGOT_ACTIVITY_CODE = 300;
    private static final int CHANGE_PASSWORD_ACTIVITY_CODE = 400;
    private static final int CHANGE_EMAIL_ACTIVITY_CODE = 500;
    private static final int RESEND_ACTIVATION_KEY_ACTIVITY_CODE = 600;
    /**
     * Replaced by a new instance on each tap of the test button.
     */
    private SendPosTest spt;
    List<AuthUI.IdpConfig> providers = Arrays.asList(
            new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build(),
            new AuthUI.IdpConfig.Builder(AuthUI.PHONE_VERIFICATION_PROVIDER).build(),
            new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build(),
            new AuthUI.IdpConfig.Builder(AuthUI.FACEBOOK_PROVIDER).build(),
            new AuthUI.IdpConfig.Builder(AuthUI.TWITTER_PROVIDER).build());
    SignInButton _signInButton_google; //google sign in
    LoginButton loginButton_facebook; //facebook sign in
    /**
     * The last user passed to updateUI, including null. getTokenIdAsyncTask compares its own user
     * against this field to tell whether its token is still wanted.
     */
    FirebaseUser _user_account_firebase; //google sign in
    /**
     * Profile fields keyed "email", "username", "userid", "phone", "providerid", "image",
     * "metadata" and, once the token task finishes, "tokenid". Email, username and phone are
     * stored as returned and can be null. A call to updateUI(null) leaves the previous map in
     * place.
     */
    Map<String, String> _list_user_information_google; //google sign in
    Button _btn_login_trav, _btn_regst_trav, _btn_testsend;
    LinearLayout _linlay_main;
    TextView _tv_forg_trav, _tv_resend_act, _tv_change_pass, _tv_change_email;
    ImageButton loginButton_anonymous; //No sign in
    GoogleSignInAccount user_account; //google sign in
    GoogleSignInClient mGoogleSignInClient; //google sign in
    CallbackManager mCallbackManager; //facebook sign in
    private Context _context;
    private FirebaseAuth mAuth; //firebase authentification
    private DeviceInformation deviceInformation;
    /**
     * Request code for the single batch request made by getPermissionMultiple;
     * onRequestPermissionsResult receives it back.
     */
    public static final int PERMISSIONS_MULTIPLE_REQUEST = 160;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: setContentView must come before InitializeAll's findViewById calls.
        // InitializeAll must come before SetListeners and SetExternalLoginButtons, which
        // dereference the view fields. SetExternalLoginButtons creates mCallbackManager, which
        // onActivityResult uses.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting_page);
        _context = this;
        InitializeAll();
        SetListeners();
        SetExternalLoginButtons();
        getPermissionMultiple();

        Intent intent = getIntent();
        intent.getAction();
        intent.getData();

    }

    /**
     * InitializeAll() --> Initialize all at first.
     */
    private void InitializeAll() {

        /**
         * FIREBASE authetification initialize
         */
        mAuth = FirebaseAuth.getInstance();

        /**
         * Google-Authentification
         */
        //SET BUTTON FOR GOOGLE-SIGN-IN
        _signInButton_google = (SignInButton) findViewById(R.id.buttonStartingPageTravellerSignInGoogle);
        // A wide button with the dark colour scheme.
        _signInButton_google.setSize(SignInButton.SIZE_WIDE);
        _signInButton_google.setColorScheme(SignInButton.COLOR_DARK);

        /**
         * Facebook Authentification
         */
        // SET BUTTON FOR FACEBOOK-LOGIN
        loginButton_facebook = (LoginButton) findViewById(R.id.buttonStartingPageTravellerSignInFacebook);
        // SetExternalLoginButtons later sets the read permissions again with "public_profile"
        // added, so that later list is the one in effect when the button is pressed.
        loginButton_facebook.setReadPermissions("email");
        loginButton_facebook.setTextSize(16);
        /**
         * End Facebook Authentification
         */

        // TEST
        _btn_testsend =(Button) findViewById(R.id.buttonStartingPageTestSend);

        // ANONYMOUS
        loginButton_anonymous = (ImageButton) findViewById(R.id.imageButtonStartingPageTravellerLoginAnonymous);

        // Each id must exist in activity_starting_page. Otherwise findViewById returns null and
        // SetListeners throws a NullPointerException when it attaches a listener.
        _linlay_main = (LinearLayout) findViewById(R.id.linearLayoutStartingPageMain);
        _btn_login_trav = (Button) findViewById(R.id.buttonStartingPageTravellerLogin);
        _btn_regst_trav = (Button) findViewById(R.id.buttonStartingPageTravellerRegister);
        _tv_forg_trav = (TextView) findViewById(R.id.textViewStartingPageTravellerForgotPassword);
        _tv_resend_act = (TextView) findViewById(R.id.textViewStartingPageTravellerResendActivation);
        _tv_change_pass = (TextView) findViewById(R.id.textViewStartingPageTravellerChangePassword);
        _tv_change_email = (TextView) findViewById(R.id.textViewStartingPageTravellerChangeEmail);
    }

    /**
     * SetListeners() --> Set all listeners
     */
    private void SetListeners() {
        // Each listener only delegates to a private method, so the sign-in and navigation logic
        // lives in those methods.
        _btn_testsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPageSendPosForTest();
            }
        });
        // Opens the Google account picker. Its result comes back through onActivityResult under
        // RC_SIGN_IN.
        _signInButton_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInWithGoogle();
            }
        });

        // Anonymous sign-in goes straight to Firebase, with no extra screen.
        loginButton_anonymous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signInAnonymously();
            }
        });

        // The login and register screens are started for a result; onActivityResult acts on their
        // RESULT_OK replies.
        _btn_login_trav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartLoginPage();
            }
        });
        _btn_regst_trav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartRegisterPage();
            }
        });
        _tv_forg_trav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartForgotPage();
            }
        });
        _tv_change_pass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartChangePasswordPage();
            }
        });
        _tv_change_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartChangeEmailPage();
            }
        });
        _tv_resend_act.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartResendActPage();
            }
        });
    }

    /**
     * ShowPageSendPosForTest() --> Start a Page to send geo positions.
     */
    private void ShowPageSendPosForTest() {
        // A fresh SendPosTest is built with this activity as its context on every tap.
        spt = new SendPosTest(_context);
        spt.startSendPosTest();
    }

    /**
     * SetExternalLoginButtons() --> Set external login buttons for Google and Facebook.
     */
    private void SetExternalLoginButtons() {
        /**
         * Google Authentification
         */
        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build();
        // The options request an ID token for the configured web client id. firebaseAuthWithGoogle
        // needs it because it builds the Firebase credential from acct.getIdToken(). The options
        // also request the email address.
        mGoogleSignInClient = GoogleSignIn.getClient(_context, gso);
        /**
         * Facebook Authentification
         */
        // Callbackmanager --> Facebook call back
        mCallbackManager = CallbackManager.Factory.create();
        // Set the read permissions
        loginButton_facebook.setReadPermissions("email", "public_profile");
        // Register Callback
        loginButton_facebook.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            // Facebook reports the login outcome here after onActivityResult has forwarded the
            // result to mCallbackManager.
            @Override
            public void onSuccess(LoginResult loginResult) {
                android.util.Log.d("FacebookLogin", "facebook:onSuccess:" + loginResult);
                // A Facebook login alone does not give a Firebase session; the access token must
                // still be exchanged for a Firebase credential.
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                // Cancelling only logs; no UI changes and updateUI is not called.
                android.util.Log.d("FacebookLogin", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                // An error is only logged here. Firebase-side failures are reported to the user in
                // handleFacebookAccessToken instead.
                android.util.Log.d("FacebookLogin", "facebook:onError", error);
            }
        });


    }

    /**
     * Turns the Facebook access token into a Firebase credential and signs in with it. The
     * listener is bound to this activity, so the Tasks API removes it when the activity stops.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        android.util.Log.d("FacebookLogin", "handleFacebookAccessToken:" + token);
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    android.util.Log.d("FacebookLogin", "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    updateUI(user);
                } else {
                    // If sign in fails, display a message to the user.
                    android.util.Log.w("FacebookLogin", "signInWithCredential:failure", task.getException());
                    // On failure a dialog that cannot be cancelled shows the exception text.
                    // updateUI(null) then clears _user_account_firebase, and SignOutAccount ends
                    // the provider session so the Facebook login does not remain after Firebase
                    // rejected it.
                    new AlertDialog.Builder(_context)
                            .setTitle("Error")
                            .setMessage("Authentication failed.\n\n" + task.getException())
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                    updateUI(null);
                    // Sign-out starts while the error dialog is still on screen; nothing waits for
                    // either.
                    SignOutAccount();
                }
            }
        });
    }

    /**
     * SignOutAccount() --> Sign out account at all.
     */
    private void SignOutAccount() {
        // AuthUI signs out of Firebase and the linked providers. The completion result is not
        // inspected.
        AuthUI
                .getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    /**
     * Creates an anonymous Firebase user. Such a user has no email, so the token task later calls
     * CheckTokenAndSignIn with the missing-email flag set to true.
     */
    private void firebaseAuthAnonymously() {
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            android.util.Log.d("AnonymSiginFireb", "signInAnonymously:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            android.util.Log.w("AnonymSiginFireb", "signInAnonymously:failure", task.getException());
                            // Anonymous failure is shown as a long Toast rather than the dialog
                            // used for Facebook.
                            Toast.makeText(_context, "Authentication failed.",
                                    Toast.LENGTH_LONG).show();
                            updateUI(null);
                        }
                    }
                });
    }

    /**
     * Called from onActivityResult with the account picked in the Google flow. The credential uses
     * only the ID token; the access-token argument is null.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        android.util.Log.d("GoogleFirebaseSignIn", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    android.util.Log.d("GoogleFirebaseSignIn", "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    updateUI(user);
                } else {
                    // If sign in fails, display a message to the user.
                    android.util.Log.w("GoogleFirebaseSignIn", "signInWithCredential:failure", task.getException());
                    // The Snackbar is anchored on the main layout.
                    Snackbar.make(findViewById(R.id.linearLayoutStartingPageMain), "Authentication Failed.", Snackbar.LENGTH_LONG).show();
                    updateUI(null);
                }
            }
        });
    }

    /**
     * Runs from the token task's onPostExecute, after "tokenid" has been put into the shared map.
     * The new instance is not stored here.
     */
    private void CheckTokenAndSignIn(boolean _missing_email) {
        new SignInWithFirebaseScienceApps(_context, _list_user_information_google,_missing_email);
    }

    /**
     * Get multiple permissions by asking
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPermissionMultiple() {
        try {
            // Below API 23 there are no runtime permissions; install-time grants apply, so the
            // block is skipped. Any exception is only printed, and no message is shown.
            if (DeviceInformation.getAPIlevel() >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // All five permissions are requested even if only one is missing. The system
                    // grants those already held without prompting and answers in
                    // onRequestPermissionsResult.
                    requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    android.Manifest.permission.CAMERA,
                                    android.Manifest.permission.INTERNET,
                                    android.Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_MULTIPLE_REQUEST);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * signInWithGoogle() Sign in with your google Account
     */
    private void signInWithGoogle() {
        // The picker intent comes from the client built in SetExternalLoginButtons, so this must
        // not run before onCreate.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * signInAnonymously() Sign in anonymously
     */
    private void signInAnonymously() {
        // Exists so the click handler calls one named entry point.
        firebaseAuthAnonymously();
    }

    /**
     * getPermission() --> Ask for permission
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPermission(String _permission, int _requestcode) {
        // Asks for one permission under the caller's request code, only on API 23 and above and
        // only if it is not yet granted. Failures appear as a Toast with the exception message and
        // are logged.
        try {
            if (DeviceInformation.getAPIlevel() >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(_permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{_permission}, _requestcode);
                    Log.e("AskPermissions", "OK in AskPermissions --> getPermission: Permission asking for " + _permission);
                }
            }
        } catch (Exception e) {
            Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("AskPermissions", "Error in AskPermissions --> getPermission for " + _permission + ": " + e.getMessage());
        }
    }

    /**
     * onRequestPermissionsResult() --> Asking for permission response method --> ComeBack
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // permissions and grantResults are parallel arrays, so index_permission pairs each name
        // with its own result. Both arrays are empty when the request is interrupted, and the loop
        // then runs zero times.
        Log.e("onRequestPermission", "Wurde ausgelöst!");
        int index_permission = 0;
        for (String permission : permissions) {
            int grantResult = grantResults[index_permission];
            index_permission++;
        }
    }

    private void StartLoginPage() {
        // Each screen has its own request code, so the reply can be told apart in
        // onActivityResult.
        startActivityForResult(new Intent(this, LoginPage.class), LOGIN_ACTIVITY_CODE);

    }

    private void StartRegisterPage() {
        // A RESULT_OK reply from registration opens LoginPage next.
        startActivityForResult(new Intent(this, RegisterPage.class), REGISTER_ACTIVITY_CODE);
    }

    private void StartForgotPage() {
        // The remaining account screens are started for a result, but onActivityResult has no
        // branch for their codes.
        startActivityForResult(new Intent(this, ForgotPassword.class), FORGOT_ACTIVITY_CODE);
    }

    private void StartChangePasswordPage() {
        startActivityForResult(new Intent(this, ChangePassword.class), CHANGE_PASSWORD_ACTIVITY_CODE);
    }

    private void StartChangeEmailPage() {
        startActivityForResult(new Intent(this, ChangeEmail.class), CHANGE_EMAIL_ACTIVITY_CODE);
    }

    private void StartResendActPage() {
        startActivityForResult(new Intent(this, ResendActivationKey.class), RESEND_ACTIVATION_KEY_ACTIVITY_CODE);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        updateUI(currentUser);
    }

    /**
     * A null user only clears _user_account_firebase. Any token task still running for the earlier
     * user then finds a mismatch and drops its result.
     */
    private void updateUI(FirebaseUser user) {
        _user_account_firebase = user;
        if (user != null) {
                    // A new map is built on each call. The token task started at the end of this
                    // block writes "tokenid" into this field's map when its onPostExecute runs,
                    // unless a later call has replaced the user meanwhile.
                    _list_user_information_google = new HashMap<String, String>();
                    // email
                    _list_user_information_google.put("email", user.getEmail());
                    // username
                    _list_user_information_google.put("username", user.getDisplayName());
                    // userid
                    _list_user_information_google.put("userid", user.getUid());
                    // phone
                    _list_user_information_google.put("phone", user.getPhoneNumber());
                    // providerid
                    _list_user_information_google.put("providerid", user.getProviderId());
                    // IMAGEURL
                    if (user.getPhotoUrl() != null) {
                        // The image and metadata entries fall back to "" when absent, so unlike
                        // email, username and phone they are never null.
                        _list_user_information_google.put("image", user.getPhotoUrl().toString());
                    } else {
                        _list_user_information_google.put("image", "");
                    }
                    // metadata
                    if (user.getMetadata() != null) {
                        _list_user_information_google.put("metadata", user.getMetadata().toString());
                    } else {
                        _list_user_information_google.put("metadata", "");
                    }
                    // tokenid
                    new getTokenIdAsyncTask(user, getIntent()).execute("");

        }
    }

    /**
     * AuthUI deletes the signed-in Firebase account. The completion result is not inspected.
     */
    private void DeleteAccountCompletely() {
        AuthUI.getInstance()
                .delete(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the Facebook callback manager first, because the Facebook
        // LoginButton's reply arrives here like any other. The manager handles only results that
        // belong to Facebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        //GET FROM GOOGLE-----------------------------------------------------------------
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when the user backs out or Google sign-in fails. That
            // case is only logged: no UI change, and updateUI is not called.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Google Sign In failed
                android.util.Log.w("FirebaseGoogleSignIn", "Google sign in failed", e);
            }
        }

        // A missing string extra reads as null and a missing "anon" as false. The values are
        // forwarded under the same keys except username, which becomes "uname". For example, uid
        // "u1", sid "s9", username "kim" go on as uid "u1", sid "s9", uname "kim", anon false.
        if (requestCode == LOGIN_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
            String Res_uid_short = data.getStringExtra("uid");
            String Res_sid_short = data.getStringExtra("sid");
            String Res_username = data.getStringExtra("username");
            Boolean Res_anon = data.getBooleanExtra("anon",false);


            Intent intent_choose = new Intent(_context, ChooseUserOrManager.class);
            intent_choose.putExtra("sid", Res_sid_short);
            intent_choose.putExtra("uid", Res_uid_short);
            intent_choose.putExtra("uname", Res_username);
            intent_choose.putExtra("anon", Res_anon);
            // StartingPage is not finished, so it stays on the back stack beneath
            // ChooseUserOrManager.
            _context.startActivity(intent_choose);



        }

        if (requestCode == REGISTER_ACTIVITY_CODE && resultCode == Activity.RESULT_OK) {
                // LoginPage is started with plain startActivity here. A login finished from that
                // instance returns no result to this activity, so the ChooseUserOrManager branch
                // above does not run for it.
                Intent intent_login = new Intent(_context, LoginPage.class);
                _context.startActivity(intent_login);
        }
    }

    /**
     * An inner class, so it reads and writes the outer fields _user_account_firebase and
     * _list_user_information_google. It touches them only in onPostExecute, on the UI thread.
     */
    public class getTokenIdAsyncTask extends AsyncTask<String, Integer, String> {

        private String Content = "";
        private String Error = null;
        /**
         * Built when the task is constructed, using _context, so a task can only be created after
         * onCreate has set _context.
         */
        private ProgressDialog preDialog = new ProgressDialog(_context);
        private FirebaseUser firebase_user;
        private Intent intent;

        public getTokenIdAsyncTask(FirebaseUser data, Intent _intent) {
            firebase_user = data;
            intent = _intent;
        }

        protected void onPreExecute() {
            super.onPreExecute();

        }

        // Call after onPreExecute method; waits until the id token task is complete
        protected String doInBackground(String... _params) {
            // Passing false lets Firebase return a cached token that is still valid instead of
            // forcing a refresh.
            Task<GetTokenResult> token = firebase_user.getIdToken(false);
            String _tokenid = "";
            // The loop's only exit is the task reporting complete. If that never happens,
            // doInBackground never returns and onPostExecute never runs.
            while (token.isComplete() == false) {
                _tokenid = "";
            }
            // getResult is read only after the loop has seen the task report complete, and only
            // when it succeeded: a failed fetch leaves the token empty. This method runs off the
            // UI thread, so the UI is not held while it waits.
            if (token.isSuccessful()) {
                // Success means the task completed without an exception, so getResult does not
                // throw here.
                _tokenid =  token.getResult().getToken();
            }
            return _tokenid;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }


        /**
         * Runs on the UI thread with the string doInBackground returned, which is "" when the
         * fetch failed.
         */
        protected void onPostExecute(String _tokenid) {
            super.onPostExecute(_tokenid);
                // The token of a user that a later updateUI call replaced is dropped.
                if (firebase_user != _user_account_firebase) return;
                // Writes into whatever map the field holds now. After the check above, that is the
                // map built for this same user.
                _list_user_information_google.put("tokenid", _tokenid);

                boolean bol_no_mail = false;
                if(_list_user_information_google.get("email") == null){
                    bol_no_mail = true;
                }
                if(!bol_no_mail) {
                    if (_list_user_information_google.get("email").equalsIgnoreCase("") == true ||
                            _list_user_information_google.get("email").equalsIgnoreCase("null") == true) {
                        bol_no_mail = true;
                    } else {
                        bol_no_mail = false;
                    }
                }

                // Check Token
                CheckTokenAndSignIn(bol_no_mail);
        }


    }

}
