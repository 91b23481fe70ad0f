// Part of the stub server (see StubServer): the endpoints of one area of the backend.
package stubserver;

class ExternalUsers {
    static void register() {
    }
}
