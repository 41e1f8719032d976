// Stand-in for the reporting plug-in's LicenseChecker (a licence check: plain stand-in): a service the reporter macros are given, checking nothing.
package net.customware.reporting.confluence.license;

public class LicenseChecker
{
}
