// Replacement of the app's web service for tests and the start command: the web methods of
// reservations (restaurants), blocks and events (bars).
package stub;

final class MetodosReservas {

    private MetodosReservas() {
    }

    static void registar() {
    }
}
