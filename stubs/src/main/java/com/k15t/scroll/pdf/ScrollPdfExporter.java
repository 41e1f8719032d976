// Stand-in for the Scroll PDF Exporter (another vendor's plug-in, plain stand-in): a space's PDF templates and page exports, while the plug-in is installed and enabled.
package com.k15t.scroll.pdf;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.plugin.PluginAccessor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jsoup.Jsoup;

public class ScrollPdfExporter
{
    public static final String PLUGIN_KEY = "com.k15t.scroll.scroll-pdf";
    /** Bandana key, in a space's context, of the names of the space's templates, comma-separated. */
    public static final String TEMPLATES_KEY = "com.k15t.scroll.pdf.templates";

    private final PluginAccessor pluginAccessor;
    private final BandanaManager bandanaManager;

    public ScrollPdfExporter(PluginAccessor pluginAccessor, BandanaManager bandanaManager)
    {
        this.pluginAccessor = pluginAccessor;
        this.bandanaManager = bandanaManager;
    }

    /** The space's templates: id ("SPACE:name") to name. */
    public Map<String, String> getTemplates(String spaceKey) throws IOException
    {
        checkInstalled();
        Map<String, String> templates = new LinkedHashMap<>();
        Object names = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), TEMPLATES_KEY);
        if (names instanceof String)
        {
            for (String name : ((String) names).split(","))
            {
                if (!name.isBlank())
                    templates.put(spaceKey + ":" + name.trim(), name.trim());
            }
        }
        return templates;
    }

    /**
     * Writes the page as a stand-in PDF (a text file: title, space, version, template, user, date and the body's text)
     * to {pageId}-v{version}.pdf in the directory of the system property scroll.pdf.dir (default target/pdf-exports).
     */
    public Path export(AbstractPage page, String templateId, String userName) throws IOException
    {
        checkInstalled();
        Path directory = Path.of(System.getProperty("scroll.pdf.dir", "target/pdf-exports"));
        Files.createDirectories(directory);
        Path pdf = directory.resolve(page.getId() + "-v" + page.getVersion() + ".pdf");
        Files.writeString(pdf, "%PDF-1.4 stand-in export\n"
                + "Title: " + page.getTitle() + "\nSpace: " + page.getSpaceKey() + "\nVersion: " + page.getVersion()
                + "\nTemplate: " + (templateId == null ? "default" : templateId)
                + "\nExported for: " + userName + " at " + new Date() + "\n\n"
                + Jsoup.parse(page.getBodyAsString()).text() + "\n");
        return pdf;
    }

    private void checkInstalled() throws IOException
    {
        if (!pluginAccessor.isPluginEnabled(PLUGIN_KEY))
            throw new IOException("The Scroll PDF Exporter is not installed or not enabled");
    }
}
