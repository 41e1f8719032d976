/*
 * Keeps a queue of jobs through the entity accessor and drains it in runQueuedJobs. Each job is
 * sent on by the class of its model: a WorkflowActionModel goes to runWorkflowAction, and any
 * other model is cast to PdfExportActionModel. Before a job runs, the thread's authenticated user
 * is switched to the user who queued it, and a finally block switches it back to the caller. The
 * WorkflowActionManager is fetched from the Spring application context on each run, so
 * setApplicationContext must have been called first. Each job adds one line, or a failure line, to
 * the returned list.
 */
package com.brineren.confluence.workflow.tasks.manager;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.model.PdfExportActionModel;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.service.DefaultPdfTemplateExportIntegrationService;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.WorkflowActionManager;
import com.brineren.confluence.workflow.activeobjects.accessor.QueuedJobEntityAccessor;
import com.brineren.confluence.workflow.tasks.model.WorkflowActionModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Queues jobs and runs them when the host's scheduler fires, each as the user who queued it: a workflow action runs
 * through the workflow action manager on its page, a PDF export through the PDF export integration.
 */
public class QueuedJobManager implements ApplicationContextAware
{
    private static final Logger log = LoggerFactory.getLogger(QueuedJobManager.class);

    private final QueuedJobEntityAccessor queuedJobEntityAccessor;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final ValueStoreManager valueStoreManager;
    private final DefaultPdfTemplateExportIntegrationService pdfExportService;
    /** The workflow action manager asks for this manager while it starts, so it is looked up when a job runs. */
    private ApplicationContext applicationContext;

    public QueuedJobManager(QueuedJobEntityAccessor queuedJobEntityAccessor, PageManager pageManager, UserAccessor userAccessor,
                            ValueStoreManager valueStoreManager, DefaultPdfTemplateExportIntegrationService pdfExportService)
    {
        this.queuedJobEntityAccessor = queuedJobEntityAccessor;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.valueStoreManager = valueStoreManager;
        this.pdfExportService = pdfExportService;
    }

    /**
     * Spring calls this when it creates the bean; runWorkflowAction reads the context.
     */
    @Override
    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /**
     * The model's class, not the type, decides how the job runs later: a model that is not a
     * WorkflowActionModel is treated as a PDF export.
     */
    public void addToQueue(QueuedJobEntityAccessor.JobType type, Object model)
    {
        queuedJobEntityAccessor.add(type, model);
    }

    /** Runs the queued jobs, oldest first; a job that fails is logged and dropped. Gives what was done, one line a job. */
    public List<String> runQueuedJobs()
    {
        List<String> done = new ArrayList<>();
        // The caller is captured once, before any job changes the thread's user, so that each
        // job's change can be undone. It is null when nobody is signed in.
        ConfluenceUser caller = AuthenticatedUserThreadLocal.get();
        // takeAll empties the queue, so a job that fails here is not retried on the next run.
        for (QueuedJobEntityAccessor.QueuedJob job : queuedJobEntityAccessor.takeAll())
        {
            try
            {
                // A model of any other class fails the cast below and is reported through the
                // catch as a failed job.
                if (job.getModel() instanceof WorkflowActionModel)
                    done.add(runWorkflowAction((WorkflowActionModel) job.getModel()));
                else
                    done.add(runPdfExport((PdfExportActionModel) job.getModel()));
            }
            catch (Exception e)
            {
                log.error("Queued job " + job.getType() + " failed", e);
                // The failure line has the job type and the exception's message, so the caller
                // sees which job failed without reading the log.
                done.add(job.getType() + " failed: " + e.getMessage());
            }
            finally
            {
                // Restoring the user in finally means the next job, and the caller after the loop,
                // never keeps the previous job's user, even after an exception.
                AuthenticatedUserThreadLocal.set(caller);
            }
        }
        return done;
    }

    private String runWorkflowAction(WorkflowActionModel job)
    {
        AbstractPage page = pageManager.getAbstractPage(job.getPageId());
        // A page that is gone when the job runs fails the job, and this message reaches the result
        // list through the catch in runQueuedJobs.
        if (page == null)
            throw new IllegalStateException("No page " + job.getPageId());
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(job.getUserName()));
        // The workflow properties go in first and the value store properties are added over them.
        // Where both have the same key, the value store's value wins: for example, owner=a and
        // then owner=b gives owner=b.
        Map<String, String> values = new LinkedHashMap<>(job.getWorkflowProperties());
        values.putAll(job.getValueStoreProperties());
        // The bean is looked up at run time, not held in a field, because of the start-up order
        // described on the applicationContext field.
        applicationContext.getBean(WorkflowActionManager.class).executeAction(valueStoreManager.getValueStore(page, null, values),
                job.getAction(), job.getNewEventName(), page.toPageContext());
        return "WORKFLOW_ACTION on page " + job.getPageId() + " as " + job.getUserName();
    }

    private String runPdfExport(PdfExportActionModel job) throws Exception
    {
        AuthenticatedUserThreadLocal.set(userAccessor.getUserByName(job.getUserName()));
        // The text the export service returns is appended to the job's result line.
        return "PDF_EXPORT_ACTION on page " + job.getPageId() + " as " + job.getUserName() + ": " + pdfExportService.export(job);
    }
}
