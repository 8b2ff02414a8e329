// Replacement of the app's web service for tests and the start command: the web methods of
// administration of the venue: tables and floors, staff, schedule and closings, profile.
package stub;

final class MetodosEspaco {

    private MetodosEspaco() {
    }

    static void registar() {
    }
}
