// Part of the stub server (see StubServer): the endpoints of one area of the backend.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Devices, vehicles, vehicle logins, positions and issues. */
public class Vehicles {

    public static class Vehicle {
        public String vid, code, lastContact = "";

        public Vehicle(String vid, String code) {
            this.vid = vid;
            this.code = code;
        }
    }

    public static final Map<String, Vehicle> VEHICLES = new HashMap<>();
    /** uid + "#" + project id -> the vehicle id the user is logged into in that project. */
    public static final Map<String, String> LOGINS = new HashMap<>();
    /** Each stored position and issue is the form it came with. */
    public static final List<Map<String, String>> POSITIONS = new ArrayList<>();
    public static final List<Map<String, String>> ISSUES = new ArrayList<>();

    static void register() {
        StubServer.route("check_device_activated.php", form -> {
            StubServer.User user = StubServer.USERS.get(form.get("uid"));
            return String.valueOf(StubServer.validSession(form) && (user.activated || user.anonymous));
        });
        StubServer.route("get_logged_in_vehicle.php", form -> {
            if (!StubServer.validSession(form)) {
                return "false";
            }
            String vid = LOGINS.get(form.get("uid") + "#" + form.get("pid"));
            return vid == null ? "false" : vid;
        });
        StubServer.route("get_current_status_for_vehicle.php", form -> {
            if (!StubServer.validSession(form)) {
                return "phpMessage: Your session has ended, please log in again.";
            }
            Vehicle vehicle = VEHICLES.get(form.get("vid"));
            return vehicle == null ? "false" : vehicle.code + "#" + vehicle.lastContact;
        });
        StubServer.route("login_for_vehicle_new.php", form -> {
            String refused = checkVehicle(form);
            if (refused != null) {
                return refused;
            }
            VEHICLES.putIfAbsent(form.get("vid"), new Vehicle(form.get("vid"), form.get("vec")));
            LOGINS.put(form.get("uid") + "#" + form.get("pid"), form.get("vid"));
            return "true";
        });
        StubServer.route("logout_for_vehicle_new.php", form -> {
            String refused = checkVehicle(form);
            if (refused != null) {
                return refused;
            }
            if (!LOGINS.remove(form.get("uid") + "#" + form.get("pid"), form.get("vid"))) {
                return "phpMessage: You are not logged into vehicle " + form.get("vid") + ".";
            }
            return "true";
        });
        StubServer.route("set_last_pos_new_new.php", form -> {
            if (!StubServer.validSession(form)) {
                return "phpMessage: Your session has ended, please log in again.";
            }
            Vehicle vehicle = VEHICLES.get(form.get("vid"));
            if (vehicle == null) {
                return "phpMessage: Unknown vehicle " + form.get("vid") + ".";
            }
            POSITIONS.add(form);
            if (vehicle.lastContact.isEmpty() || Long.parseLong(form.get("t")) > Long.parseLong(vehicle.lastContact)) {
                vehicle.lastContact = form.get("t");
            }
            return "true";
        });
        StubServer.route("report_issue.php", form -> {
            if (!StubServer.validSession(form)) {
                return "phpMessage: Your session has ended, please log in again.";
            }
            if (!form.get("vid").equals(LOGINS.get(form.get("uid") + "#" + form.get("pid")))) {
                return "phpMessage: You are not logged into vehicle " + form.get("vid") + ".";
            }
            ISSUES.add(form);
            return "true";
        });
    }

    /** checkVehicle() --> the refusal of a vehicle login or logout, or null when the session and the vehicle code hold. */
    private static String checkVehicle(Map<String, String> form) {
        if (!StubServer.validSession(form)) {
            return "phpMessage: Your session has ended, please log in again.";
        }
        Vehicle vehicle = VEHICLES.get(form.get("vid"));
        if (vehicle != null && !vehicle.code.equals(form.get("vec"))) {
            return "phpMessage: The code " + form.get("vec") + " does not belong to vehicle " + form.get("vid") + ".";
        }
        return null;
    }
}
