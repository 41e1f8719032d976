package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.k15t.scroll.pdf.ScrollPdfExporter;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * Works with the PDF exporter (another vendor's plug-in): finds the templates of a space and has it export pages.
 */
public class DefaultPdfTemplateExportIntegrationService
{
    private final ScrollPdfExporter scrollPdfExporter;
    private final PageManager pageManager;

    public DefaultPdfTemplateExportIntegrationService(ScrollPdfExporter scrollPdfExporter, PageManager pageManager)
    {
        this.scrollPdfExporter = scrollPdfExporter;
        this.pageManager = pageManager;
    }

    /** The id of the space's template of that name (case ignored); null when no name is given or no template has it. */
    public String getTemplateId(String templateName, String spaceKey) throws IOException
    {
        if (!TextUtils.stringSet(templateName))
            return null;
        for (Map.Entry<String, String> template : scrollPdfExporter.getTemplates(spaceKey).entrySet())
        {
            if (template.getValue().equalsIgnoreCase(templateName.trim()))
                return template.getKey();
        }
        return null;
    }

    /** Exports the job's page with its template; gives where the PDF was written. */
    public Path export(PdfExportActionModel job) throws IOException
    {
        AbstractPage page = pageManager.getAbstractPage(job.getPageId());
        if (page == null)
            throw new IOException("No page " + job.getPageId() + " to export");
        return scrollPdfExporter.export(page, job.getTemplateId(), job.getUserName());
    }
}
