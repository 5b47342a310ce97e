package co.valmera.app.data.request;

import com.google.gson.JsonObject;

/**
 * Builds the JSON bodies of requests whose fields the presenters collect. A null argument leaves
 * its field out of the body.
 */
public final class RequestBuilder {

    private RequestBuilder() {
    }

    /** A support ticket: its category, subject and text, with an optional attachment and page url. */
    public static JsonObject buildSupportTicket(Integer categoryId, String subject, String text, String attachment, String url) {
        JsonObject body = new JsonObject();
        put(body, "categoryId", categoryId);
        put(body, "subject", subject);
        put(body, "text", text);
        put(body, "attachment", attachment);
        put(body, "url", url);
        return body;
    }

    /**
     * A study-material search: query is the text searched for; each flag (1 = include) picks a
     * kind of material (all material, PDFs, recorded classes, videos, tests, papers); createdBy
     * limits it to one author.
     */
    public static JsonObject buildSearchQuery(Integer studyMaterial, Integer studyMaterialPdf, Integer studyMaterialRecorded,
                                              Integer studyMaterialVideo, Integer studyMaterialTest, Integer studyMaterialPaper,
                                              String createdBy, String query) {
        JsonObject body = new JsonObject();
        put(body, "studyMaterial", studyMaterial);
        put(body, "studyMaterialPdf", studyMaterialPdf);
        put(body, "studyMaterialRecorded", studyMaterialRecorded);
        put(body, "studyMaterialVideo", studyMaterialVideo);
        put(body, "studyMaterialTest", studyMaterialTest);
        put(body, "studyMaterialPaper", studyMaterialPaper);
        put(body, "createdBy", createdBy);
        put(body, "query", query);
        return body;
    }

    private static void put(JsonObject body, String name, Integer value) {
        if (value != null) {
            body.addProperty(name, value);
        }
    }

    private static void put(JsonObject body, String name, String value) {
        if (value != null) {
            body.addProperty(name, value);
        }
    }
}
