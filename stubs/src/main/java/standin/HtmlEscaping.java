// Stand-in host (the wiki server's Velocity setup): views escape what they print, except references whose name ends in Html
// and $object.property or $object.method(...) references whose getter or method is marked @HtmlSafe.
package standin;

import com.atlassian.confluence.velocity.htmlsafe.HtmlSafe;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;
import org.apache.velocity.context.Context;

public class HtmlEscaping implements ReferenceInsertionEventHandler
{
    private static final Pattern MEMBER = Pattern.compile("\\$!?\\{?(\\w+)\\.(\\w+)(\\()?.*");

    private final Context model;

    public HtmlEscaping(Context model)
    {
        this.model = model;
    }

    @Override
    public Object referenceInsert(String reference, Object value)
    {
        return value == null || reference.matches(".*Html[()}]*") || htmlSafe(reference) ? value
                : StringEscapeUtils.escapeHtml4(value.toString());
    }

    private boolean htmlSafe(String reference)
    {
        Matcher member = MEMBER.matcher(reference);
        if (!member.matches() || model.get(member.group(1)) == null)
            return false;
        String name = member.group(2);
        String property = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : model.get(member.group(1)).getClass().getMethods())
        {
            boolean named = member.group(3) != null ? method.getName().equals(name)
                    : method.getParameterCount() == 0 && (method.getName().equals("get" + property) || method.getName().equals("is" + property));
            if (named && method.isAnnotationPresent(HtmlSafe.class))
                return true;
        }
        return false;
    }
}
