// Part of the stub server (see StubServer): the endpoints of one area of the backend.
package stubserver;

class UserManagement {
    static void register() {
        StubServer.route("check_only_email_exists.php", form -> String.valueOf(StubServer.findUser(form.get("email")) != null));
    }
}
