package com.brineren.confluence.documentActivity.usecases.contracts;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;

import java.util.List;

/**
 * Builds the document activity of a page or blog post from its stored workflow history.
 */
public interface GenerateDocumentActivity {
    List<Activity> generate(AbstractPage content) throws Exception;
}
