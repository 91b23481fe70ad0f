// Part of the stub server (see StubServer): the endpoints of one area of the backend.
package stubserver;

class UserManagement {
    static void register() {
    }
}
