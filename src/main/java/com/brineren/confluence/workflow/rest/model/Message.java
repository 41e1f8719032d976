package com.brineren.confluence.workflow.rest.model;

/**
 * A message for the screen that called a REST resource: its type (e.g. Error), a title and an HTML text.
 */
public class Message
{
    public String type;
    public boolean closeable;
    public String title;
    public String html;
}
