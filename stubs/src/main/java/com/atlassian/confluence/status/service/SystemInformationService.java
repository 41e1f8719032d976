// Stand-in for Confluence's SystemInformationService: facts about the running server (no caller here reads one yet).
package com.atlassian.confluence.status.service;

public class SystemInformationService
{
}
