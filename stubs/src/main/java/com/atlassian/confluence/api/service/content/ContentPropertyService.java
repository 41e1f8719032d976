// Stand-in for Confluence's content REST API content property service: JSON content properties of pages and blog posts, kept as
// content properties of the stand-in store (the JSON as the text value, its version number as the string value); writing needs
// the signed-in user's edit permission on the content.
package com.atlassian.confluence.api.service.content;

import com.atlassian.confluence.api.model.content.JsonContentProperty;
import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.api.service.exceptions.BadRequestException;
import com.atlassian.confluence.api.service.exceptions.PermissionException;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

public class ContentPropertyService
{
    private final ContentPropertyManager contentPropertyManager;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public ContentPropertyService(ContentPropertyManager contentPropertyManager, PageManager pageManager, PermissionManager permissionManager)
    {
        this.contentPropertyManager = contentPropertyManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /** The property of that key on the content, or null when it has none. */
    public JsonContentProperty find(ContentId contentId, String key)
    {
        // This find checks no permission, so any caller gets the property back; Confluence's
        // content property service gives back only properties of content the signed-in user may
        // view.
        AbstractPage page = pageManager.getAbstractPage(contentId.asLong());
        String value = page == null ? null : contentPropertyManager.getTextProperty(page, key);
        if (value == null)
            return null;
        String version = contentPropertyManager.getStringProperty(page, key);
        return new JsonContentProperty(contentId, key, value, version == null ? 1 : Integer.parseInt(version));
    }

    public JsonContentProperty create(JsonContentProperty property)
    {
        AbstractPage page = editable(property);
        if (find(property.getContentId(), property.getKey()) != null)
            throw new BadRequestException("Content " + property.getContentId() + " already has a property " + property.getKey());
        return store(page, property, 1);
    }

    /** The property must exist and the given version must follow its stored one. */
    public JsonContentProperty update(JsonContentProperty property)
    {
        AbstractPage page = editable(property);
        JsonContentProperty stored = find(property.getContentId(), property.getKey());
        if (stored == null || property.getVersion() != stored.getVersion() + 1)
            throw new BadRequestException("Version " + property.getVersion() + " of property " + property.getKey() + " of content "
                    + property.getContentId() + " does not follow the stored one");
        return store(page, property, property.getVersion());
    }

    public void delete(JsonContentProperty property)
    {
        contentPropertyManager.removeProperty(editable(property), property.getKey());
    }

    private AbstractPage editable(JsonContentProperty property)
    {
        AbstractPage page = pageManager.getAbstractPage(property.getContentId().asLong());
        if (page == null)
            throw new BadRequestException("There is no content " + property.getContentId());
        if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page))
            throw new PermissionException(AuthenticatedUserThreadLocal.get() + " may not edit content " + property.getContentId());
        return page;
    }

    private JsonContentProperty store(AbstractPage page, JsonContentProperty property, int version)
    {
        contentPropertyManager.setTextProperty(page, property.getKey(), property.getValue());
        contentPropertyManager.setStringProperty(page, property.getKey(), String.valueOf(version));
        return new JsonContentProperty(property.getContentId(), property.getKey(), property.getValue(), version);
    }
}
