// Part of the stub server (see StubServer): the endpoints of one area of the backend.
package stubserver;

import static stubserver.StubServer.USERS;

import stubserver.StubServer.User;

/**
 * The usermanagement endpoints: own accounts with "md5(password+salt):salt" hashes, activation by a
 * mailed link (a page of this server), password reset and email change by mailed codes. Failure
 * replies start with "false": the app shows what follows it.
 */
class UserManagement {
    static final String ACTIVATION_URL = "https://fleet-registry.example/FleetManagementSystem/eigene/phpfiles/usermanagement/activate.php?key=";

    static void register() {
        StubServer.route("check_only_user_exists.php", form -> String.valueOf(find(form.get("usrname")) != null));
        // also called with a token (tid) by SignInWithFirebaseScienceApps: same answer
        StubServer.route("check_only_email_exists.php", form -> String.valueOf(find(form.get("email")) != null));
        StubServer.route("userExistenz_ueberpruefen_und_anlegen.php", form -> {
            String name = form.get("usrname"), email = form.get("email"), hash = form.get("passHash");
            if (empty(name) || empty(email) || hash == null || hash.indexOf(':') < 0) {
                return "Username, email or password missing.";
            }
            if (find(name) != null || find(email) != null) {
                return "Username or email already exists.";
            }
            User user = StubServer.newUser(name, email);
            user.hash = hash;
            user.phone = form.get("phnr");
            user.activationKey = StubServer.newCode();
            mailActivation(user);
            return "true";
        });
        StubServer.route("activate.php", form -> {
            for (User user : USERS.values()) {
                if (user.activationKey != null && user.activationKey.equals(form.get("key"))) {
                    user.activated = true;
                    user.activationKey = null;
                    return "Your account " + user.name + " has been activated.";
                }
            }
            return "The activation key is not valid.";
        });
        StubServer.route("resend_activation_code.php", form -> {
            User user = find(form.get("unem"));
            if (user == null) {
                return "falseUnknown username or email.";
            }
            if (user.activated) {
                return "falseThe account is already activated.";
            }
            mailActivation(user);
            return "true";
        });
        // Login sends unem (the username, may be empty) and email
        StubServer.route("get_salt.php", form -> {
            User user = find(form.get("unem"));
            if (user == null) {
                user = find(form.get("email"));
            }
            return active(user) ? salt(user) + ":" + user.uid : "false";
        });
        // pwd is md5(password + salt), without the salt
        StubServer.route("login_user.php", form -> {
            User user = USERS.get(form.get("usrid"));
            if (!active(user) || !hashIs(user, form.get("pwd") + ":" + salt(user))) {
                return "Fehler";
            }
            return StubServer.newSession(user);
        });
        StubServer.route("get_code_for_reset.php", form -> {
            User user = find(form.get("unem"));
            if (user == null) {
                return "falseUnknown username or email.";
            }
            user.resetCode = StubServer.newCode();
            StubServer.mail(user.email, "Your code to reset your password: " + user.resetCode);
            return "true";
        });
        StubServer.route("reset_password.php", form -> {
            User user = USERS.get(form.get("uid"));
            if (user == null || user.resetCode == null || !user.resetCode.equals(form.get("code"))) {
                return "falseThe code is not valid.";
            }
            user.hash = form.get("pwd");
            user.resetCode = null;
            return "true";
        });
        StubServer.route("get_salt_for_pw_change.php", form -> {
            User user = find(form.get("unem"));
            if (!active(user)) {
                return "false";
            }
            return salt(user) + ":" + user.uid + ":" + StubServer.md5(StubServer.newCode() + user.uid);
        });
        // code is the old "hash:salt", pwd the new one
        StubServer.route("change_password.php", form -> {
            User user = USERS.get(form.get("uid"));
            if (user == null || !hashIs(user, form.get("code"))) {
                return "falseThe old password is wrong.";
            }
            user.hash = form.get("pwd");
            return "true";
        });
        StubServer.route("get_code_for_email_change.php", form -> {
            User user = USERS.get(form.get("uid"));
            if (user == null || !hashIs(user, form.get("pwd"))) {
                return "falseThe password is wrong.";
            }
            user.emailCode = StubServer.newCode();
            StubServer.mail(user.email, "Your code to change your email address: " + user.emailCode);
            return "true";
        });
        StubServer.route("change_email.php", form -> {
            User user = USERS.get(form.get("uid"));
            String email = form.get("nem");
            if (user == null || !hashIs(user, form.get("pwd")) || user.emailCode == null || !user.emailCode.equals(form.get("code"))) {
                return "falseThe code is not valid.";
            }
            if (empty(email) || find(email) != null) {
                return "falseThe new email address is missing or already in use.";
            }
            user.email = email;
            user.emailCode = null;
            return "true";
        });
    }

    private static void mailActivation(User user) {
        StubServer.mail(user.email, "Welcome " + user.name + ", activate your account: " + ACTIVATION_URL + user.activationKey);
    }

    private static String salt(User user) {
        return user.hash.substring(user.hash.lastIndexOf(':') + 1);
    }

    private static boolean active(User user) {
        return user != null && user.activated && user.hash != null;
    }

    private static boolean hashIs(User user, String hash) {
        return user.hash != null && user.hash.equals(hash);
    }

    private static boolean empty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** find() --> the user with this name or email; none for an empty one. */
    private static User find(String nameOrEmail) {
        return empty(nameOrEmail) ? null : StubServer.findUser(nameOrEmail.trim());
    }
}
