// Stand-in for the Cloud Migration Assistant's pre-migration check API: the outcome of one check.
package com.atlassian.migration.app.check;

public class CheckResult
{
    private final CheckStatus status;
    private final String stepsToResolveKey;
    private final CsvFileContent csvFileContent;

    CheckResult(CheckStatus status, String stepsToResolveKey, CsvFileContent csvFileContent)
    {
        this.status = status;
        this.stepsToResolveKey = stepsToResolveKey;
        this.csvFileContent = csvFileContent;
    }

    public CheckStatus getStatus()
    {
        return status;
    }

    /** The key of the check's steps-to-resolve text, or null. */
    public String getStepsToResolveKey()
    {
        return stepsToResolveKey;
    }

    /** The CSV, or null. */
    public CsvFileContent getCsvFileContent()
    {
        return csvFileContent;
    }
}
