// Replacement of the app's web service for tests and the start command: the web methods of
// administration of the catalogue: articles, brands, translations.
package stub;

final class MetodosCatalogo {

    private MetodosCatalogo() {
    }

    static void registar() {
    }
}
