package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.pages.AbstractPage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes CSV exports as files in the server's temporary folder, where the host serves downloads from.
 */
public class CsvExportService {
    static final String EXPORT_FOLDER = "workflows-exports";

    /** Writes the CSV of the page's report and returns the file's path. */
    public String export(String csv, AbstractPage page) throws IOException {
        Path folder = Files.createDirectories(Path.of(System.getProperty("java.io.tmpdir"), EXPORT_FOLDER));
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        Path file = Files.createTempFile(folder, "page_activity_" + page.getId() + "_" + stamp + "_", ".csv");
        Files.writeString(file, csv, StandardCharsets.UTF_8);
        return file.toString();
    }
}
