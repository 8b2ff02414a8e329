// Replacement of the app's web service for tests and the start command: the web methods of
// order entry: articles added to a table from the local catalogue.
package stub;

final class MetodosPedidos {

    private MetodosPedidos() {
    }

    static void registar() {
    }
}
