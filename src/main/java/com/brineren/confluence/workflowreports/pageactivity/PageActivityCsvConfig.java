/*
 * Holds a locale and a skip-other-version flag for page activity CSV; Lombok generates the builder
 * and accessors.
 */
package com.brineren.confluence.workflowreports.pageactivity;

import java.util.Locale;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class PageActivityCsvConfig {
    private Locale locale;
    private boolean skipOtherVersion;
}
