// Part of the stub server (see StubServer): the endpoints of one area of the backend.
// Projects (events): an event manager creates one (id, code, GPS settings "manual;auto,seconds"),
// travellers join it by its code or by a vehicle's QR code (by id), list, load and leave it.
// Also the counts of valid and invalid QR scans per user.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Projects {

    public static class Project {
        public String id, code, name, kind, stid, owner, gps;
        public boolean provisoric;
        public final Set<String> members = new LinkedHashSet<>();
    }

    public static final Map<String, Project> PROJECTS = new LinkedHashMap<>();
    public static final Map<String, Integer> VALID_SCANS = new HashMap<>();
    public static final Map<String, Integer> INVALID_SCANS = new HashMap<>();
    private static int nextId = 1;

    static void register() {
        // EventManagerStartPage: uid, sid, prj_kind, prj_name, prj_data, stid, prov -> "true" / "false"
        StubServer.route("userExistenz_ueberpruefen_und_projekt_anlegen.php", form -> {
            String name = form.getOrDefault("prj_name", "").trim();
            String gps = form.getOrDefault("prj_data", "");
            if (!StubServer.validSession(form) || name.isEmpty() || !gps.matches("(true|false);(true|false),\\d+")) {
                return "false";
            }
            Project project = newProject(form.get("uid"), form.get("prj_kind"), name, form.get("stid"), gps);
            project.provisoric = Boolean.parseBoolean(form.get("prov"));
            return "true";
        });
        // EnterProjectCode: uid, sid -> "id#name#manual;auto,seconds|..." of the user's projects
        StubServer.route("projekt_liste_for_user.php", form -> {
            if (!StubServer.validSession(form)) {
                return "false";
            }
            List<String> rows = new ArrayList<>();
            for (Project project : PROJECTS.values()) {
                if (project.members.contains(form.get("uid"))) {
                    rows.add(project.id + "#" + project.name + "#" + project.gps);
                }
            }
            return String.join("|", rows);
        });
        // EnterProjectCode: the user utoaddid joins by the project's code (prc) or id (prid, from a QR code)
        StubServer.route("add_user_to_project_code.php", form -> addUser(form, byCode(form.get("prc"))));
        StubServer.route("add_user_to_project.php", form -> addUser(form, PROJECTS.get(form.get("prid"))));
        // EnterProjectCode: uid, sid, prid, utoaddid -> "true" / "false"
        StubServer.route("remove_user_from_project.php", form -> {
            Project project = PROJECTS.get(form.get("prid"));
            if (!StubServer.validSession(form) || project == null || !project.members.remove(form.get("utoaddid"))) {
                return "false";
            }
            return "true";
        });
        // EnterProjectCode: uid, sid, pid -> id#code#name#kind#stid#owner#provisoric#members|gps (GPS at field 8)
        StubServer.route("projekt_laden.php", form -> {
            Project project = PROJECTS.get(form.get("pid"));
            if (!StubServer.validSession(form) || project == null || !project.members.contains(form.get("uid"))) {
                return "false";
            }
            return project.id + "#" + project.code + "#" + project.name + "#" + project.kind + "#" + project.stid + "#"
                    + project.owner + "#" + project.provisoric + "#" + project.members.size() + "|" + project.gps;
        });
        // EnterProjectCode and ProjectMainPage (two hosts and folders): uid -> "true"
        StubServer.route("count_valid_scan.php", form -> count(VALID_SCANS, form.get("uid")));
        StubServer.route("count_invalid_scan.php", form -> count(INVALID_SCANS, form.get("uid")));
    }

    /** newProject() --> Creates a project with a new id and code and prints both on the console. */
    public static Project newProject(String owner, String kind, String name, String stid, String gps) {
        Project project = new Project();
        project.id = String.valueOf(nextId++);
        project.code = StubServer.newCode();
        project.owner = owner;
        project.kind = kind;
        project.name = name;
        project.stid = stid;
        project.gps = gps;
        PROJECTS.put(project.id, project);
        System.out.println("stub-server: project \"" + name + "\" created: id " + project.id + ", code " + project.code);
        return project;
    }

    private static Project byCode(String code) {
        for (Project project : PROJECTS.values()) {
            if (project.code.equals(code)) {
                return project;
            }
        }
        return null;
    }

    private static String addUser(Map<String, String> form, Project project) {
        String uid = form.get("utoaddid");
        if (!StubServer.validSession(form) || project == null || !StubServer.USERS.containsKey(uid)) {
            return "false";
        }
        return project.members.add(uid) ? "true" : "already in";
    }

    private static String count(Map<String, Integer> counts, String uid) {
        counts.merge(String.valueOf(uid), 1, Integer::sum);
        return "true";
    }
}
