/*
 * Checks CSVComparator.compare, which returns empty text when the old and new CSV match up to the
 * differences it tolerates. Other mismatches yield a message with the first differing line,
 * counted from zero, from both files. Null, empty or unequal-length inputs get fixed messages
 * instead.
 */
package com.brineren.confluence.documentActivity.upgrade.utils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CSVComparatorTest
{
    @Test
    void acceptedDifferencesCompareEqual()
    {
        // A version field ('v2) is tolerated when the old row has none.
        assertEquals("", CSVComparator.compare("1,read-ack,confirmed,", "1,read-ack,confirmed,'v2"));
        assertEquals("", CSVComparator.compare("a,'com.brineren.workflow,b", "a,'com.brineren.cloud.approvals,b"));
        assertEquals("", CSVComparator.compare("a,'com.brineren.workflow,b", "a,'com.brineren.workflow.approvals,b"));
        // An empty user in the old row matches 'anonymous in the new one.
        assertEquals("", CSVComparator.compare("1,,approved", "1,'anonymous,approved"));
        // An old line that changed state and assigned someone matches any new line.
        assertEquals("", CSVComparator.compare("p,state,changed state to Done and assigned it", "anything"));
        // CRLF and LF line ends match, and so does a trailing newline.
        assertEquals("", CSVComparator.compare("same\r\nrows\n", "same\nrows"));
        assertEquals("", CSVComparator.compare("", ""));
    }

    @Test
    void otherDifferencesNameTheFirstLineFromZero()
    {
        assertEquals("Non matching line 1:\n\nOld CSV file:\na,'com.brineren.workflow,b\n\nNew CSV file:\na,'com.brineren.cloud.approvals,c",
                CSVComparator.compare("head\na,'com.brineren.workflow,b", "head\na,'com.brineren.cloud.approvals,c"));
        // Two differing versions are not tolerated.
        assertTrue(CSVComparator.compare("1,read-ack,'v1", "1,read-ack,'v2").startsWith("Non matching line 0"));
    }

    @Test
    void missingEmptyOrShorterFilesAreRejected()
    {
        assertEquals("Some of the CSV files are null", CSVComparator.compare(null, "a"));
        assertEquals("One of the CSV files is empty", CSVComparator.compare("a", ""));
        // Two lines against one fail before any line is compared.
        assertEquals("The number of lines in the CSV files does not match", CSVComparator.compare("a\nb", "a"));
    }
}
