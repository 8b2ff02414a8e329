// Replacement of the app's web service for tests and the start command: the web methods of
// the account and session: partners, password recovery, profile, photo, log-out, drawer pages.
package stub;

final class MetodosConta {

    private MetodosConta() {
    }

    static void registar() {
    }
}
