/*
 * Both reading and writing pass the value through Credentials.fromString. A write therefore stores
 * only a value that parses, and a read returns the default "confluence" whenever the stored value
 * does not parse. An invalid write is logged and dropped rather than thrown, so callers must
 * re-read the setting to learn what was actually kept.
 */
package com.brineren.confluence.workflow.esignatures.configuration;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.workflow.esignatures.model.ESignatureCredentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the global e-signature credentials mode as one string under a fixed key in the shared
 * Brineren Bandana context.
 */
public class ESignaturesConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ESignaturesConfigurationManager.class);
    private static final String CONFIG_ESIGNATURES_CREDENTIALS_KEY = "com.brineren.workflow.esignatures.credentials";
    /**
     * Returned when fromString gives null, for example when nothing has ever been stored.
     */
    private static final String DEFAULT_ESIGNATURES_CREDENTIALS = "confluence";

    private final BandanaManager bandanaManager;
    /**
     * All plugin settings share this one context, so the key above has to stay unique within it.
     */
    private final BandanaContext bandanaContext = BrinerenBandanaContext.BRINEREN_CONTEXT;

    public ESignaturesConfigurationManager(BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }

    public String getESignaturesCredentials() {
        String eSignaturesCredentials = (String) bandanaManager.getValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY);
        ESignatureCredentials.Credentials credentials = ESignatureCredentials.Credentials.fromString(eSignaturesCredentials);
        // The parsed enum's value is returned, not the raw stored string, so callers only ever see
        // a value the enum recognises or the default.
        return credentials != null ? credentials.getValue()  : DEFAULT_ESIGNATURES_CREDENTIALS;
    }

    public void setESignaturesCredentials(String eSignaturesCredentials) {

        ESignatureCredentials.Credentials parsedCredentials = ESignatureCredentials.Credentials.fromString(eSignaturesCredentials);
        if (parsedCredentials != null) {
            // The enum's canonical value is stored, not the caller's raw string, so the next read
            // parses it back to the same constant.
            bandanaManager.setValue(bandanaContext, CONFIG_ESIGNATURES_CREDENTIALS_KEY, parsedCredentials.getValue());
            if (log.isDebugEnabled()) {
                log.debug("E-Signatures Credentials configuration saved : " + parsedCredentials);
            }
        } else {
            // The previous setting stays in storage unchanged, and no exception reaches the
            // caller.
            log.error("Invalid E-Signatures Credentials");
        }
    }

}
