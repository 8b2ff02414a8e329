/*
 * Reads a catalog XML string with an XmlPullParser and writes each record it finds into the local
 * database through CatalogDatabaseHelper, broadcasting load progress as it goes. A single pass of
 * parse drives everything. A container start tag raises a section flag, and TEXT events inside
 * that section copy child values into instance fields. The text of a section's final child
 * triggers the save call, resets the fields and calls notifyProgress once. The Max block supplies
 * the total that progress broadcasts report; broadcasts sent before its maxPiso value is read
 * carry a maximum of 0.
 */
package app.xml.parser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.CatalogDatabaseHelper;

/**
 * Partial record values and section flags live in fields rather than locals, so they persist
 * across pull events within one parse call and also between calls on the same instance, since
 * parse does not reset them at its start.
 */
public class CatalogXmlParser {

    //Table category.
    private int categoryId = 0;
    /**
     * image and name are shared by the category, brand and article sections; each of those saves
     * resets them to "" so the next record starts empty.
     */
    private String image = "";
    private String name = "";

    //Table brand.
    private int brandId = 0;

    //Table article.
    private int articleId = 0;
    /**
     * alcohol, description and site are reset after every article save, while sponsored keeps its
     * last value until the next Patrocinado text overwrites it.
     */
    private int alcohol = 0;
    private String description = "";
    private int sponsored = 0;
    private String site = "";

    //Table relation.
    private int relationId = 0;
    private int clientId = 0;
    /**
     * These boxed Doubles start as null, so a relation saved before any UnidadeMedida or
     * ValorUnitario text passes null to saveRelation; after the first relation save they are reset
     * to 0.0 instead.
     */
    private  Double unitMeasure;
    private  Double unitPrice;
    private int suggestion = 0;
    private int measureType = 0;
    private String reference = "";
    private int active = 0;

    //Table category type.
    private int relationType = 0;

    //Table translation.
    private int translationId = 0;
    /**
     * Filled from the CodigoPais element and passed to saveArticleTranslation together with the
     * Traducao text.
     */
    private String translationText = "";

    //Table floor.
    private int floorId = 0;
    /**
     * The floor fields are not reset after saveFloor, so a piso element missing a child reuses the
     * value from the previous floor.
     */
    private int customerId = 0;
    private String floorName = "";
    private String floorPlan = "";

    //Max section
    private int maxCategory = 0;
    /**
     * Each max field is a record count read from the Max block; their sum plus the maxPiso value
     * becomes maxProgress.
     */
    private int maxBrand = 0;
    private int maxArticle = 0;
    private int maxRelation= 0;
    private int maxRelationArticleBrand = 0;
    private int maxRelationCategoryType = 0;
    /**
     * Only assigned when the maxPiso text is read; until then it stays 0.
     */
    private int maxProgress = 0;
    private int maxTranslation = 0;

    //For notifications.
    private int progress = 0;
    /**
     * Stored at the start of parse because notifyProgress needs it to reach LocalBroadcastManager,
     * so notifyProgress must not run before parse has set it.
     */
    private Context context;

    //Indicates the xml section
    private Boolean inCategorySection = false;
    /**
     * More than one flag can be true at once (traducao raises two), so the order of the else-if
     * chain in the TEXT case decides which section handles a value.
     */
    private Boolean inBrandSection = false;
    private Boolean inArticleSection = false;
    private Boolean inRelationSection = false;
    private Boolean inMaxSection = false;
    private Boolean inRelationCategoryTypeSection = false;
    private Boolean inArticleBrandSection = false;
    private Boolean inTranslationSection = false;
    private Boolean inFloorSection = false;

    //Constructor
    public CatalogXmlParser() { }

    //Notify progress
    private void notifyProgress() {
        // Sends the current maximum and count in the extras Maximo and Progresso under a fixed
        // action string, for receivers registered for that action.
        Intent intent = new Intent();
        intent.setAction("pt.tous.tousfuncionarios.Carregamento");
        intent.putExtra("Maximo", maxProgress);
        intent.putExtra("Progresso", progress);
        // LocalBroadcastManager delivers only to receivers registered through it inside this app
        // process, unlike the Context.sendBroadcast used when DadosApp closes.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        // Incremented after sending, so the maxPiso broadcast reports 0 and the broadcast after
        // the nth saved record reports n. With maxProgress 6 and six records, the last one reports
        // Progresso 6 of Maximo 6.
        progress = progress + 1;
    }

    //Xml parsing
    public boolean parse(String catalogXml, Context context) {
        // Kept in a field so notifyProgress can use it without a parameter.
        this.context = context;
        try {
            // Null input skips all parsing and reaches return false without throwing.
            if (catalogXml != null) {

                //Get instance of database helper.
                CatalogDatabaseHelper catalogDbHelper = new CatalogDatabaseHelper(context);

                //Create pull parser from xml pull parser factory.
                XmlPullParserFactory catalogXmlFactoryObject = XmlPullParserFactory.newInstance();
                XmlPullParser catalogPullParser = catalogXmlFactoryObject.newPullParser();
                // The whole document is read from memory through a StringReader.
                catalogPullParser.setInput(new StringReader(catalogXml));
                // The parser starts at START_DOCUMENT, and the loop runs until next() returns
                // END_DOCUMENT.
                int eventType = catalogPullParser.getEventType();
                // Holds the name of the most recent start tag; TEXT events use it to decide which
                // field their text belongs to.
                String currentTag = "";
                // Set by any container start tag and cleared by any container end tag, so text
                // outside every container is ignored.
                boolean inElement = false;
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;

                        case XmlPullParser.START_TAG:
                            // Every start tag updates currentTag, child tags such as Nome
                            // included; the checks below match only section names, so a child tag
                            // just sets currentTag.
                            currentTag =  catalogPullParser.getName();
                            if (currentTag.equals("Max")) {

                                //Max process, for adjustments.
                                inMaxSection = true;
                                inElement = true;

                            } else if (currentTag.equals("categoria")) {

                                //Category section
                                inCategorySection = true;
                                inElement = true;

                            } else if (currentTag.equals("marca")) {

                                //Brand section.
                                inBrandSection = true;
                                inElement = true;

                            } else if (currentTag.equals("artigo")) {

                                //Article section.
                                inArticleSection = true;
                                inElement = true;

                            } else if (currentTag.equals("artigoMarca")) {

                                //Article-brand relation section.
                                inArticleBrandSection = true;
                                inElement = true;

                            } else if (currentTag.equals("relacaoCategoriaTipo")) {

                                //Relation category type section.
                                inRelationCategoryTypeSection = true;
                                inElement = true;

                            } else if (currentTag.equals("relacao")) {

                                //Relation section.
                                inRelationSection = true;
                                inElement = true;

                            } else if (currentTag.equals("traducao")) {

                                //Translation section, the floor flag is raised along with it.
                                inTranslationSection = true;
                                // Because the translation branch is tested before the floor branch
                                // in the TEXT case, text inside traducao is handled by the
                                // translation fields.
                                inFloorSection = true;
                                inElement = true;

                            } else if (currentTag.equals("piso")) {

                                //Floor section.
                                inFloorSection = true;
                                inElement = true;

                            }
                            break;

                        case XmlPullParser.TEXT:
                            if(inElement) {

                                // Max is tested first, so while inMaxSection is true no other
                                // section receives text.
                                if (inMaxSection) {

                                    //Max process values adjustments.
                                    switch(currentTag) {
                                        case "maxCategoria":
                                            maxCategory = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxMarca":
                                            maxBrand = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxArtigo":
                                            maxArticle = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxRelacao":
                                            maxRelation = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxRelacao_artigoMarca":
                                            maxRelationArticleBrand = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxRelacaoCategoriaTipo":
                                            maxRelationCategoryType = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxTraducao":
                                            maxTranslation = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "maxPiso":

                                            //Carregamento section
                                            maxProgress = maxCategory + maxBrand + maxArticle + maxRelationCategoryType + maxRelationArticleBrand + maxRelation + maxTranslation + Integer.parseInt(catalogPullParser.getText());
                                            // Sends Progresso 0 with the new maximum before any
                                            // record has been saved.
                                            notifyProgress();

                                    }

                                } else if (inCategorySection) {

                                    //Category section
                                    switch(currentTag) {
                                        case "Id_Categoria":
                                            categoryId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Imagem":
                                            image = catalogPullParser.getText();
                                            break;
                                        case "Nome":

                                            //Saves category only when the end query parameter is reached
                                            name = catalogPullParser.getText();
                                            // Saving happens when the last child's text arrives,
                                            // so Id_Categoria and Imagem must come before Nome; a
                                            // field that follows Nome would be saved with the next
                                            // category instead.
                                            catalogDbHelper.saveCategory(categoryId, image, name);
                                            // Reset before the next categoria so its record does
                                            // not inherit these values.
                                            categoryId = 0;
                                            image = "";
                                            name = "";

                                            //Carregamento
                                            notifyProgress();

                                    }

                                } else if (inBrandSection) {

                                    //Brand section
                                    switch(currentTag) {
                                        case "Id_Marca":
                                            brandId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Imagem":
                                            image = catalogPullParser.getText();
                                            break;
                                        case "Id_Categoria":
                                            categoryId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Nome":
                                            name = catalogPullParser.getText();
                                            break;
                                        // The Nivel text is parsed and passed straight to
                                        // saveBrand as the last argument instead of being stored
                                        // in a field, so it must be the last child of marca.
                                        case "Nivel":

                                            //Saves brand only when the end query parameter is reached
                                            catalogDbHelper.saveBrand(brandId, image, categoryId, name, Integer.parseInt(catalogPullParser.getText()));
                                            brandId = 0;
                                            image = "";
                                            categoryId = 0;
                                            name = "";

                                            //Carregamento
                                            notifyProgress();
                                    }

                                } else if (inArticleSection) {

                                    // Article values accumulate until DataAtualizacaoArtigo, whose
                                    // raw text goes directly to saveArticle as its last argument.
                                    switch(currentTag) {
                                        case "Id_Artigo":
                                            articleId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Alcohol":
                                            alcohol = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Imagem":
                                            image = catalogPullParser.getText();
                                            break;
                                        case "Nome_Artigo":
                                            name = catalogPullParser.getText();
                                            break;
                                        case "Descricao":
                                            description = catalogPullParser.getText();
                                            break;
                                        case "Site":
                                            site = catalogPullParser.getText();
                                            break;
                                        case "Patrocinado":
                                            sponsored = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "DataAtualizacaoArtigo":

                                            //Saves article only when the end query parameter is reached
                                            catalogDbHelper.saveArticle(articleId, alcohol, image, name, description, sponsored, 0 , site, catalogPullParser.getText());
                                            articleId = 0;
                                            alcohol = 0;
                                            image = "";
                                            name = "";
                                            description = "";
                                            site = "";

                                            //Carregamento
                                            notifyProgress();
                                    }

                                } else if (inArticleBrandSection) {

                                    // Id_Marca triggers the save, so Id_Relacao_artigoMarca and
                                    // Id_Artigo must arrive before it.
                                    switch(currentTag) {
                                        case "Id_Relacao_artigoMarca":
                                            relationId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Artigo":
                                            articleId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Marca":

                                            //Saves article-brand relation only when the end query parameter is reached
                                            brandId = Integer.parseInt(catalogPullParser.getText());
                                            catalogDbHelper.saveArticleBrand(relationId, articleId, brandId);
                                            relationId = 0;
                                            articleId = 0;
                                            brandId = 0;

                                            //Carregamento
                                            notifyProgress();
                                    }

                                } else if (inRelationCategoryTypeSection) {

                                    // Id_Relacao also appears in relacao; the section flag, not
                                    // the tag name, decides which switch handles it, and both
                                    // write relationId.
                                    switch(currentTag) {
                                        case "Id_Relacao":
                                            relationId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Tipo":
                                            relationType = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Categoria":

                                            //Saves relation category type only when the end query parameter is reached
                                            categoryId = Integer.parseInt(catalogPullParser.getText());
                                            catalogDbHelper.saveCategoryType(relationId, relationType, categoryId);
                                            relationId = 0;
                                            relationType = 0;
                                            categoryId = 0;

                                            //Carregamento
                                            notifyProgress();

                                    }

                                } else if (inRelationSection) {

                                    // A relacao record is saved when IVA arrives, with the parsed
                                    // IVA value passed last; the decimal fields use
                                    // Double.parseDouble, which expects a dot as separator.
                                    switch(currentTag) {
                                        case "Id_Relacao":
                                            relationId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Artigo":
                                            articleId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Cliente":
                                            clientId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "UnidadeMedida":
                                            unitMeasure = Double.parseDouble(catalogPullParser.getText());
                                            break;
                                        case "ValorUnitario":
                                            unitPrice = Double.parseDouble(catalogPullParser.getText());
                                            break;
                                        case "Sugestao":
                                            suggestion = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "TipoUnidadeMedida":
                                            measureType = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Referencia":
                                            reference = catalogPullParser.getText();
                                            break;
                                        case "Ativo":
                                            active = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "IVA":

                                            //Saves relation only when the end query parameter is reached
                                            catalogDbHelper.saveRelation(relationId, articleId, clientId, unitMeasure, unitPrice, suggestion, measureType, active, reference, Integer.parseInt(catalogPullParser.getText()));
                                            relationId = 0;
                                            articleId = 0;
                                            clientId = 0;
                                            active = 0;
                                            // Reset to 0.0 rather than back to null.
                                            unitMeasure = 0.0;
                                            unitPrice = 0.0;
                                            suggestion = 0;
                                            measureType = 0;
                                            reference = "";

                                            //Carregamento
                                            notifyProgress();
                                    }

                                } else if (inTranslationSection) {

                                    // The Traducao text itself is not stored; it goes straight to
                                    // saveArticleTranslation with the id, article and CodigoPais
                                    // value collected before it.
                                    switch(currentTag) {
                                        case "Id_Traducao":
                                            translationId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Artigo":
                                            articleId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "CodigoPais":
                                            translationText = catalogPullParser.getText();
                                            break;
                                        case "Traducao":
                                            catalogDbHelper.saveArticleTranslation(translationId, articleId, translationText, catalogPullParser.getText());
                                            translationId = 0;
                                            articleId= 0;
                                            translationText = "";

                                            //Carregamento
                                            notifyProgress();
                                    }

                                } else if (inFloorSection) {

                                    // A floor is saved when DataAtualizacao arrives, so the other
                                    // four children must precede it.
                                    switch(currentTag) {
                                        case "Id_Piso":
                                            floorId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Id_Cliente":
                                            customerId = Integer.parseInt(catalogPullParser.getText());
                                            break;
                                        case "Nome_Piso":
                                            floorName = catalogPullParser.getText();
                                            break;
                                        case "Planta":
                                            floorPlan = catalogPullParser.getText();
                                            break;
                                        case "DataAtualizacao":
                                            catalogDbHelper.saveFloor(floorId, customerId, floorName, floorPlan, catalogPullParser.getText());

                                            //Carregamento
                                            notifyProgress();
                                    }

                                }

                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // Closing DadosApp sends a system-wide broadcast through
                            // Context.sendBroadcast, separate from the local progress broadcasts,
                            // and it fires while the loop is still running, before parse returns.
                            if (catalogPullParser.getName().equals("DadosApp")) {

                                //Broadcast the end of the app data
                                Intent msgIntent = new Intent("tous.tous.LoginBroadcast");
                                context.sendBroadcast(msgIntent);

                            } else if (catalogPullParser.getName().equals("Max")) {

                                // Each container end tag clears its own flag and inElement
                                // together.
                                inMaxSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("categoria")) {

                                inCategorySection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("marca")) {

                                inBrandSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("artigo")) {

                                inArticleSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("artigoMarca")) {

                                inArticleBrandSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("relacaoCategoriaTipo")) {

                                inRelationCategoryTypeSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("relacao")) {

                                inRelationSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("traducao")) {

                                // Only inTranslationSection is cleared here; inFloorSection,
                                // raised at the traducao start tag, stays true until a piso end
                                // tag.
                                inTranslationSection = false;
                                inElement = false;

                            } else if (catalogPullParser.getName().equals("piso")) {

                                inFloorSection = false;
                                inElement = false;

                            }
                            // Clearing currentTag makes whitespace text between a closing tag and
                            // the next start tag match no case in the switches.
                            currentTag = "";
                            break;
                    }

                    // next() also reports whitespace between elements as TEXT, which reaches the
                    // TEXT case and is dropped by the currentTag checks.
                    eventType = catalogPullParser.next();

                }

                // Reached only after END_DOCUMENT; a parser or IO error exits through the catch
                // and ends with false.
                return true;
            }

        } catch (IOException | XmlPullParserException e) {
            // After logging, execution falls through to return false.
            Log.e("ParserError", AppHelper.getInstance().getStackTraceString(e));
        }

        return false;

    }
}
