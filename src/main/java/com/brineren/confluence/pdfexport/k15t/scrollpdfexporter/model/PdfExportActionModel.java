package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A queued PDF export: the page, the user who asked for it and the PDF template (null for the exporter's default).
 */
@Data
@AllArgsConstructor
public class PdfExportActionModel
{
    private long pageId;
    private String userName;
    private String templateId;
}
