// Stand-in for the reporting plug-in's AbstractReporterMacro: runs the subclass's query, keeps the items that meet the
// macro's criteria (a "title" parameter: a regular expression the item's title must contain) and lists them.
package net.customware.reporting.confluence.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.AbstractPage;
import com.servicerocket.confluence.randombits.filtering.core.criteria.Criteria;
import com.servicerocket.confluence.randombits.support.confluence.MacroInfo;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.customware.reporting.confluence.ReportingMacroAssistant;
import net.customware.reporting.confluence.license.LicenseChecker;
import net.customware.reporting.core.query.Query;
import net.customware.reporting.core.query.QueryException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Turns a reporter macro call into HTML. An optional title parameter becomes a regular-expression
 * criterion, and the subclass's query runs with it. The items come back as an escaped list, with
 * pages linked by their URL path. An empty result gives a notice, and a QueryException gives an
 * escaped error block.
 */
public abstract class AbstractReporterMacro implements Macro
{
    private final ReportingMacroAssistant reportingMacroAssistant;
    private final LicenseChecker licenseChecker;
    /** The type of the items this reporter lists; a query of other items is refused. */
    private Class<?> valueType = Object.class;

    protected AbstractReporterMacro(ReportingMacroAssistant reportingMacroAssistant, LicenseChecker licenseChecker)
    {
        this.reportingMacroAssistant = reportingMacroAssistant;
        this.licenseChecker = licenseChecker;
    }

    protected abstract Query createQuery(MacroInfo macroInfo) throws QueryException;

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext)
    {
        MacroInfo macroInfo = reportingMacroAssistant.getMacroInfo(parameters, body);
        Criteria criteria = new Criteria();
        String title = macroInfo.getMacroParamsMap().get("title");
        if (title != null)
        {
            Pattern pattern = Pattern.compile(title);
            criteria.add(item -> item instanceof ContentEntityObject && pattern.matcher(((ContentEntityObject) item).getTitle()).find());
        }
        try
        {
            Query query = createQuery(macroInfo);
            if (!valueType.isAssignableFrom(query.getValueType()))
                throw new QueryException("The query finds " + query.getValueType().getName() + ", not " + valueType.getName());
            List<?> items = query.execute(criteria);
            if (items.isEmpty())
                return "<p class=\"reporter-empty\">No items found.</p>";
            StringBuilder html = new StringBuilder("<ul class=\"reporter\">");
            for (Object item : items)
            {
                String text = StringEscapeUtils.escapeHtml4(item instanceof ContentEntityObject ? ((ContentEntityObject) item).getTitle() : String.valueOf(item));
                html.append(item instanceof AbstractPage ? "<li><a href=\"" + ((AbstractPage) item).getUrlPath() + "\">" + text + "</a></li>" : "<li>" + text + "</li>");
            }
            return html.append("</ul>").toString();
        }
        catch (QueryException e)
        {
            return "<div class=\"error\">" + StringEscapeUtils.escapeHtml4(e.getMessage()) + "</div>";
        }
    }
}
