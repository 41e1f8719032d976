/*
 * Renders Confluence content and page templates to HTML. Each input's body type picks the path:
 * XHTML storage format goes to the "viewRenderer" Renderer, while wiki markup goes to the
 * WikiStyleRenderer. Both renderers are looked up through ComponentLocator on every call, not held
 * in fields. javaScriptBlock then strips tag characters from already rendered output.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.Renderer;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.component.ComponentLocator;

public class RenderUtils {

    /**
     * Only the releaseview parameter is carried from the render context into the conversion
     * context. Any body type other than XHTML or WIKI ends in a checked exception.
     */
    public static String renderContent(ContentEntityObject ceo, RenderContext renderContext) throws Exception {
        DefaultConversionContext context = new DefaultConversionContext(renderContext);
        // pass the releaseview flag of the render context on to the conversion context
        context.setProperty("releaseview", renderContext.getParam("releaseview"));

        BodyType bodyType = ceo.getBodyContent().getBodyType();

        if (BodyType.XHTML.equals(bodyType)) {
            Renderer renderer = ComponentLocator.getComponent(Renderer.class, "viewRenderer");
            return renderer.render(ceo, context);
        } else if (BodyType.WIKI.equals(bodyType)) {
            WikiStyleRenderer wikiStyleRenderer = ComponentLocator.getComponent(WikiStyleRenderer.class);
            return wikiStyleRenderer.convertWikiToXHtml(renderContext, getContent(ceo));
        } else {
            throw new Exception("Unkown body content type: " + bodyType);
        }
    }

    /**
     * Unlike the content-object overload, this one never throws for an unknown type. A null or
     * non-XHTML body type, or a missing getBodyType method, falls through to the wiki path.
     */
    public static String renderContent(PageTemplate pageTemplate, RenderContext renderContext) {
        BodyType bodyType = null;
        try {
            bodyType = pageTemplate.getBodyType();
        } catch (NoSuchMethodError e) { // getBodyType not available - treat the template as wiki markup
            bodyType = BodyType.WIKI;
        }

        if (BodyType.XHTML.equals(bodyType)) {
            DefaultConversionContext context = new DefaultConversionContext(renderContext);
            // copy every string-keyed render param into the conversion context
            for (Object propertyKey : renderContext.getParams().keySet()) {
                // Non-String keys are skipped because conversion context properties are keyed by
                // String.
                if (propertyKey instanceof String)
                    context.setProperty(((String) propertyKey), renderContext.getParam(propertyKey));
            }

            Renderer renderer = ComponentLocator.getComponent(Renderer.class, "viewRenderer");
            return renderer.render(pageTemplate.getContent(), context);
        } else {
            WikiStyleRenderer wikiStyleRenderer = ComponentLocator.getComponent(WikiStyleRenderer.class);
            return wikiStyleRenderer.convertWikiToXHtml(renderContext, pageTemplate.getContent());
        }
    }

    /**
     * Returns the stored body unrendered, in its own format (storage XHTML or wiki markup), which
     * the wiki branch above passes to the wiki renderer.
     */
    public static String getContent(ContentEntityObject ceo) {
        return ceo.getBodyContent().getBody();
    }

    /**
     * Removes every '<', '`>' and '/>' from the rendered body so it can be
     * embedded in a javascript block.
     */
    public static String javaScriptBlock(String renderBody) {
        // For example, "a<b/>c" becomes "abc".
        return renderBody.replaceAll("(?!>)(?:<|`>|/>)", "");
    }
}
