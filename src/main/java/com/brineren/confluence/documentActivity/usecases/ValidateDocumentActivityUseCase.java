/*
 * Checks whether the activity entries supplied for a page would give the same CSV export as the
 * page's existing activity report. The report entries come from ActivityManager. Both sources are
 * rendered to CSV by two PageActivityCsvService beans with the same settings, and CSVComparator
 * compares the results. When they differ and debugging is on, both CSV texts, the comparison
 * message and debug data for the page are written as support files under the given folder.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.upgrade.support.commands.Diff;
import com.brineren.confluence.documentActivity.upgrade.support.commands.DocActivityCSV;
import com.brineren.confluence.documentActivity.upgrade.support.commands.PageActivityCSV;
import com.brineren.confluence.documentActivity.upgrade.support.model.DiffData;
import com.brineren.confluence.documentActivity.upgrade.support.model.DocActivityCSVData;
import com.brineren.confluence.documentActivity.upgrade.support.model.PageActivityCSVData;
import com.brineren.confluence.documentActivity.upgrade.utils.CSVComparator;
import com.brineren.confluence.documentActivity.upgrade.utils.SupportPackageFile;
import com.brineren.confluence.documentActivity.usecases.contracts.ValidateDocumentActivity;
import com.brineren.confluence.workflow.supportconsole.commands.Debug;
import com.brineren.confluence.workflow.supportconsole.infrastructure.contract.SupportPresenter;
import com.brineren.confluence.workflow.supportconsole.mappers.contract.SupportConsoleReportDataPopulator;
import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvConfig;
import com.brineren.confluence.workflowreports.pageactivity.PageActivityCsvService;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class ValidateDocumentActivityUseCase implements ValidateDocumentActivity {
    private static final Logger log = LoggerFactory.getLogger(ValidateDocumentActivityUseCase.class);

    private final ActivityManager activityManager;
    private final PageActivityCsvService pageActivityCsvService;
    /**
     * This field has the same type as pageActivityCsvService; the Spring qualifier picks a
     * separate bean, which renders the supplied Activity list.
     */
    private final PageActivityCsvService docActivityCsvService;
    private final SupportConsoleReportDataPopulator<SupportData, AbstractPage> debugDataPopulator;

    // support console files
    private final DocActivityCSV docActivityCSV;
    /**
     * These support file writers are built in the constructor from the one SupportPresenter passed
     * in; they are not injected.
     */
    private final PageActivityCSV pageActivityCSV;
    private final Diff diff;
    private final Debug debug;

    public ValidateDocumentActivityUseCase(ActivityManager activityManager,
                                           @Qualifier("pageActivityCsvService") PageActivityCsvService pageActivityCsvService,
                                           @Qualifier("docActivityCsvService") PageActivityCsvService docActivityCsvService,
                                           @Qualifier("debugDataPopulator") SupportConsoleReportDataPopulator debugDataPopulator, SupportPresenter templateFileLayoutHelper) {
        this.activityManager = activityManager;
        this.pageActivityCsvService = pageActivityCsvService;
        this.docActivityCsvService = docActivityCsvService;
        this.debugDataPopulator = debugDataPopulator;

        //support console
        this.docActivityCSV = new DocActivityCSV(templateFileLayoutHelper);
        this.pageActivityCSV = new PageActivityCSV(templateFileLayoutHelper);
        this.diff = new Diff(templateFileLayoutHelper);
        this.debug = new Debug(templateFileLayoutHelper);
    }

    @Override
    public boolean validate(AbstractPage content, List<Activity> activityList, boolean isDebugEnabled, Path baseFolder) throws Exception {
        if(content == null) {
            log.error("Can not validate document activity entries of a non existing page");
            return false;
        }

        ActivityReportOptions exportOptions = new ActivityReportOptions(false, true, true, false, false, false, Integer.MAX_VALUE);
        List<ActivityReportEntry> activityReportEntries = activityManager.getActivityReport(content, exportOptions);

        // Both exports use the same config, skipping other versions and fixing the UK locale, so
        // the two texts are built under identical settings and can differ only through their
        // entries.
        String newCSVEntries = docActivityCsvService.getPageActivityFileContent(activityList, content, PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        String oldCSVEntries = pageActivityCsvService.getPageActivityFileContent(activityReportEntries, content, PageActivityCsvConfig.builder().skipOtherVersion(true).locale(Locale.UK).build());
        // The report-based CSV goes in as the old text because CSVComparator's tolerated patterns
        // look for certain text in the old line and different text in the new one.
        String difference = CSVComparator.compare(oldCSVEntries, newCSVEntries);

        // A non-empty difference is a mismatch message. Support files are written only when
        // debugging is also enabled.
        if(!"".equals(difference) && isDebugEnabled){
            generateLogFiles(content, baseFolder, newCSVEntries, oldCSVEntries, difference);
            return false;
        }

        return ("".equals(difference));
    }

    private void generateLogFiles(AbstractPage content, Path baseFolder, String newCSV, String oldCSV, String difference) throws Exception {
        // The folder is created before the four writers run, since each one writes into
        // baseFolder. The new CSV, the old CSV, the comparison message and the page's debug data
        // each go to their own kind of support file.
        SupportPackageFile.generateFolder(baseFolder);
        docActivityCSV.generateSupportFile(DocActivityCSVData.builder().csv(newCSV).build(), baseFolder);
        pageActivityCSV.generateSupportFile(PageActivityCSVData.builder().csv(oldCSV).build(), baseFolder);
        diff.generateSupportFile(DiffData.builder().content(difference).build(), baseFolder);
        debug.generateSupportFile(debugDataPopulator.populateForTarget(content), baseFolder);
    }
}
