/*
 * Persists one attach-activity task record per space in Bandana, as a JSON string under a fixed
 * key in that space's Bandana context. getStatus reads and parses it. getStatus never returns
 * null: a missing, empty or unparseable value yields a fresh NOT_RUN record. setStatus serializes
 * the record and overwrites the stored value, and it logs any failure instead of throwing.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskRecord;
import com.brineren.confluence.cloud.migration.entity.AttachActivityTaskStatus;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachActivityAccessor {
    // logging
    private static final Logger log = LoggerFactory.getLogger(AttachActivityAccessor.class);

    private static final String ATTACH_CSV_KEY = "com.brineren.workflows.attach.csv";

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final BandanaManager bandanaManager;

    public AttachActivityAccessor(BandanaManager bandanaManager) {
        // With NON_NULL, null fields are left out of the stored JSON. Reading it back therefore
        // leaves those fields at their defaults in the new record.
        this.objectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        this.bandanaManager = bandanaManager;
    }

    public AttachActivityTaskRecord getStatus(String spaceKey) {
        // The cast relies on setStatus being the writer, since it always stores a String.
        String val = (String) bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), ATTACH_CSV_KEY);
        if (val != null && !val.isEmpty()) {
            try {
                return objectMapper.readValue(val, AttachActivityTaskRecord.class);
            } catch (IOException e) {
                log.error("Error deserialising AttachActivityTaskRecord", e);
            }
        }

        // Reached when nothing is stored, when the value is empty, or after a parse error has been
        // logged.
        AttachActivityTaskRecord record = new AttachActivityTaskRecord();
        record.setStatus(AttachActivityTaskStatus.NOT_RUN);

        return record;
    }

    public void setStatus(String spaceKey, AttachActivityTaskRecord status) {
        try {
            // If serialization fails, nothing is written and the previously stored value stays in
            // place.
            bandanaManager.setValue(new ConfluenceBandanaContext(spaceKey), ATTACH_CSV_KEY, objectMapper.writeValueAsString(status));
        } catch (IOException e) {
            log.error("Error serialising AttachActivityTaskRecord", e);
        }
    }

}
