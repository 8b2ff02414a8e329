// Replacement of the app's web service for tests and the start command: the web methods of
// promotions, happy hour, projections, push messages.
package stub;

final class MetodosPromocoes {

    private MetodosPromocoes() {
    }

    static void registar() {
    }
}
