/*
 * Registers a user account with a remote server through a chain of asynchronous HTTP POST
 * requests. The constructor stores the user's details and derives a password hash from serial and
 * phone. The chain then checks the username length and asks the server whether the name exists,
 * then checks the email and queries it, and posts the full record only when both flags are true.
 * Each task's onPostExecute runs on the UI thread, writes the shared _valid_* fields and starts
 * the next step, so the order is fixed: username, then email, then creation. A successful creation
 * ends in a dialog whose OK button builds a Login with the same details.
 */
package com.galrinia.fms.fleetmanagementsystem.user_management;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Register {
	
	////////////////// FINALS
	public final static String HTTP_URL_CHECK_AND_CREATE_USER =
			 "https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/userExistenz_ueberpruefen_und_anlegen.php";
	/**
	 * Sent as the game field of the creation request.
	 */
	public final static String GAME_NAME = "FleetManagementSystem";
	public final static String HTTP_URL_CHECK_ONLY_USER_EXISTS = 
			"https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/check_only_user_exists.php";
	public final static String HTTP_URL_CHECK_ONLY_EMAIL_EXISTS = 
			"https://fleet-server.example/FleetManagementSystem/eigene/phpfiles/usermanagement/check_only_email_exists.php";

	////////////////// VARS
	Context _context;
	/**
	 * Both password fields hold the same device-derived hash set in the constructor.
	 */
	String _str_user_name, _str_serial, _str_phone, _str_email, _str_password_one, _str_password_two;
	/**
	 * These start false, so a check that never ran counts as failed; task callbacks overwrite them
	 * as replies arrive.
	 */
	boolean _valid_username, _valid_email, _valid_password_one, _valid_password_two; 

	
	/**
	 * context must be an Activity, because RegisterInDatabase casts it when the creation request
	 * finishes.
	 */
	public Register(Context context, String str_user_name, String str_email, String str_serial, String str_phone){
		this._context = context;
		this._str_user_name = str_user_name;
		this._str_email = str_email;
		this._str_serial = str_serial;
		this._str_phone = str_phone;
		// Hashing serial, fixed text, phone and game name means the same device data always yield
		// the same 32-character hash.
		this._str_password_one = md5(str_serial + "SALT_PLACEHOLDER" + str_phone + "FleetManagementSystem");
		this._str_password_two = md5(str_serial + "SALT_PLACEHOLDER" + str_phone + "FleetManagementSystem");
		Log.w("Register", "Start Registering");
	}

	////////////// METHODS
	private void CheckStart(){
		Log.w("Register", "CheckStart");
		// Only the first step runs from here; each later step is started from the previous task's
		// callback.
		CheckUsername(_str_user_name);
	}

	public void CheckAndCreateUser(){
		////////// WE HAVE A VALID USERNAME AND EMAIL 
		
		/////// nur noch ein paar werte generieren!
		String secureHashPart = Long.toString(System.currentTimeMillis()) + "SALT_PLACEHOLDER" + _str_user_name + _str_serial + _str_phone + _str_email;
		// The current time in milliseconds makes this value differ on each call, even for
		// identical user data.
		String secureHash = md5(secureHashPart);
		
		String secureHashPassword = md5(_str_password_one + secureHash);
		
		// Two 32-character hex hashes joined by a colon give a 65-character value.
		String secPass = secureHashPassword + ":" + secureHash; // Password mit Sicherung
		
		// Uri.encode keeps characters such as & or = in user fields from splitting the form body;
		// passHash and the game constant are sent as built.
		String Data = "usrname="+Uri.encode(_str_user_name)+"&passHash="+secPass+"&email="+Uri.encode(_str_email)+"&sn="+Uri.encode(_str_serial)+"&phnr="+Uri.encode(_str_phone)+"&game="+GAME_NAME;
		
		RegisterInDatabase registerTask = new RegisterInDatabase(Data);
		// Runs on a background thread; the outcome is handled in RegisterInDatabase.onPostExecute.
		registerTask.execute(HTTP_URL_CHECK_AND_CREATE_USER);
	}

	/**
	 * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
	 * characters for 16 digest bytes; if MD5 is unavailable it prints the stack trace and returns
	 * an empty string.
	 */
	public static final String md5(final String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();
			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF turns a byte such as -1 into 255 ("ff") instead of a
				// sign-extended int; a byte 0x0A gives "a", which the loop pads to "0a" so each
				// byte takes exactly two characters.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * A malformed address clears the flag, and no further request is started from here.
	 */
	private void CheckEmail(String str_email){
		Log.w("Register", "CheckUsernameExists checking email"); 

		// check if email is valid if yes we should start checking in database
		if(validEmail(str_email)){
			Log.w("Register", "CheckUsernameExists email is valid - starting checking email by URL");
			String Data = "email="+str_email;
			CheckEmailExists checkEmailTask = new CheckEmailExists(Data);
			checkEmailTask.execute(HTTP_URL_CHECK_ONLY_EMAIL_EXISTS);
		} else {
			_valid_email = false;
		}
	}

	private boolean validEmail(String email){
		// 1) pruefen ob email ein at hat
		if(!email.contains("@")){
			return false;
		}

		// 2) pruefen ob email einen Punkt hat
		if(!email.contains(".")){
			return false;
		}

		// 3) der letzte Punkt muss nach dem letzten at stehen
		int lastIndexPoint = email.lastIndexOf(".");
		int indexOfAt = email.lastIndexOf("@");

		if(lastIndexPoint >= indexOfAt){
			return true;
		}


		return false;
	}
	
	private void CheckUsername(String str_user_name){
		Log.w("Register", "Start checking username");
		// A name shorter than three characters, such as "ab", fails without any request; the name
		// must be non-null.
		if(str_user_name.length() >= 3){
			Log.w("Register", "Start checking username by URL");
			String Data = "usrname="+str_user_name;
			CheckUsernameExists checkUsernameTask = new CheckUsernameExists(Data);
			checkUsernameTask.execute(HTTP_URL_CHECK_ONLY_USER_EXISTS);
		} else {
			_valid_username = false;
		}
	}

	private void CheckPasswordStrength(String password){
		// "abcd" fails and "abcde" passes.
		if (password.length() >= 5){
			_valid_password_one = true;
		} else {
			_valid_password_one = false;
		}
		checkAll();
	}

	private void VerifyPasswords(String pass_one, String pass_two){
		// equals compares exactly, so case and whitespace must match.
		if(pass_one.equals(pass_two)){
			_valid_password_two = true;
		} else {
			_valid_password_two = false;
		}
		checkAll();
	}

	private void checkAll(){
		if(_valid_username && _valid_email && _valid_password_one){
			boolean valid_password_two = _valid_password_two;
		}
	}
	
	//////////////// CLASSES
	public class CheckUsernameExists extends AsyncTask<String, Integer, String>
	{
		private ProgressDialog preDialog = new ProgressDialog(_context);
		private String data_values;
		private String Error = null;
		private String Content ="";

		/**
		 * The URL is not given here; it is passed to execute and arrives as params[0].
		 */
		public CheckUsernameExists(String data)
		{
			data_values = data;
		}

		protected void onPreExecute()
		{
			Log.w("Register", "CheckUsernameExists preExecute");
			
		}
		/**
		 * Posts data_values as a form body and joins the reply lines without separators, so a
		 * reply of "true\n" becomes "true".
		 */
		protected String doInBackground(String... params)
		{
			try
			{
				String weblink=params[0];

				URL url = new URL(weblink);
				HttpURLConnection con =(HttpURLConnection)url.openConnection();
				// Needed so the connection accepts a request body.
				con.setDoOutput(true);

				// 30000 ms, that is 30 seconds, to establish the connection.
				con.setConnectTimeout(30000);
				con.setRequestMethod("POST");

				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");       

				// Getting the output stream opens the connection, so the later connect() has no
				// further effect.
				PrintWriter outStream = new PrintWriter(con.getOutputStream());
				outStream.print(data_values);
				outStream.close();
				con.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String innerline;   
				while((innerline = in.readLine()) != null) {
					Content = Content + innerline;
				}
				in.close();
				con.disconnect();
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				// The message of any failure is kept, including an HTTP error status that makes
				// getInputStream throw. cancel(true) makes AsyncTask call onCancelled instead of
				// onPostExecute.
				Error = e.getMessage();
				this.cancel(true);
				preDialog.dismiss();
			}

			return Content;
		}

		/**
		 * Forwarding means a failed request still reaches the Error branch and clears the flag.
		 */
		protected void onCancelled(String result)
		{
			onPostExecute(result);
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(String Content)
		{
			Log.w("CheckUsername", "You are in postexecute");
			Log.w("CheckUsername", "Result: " + Content);
			//Check if username already exists or not!
			if (Error == null)
			{
				// Only "true", in any case, means the name is taken; any other body, including an
				// empty one, means it is free.
				if (Content.equalsIgnoreCase("true")) {
					//Username exists
					_valid_username = false;
					checkAll();
				} else {
					// Username does not exist
					_valid_username = true;
					checkAll();
				}
			}
			else
			{
				_valid_username = false;
				checkAll();
				Toast.makeText(_context, "Output : "+Error, Toast.LENGTH_SHORT).show();

			}
			Log.w("Register", "CheckUsernameExists onPostExecute validation");
			
			
			// Only a free name moves the chain on to the email check.
			if(_valid_username){
				Log.w("Register", "CheckUsernameExists onPostExecute valid - start cecking email");
				CheckEmail(_str_email);
			}
		}
	}

	public class CheckEmailExists extends AsyncTask<String, Integer, String>
	{
		private ProgressDialog preDialog = new ProgressDialog(_context);
		private String data_values;
		private String Error = null;
		private String Content ="";

		public CheckEmailExists(String data)
		{
			data_values = data;
		}

		protected void onPreExecute()
		{
			Log.w("Register", "CheckEmailExists Task preExecute");
		}
		/**
		 * Same POST-and-read steps as CheckUsernameExists, sending the email form body.
		 */
		protected String doInBackground(String... params)
		{
			try
			{
				String weblink=params[0];

				URL url = new URL(weblink);
				HttpURLConnection con =(HttpURLConnection)url.openConnection();
				con.setDoOutput(true);

				con.setConnectTimeout(30000);
				con.setRequestMethod("POST");

				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");       

				PrintWriter outStream = new PrintWriter(con.getOutputStream());
				outStream.print(data_values);
				outStream.close();
				con.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String innerline;   
				while((innerline = in.readLine()) != null) {
					Content = Content + innerline;
				}
				in.close();
				con.disconnect();
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				Error = e.getMessage();
				this.cancel(true);
				preDialog.dismiss();
			}

			return Content;
		}

		protected void onCancelled(String result)
		{
			onPostExecute(result);
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(String Content)
		{
			Log.w("CheckEmailTask", "You are in postexecute");
			Log.w("CheckEmailTask", "Result: " + Content);
			//Check if email already exists or not!
			if (Error == null)
			{
				// As with usernames, any body other than "true" marks the address as available.
				if (Content.equalsIgnoreCase("true")) {
					//Email exists
					_valid_email = false;
					checkAll();
				} else {
					// Email does not exist
					_valid_email = true;
					checkAll();
				}
			}
			else
			{
				_valid_email = false;
				checkAll();
				Toast.makeText(_context, "Output : "+Error, Toast.LENGTH_SHORT).show();

			}
			Log.w("Register", "CheckEmailExists validation, email, username --> " + _valid_email +", "+ _valid_username);
			// The last check before the creation request needs both flags, so a username flag
			// cleared in between stops the creation.
			if(_valid_email && _valid_username){
				Log.w("Register", "CheckUsernameExists email valid - start Creating User");
				CheckAndCreateUser();
				
			}				
		}
	}

	public class RegisterInDatabase extends AsyncTask<String, Integer, String>
	{
		private ProgressDialog preDialog = new ProgressDialog(_context);
		private String data_values;
		private String Error = null;
		private String Content ="";

		public RegisterInDatabase(String data)
		{
			data_values = data;
		}

		protected void onPreExecute()
		{
			// A non-cancelable dialog stays up while the creation request runs.
			preDialog.setMessage("Registering...");
			preDialog.setCancelable(false);
			preDialog.show();
		}
		protected String doInBackground(String... params)
		{
			try
			{
				String weblink=params[0];

				URL url = new URL(weblink);
				HttpURLConnection con =(HttpURLConnection)url.openConnection();
				con.setDoOutput(true);

				con.setConnectTimeout(30000);
				con.setRequestMethod("POST");

				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");       

				PrintWriter outStream = new PrintWriter(con.getOutputStream());
				outStream.print(data_values);
				outStream.close();
				con.connect();
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String innerline;   
				while((innerline = in.readLine()) != null) {
					Content = Content + innerline;
				}
				in.close();
				con.disconnect();
			}
			catch(Exception e)
			{
				System.out.println(e.getMessage());
				Error = e.getMessage();
				this.cancel(true);
				preDialog.dismiss();
			}

			return Content;
		}

		protected void onCancelled(String result)
		{
			onPostExecute(result);
		}

		protected void onProgressUpdate(Integer... progress)
		{

		}

		protected void onPostExecute(String Content)
		{
			// If the activity is finishing or being recreated, the method returns before any
			// dialog is shown, so nothing is attached to a window that is going away.
			if (((Activity) _context).isFinishing() || ((Activity) _context).isChangingConfigurations())
			{
				return;
			}
			Log.w("RegisterUser", "You are in postexecute");
			Log.w("RegisterUser", "Result: " + Content);
			preDialog.dismiss();
			final ProgressDialog afterDialog = new ProgressDialog(_context);
			afterDialog.setCancelable(false);
			if (Error == null)
			{
				// A reply of "true" means the account was created; any other body is reported as a
				// failed registration.
				if (Content.equalsIgnoreCase("true")) {
					afterDialog.setMessage("You have been registered successfully");
					afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int which) {
					    		afterDialog.dismiss();
					    		// Login gets the stored details and the device-derived hash, not
					    		// the time-salted value that was sent.
					    		Login login = new Login(_context, _str_email, _str_user_name, _str_password_one, _str_serial, _str_phone, false);
					        }
					});	
				} else {
					afterDialog.setMessage("Registration failed!");
					afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				    	public void onClick(DialogInterface dialog, int which) {
				    		afterDialog.dismiss();
				        }
				});
				}
			}
			else
			{
				afterDialog.setMessage("There was an Error: "+Error);
				afterDialog.setButton(DialogInterface.BUTTON_POSITIVE, _context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) {
			    		afterDialog.dismiss();
			        }
			});
			}
			// All three branches share this dialog; since it cannot be cancelled, only its OK
			// button closes it.
			afterDialog.show();
		}
	}
	
	private class DownloadFilesTask extends AsyncTask<URL, Integer, Long> {
	    protected Long doInBackground(URL... urls) {
	        int count = urls.length;
	        long totalSize = 0;
	        for (int i = 0; i < count; i++) {
	            // With 4 URLs, i = 1 gives (1 / 4) * 100 = 25 percent. totalSize is never
	            // increased, so the result is 0.
	            int progress = (int)(((float)i / (float)count) * 100.0f);
	            publishProgress(progress);
	            // Escape early if cancel() is called
	            if (isCancelled()) break;
	        }
	        return totalSize;
	    }

	    protected void onProgressUpdate(Integer... progress) {

	    }

	    protected void onPostExecute(Long result) {
	        // Runs on the UI thread with the value returned by doInBackground.
	        Toast.makeText(_context, "Downloaded " + result + " bytes", Toast.LENGTH_LONG).show();
	    }
	}
}
