// Replacement of the app's web service for tests and the start command: the web methods of
// bar orders (bars and clubs).
package stub;

final class MetodosBar {

    private MetodosBar() {
    }

    static void registar() {
    }
}
