/*
 * Renders a workflow report through a separate reporting plugin without linking to it at compile
 * time. execute loads that plugin's reporter macro, assistant and license checker classes by name
 * and fetches the assistant and checker as OSGi services. It then builds a cglib subclass of the
 * reporter macro whose createQuery is redirected to WorkflowReporterMacroDelegate. The proxy runs
 * as an ordinary Macro: the plugin handles parameters, filtering and output, while the delegate
 * supplies the pages. Missing classes, missing services and failures while building or running the
 * proxy each return a localized error text instead of throwing.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.util.OsgiUtils;
import com.brineren.confluence.workflowreports.WorkflowReportManager;
import com.brineren.workflow.ContentReportingService;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.lang.reflect.Field;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//dependency on the reporting plugin for macro parameters (filters)
public class WorkflowReporterMacro extends BaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(WorkflowReporterMacro.class);

    /**
     * The class name of the reporting plugin's abstract reporter macro, used as the proxy superclass.
     */
    public static final String ABSTRACT_REPORTER_MACRO_CLASS = "net.customware.reporting.confluence.macro.AbstractReporterMacro";

    public static final String REPORTING_MACRO_ASSISTANT_CLASS = "net.customware.reporting.confluence.ReportingMacroAssistant";

    public static final String LICENSE_CHECKER_CLASS = "net.customware.reporting.confluence.license.LicenseChecker";

    protected final ContentReportingService contentReportingService;

    private final WorkflowReportManager workflowReportManager;

    public WorkflowReporterMacro(ContentReportingService contentReportingService,
                                 WorkflowReportManager workflowReportManager) {
        this.contentReportingService = contentReportingService;
        this.workflowReportManager = workflowReportManager;
    }

    @Override
    public String execute(Map<String, String> params, String body, ConversionContext conversionContext) {
        Class<?> abstractReporterMacroClass;
        Class<?> reportingMacroAssistantClass;
        Class<?> licenseCheckerClass;

        ClassLoader cl;

        try {
            // Lookups use this plugin's class loader, so the reporting classes must be visible
            // from it. If they are not, the not-found message is returned before any service
            // lookup.
            cl = this.getClass().getClassLoader();
            abstractReporterMacroClass = cl.loadClass(ABSTRACT_REPORTER_MACRO_CLASS);
            reportingMacroAssistantClass = cl.loadClass(REPORTING_MACRO_ASSISTANT_CLASS);
            licenseCheckerClass = cl.loadClass(LICENSE_CHECKER_CLASS);
        } catch (ClassNotFoundException cnf) {
            return ConfluenceActionSupport.getTextStatic("com.brineren.macro.reporting.error.reporting-plugin-not-found");
        }

        Object reportingMacroAssistant = OsgiUtils.getService(reportingMacroAssistantClass);
        Object licenseChecker = OsgiUtils.getService(licenseCheckerClass);

        // Both services are needed as constructor arguments of the proxy, so if either is missing
        // the call ends with the nullServices message.
        if (reportingMacroAssistant != null && licenseChecker != null) {
            Enhancer enhancer = new Enhancer();

            // The proxy class is defined in the same loader that resolved the reporting classes,
            // so the generated subclass can see its superclass.
            enhancer.setClassLoader(cl);
            enhancer.setSuperclass(abstractReporterMacroClass);

            // replaces the reporter's query creation with the workflow report query
            MethodInterceptor methodInterceptor = (obj, method, args, proxy) -> {
                // Every method other than createQuery, including those declared on Object such as
                // toString and hashCode, runs the real superclass code.
                if (method.getDeclaringClass() != Object.class && "createQuery".equals(method.getName())) {
                    MacroInfo macroInfo = (MacroInfo) args[0];

                    // The reporting plugin passes its own MacroInfo type. It is rebuilt as the
                    // type the delegate expects, taking params and body from it and the page
                    // context from the conversionContext this lambda captures.
                    org.randombits.confluence.support.MacroInfo pageMacroInfo = new org.randombits.confluence.support.MacroInfo(macroInfo.getMacroParamsMap(),
                            macroInfo.getMacroBody(),
                            conversionContext.getPageContext());

                    return new WorkflowReporterMacroDelegate(workflowReportManager).createQuery(pageMacroInfo);
                } else {
                    return proxy.invokeSuper(obj, args);
                }
            };

            try {
                enhancer.setCallback(methodInterceptor);

                // The argument types select the superclass constructor that takes the assistant
                // and the license checker, and the two services are passed in that order.
                Macro macro = (Macro) enhancer.create(new Class[]{ reportingMacroAssistantClass, licenseCheckerClass } , new Object[] {reportingMacroAssistant, licenseChecker});
                // getClass() is the generated subclass, so its superclass is the reporter macro
                // class. That class's valueType field is set to AbstractPage by reflection after
                // setAccessible.
                Field field = macro.getClass().getSuperclass().getDeclaredField("valueType");

                field.setAccessible(true);
                field.set(macro, AbstractPage.class);

                return macro.execute(params, body, conversionContext);
            } catch (Exception meex) {
                String i18nError = ConfluenceActionSupport.getTextStatic("com.brineren.macro.reporting.error.general-error");
                log.error(i18nError, meex);
                return i18nError;
            }
        } else {
            return ConfluenceActionSupport.getTextStatic("com.brineren.macro.reporting.error.nullServices");
        }
    }

    public BodyType getBodyType() {
        return Macro.BodyType.RICH_TEXT;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    public boolean hasBody() {
        return true;
    }

    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    /**
     * The older render API is served by wrapping its RenderContext in a DefaultConversionContext
     * and passing the call to the newer execute.
     */
    public String execute(Map map, String body, RenderContext rc) throws MacroException {
        return execute(map, body, new DefaultConversionContext(rc));
    }
}
