// Replacement of the app's web service for tests and the start command: the web methods of
// the waiter's tables: staff, tables, table detail, closing and QR payment.
package stub;

final class MetodosMesas {

    private MetodosMesas() {
    }

    static void registar() {
    }
}
