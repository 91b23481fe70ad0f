package com.galrinia.fms.fleetmanagementsystem.project_main_page;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.galrinia.fms.fleetmanagementsystem.R;

/**
 * Holds the device state flags and wraps the permission, GPS and network checks; the permission
 * request casts the context to Activity and fails for any other Context.
 */
public class DeviceInformation {

	/**
	 * My class to hold all informations about the device.
	 */
	
	
	private static final int PERMISSIONS_MULTIPLE_REQUEST = 0x000000A0;

    Boolean _visible_wifi = false;
    Boolean _visible_gps = false;
    Boolean _visible_report_issue = false;
    Boolean _visible_sync = false;
    Boolean _visible_myvehicle_stat = false;
    Boolean _visible_reg_device = false;
    Boolean _visible_reg_vehicle = false;
    Boolean _visible_reg_login = false;
    Boolean _visible_reg_logout = false;
    Boolean _visible_reg_report_coord = false;
    Boolean _visible_reg_turn_off_automatic = false;

    Boolean _enabled_wifi = false;
    Boolean _enabled_gps = false;
    Boolean _enabled_report_issue = false;
    Boolean _enabled_sync = false;
    Boolean _enabled_myvehicle_stat = false;
    Boolean _enabled_reg_device = false;
    Boolean _enabled_reg_vehicle = false;
    Boolean _enabled_reg_login = false;
    Boolean _enabled_reg_logout = false;
    Boolean _enabled_reg_report_coord = false;
    Boolean _enabled_reg_turn_off_automatic = false;

    public String user_id = "";
    
	Boolean _perm_granted_imei = false;
	Boolean _perm_granted_phone = false;
	Boolean _perm_granted_email = false;
	Boolean _perm_granted_gps = false;
	Boolean _perm_granted_internet = false;
	Boolean _perm_granted_camera = false;
	Boolean _perm_granted_ext_storage_write = false;
	Boolean _perm_granted_ext_storage_read = false;
	
	/**
	 * Whether the GPS provider is enabled.
	 */
	Boolean _is_activated_gps = false;
	
	/**
	 * Whether an internet connection is available.
	 */
	Boolean _is_activated_internet = false;
	
	/** 
	 * Does the device have an email address?
	 */
	Boolean _has_email = false;
	
	/**
	 * Does the device have the phone number?
	 */
	Boolean _has_phone_number = false;
	
	/**
	 * Does the device have an IMEI?
	 */
	Boolean _has_imei = false;
	
	/**
	 * Whether the GPS provider shall be checked; set to false while permissions are requested.
	 */
	Boolean _shall_start_gps_background = true;

	DeviceStatus _enum_device_status = DeviceStatus.Unknown;

	DeviceVehicleConnectivity _enum_device_vehicle_conn = DeviceVehicleConnectivity.NoVehicleAtAll ;
	
	/**
	 * Does this device have permission to register vehicle, departure, arrive or vacation?
	 */
	DevicePermissions _enum_device_permissions = DevicePermissions.NoPermissions;

	/**
	 * To get if this device has a vehicle and has logged into it or not and so forth ...
	 */
	VehicleStatus _enum_vehicle_status = VehicleStatus.NotRegistered;

	/**
	 * All device infos depend on Context.
	 */
	private Context _context;

	/**
	 * Constructor.
	 * @param c Context of the application
	 * @param uid_param id of the user
	 */
	public DeviceInformation(Context c, String uid_param)
	{
		// --- Assigned
		_context = c;
        user_id = uid_param;
	}
	
	/**
	 * 
	 * @return true if all permission grants are there..
	 */
	public boolean AllPermsGranted()
	{
		// IMEI, phone and email grants are left out of this check.
		return (_perm_granted_gps &&
				_perm_granted_internet &&
				_perm_granted_camera &&
				_perm_granted_ext_storage_write &&
				_perm_granted_ext_storage_read);
	}

    public static boolean isInternetconnected(Context cxt) {
        ConnectivityManager connectivity = (ConnectivityManager) cxt.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        // Devices without a mobile radio (or without wifi) return no NetworkInfo for that type.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * When the check is switched off it reports GPS as enabled, so a pending permission request
     * does not show as GPS missing.
     */
    public static boolean isGPSconnected(Context cxt, Boolean shall_start_gps_background) {

        if (shall_start_gps_background)
        {
            LocationManager lm = (LocationManager) cxt.getSystemService(Context.LOCATION_SERVICE);
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }

        return true;
    }
    
	
	/**
	 * Check that if we have anything that we really need to use this application.
	 * 
	 * @return True if GPS and internet are activated.
	 */
	public boolean hasAllValues()
	{
        // Both checks run every call so the stored flags always reflect the last query.
        _is_activated_internet = isInternetconnected(_context);
        _is_activated_gps = isGPSconnected(_context, _shall_start_gps_background);

		return (_is_activated_gps && _is_activated_internet);
	}

    /**
     * Assign the boolean values that shall be used in order to get permission information for the device.
     */
	@TargetApi(Build.VERSION_CODES.M)
	public void SetBooleansForPermissionGrants()
	{
        try {
            // Before API 23 permissions are granted at install, so the flags stay false there and
            // AllPermsGranted returns false.
            if (DeviceInformation.getAPIlevel() >= Build.VERSION_CODES.M)
            {
                _perm_granted_gps = (_context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED);
                _perm_granted_internet = (_context.checkSelfPermission(Manifest.permission.INTERNET) ==  PackageManager.PERMISSION_GRANTED);
                _perm_granted_camera = (_context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                _perm_granted_ext_storage_read = (_context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                _perm_granted_ext_storage_write = (_context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }
        }
        catch(Exception ec)
        {
            ec.printStackTrace();
        }
	}
	
	
	public void getEmail()
	{
	// Only checks the GET_ACCOUNTS permission; the result is not used.
	PackageManager pm = _context.getPackageManager();
	pm.checkPermission( Manifest.permission.GET_ACCOUNTS, _context.getPackageName());

	}


	/**
	 * SHOW A DIALOG FOR THE PERMISSION GRANTS FOR OUR APP.
	 */
	public boolean CheckGrants()
	{
		// Below API 23 runtime grants do not exist, so the check passes without reading the flags.
		if (getAPIlevel() < Build.VERSION_CODES.M)
		{
			return true;
		}

		// Uses the flags from the last SetBooleansForPermissionGrants call, not a fresh query.
		if (!AllPermsGranted())
		{
			new AlertDialog.Builder(_context)
					.setTitle(_context.getString(R.string.error))
					.setMessage(_context.getString(R.string.give_permission_grants))
					.setPositiveButton(_context.getString(R.string.button_ok_goto_perms), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which)
						{
							dialog.dismiss();
							ShowSettingsForThisApplication();
						}
					}).setNegativeButton(_context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int which)
				{
					dialog.dismiss();
				}
			}).setIcon(android.R.drawable.ic_dialog_alert)
					.show();

			return false;
		}
		else
		{

			return true;
		}
	}


	private void ShowSettingsForThisApplication()
	{
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The settings screen starts in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromParts("package", _context.getPackageName(), null);
		intent.setData(uri);

		_context.startActivity(intent);

	}

	/**
	 * get the user api level of his/her android device so that we recognize kind of different behaviours just like the permission grant.
	 * @return the API level, or 0 if it cannot be read
	 */
	public static int getAPIlevel()
	{
		try
		{
			// Build.VERSION.SDK is the level as a string; SDK_INT is tried if parsing fails, and 0
			// is returned if both fail.
			int currentAPIVersion = Integer.valueOf(Build.VERSION.SDK);
			return currentAPIVersion;
		}
		catch(Exception ex)
		{

			try
			{
				int currentAPIVersion = Build.VERSION.SDK_INT;
				return currentAPIVersion;
			}
			catch(Exception exc)
			{

			}
		}

		return 0;
	}

    public void ShowGPSsettings()
    {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

        _context.startActivity(intent);

    }


    /**
     * Requests the needed permissions if any of them is not granted yet;
     * the answer is handled by onRequestPermissionsResult() of the Activity.
    **/
	@TargetApi(Build.VERSION_CODES.M)
	public void getPermissionMultiple()
	{
        try
        {
            if (DeviceInformation.getAPIlevel() >= Build.VERSION_CODES.M)
            {
                boolean permsAlreadyThere = (_context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        _context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        _context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        _context.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED &&
                        _context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (!permsAlreadyThere) {
                    // GPS checking stays off from here on; nothing in this class turns it back on.
                    _shall_start_gps_background = false;
                    ((Activity)_context).requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.INTERNET,
                                    Manifest.permission.ACCESS_FINE_LOCATION},
                            PERMISSIONS_MULTIPLE_REQUEST);

                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
	}


	
	/**
	 * Registration status of the device.
	 */
	public enum DeviceStatus
	{
		/**
		 * When for example a user has not registered yet.
		 */
		Unknown,
		/**
		 * When the user has tried to login as traveller or organizer.
		 */
		NotRegistered,
		/**
		 * When the user has registered but has not entered the activation code yet.
		 */
		RegisteredNotActivated,
		/**
		 * When the user has registered and entered the activation code.
		 */
		RegisteredActivated,
		/**
		 * Banned from the service.
		 */
		Banned
	}
	

	/**
	 * Does the device have a connection with a vehicle?
	 */
	public enum DeviceVehicleConnectivity
	{
		/**
		 * When the user has not registered any vehicle yet.
		 */
		NoVehicleAtAll,
		/**
		 * When the user has logged into a vehicle.
		 */
		HasVehicleLoggedIn,
		/**
		 * When the user had logged into a vehicle and logged out again.
		 */
		HadVehicleLoggedOut
	}
	
	
	
	/**
	 * Possibilities for a person's vehicle status or interaction to it.
	 */
	public enum VehicleStatus
	{
		/**
		 * User is not registered or his/her vehicle or devices.
		 */
		NotRegistered, 
		/**
		 * Vehicle or devices are registered but has not the device.
		 */
		Registered, 
		/**
		 * User has vehicle or devices and the devices are registered as well. 
		 */
		HasDevice, 
		/**
		 * User leaves from home.
		 */
		DeparturedFromHome, 
		/**
		 * The device is at the hotel.
		 */
		AtHotel, 
		/**
		 * Arrived at the event.
		 */
		ArrivedAtEvent,
		DeparturedFromEvent,
		CityTour,
		OnReturnTrip,
		ArrivedAtHome
	}
	
    public enum DevicePermissions
    {
		NoPermissions,
        CanRegisterVehicles,
        IsTravellerGroup,
        IsOrganizerGroup,
        IsVehicleAndTrveller,
        IsVehicleAndOrganizer,
        IsTravellerAndOrganizer,
        IsAll
    }
    

}
