/*
 * Compares two CSV texts line by line and returns an empty string when they count as equal,
 * otherwise a message about the first problem found. Lines are split on CRLF, CR or LF and
 * compared in pairs, in order. A pair that differs is still accepted if it fits one of several
 * tolerated patterns. Some of those patterns call allValuesAreEqualsWithExclusion to check that
 * the rest of the line matches field by field. Checking stops at the first pair that no pattern
 * accepts.
 */
package com.brineren.confluence.documentActivity.upgrade.utils;

import org.apache.commons.lang3.StringUtils;

public class CSVComparator {
    public static String compare(String oldCSV, String newCSV) {
        if (oldCSV == null || newCSV == null) {
            return "Some of the CSV files are null";
        }

        // XOR is true only when exactly one side is empty. Two empty inputs carry on and each
        // split into one empty line; those lines are equal, so the result is "".
        if (oldCSV.isEmpty() ^ newCSV.isEmpty()) {
            return "One of the CSV files is empty";
        }

        // String.split drops trailing empty strings, so "a\nb\n" and "a\nb" both give two lines. A
        // difference only in trailing line breaks therefore never changes the line count.
        String[] oldCSVlines = oldCSV.split("\r\n|\r|\n");
        String[] newCSVlines = newCSV.split("\r\n|\r|\n");

        if (oldCSVlines.length != newCSVlines.length) {
            return "The number of lines in the CSV files does not match";
        }

        for (int index = 0; index < oldCSVlines.length; index++) {
            String oldCSVLine = oldCSVlines[index];
            String newCSVLine = newCSVlines[index];

            if(!oldCSVLine.equals(newCSVLine)){
                // "read-ack" lines are accepted when they only differ from a version value onwards
                if(oldCSVLine.contains("read-ack")) {
                    // difference returns the new line from the first index where it departs from
                    // the old one. A diff starting with 'v means the two lines agree up to a
                    // quoted value that begins with v.
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if(diff.startsWith("'v")){
                        continue;
                    }
                }

                if(oldCSVLine.contains("duedaterecordexpiry") && oldCSVLine.contains("Due date on task")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if(diff.startsWith("'v")){
                        continue;
                    }
                }

                if(oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.cloud.approvals")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    // Example: old "'com.brineren.workflow" and new
                    // "'com.brineren.cloud.approvals" differ from "cloud.approvals" on. Every
                    // other field must still match.
                    if(diff.startsWith("cloud.approvals") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "'com.brineren.workflow", "'com.brineren.cloud.approvals")){
                        continue;
                    }
                }

                if(oldCSVLine.contains("com.brineren.workflow") && newCSVLine.contains("com.brineren.workflow.approvals")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if(diff.startsWith(".approvals") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "'com.brineren.workflow", "'com.brineren.workflow.approvals")){
                        continue;
                    }
                }

                // The exclusion pairs an empty old field, "", with 'anonymous at the same position
                // in the new line.
                if(newCSVLine.contains("anonymous")) {
                    String diff = StringUtils.difference(oldCSVLine, newCSVLine);
                    if(diff.startsWith("'anonymous") && allValuesAreEqualsWithExclusion(oldCSVLine, newCSVLine, "", "'anonymous")){
                        continue;
                    }
                }

                // Assignment and unassignment lines are accepted on these text checks alone; their
                // other fields are not compared.
                if( newCSVLine.contains("approval-assignment") && (newCSVLine.contains("to anonymous") || newCSVLine.contains("to com.brineren.anonymous")) && oldCSVLine.contains("to at")) {
                    continue;
                }

                if( newCSVLine.contains("approval-unassignment") && (newCSVLine.contains("unassigned anonymous from") || newCSVLine.contains("unassigned com.brineren.anonymous from")) && oldCSVLine.contains("unassigned from")) {
                    continue;
                }

                // Any old line containing all three phrases is accepted, whatever the new line
                // holds.
                if(oldCSVLine.contains("state") && oldCSVLine.contains("changed state to") && oldCSVLine.contains("and assigned it")) {
                    continue;
                }

                return "Non matching line " + index + ":\n\n" +
                         "Old CSV file:\n" + oldCSVlines[index] + "\n\n" +
                         "New CSV file:\n" + newCSVlines[index];
            }
        }

        return "";
    }

    /**
     * Splits both lines on commas and requires the same field count. Fields at each position must
     * be equal, except where the old field equals oldValueToExclude and the new field equals
     * newValueToExclude at the same time. Example: "a,'com.brineren.workflow" against
     * "a,'com.brineren.cloud.approvals" gives true, while "a,x" against "b,x" gives false. Commas
     * inside quotes still split fields, and split drops trailing empty fields before the count is
     * compared.
     */
    private static boolean allValuesAreEqualsWithExclusion(String oldCSVLine, String newCSVLine, String oldValueToExclude, String newValueToExclude) {
        String[] oldFields = oldCSVLine.split(",");
        String[] newFields = newCSVLine.split(",");

        if(oldFields.length != newFields.length){
            return false;
        }

        for(int i = 0; i < oldFields.length;i++) {
            final String oldField = oldFields[i];
            final String newField = newFields[i];

            if ((!oldField.equals(oldValueToExclude) || !newField.equals(newValueToExclude)) && !oldField.equals(newField)) {
                return false;
            }
        }

        return true;
    }
}
