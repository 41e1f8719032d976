package com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.State;

/**
 * A pdf-export action could not queue the export of a page: the page (null when the action had none), the state the
 * page was in, and why.
 */
public class PdfExportErrorEvent
{
    private final Object source;
    private final AbstractPage page;
    private final State state;
    private final String errorMessage;

    public PdfExportErrorEvent(Object source, AbstractPage page, State state, String errorMessage)
    {
        this.source = source;
        this.page = page;
        this.state = state;
        this.errorMessage = errorMessage;
    }

    public PdfExportErrorEvent(Object source, AbstractPage page, State state, Exception error)
    {
        this(source, page, state, error.toString());
    }

    public Object getSource()
    {
        return source;
    }

    public AbstractPage getPage()
    {
        return page;
    }

    public State getState()
    {
        return state;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
