package com.brineren.confluence.readack.dataextractor;

import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.service.ReadAckSearchService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The read confirmations of a page as a JSON content property. They are kept on the page as the text content property
 * {@value ReadAckSearchService#READ_ACK_KEY}: a JSON array of confirmations, e.g. {"username": "bob", "version": 1,
 * "date": "..."}.
 */
public class ReadAckPropertyExtractor {
    private final ContentPropertyManager contentPropertyManager;

    public ReadAckPropertyExtractor(ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    /** {"readAck": whether the page has read confirmations, "confirmations": [...], "confirmedBy": [usernames]}. */
    public String getJsonOf(AbstractPage page) {
        String stored = contentPropertyManager.getTextProperty(page.getLatestVersion(), ReadAckSearchService.READ_ACK_KEY);
        JSONArray confirmations = stored == null ? new JSONArray() : new JSONArray(stored);
        JSONArray confirmedBy = new JSONArray();
        for (int i = 0; i < confirmations.length(); i++) {
            confirmedBy.put(confirmations.getJSONObject(i).optString("username"));
        }
        return new JSONObject().put("readAck", stored != null).put("confirmations", confirmations)
                .put("confirmedBy", confirmedBy).toString();
    }
}
