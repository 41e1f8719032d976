// Stand-in host (the wiki server's Velocity setup): views escape what they print, except references whose name ends in Html.
package standin;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.app.event.ReferenceInsertionEventHandler;

public class HtmlEscaping implements ReferenceInsertionEventHandler
{
    @Override
    public Object referenceInsert(String reference, Object value)
    {
        return value == null || reference.matches(".*Html[()}]*") ? value : StringEscapeUtils.escapeHtml4(value.toString());
    }
}
