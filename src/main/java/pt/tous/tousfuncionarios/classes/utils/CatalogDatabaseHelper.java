/*
 * Keeps a local SQLite copy of a product catalogue: categories, brands, articles, per-client price
 * relations, translations and floor plans, plus a waiting list and notifications. onCreate builds
 * schema version 6 and onUpgrade brings versions 1 to 5 up to it. The save methods act as upserts:
 * each updates the row with the given id and inserts only when no row changed, so the same data
 * can be sent repeatedly. The read methods return open cursors that join articles to their brand
 * through artigo_marca, to categories through marcas, and to a client through relacao, where only
 * rows with Ativo = 1 count. An article shows up in brand or category listings only once its
 * artigo_marca link exists.
 */
package pt.tous.tousfuncionarios.classes.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Every method gets the database through getWritableDatabase, so the first call after install or
 * after a version change runs onCreate or onUpgrade before the method's own statement.
 */
public class CatalogDatabaseHelper extends SQLiteOpenHelper {

    public CatalogDatabaseHelper(Context context) {
        // Schema version 6. onUpgrade receives the old version as its starting point, and its
        // switch covers versions 1 to 5.
        super(context, "BaseDados.db", null, 6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Criação das tabelas
        db.execSQL("CREATE TABLE artigos (Id_Artigo INTEGER PRIMARY KEY, Alcohol INTEGER, Imagem TEXT, Nome_Artigo TEXT, Descricao TEXT, Site TEXT, Patrocinado INTEGER, Gosta INTEGER, DataAtualizacao TEXT)");
        // Queries pick an article's brand with a scalar subquery on this table, and SQLite returns
        // only the first matching row. An article with several link rows is therefore paired with
        // one brand in those queries.
        db.execSQL("CREATE TABLE artigo_marca (Id_Relacao_artigoMarca INTEGER PRIMARY KEY,Id_Artigo INTEGER NOT NULL, Id_Marca INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE categorias (Id_Categoria INTEGER PRIMARY KEY, Imagem TEXT, Nome TEXT)");
        // Registo is stored exactly as the caller passes it, and getWaitingList sorts on that
        // value, so the caller's format decides the order.
        db.execSQL("CREATE TABLE lista_espera (Id_Espera INTEGER PRIMARY KEY, Nome TEXT, Pax INTEGER, Registo DATETIME)");
        db.execSQL("CREATE TABLE marcas (Id_Marca INTEGER PRIMARY KEY, Imagem TEXT, Id_Categoria INTEGER, Nome TEXT, Nivel INTEGER)");
        // One row per client and article, holding price, unit and the active flag. The client
        // queries keep only rows with Ativo = 1.
        db.execSQL("CREATE TABLE relacao (Id_Relacao INTEGER PRIMARY KEY, Id_Artigo INTEGER, Id_Cliente INTEGER, UnidadeMedida DECIMAL(10,2), ValorUnitario DECIMAL(10,2), Sugestao INTEGER, TipoUnidadeMedida INTEGER, Ativo INTEGER, Referencia TEXT, IVA INTEGER)");
        db.execSQL("CREATE TABLE relacao_categoria_tipo (Id_Relacao INTEGER PRIMARY KEY, Tipo INTEGER, Id_Categoria INTEGER)");
        db.execSQL("CREATE TABLE traducoes_artigo (Id_Traducao INTEGER PRIMARY KEY, Id_Artigo INTEGER, CodigoPais TEXT, Traducao TEXT)");
        // SQLite assigns Id_Notificacao because insertNotification never sets it.
        db.execSQL("CREATE TABLE notificacoes (Id_Notificacao INTEGER PRIMARY KEY AUTOINCREMENT, Mensagem TEXT, Data DATETIME)");
        db.execSQL("CREATE TABLE pisos (Id_Piso INTEGER PRIMARY KEY AUTOINCREMENT, Id_Cliente INTEGER, Nome_Piso TEXT, Planta TEXT, DataAtualizacao DATETIME)");

        //Marca dummy
        ContentValues cv = new ContentValues();
        // Negative id, so clearAllTables, which deletes only brands with Id_Marca > 0, always
        // leaves this row in place.
        cv.put("Id_Marca", -1);
        cv.put("Nome", "");
        cv.put("Imagem", "");
        cv.put("Id_Categoria", 0);
        cv.put("Nivel", 0);
        db.insert("marcas", null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Each case adds the changes its version lacks. For example, starting from 2, the case
        // adds DataAtualizacao and Referencia, and the shared tail then adds IVA and pisos. An old
        // version of 6 or more falls to default and changes nothing.
        switch (oldVersion) {
            case 1:
                db.execSQL("CREATE TABLE notificacoes (Id_Notificacao INTEGER PRIMARY KEY AUTOINCREMENT, Mensagem TEXT, Data DATETIME)");
                // The DEFAULT '' fills the new column with an empty string on rows that already
                // exist.
                db.execSQL("ALTER TABLE artigos ADD COLUMN `DataAtualizacao` TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE relacao ADD COLUMN `Referencia` TEXT DEFAULT ''");
                break;
            case 2:
                db.execSQL("ALTER TABLE artigos ADD COLUMN `DataAtualizacao` TEXT DEFAULT ''");
                db.execSQL("ALTER TABLE relacao ADD COLUMN `Referencia` TEXT DEFAULT ''");
                break;
            case 3:
                db.execSQL("ALTER TABLE relacao ADD COLUMN `Referencia` TEXT DEFAULT ''");
                break;
            case 4:
                break;
            case 5:
                db.execSQL("CREATE TABLE pisos (Id_Piso INTEGER PRIMARY KEY AUTOINCREMENT, Id_Cliente INTEGER, Nome_Piso TEXT, Planta TEXT, DataAtualizacao DATETIME)");
                return;
            default:
                return;
        }

        // Only versions 1 to 4 reach this line, because each of their cases breaks out of the
        // switch. Version 5 returns early, so IVA and the floors table are added once per upgrade
        // path. Existing rows get 23.
        db.execSQL("ALTER TABLE relacao ADD COLUMN `IVA` INTEGER DEFAULT 23");
        db.execSQL("CREATE TABLE pisos (Id_Piso INTEGER PRIMARY KEY AUTOINCREMENT, Id_Cliente INTEGER, Nome_Piso TEXT, Planta TEXT, DataAtualizacao DATETIME)");

    }

    public int insertWaitingEntry(String Nome, int Pax, String Registo) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Next id is one above the current maximum, so ids 1, 2 and 5 give 6. On an empty table
        // MAX is NULL, and so is NULL+1.
        Cursor c=db.rawQuery("SELECT MAX(Id_Espera)+1 FROM lista_espera",null);
        c.moveToFirst();
        int id = c.getInt(0);
        c.close();

        ContentValues cv = new ContentValues();
        // The id is set explicitly and returned, so the caller can pass it back to
        // deleteWaitingEntry.
        cv.put("Id_Espera", id);
        cv.put("Nome", Nome);
        cv.put("Pax", Pax);
        cv.put("Registo", Registo);

        db.insert("lista_espera", null, cv);
        // Returns the computed id, not the row id from insert, so an insert that fails still
        // returns the computed value.
        return id;
    }

    public void deleteWaitingEntry(int IdEntry){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes the single entry with that id and does nothing if no entry has it.
        db.delete("lista_espera", "Id_Espera = " + IdEntry, null);
    }

    public Cursor getWaitingList(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Sorts ascending on the stored Registo value, so the order is chronological only when the
        // format sorts that way, for example year first.
        return db.rawQuery("SELECT * FROM lista_espera ORDER BY Registo ASC",null);
    }

    /**
     * Categories belong to a type through relacao_categoria_tipo. COLLATE LOCALIZED is Android's
     * collation for the device locale.
     */
    public Cursor getCategoriesByType(int Type){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT Id_Categoria, Imagem, Nome FROM categorias WHERE Id_Categoria "+
                "IN (SELECT Id_Categoria FROM relacao_categoria_tipo WHERE Tipo = "+ Type +") ORDER BY Nome COLLATE LOCALIZED",null);
    }

    /**
     * artigo_marca has no Id_Cliente column, so the Id_Cliente inside that subquery refers to the
     * outer relacao row, which restricts results to the client's relations. Each article is paired
     * with its first linked brand and kept only if that brand is in the category. Columns 0 to 13
     * end with the brand image, and rows are sorted by brand level, then article name.
     */
    public Cursor getArticlesByBrandCategoryLevel(int IdCliente, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.Id_Artigo, Alcohol, artigos.Imagem, Nome_Artigo, Descricao, Site, Patrocinado, Gosta, Nome, marcas.Id_Marca, ValorUnitario, UnidadeMedida, TipoUnidadeMedida, marcas.Imagem FROM artigos, marcas, relacao WHERE " +
                "Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE artigo_marca.Id_Artigo=artigos.Id_Artigo) AND artigos.Id_Artigo IN " +
                "(SELECT Id_Artigo FROM artigo_marca WHERE Id_Cliente = " + IdCliente + " AND Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria = " + IdCategoria + "))" +
                " AND artigos.Id_Artigo=relacao.Id_Artigo AND Ativo = 1 ORDER BY Nivel, Nome_Artigo COLLATE LOCALIZED",null);

    }

    /**
     * Same filter as getArticlesByBrandCategoryLevel but returns every artigos column. Sorting is
     * by brand name, then article name, with no localized collation.
     */
    public Cursor getArticlesByBrandAndClientCategory(int IdCliente, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.*, Nome, marcas.Id_Marca, ValorUnitario, UnidadeMedida, TipoUnidadeMedida FROM artigos, marcas, relacao WHERE " +
                "Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE artigo_marca.Id_Artigo=artigos.Id_Artigo) AND artigos.Id_Artigo IN " +
                "(SELECT Id_Artigo FROM artigo_marca WHERE Id_Cliente = " + IdCliente + " AND Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria = " + IdCategoria + "))" +
                " AND artigos.Id_Artigo=relacao.Id_Artigo AND Ativo = 1 ORDER BY Nome, Nome_Artigo",null);
    }

    /**
     * The brand is fixed by IdMarca. Id_Cliente here belongs to relacao, because artigos and
     * marcas have no such column.
     */
    public Cursor getArticlesByBrandAndClient(int IdMarca, int IdCliente){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.*, Nome, marcas.Id_Marca, ValorUnitario, UnidadeMedida, TipoUnidadeMedida FROM artigos, marcas, relacao WHERE marcas.Id_Marca = " + IdMarca +
                " AND artigos.Id_Artigo IN (SELECT Id_Artigo FROM artigo_marca WHERE Id_Marca = " + IdMarca +
                ") AND artigos.Id_Artigo=relacao.Id_Artigo AND Id_Cliente = " + IdCliente + " AND Ativo = 1 ORDER BY Nome_Artigo COLLATE LOCALIZED",null);
    }

    /**
     * Searches all clients' articles whose brand's category has the given type. A match can be on
     * the article name or the brand name: text "ab" matches "Cabo". A % or _ in text acts as a
     * LIKE wildcard. GROUP BY leaves one row per article.
     */
    public Cursor searchArticlesByTextAndType(String text, int TipoArtigo){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.*, Nome, marcas.Id_Marca FROM artigos, marcas WHERE artigos.Id_Artigo IN " +
                "(SELECT Id_Artigo FROM artigo_marca WHERE Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria IN " +
                "(SELECT Id_Categoria FROM relacao_categoria_tipo WHERE Tipo = "+ TipoArtigo +")))" +
                " AND (Nome_Artigo LIKE ? OR Nome LIKE ?)" +
                " AND marcas.Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE Id_Artigo = artigos.Id_Artigo) GROUP BY artigos.Id_Artigo ORDER BY Nome_Artigo COLLATE LOCALIZED",
                new String[]{"%" + text + "%", "%" + text + "%"});
    }

    /**
     * Same joins as getArticlesByBrandCategoryLevel plus the name filter. Ties in article name are
     * ordered by Gosta.
     */
    public Cursor searchArticlesByClientAndCategory(int IdCliente, String text, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.Id_Artigo, Alcohol, artigos.Imagem, Nome_Artigo, Descricao, Site, Patrocinado, Gosta, Nome, marcas.Id_Marca, ValorUnitario, UnidadeMedida, TipoUnidadeMedida, marcas.Imagem FROM artigos, marcas, relacao WHERE " +
                "Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE artigo_marca.Id_Artigo=artigos.Id_Artigo) AND artigos.Id_Artigo IN " +
                "(SELECT Id_Artigo FROM artigo_marca WHERE Id_Cliente = " + IdCliente + " AND Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria = " + IdCategoria + "))" +
                " AND artigos.Id_Artigo=relacao.Id_Artigo AND (Nome_Artigo LIKE ? OR Nome LIKE ?) AND Ativo = 1 ORDER BY Nome_Artigo COLLATE LOCALIZED, artigos.Gosta",
                new String[]{"%" + text + "%", "%" + text + "%"});
    }

    /**
     * Like searchArticlesByTextAndType, but restricted to articles with an active relacao row for
     * this client. GROUP BY collapses the rows an article would get from several such relations.
     */
    public Cursor searchArticlesByTextClientAndCategory(String text, int TipoArtigo,int IdCliente){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT artigos.*, Nome, marcas.Id_Marca, ValorUnitario, UnidadeMedida, TipoUnidadeMedida FROM artigos, marcas, relacao WHERE artigos.Id_Artigo IN " +
                "(SELECT Id_Artigo FROM artigo_marca WHERE Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria IN " +
                "(SELECT Id_Categoria FROM relacao_categoria_tipo WHERE Tipo = "+ TipoArtigo +")))" +
                " AND (Nome_Artigo LIKE ? OR Nome LIKE ?)" +
                " AND marcas.Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE Id_Artigo = artigos.Id_Artigo) AND " +
                "(relacao.Id_Artigo = artigos.Id_Artigo AND relacao.Id_Cliente = " + IdCliente + ") AND Ativo = 1 GROUP BY artigos.Id_Artigo ORDER BY Nome_Artigo COLLATE LOCALIZED",
                new String[]{"%" + text + "%", "%" + text + "%"});
    }

    /**
     * Upsert by Id_Relacao. The first sync of id 7 finds no row and inserts it, and later syncs of
     * id 7 update the same row.
     */
    public void saveCategoryType(int IdRelacao,int Tipo, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Relacao",IdRelacao);
        cv.put("Tipo", Tipo);
        cv.put("Id_Categoria", IdCategoria);
        // update returns the number of rows it changed, so 0 means no row with this id exists yet.
        long val = db.update("relacao_categoria_tipo", cv,"Id_Relacao = " + IdRelacao,null);
        if ( val == 0){
            db.insert("relacao_categoria_tipo",null,cv);
        }
    }

    public void saveRelation(int IdRelacao, int IdArtigo,
                             int IdCliente, double UnidadeMedida, double ValorUnitario, int Sugestao,
                             int TipoUnidadeMedida, int Ativo, String Referencia, int IVA){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Relacao", IdRelacao);
        cv.put("Id_Artigo", IdArtigo);
        cv.put("Id_Cliente", IdCliente);
        cv.put("UnidadeMedida", UnidadeMedida);
        cv.put("ValorUnitario", ValorUnitario);
        cv.put("Sugestao", Sugestao);
        cv.put("TipoUnidadeMedida", TipoUnidadeMedida);
        cv.put("Ativo", Ativo);
        cv.put("Referencia", Referencia);
        cv.put("IVA", IVA);
        // Binds the id as an argument instead of concatenating it, which gives the same match.
        long val = db.update("relacao", cv,"Id_Relacao=?",new String[]{String.valueOf(IdRelacao)});
        if ( val == 0 ){
            db.insert("relacao",null,cv);
        }
    }

    /**
     * Only changes Ativo. Setting 0 hides the article from this client's queries without removing
     * the relation.
     */
    void setRelationActive(int IdRelacao,int Ativo){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Ativo",Ativo);
        db.update("relacao",cv,"Id_Relacao = " + IdRelacao,null);
    }

    /**
     * Removes the relation outright, unlike setRelationActive, which only hides it.
     */
    void deleteRelation(int IdRelacao){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("relacao", "Id_Relacao = " + IdRelacao, null);
    }

    public void saveArticleTranslation(int IdTraducao,int IdArtigo,String CodigoPais,String Traducao){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Traducao", IdTraducao);
        cv.put("Id_Artigo", IdArtigo);
        cv.put("CodigoPais", CodigoPais);
        cv.put("Traducao", Traducao);
        // Upsert by Id_Traducao, using the same update-then-insert pattern as saveCategoryType.
        long val = db.update("traducoes_artigo", cv,"Id_Traducao = " + IdTraducao,null);
        if ( val == 0 ){
            db.insert("traducoes_artigo",null,cv);
        }
    }

    public void saveFloor(int IdPiso,int IdCliente,String NomePiso,String Planta,String DataAtualizacao){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Piso",IdPiso);
        cv.put("Id_Cliente",IdCliente);
        cv.put("Nome_Piso",NomePiso);
        cv.put("Planta",Planta);
        cv.put("DataAtualizacao",DataAtualizacao);
        // Upsert by Id_Piso. The id is written explicitly even though the column is AUTOINCREMENT,
        // so ids come from the caller.
        long val = db.update("pisos", cv,"Id_Piso = " + IdPiso,null);
        if ( val == 0 ){
            db.insert("pisos",null,cv);
        }
    }

    public void saveArticle(int Id_Artigo,int Alcohol,String Imagem,String Nome_Artigo,String Descricao,int Patrocinado,
                            int Gosta, String Site,String DataAtualizacao){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Artigo", Id_Artigo);
        cv.put("Alcohol",Alcohol);
        cv.put("Imagem",Imagem);
        cv.put("Site",Site);
        cv.put("Nome_Artigo", Nome_Artigo);
        cv.put("Descricao", Descricao);
        cv.put("Patrocinado", Patrocinado);
        cv.put("Gosta",Gosta);
        cv.put("DataAtualizacao",DataAtualizacao);
        // Upsert by Id_Artigo. Every column is overwritten on update, including DataAtualizacao.
        long val = db.update("artigos", cv,"Id_Artigo = " + Id_Artigo,null);
        if ( val == 0 ){
            db.insert("artigos",null,cv);
        }
    }

    public void saveBrand(int IdMarca,String Imagem,int IdCategoria,String Nome, int Nivel){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Marca",IdMarca);
        cv.put("Imagem",Imagem);
        cv.put("Id_Categoria",IdCategoria);
        cv.put("Nome",Nome);
        cv.put("Nivel",Nivel);

        // Upsert by Id_Marca. Nivel is the key the level-ordered queries sort on.
        long val = db.update("marcas",cv,"Id_Marca = " + IdMarca,null);
        if ( val == 0 ){
            db.insert("marcas",null,cv);
        }
    }

    public void saveArticleBrand(int IdMarcaArtigo,int IdArtigo,int IdMarca){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Marca",IdMarca);
        cv.put("Id_Artigo",IdArtigo);
        cv.put("Id_Relacao_artigoMarca", IdMarcaArtigo);
        // Upsert of one article-to-brand link, keyed by the link's own id and not by the article.
        long val = db.update("artigo_marca", cv,"Id_Relacao_artigoMarca = " + IdMarcaArtigo,null);
        if ( val == 0 ){
            db.insert("artigo_marca",null,cv);
        }
    }

    public void saveCategory(int IdCategoria,String Imagem,String Nome){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Id_Categoria",IdCategoria);
        cv.put("Imagem",Imagem);
        cv.put("Nome", Nome);
        long val = db.update("categorias", cv,"Id_Categoria = " + IdCategoria,null);
        if ( val == 0 ){
            db.insert("categorias",null,cv);
        }
    }

    /**
     * Lists brands of the category that have at least one article with an active relation for the
     * client. GROUP BY leaves one row per brand.
     */
    public Cursor getBrandsByClientAndCategory(int IdCliente, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return  db.rawQuery("SELECT Id_Marca, Imagem, Nome FROM marcas WHERE Id_Marca IN "+
                "(SELECT Id_Marca FROM artigo_marca Where Id_Artigo IN "+
                "(SELECT Id_Artigo FROM relacao WHERE Id_Cliente="+ IdCliente +"  AND Ativo = 1)) "+
                "AND Id_Categoria= "+ IdCategoria + " GROUP BY Id_Marca ORDER BY Nome COLLATE LOCALIZED ASC",null);
    }

    /**
     * Expects an existing brand id, because the result of moveToFirst is not checked before the
     * read. The cursor is closed before returning.
     */
    public String getBrandImage(int id){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor data = db.rawQuery("SELECT Imagem FROM marcas WHERE Id_Marca = " + id,null);
        data.moveToFirst();
        String ImagemMarca = data.getString(0);
        data.close();

        return ImagemMarca;
    }

    /**
     * The subquery selects the same brands as filtering on Id_Categoria directly. Rows are sorted
     * by level, then name.
     */
    public Cursor getBrandsByCategoryLevel(int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM marcas WHERE Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria = " + IdCategoria +
                ") ORDER BY Nivel, Nome COLLATE LOCALIZED",null);
    }

    // The catalogue's articles of the brands of a category, each with its brand's name and id
    // (columns of artigos, then Nome and Id_Marca), brand by brand in level order
    public Cursor getArticlesByCategoryLevel(int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        // Joins artigo_marca directly, so an article linked to two brands of the category appears
        // once per brand. Sorting on Id_Marca after the name keeps two brands with the same level
        // and name in separate groups.
        return db.rawQuery("SELECT artigos.*, Nome, marcas.Id_Marca FROM artigos, artigo_marca, marcas WHERE " +
                "artigos.Id_Artigo = artigo_marca.Id_Artigo AND artigo_marca.Id_Marca = marcas.Id_Marca AND marcas.Id_Categoria = ? " +
                "ORDER BY Nivel, Nome COLLATE LOCALIZED, marcas.Id_Marca, Nome_Artigo COLLATE LOCALIZED", new String[]{String.valueOf(IdCategoria)});
    }

    /**
     * Returns id, image and name of every brand in the category, ignoring clients and relations.
     */
    public Cursor getBrandsByCategory(int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT Id_Marca, Imagem, Nome FROM marcas WHERE Id_Categoria= "+ IdCategoria + " ORDER BY Nome COLLATE LOCALIZED ASC",null);
    }

    /**
     * Categories of the given type that contain at least one brand with an article actively
     * related to the client. The inner GROUP BY clauses only remove duplicate ids inside the IN
     * lists.
     */
    public Cursor getCategoriesByTypeAndClient(int IdCliente, int Type){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT Id_Categoria, Imagem, Nome FROM categorias WHERE Id_Categoria IN " +
                "(SELECT Id_Categoria FROM relacao_categoria_tipo WHERE Tipo = "+ Type +") " +
                "AND Id_Categoria IN " +
                "(SELECT Id_Categoria FROM marcas WHERE Id_Marca IN " +
                "(SELECT Id_Marca FROM artigo_marca Where Id_Artigo IN " +
                "(SELECT Id_Artigo FROM relacao WHERE Id_Cliente="+ IdCliente +"  AND Ativo = 1) " +
                "GROUP BY Id_Marca) GROUP BY Id_Categoria) ORDER BY Nome COLLATE LOCALIZED ASC",null);
    }

    /**
     * Returns every marcas column for brands of the category whose name contains text.
     */
    public Cursor searchBrandsByCategory(String text,int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.rawQuery("SELECT * FROM marcas" +
                " WHERE Id_Marca IN " +
                "(SELECT Id_Marca FROM marcas WHERE Id_Categoria = "+ IdCategoria +")" +
                " AND Nome LIKE ? ORDER BY Nome COLLATE LOCALIZED",new String[]{"%" + text + "%"});
    }

    // The brands of a category as list items: id, name, category id, description (none) and order
    public Cursor getItemsByCategory(int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        // The NULL column keeps the description position, so indexes 0 to 4 match
        // searchItemsByCategory and the same reader handles both cursors.
        return db.rawQuery("SELECT Id_Marca, Nome, Id_Categoria, NULL, Nivel FROM marcas WHERE Id_Categoria = ? " +
                "ORDER BY Nivel, Nome COLLATE LOCALIZED", new String[]{String.valueOf(IdCategoria)});
    }

    public Cursor searchItemsByCategory(String text, int IdCategoria){
        SQLiteDatabase db = this.getWritableDatabase();
        // Binds the category first and the LIKE pattern second, matching the order of the ?
        // markers.
        return db.rawQuery("SELECT Id_Marca, Nome, Id_Categoria, NULL, Nivel FROM marcas WHERE Id_Categoria = ? " +
                "AND Nome LIKE ? ORDER BY Nivel, Nome COLLATE LOCALIZED", new String[]{String.valueOf(IdCategoria), "%" + text + "%"});
    }

    public Cursor getFloorsByClient(int IdCliente){
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns every floor saved for the client, in no declared order.
        return db.rawQuery("SELECT * FROM pisos WHERE Id_Cliente = " + IdCliente,null);
    }

    public Cursor getTranslationsByArticle(int IdArtigo){
        SQLiteDatabase db = getWritableDatabase();
        // Returns every translation row of the article, one per country code.
        return db.rawQuery("SELECT * FROM traducoes_artigo WHERE Id_Artigo = " + IdArtigo,null);
    }

    public Cursor getRelationDetails(int IdRelacao){
        SQLiteDatabase db = getWritableDatabase();
        // Imagem is unqualified but only artigos has that column. Column 11 is the type of the
        // category of the article's brand, found through brand link, brand and category type, and
        // it is NULL if any step has no row. Columns 12 and 13 are Referencia and IVA.
        return db.rawQuery("SELECT artigos.Id_Artigo, Alcohol, Imagem, Nome_Artigo, Descricao, Site, Id_Relacao, UnidadeMedida, ValorUnitario," +
                " Sugestao, TipoUnidadeMedida, (SElECT Tipo FROM relacao_categoria_tipo WHERE Id_Categoria = (SELECT Id_Categoria FROM marcas " +
                "WHERE Id_Marca = (SELECT Id_Marca FROM artigo_marca WHERE Id_Artigo = relacao.Id_Artigo))), Referencia, IVA FROM artigos, relacao WHERE " +
                "artigos.Id_Artigo = relacao.Id_Artigo AND Id_Relacao = " + IdRelacao,null);
    }

    /**
     * Deletes catalogue rows with positive ids only, so the -1 dummy brand stays. The waiting list
     * and notifications are not touched.
     */
    public void clearAllTables(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("categorias", "Id_Categoria > 0", null);
        db.delete("marcas", "Id_Marca > 0", null);
        db.delete("artigos", "Id_Artigo > 0", null);
        db.delete("artigo_marca", "Id_Relacao_artigoMarca > 0", null);
        db.delete("relacao_categoria_tipo", "Id_Relacao > 0", null);
        db.delete("relacao", "Id_Relacao > 0", null);
        db.delete("traducoes_artigo", "Id_Traducao>0", null);
        db.delete("pisos", "Id_Piso>0",null);
    }

    void insertNotification(String Mensagem){
        // The "yyyy-MM-dd HH:mm" text uses the device clock and is a form SQLite's datetime() can
        // parse, which getRecentNotification relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("Mensagem", Mensagem);
        cv.put("Data", currentDateAndTime);
        db.insert("notificacoes",null,cv);
    }

    public Cursor getRecentNotification(){
        SQLiteDatabase db = getWritableDatabase();
        // Returns at most the newest notification, and only if its Data plus five hours is later
        // than SQLite's current time. A notification stamped 10:00 stays eligible until 15:00 by
        // the compared clocks.
        return db.rawQuery("SELECT * FROM notificacoes WHERE datetime(Data, '+5 hours') > datetime('now') ORDER BY Id_Notificacao DESC LIMIT 1",null);
    }
}
