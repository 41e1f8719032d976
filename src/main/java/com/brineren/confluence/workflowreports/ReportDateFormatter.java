package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the dates of activity reports in the server's time zone, in the language of the current user. A null date
 * gives an empty text.
 */
public class ReportDateFormatter {
    private static final String SERVER_TIME = "dd MMM yyyy HH:mm";
    private static final String SERVER_DATE_TIME_PRECISE = "yyyy-MM-dd HH:mm:ss";
    private static final String EXPIRY_DATE_TIME = "EEE dd MMM yyyy HH:mm";

    private final LocaleManager localeManager;

    public ReportDateFormatter(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    /** For texts: e.g. "04 Mar 2026 15:30". */
    public String formatServerTime(Date date) {
        return format(SERVER_TIME, date);
    }

    /** For the date column, to the second: e.g. "2026-03-04 15:30:00". */
    public String formatServerDateTimePrecise(Date date) {
        return format(SERVER_DATE_TIME_PRECISE, date);
    }

    /** For due dates, with the day of the week: e.g. "Fri 20 Mar 2026 17:00". */
    public String formatExpiryDateTime(Date date) {
        return format(EXPIRY_DATE_TIME, date);
    }

    private String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        return new SimpleDateFormat(pattern, localeManager.getLocale(AuthenticatedUserThreadLocal.get())).format(date);
    }
}
