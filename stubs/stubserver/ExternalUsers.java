// Part of the stub server (see StubServer): the endpoints of one area of the backend.
// External users (signed in at Firebase through Google, Facebook or anonymously) are StubServer
// users; FUIDS keeps their Firebase uid. Also the public test position
// endpoint of SendPosTest, which keeps items with their positions and issues.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalUsers {
    /** user uid -> Firebase uid. */
    public static final Map<String, String> FUIDS = new HashMap<>();
    /** item title -> the item of the test positions. */
    public static final Map<String, Item> ITEMS = new HashMap<>();

    public static class Item {
        public String type;
        public final List<double[]> positions = new ArrayList<>(); // longitude, latitude, speed, unix time
        public final List<String> issues = new ArrayList<>();
    }

    static void register() {
        StubServer.route("userExistenz_ueberpruefen_und_anlegen_external.php", form -> create(form, false));
        StubServer.route("userExistenz_ueberpruefen_und_anlegen_external_anonym.php", form -> create(form, true));
        StubServer.route("login_user_external.php", form -> login(form, false));
        StubServer.route("login_user_external_anonym.php", form -> login(form, true));
        StubServer.route("logout_user_external.php", form ->
                StubServer.validSession(form) && StubServer.SESSIONS.remove(form.get("sid")) != null ? "true" : "Fehler");
        StubServer.route("vehicleExistenz_ueberpruefen_und_anlegen.php", ExternalUsers::testPosition);
    }

    /** The external user with this Firebase uid (anonymous or not), or null. */
    private static StubServer.User byFuid(String fuid, boolean anonymous) {
        for (Map.Entry<String, String> entry : FUIDS.entrySet()) {
            StubServer.User user = StubServer.USERS.get(entry.getKey());
            if (entry.getValue().equals(fuid) && user != null && user.anonymous == anonymous) {
                return user;
            }
        }
        return null;
    }

    /** create() --> "true" when the user is made (or, anonymous, already known), else the reason. */
    private static String create(Map<String, String> form, boolean anonymous) {
        String fuid = form.get("fuid"), email = form.get("email"), token = form.get("tid");
        if (fuid == null || fuid.isEmpty() || token == null || token.isEmpty()) {
            return "Firebase user or token missing";
        }
        StubServer.User user = byFuid(fuid, anonymous);
        if (!anonymous) {
            if (email == null || email.isEmpty() || StubServer.findUser(email) != null || user != null) {
                return "The email or account is already registered";
            }
        }
        if (user == null) {
            user = StubServer.newUser(form.get("uname"), anonymous ? "" : email);
            user.phone = form.get("phnr");
            user.activated = true;
            user.anonymous = anonymous;
            FUIDS.put(user.uid, fuid);
        }
        return "true";
    }

    /** login() --> "<uid>:<sid>" for the user of this Firebase uid (and email), else "Fehler". */
    private static String login(Map<String, String> form, boolean anonymous) {
        String fuid = form.get("fuid"), token = form.get("tid");
        StubServer.User user = anonymous ? byFuid(fuid, true) : StubServer.findUser(form.get("email"));
        if (user == null || user.anonymous != anonymous || fuid == null || !fuid.equals(FUIDS.get(user.uid))
                || token == null || token.isEmpty()) {
            return "Fehler";
        }
        return user.uid + ":" + StubServer.newSession(user);
    }

    /** testPosition() --> stores the item (made if new), its position and its issue: "true" or a phpMessage. */
    private static String testPosition(Map<String, String> form) {
        String title = form.get("itt"), type = form.get("ity"), pos = form.get("pos"), issue = form.get("issue");
        if (title == null || title.isEmpty() || type == null || type.isEmpty() || pos == null) {
            return "phpMessage: The item needs a title and a type.";
        }
        // pos: "3,<longitude>,<latitude>,<speed>,<city>,<unix time>;"
        String[] fields = pos.replace(";", "").split(",");
        double[] position;
        try {
            position = new double[]{Double.parseDouble(fields[1]), Double.parseDouble(fields[2]),
                    Double.parseDouble(fields[3]), Double.parseDouble(fields[fields.length - 1])};
        } catch (RuntimeException e) {
            return "phpMessage: The position could not be read.";
        }
        Item item = ITEMS.get(title);
        if (item == null) {
            item = new Item();
            ITEMS.put(title, item);
        }
        item.type = type;
        item.positions.add(position);
        if (issue != null && !issue.isEmpty()) {
            item.issues.add(issue);
        }
        return "true";
    }
}
