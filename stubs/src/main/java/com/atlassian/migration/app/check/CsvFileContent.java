// Stand-in for the Cloud Migration Assistant's pre-migration check API: the CSV a check result offers, its headers then its rows.
package com.atlassian.migration.app.check;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class CsvFileContent
{
    private final List<String> headers;
    private final List<List<String>> rows = new ArrayList<>();

    public CsvFileContent(List<String> headers)
    {
        this.headers = headers;
    }

    /** A row has as many cells as there are headers. */
    public void addRow(List<String> row)
    {
        if (row.size() != headers.size())
            throw new IllegalArgumentException(row.size() + " cells for " + headers.size() + " headers");
        rows.add(row);
    }

    /** The CSV text: each cell quoted, one line per row after the headers. */
    public String toCsv()
    {
        StringBuilder csv = new StringBuilder(line(headers));
        rows.forEach(row -> csv.append(line(row)));
        return csv.toString();
    }

    private static String line(List<String> cells)
    {
        return cells.stream().map(cell -> "\"" + cell.replace("\"", "\"\"") + "\"").collect(Collectors.joining(",")) + "\n";
    }
}
