// Stand-in for Confluence's base class of xwork actions: texts of the plug-in's i18n resources, the signed-in user, permissions.
package com.atlassian.confluence.core;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfluenceActionSupport
{
    public static final String SUCCESS = "success";
    public static final String ERROR = "error";

    private static Properties texts;

    protected PermissionManager permissionManager;
    protected SettingsManager settingsManager;

    /** Any signed-in user may use an action; actions narrow this themselves. */
    public boolean isPermitted()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.VIEW, PermissionManager.TARGET_APPLICATION);
    }

    /** The action's default method: nothing to do but show the view. */
    public String execute() throws Exception
    {
        return SUCCESS;
    }

    public ConfluenceUser getAuthenticatedUser()
    {
        return AuthenticatedUserThreadLocal.get();
    }

    public String getText(String key)
    {
        return getTextStatic(key);
    }

    public String getText(String key, Object[] args)
    {
        return getTextStatic(key, args);
    }

    public String getText(String key, List<?> args)
    {
        return getTextStatic(key, args.toArray());
    }

    /** The text of the key in the i18n resources that atlassian-plugin.xml declares, or the key itself when none has it. */
    public static String getTextStatic(String key, Object... args)
    {
        // Unlike Confluence, the user's locale and the host's own texts play no part: only the
        // base bundles of the plug-in's i18n resources are searched.
        String text = texts().getProperty(key);
        return text == null ? key : MessageFormat.format(text, args);
    }

    private static synchronized Properties texts()
    {
        // Loaded once and kept for the class; a missing descriptor or bundle makes every lookup
        // throw IllegalStateException, and the next call tries again.
        if (texts == null)
        {
            Properties loaded = new Properties();
            try (InputStream descriptor = resource("atlassian-plugin.xml"))
            {
                NodeList resources = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
                        .getDocumentElement().getElementsByTagName("resource");
                for (int i = 0; i < resources.getLength(); i++)
                {
                    Element resource = (Element) resources.item(i);
                    if ("i18n".equals(resource.getAttribute("type")))
                    {
                        try (InputStream in = resource(resource.getAttribute("location").replace('.', '/') + ".properties"))
                        {
                            loaded.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            catch (Exception e)
            {
                throw new IllegalStateException("atlassian-plugin.xml cannot be read", e);
            }
            texts = loaded;
        }
        return texts;
    }

    private static InputStream resource(String name) throws IOException
    {
        InputStream in = ConfluenceActionSupport.class.getClassLoader().getResourceAsStream(name);
        if (in == null)
            throw new IOException("No resource " + name);
        return in;
    }

    public void setPermissionManager(PermissionManager permissionManager)
    {
        this.permissionManager = permissionManager;
    }

    public void setSettingsManager(SettingsManager settingsManager)
    {
        this.settingsManager = settingsManager;
    }
}
