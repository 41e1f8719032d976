package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.api.model.content.Content;
import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.pages.AbstractPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and deletes the JSON content properties of a page as the signed-in user, through the host's content property
 * service: a new property starts at version 1, each update stores the next version. Failures are logged and reported as
 * false.
 */
public class JsonContentPropertyService {
    private static final Logger log = LoggerFactory.getLogger(JsonContentPropertyService.class);

    private final ContentPropertyService contentPropertyService;

    public JsonContentPropertyService(ContentPropertyService contentPropertyService) {
        this.contentPropertyService = contentPropertyService;
    }

    public boolean updateOrCreate(AbstractPage page, Content content, String key, String json) {
        try {
            JsonContentProperty stored = contentPropertyService.find(content.getId(), key);
            if (stored == null) {
                contentPropertyService.create(new JsonContentProperty(content.getId(), key, json, 1));
            } else {
                contentPropertyService.update(new JsonContentProperty(content.getId(), key, json, stored.getVersion() + 1));
            }
            return true;
        } catch (RuntimeException e) {
            log.warn("The content property " + key + " of " + page + " could not be written: " + e.getMessage());
            return false;
        }
    }

    /** True when the page no longer has the property, also when it never had it. */
    public boolean delete(AbstractPage page, String key) {
        try {
            JsonContentProperty stored = contentPropertyService.find(page.getContentId(), key);
            if (stored != null) {
                contentPropertyService.delete(stored);
            }
            return true;
        } catch (RuntimeException e) {
            log.warn("The content property " + key + " of " + page + " could not be deleted: " + e.getMessage());
            return false;
        }
    }
}
