package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import com.opensymphony.util.TextUtils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The PDF template an action asks for: the name typed in the macro and the id the exporter knows it by.
 */
@Data
@AllArgsConstructor
public class PdfTemplateExportIntegrationModel
{
    private String templateId;
    private String templateName;

    /** A template can be used when the exporter knows it, or when none was asked for (the exporter's default). */
    public boolean isTemplateAvailable(String templateId, String userTypedTemplate)
    {
        return templateId != null || !TextUtils.stringSet(userTypedTemplate);
    }
}
