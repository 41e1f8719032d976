package com.brineren.confluence.util;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Utility class to build Exports mainly from the editor in a more functional
 * way. Check: SafeSpreadsheetUtils
 */
public class CSVBuilder {

    /**
     * The system-dependent line separator. For UNIX systems, it is "\n"; for Microsoft Windows
     * systems it is "\r\n"; on older Macs "\r".
     */
    protected static final String LINE_SEPARATOR = System.getProperty("line.separator");
    protected static final String COMMA = ",";

    private StringBuilder builder = new StringBuilder();
    /**
     * True while the next addCell is the first cell of its row, so no comma goes before it.
     */
    private boolean start = true;

    public void addCell(String cell) {
        if (start) {
            start = false;
        } else {
            builder.append(COMMA);
        }
        builder.append(cleanCSVValue(cell));
    }

    public void addLine(String line) {
        builder.append(cleanCSVValue(line));
        builder.append(LINE_SEPARATOR);
    }

    public void newLine() {
        builder.append(LINE_SEPARATOR);
        start = true;
    }

    public String get() {
        return builder.toString();
    }

    /**
     * Returns blank values as empty, otherwise removes CSV injection characters
     * and escapes the value for CSV
     */
    private String cleanCSVValue(String value) {
        if (value == null) {
            return "";
        }

        // Whitespace-only values become empty, with no apostrophe prefix.
        if (value.trim().length() == 0) {
            return "";
        }
        return StringEscapeUtils.escapeCsv(removeCSVInjectionCharacters(value));
    }

    private String removeCSVInjectionCharacters(String content) {
        if (content != null) {
            // Only one leading '+', '-', '@' or '=' is dropped. For example "=1,2" becomes "1,2",
            // then "'1,2", then is quoted by escapeCsv as "\"'1,2\"".
            content = content.replaceFirst("^[\\+\\-\\@\\=]", "");
            // Every whitespace character, line breaks included, becomes a space, so a value never
            // spans CSV rows.
            content = content.replaceAll("\\s", " ");
            content.replaceAll("\"", "\"\"");
            content = "\'" + content;
        }
        return content;
    }
}
