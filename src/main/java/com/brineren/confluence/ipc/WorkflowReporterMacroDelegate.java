/*
 * Supplies the query that the reporting plugin's proxied reporter macro runs to list workflow
 * report pages. createQuery wraps the MacroInfo in a WorkflowQuery. When the plugin asks for
 * items, findContent calls the workflow report manager entirely by reflection: it builds options
 * from the macro parameters, creates a paginated report and collects each entry's page. findItems
 * then keeps only the pages that match every filtering criterion.
 */
package com.brineren.confluence.ipc;

import bucket.core.actions.PaginationSupport;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criterion;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.customware.reporting.core.query.AbstractQuery;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.randombits.confluence.support.MacroInfo;

public class WorkflowReporterMacroDelegate {
    /**
     * Typed as Object and used only as the target of the reflective calls in findContent, which
     * look up methods on the WorkflowReportManager class loaded by name.
     */
    private Object workflowReportManager;

    public WorkflowReporterMacroDelegate(Object workflowReportManager) {
        this.workflowReportManager = workflowReportManager;
    }

    public Query createQuery(MacroInfo macroInfo) throws QueryException {
        return new WorkflowQuery(macroInfo);
    }

    class WorkflowQuery extends AbstractQuery<AbstractPage> {
        MacroInfo macroInfo;

        public WorkflowQuery(MacroInfo macroInfo) throws QueryException {
            super(false);

            this.macroInfo = macroInfo;
        }

        @Override
        public Class<AbstractPage> getValueType() {
            return AbstractPage.class;
        }

        // the workflow report classes are accessed by reflection
        private List<ContentEntityObject> findContent(MacroInfo macroInfo) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
            List<ContentEntityObject> pages = new ArrayList<ContentEntityObject>();
            ClassLoader cl;
            Class<?> workflowReportManagerClass;
            Class<?> workflowReportOptionsClass;
            Class<?> workflowReportClass;
            Class<?> workflowReportEntryClass;

            cl = this.getClass().getClassLoader();

            workflowReportManagerClass = cl.loadClass("com.brineren.confluence.workflowreports.WorkflowReportManager");
            workflowReportOptionsClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportOptions");
            workflowReportClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReport");
            workflowReportEntryClass = cl.loadClass("com.brineren.confluence.workflowreports.model.WorkflowReportEntry");

            Object workflowReportOptions = workflowReportManagerClass.getMethod("makeOptions", MacroInfo.class).invoke(workflowReportManager, macroInfo);
            Object optionsMaxEntries = workflowReportOptionsClass.getMethod("getMaxEntries").invoke(workflowReportOptions);
            // The page size comes from the options' maxEntries, cast to Integer for
            // PaginationSupport, so the options built from the macro parameters decide how many
            // entries the report fetches.
            Object workflowReport = workflowReportManagerClass.getMethod("createReport", workflowReportOptionsClass, PaginationSupport.class).invoke(workflowReportManager, workflowReportOptions, new PaginationSupport((Integer) optionsMaxEntries));
            Object reportEntries = workflowReportClass.getMethod("getEntries").invoke(workflowReport);

            // The entries are treated as a raw List, and each entry's getPage result is cast to
            // ContentEntityObject.
            Iterator entryIterator = ((List)reportEntries).iterator();

            while(entryIterator.hasNext()){
                Object workflowReportEntry = entryIterator.next();
                Object workflowReportEntryPage = workflowReportEntryClass.getMethod("getPage").invoke(workflowReportEntry);

                pages.add((ContentEntityObject)workflowReportEntryPage);
            }

            return pages;
        }

        protected void findItems(List<AbstractPage> abstractPages, Criteria criteria) throws QueryException {
            List<ContentEntityObject> pages = null;

            try{
                pages = findContent(macroInfo);
            }catch(Exception e){
                // Any failure in the reflective lookup is rethrown as a QueryException whose
                // message is the root cause's class and message. The plugin therefore sees the
                // underlying error, not an InvocationTargetException wrapper.
                throw new QueryException(ExceptionUtils.getRootCauseMessage(e), e);
            }

            Iterator pageIterator = pages.iterator();

            while (pageIterator.hasNext())
            {
                ContentEntityObject page = (ContentEntityObject) pageIterator.next();
                // A page is added only if every criterion matches. Checking stops at the first
                // criterion that fails, and with no criteria every page is kept. Each kept page is
                // cast to AbstractPage for the result list.
                boolean add = true;
                Iterator criterionIterator = criteria.getCriteria().iterator();

                while (criterionIterator.hasNext()) {
                    Criterion criterion = (Criterion) criterionIterator.next();

                    if( !criterion.matches(page)) {
                        add = false;
                        break;
                    }
                }

                if( add ) {
                    abstractPages.add((AbstractPage) page);
                }
            }
        }
    }
}
