/*
 * Checks CSVBuilder cell output: a leading = or + is dropped, each non-blank cell gains a leading
 * apostrophe, newlines become spaces, blank cells are left empty, and cells with commas or quotes
 * are quoted with inner quotes doubled.
 */
package com.brineren.confluence.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CSVBuilderTest
{
    @Test
    void cellsAreCleanedOfInjectionAndEscaped()
    {
        CSVBuilder csv = new CSVBuilder();
        csv.addCell("=1,2");
        csv.addCell("   ");
        csv.addCell("two\nlines");
        csv.newLine();
        csv.addCell("+-x");
        csv.addCell("say \"hi\"");

        assertEquals("\"'1,2\",,'two lines" + System.lineSeparator() + "'-x,\"'say \"\"hi\"\"\"", csv.get());
    }
}
