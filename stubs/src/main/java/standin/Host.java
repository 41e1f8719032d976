// Stand-in host: boots a stand-in wiki server around the plug-in (store, host services, the plug-in's components, seed data) and runs its actions.
package standin;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import com.atlassian.confluence.content.render.xhtml.StorageFormatRenderer;
import com.atlassian.confluence.core.BodyContent;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.persistence.EntityManagerProvider;
import com.atlassian.confluence.plugins.pageproperties.api.service.PagePropertiesService;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginState;
import com.atlassian.confluence.status.service.SystemInformationService;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.confluence.compat.struts2.actioncontext.ActionContextCompatManager;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.k15t.scroll.pdf.ScrollPdfExporter;
import com.atlassian.confluence.api.service.content.ContentPropertyService;
import com.atlassian.confluence.api.service.content.ContentService;
import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.xwork.XsrfTokenGenerator;
import com.atlassian.confluence.compat.struts2.servletactioncontext.ServletActionContextCompatManager;

import java.beans.Introspector;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.h2.jdbcx.JdbcDataSource;
import org.hibernate.SessionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.EventCartridge;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;

public class Host
{
    /** The host's own services, under the bean names the plug-in asks for. */
    private static final Map<String, Class<?>> HOST_SERVICES = Map.ofEntries(
            Map.entry("bandanaManager", BandanaManager.class),
            Map.entry("transactionalHostContextAccessor", TransactionalHostContextAccessor.class),
            Map.entry("eventPublisher", EventPublisher.class),
            Map.entry("userAccessor", UserAccessor.class),
            Map.entry("groupManager", GroupManager.class),
            Map.entry("permissionManager", PermissionManager.class),
            Map.entry("spacePermissionManager", SpacePermissionManager.class),
            Map.entry("settingsManager", SettingsManager.class),
            Map.entry("pluginLicenseManager", PluginLicenseManager.class),
            Map.entry("pluginAccessor", PluginAccessor.class),
            Map.entry("longRunningTaskManager", LongRunningTaskManager.class),
            Map.entry("wikiStyleRenderer", WikiStyleRenderer.class),
            Map.entry("entityManagerProvider", EntityManagerProvider.class),
            Map.entry("spaceManager", SpaceManager.class),
            Map.entry("pageManager", PageManager.class),
            Map.entry("contentPropertyManager", ContentPropertyManager.class),
            Map.entry("contentPermissionManager", ContentPermissionManager.class),
            Map.entry("pagePropertiesService", PagePropertiesService.class),
            Map.entry("viewRenderer", StorageFormatRenderer.class),
            Map.entry("systemInformationService", SystemInformationService.class),
            Map.entry("darkFeatureManager", DarkFeatureManager.class),
            Map.entry("i18nResolver", I18nResolver.class),
            Map.entry("localeManager", LocaleManager.class),
            Map.entry("actionContextCompatManager", ActionContextCompatManager.class),
            Map.entry("webResourceManager", WebResourceManager.class),
            Map.entry("accessModeService", AccessModeService.class),
            Map.entry("scrollPdfExporter", ScrollPdfExporter.class),
            Map.entry("contentService", ContentService.class),
            Map.entry("contentPropertyService", ContentPropertyService.class),
            Map.entry("cqlSearchService", CQLSearchService.class),
            Map.entry("transactionTemplate", com.atlassian.sal.api.transaction.TransactionTemplate.class),
            Map.entry("attachmentManager", AttachmentManager.class),
            Map.entry("xsrfTokenGenerator", XsrfTokenGenerator.class),
            Map.entry("servletActionContextCompatManager", ServletActionContextCompatManager.class));
    private static final AtomicInteger STORES = new AtomicInteger();

    public record Response(int status, Object action, String body) {}

    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    final PluginDescriptor plugin = new PluginDescriptor();
    private final VelocityEngine velocity = new VelocityEngine();

    public Host(Path seed) throws Exception
    {
        JdbcDataSource dataSource = new JdbcDataSource();
        // The counter gives each Host its own named in-memory database, and DB_CLOSE_DELAY=-1
        // keeps it open while the JVM runs rather than closing it with its last connection.
        dataSource.setURL("jdbc:h2:mem:store" + STORES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        // With hbm2ddl set to create, the schema is built from the scanned entity classes at
        // start, so every boot begins with empty tables that the seed then fills.
        SessionFactory store = new LocalSessionFactoryBuilder(dataSource).scanPackages("com.atlassian")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.enable_lazy_load_no_trans", "true").buildSessionFactory();
        context.registerBean("entityManagerFactory", EntityManagerFactory.class, () -> store);
        context.registerBean("transactionManager", PlatformTransactionManager.class, () -> new JpaTransactionManager(store));
        context.registerBean("entityManager", EntityManager.class, () -> SharedEntityManagerCreator.createSharedEntityManager(store));
        HOST_SERVICES.forEach((name, type) -> context.registerBean(name, type));
        plugin.components.forEach((key, type) -> context.registerBean(key, type));
        context.refresh();
        ComponentLocator.setBeanFactory(context);
        // Each macro once, its constructor and its setters autowired (setters by bean name), as the plug-in loader does.
        for (Map.Entry<String, Class<?>> macro : plugin.macros.entrySet())
            context.getBean(WikiStyleRenderer.class).addMacro(macro.getKey(), (BaseMacro) context.getAutowireCapableBeanFactory()
                    .createBean(macro.getValue(), AutowireCapableBeanFactory.AUTOWIRE_BY_NAME, false));
        // The seed is loaded after the macros and components exist, because an enabled seed
        // plug-in registers further beans and publishes a PluginEnabledEvent into the context that
        // is already running.
        load(new JSONObject(Files.readString(seed)));

        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.init();
    }

    /**
     * Seed data: users with their passwords and groups, empty groups, settings stored in Bandana (a "type" makes the value
     * an object of that class), installed plug-ins (an enabled one offers its "services", classes the host then
     * creates as components), dark features enabled for all users, spaces
     * with their permission grants, and pages and blog posts with their old versions, restrictions and content properties.
     */
    private void load(JSONObject seed)
    {
        UserAccessor users = context.getBean(UserAccessor.class);
        GroupManager groups = context.getBean(GroupManager.class);
        for (Object group : seed.optJSONArray("groups", new JSONArray()))
            groups.addMembership((String) group, null);
        for (Object item : seed.optJSONArray("users", new JSONArray()))
        {
            JSONObject user = (JSONObject) item;
            users.addUser(new ConfluenceUser(user.getString("name")), user.getString("password"));
            for (Object group : user.optJSONArray("groups", new JSONArray()))
                groups.addMembership((String) group, user.getString("name"));
        }
        for (Object item : seed.optJSONArray("bandana", new JSONArray()))
        {
            JSONObject entry = (JSONObject) item;
            context.getBean(BandanaManager.class).setValue(() -> entry.getString("context"), entry.getString("key"),
                    entry.has("type") ? bean(entry.getString("type"), entry.getJSONObject("value")) : entry.get("value"));
        }
        for (Object item : seed.optJSONArray("plugins", new JSONArray()))
        {
            JSONObject plugin = (JSONObject) item;
            Plugin installed = new Plugin(plugin.getString("key"), plugin.optString("name"),
                    plugin.optString("version"), plugin.optBoolean("enabled", true) ? PluginState.ENABLED : PluginState.DISABLED);
            context.getBean(PluginAccessor.class).addPlugin(installed);
            if (installed.getPluginState() == PluginState.ENABLED)
                for (Object service : plugin.optJSONArray("services", new JSONArray()))
                    context.registerBean(ClassUtils.resolveClassName((String) service, null));
            if (installed.getPluginState() == PluginState.ENABLED)
                context.getBean(EventPublisher.class).publish(new PluginEnabledEvent(installed));
        }
        for (Object feature : seed.optJSONArray("darkFeatures", new JSONArray()))
            context.getBean(DarkFeatureManager.class).enableFeatureForAllUsers((String) feature);
        // After the groups: a restriction names a group or a user.
        new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> loadContent(seed));
    }

    /** A seed value of a plug-in type: a new object of the class, given each JSON property through its setter. */
    private static Object bean(String type, JSONObject properties)
    {
        try
        {
            BeanWrapper bean = new BeanWrapperImpl(Class.forName(type));
            properties.keySet().forEach(name -> bean.setPropertyValue(name, properties.get(name)));
            return bean.getWrappedInstance();
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalArgumentException("Seed type " + type, e);
        }
    }

    private void loadContent(JSONObject seed)
    {
        EntityManager store = context.getBean(EntityManager.class);
        for (Object item : seed.optJSONArray("spaces", new JSONArray()))
        {
            JSONObject space = (JSONObject) item;
            store.persist(new Space(space.getString("key"), space.optString("name", space.getString("key"))));
            JSONObject grants = space.optJSONObject("permissions", new JSONObject());
            for (String type : grants.keySet())
                for (Object name : grants.getJSONArray(type))
                    context.getBean(SpacePermissionManager.class).grant(space.getString("key"), type, (String) name);
        }
        store.flush();
        for (Object item : seed.optJSONArray("pages", new JSONArray()))
        {
            JSONObject json = (JSONObject) item;
            AbstractPage page = "blogpost".equals(json.optString("type")) ? new BlogPost() : new Page();
            page.setId(json.getLong("id"));
            page.setSpace(context.getBean(SpaceManager.class).getSpace(json.getString("space")));
            if (json.has("parent"))
            {
                Page parent = store.find(Page.class, json.getLong("parent"));
                ((Page) page).setParent(parent);
                page.getAncestors().addAll(parent.getAncestors());
                page.getAncestors().add(parent);
            }
            JSONArray versions = json.optJSONArray("versions", new JSONArray());
            fill(page, json, versions.length() + 1);
            store.persist(page);
            for (int v = 0; v < versions.length(); v++)
            {
                AbstractPage old = "blogpost".equals(json.optString("type")) ? new BlogPost() : new Page();
                // Old versions get ids of the page id times 100 plus 1, 2 and so on. Page 7 with
                // two old versions stores them as 701 and 702, numbered as versions 1 and 2, while
                // the current page defaults to version 3.
                old.setId(page.getId() * 100 + v + 1);
                old.setSpace(page.getSpace());
                old.setOriginalVersion(page);
                old.setContentStatus("historical");
                fill(old, versions.getJSONObject(v), v + 1);
                store.persist(old);
            }
            JSONObject restrictions = json.optJSONObject("restrictions", new JSONObject());
            for (String type : restrictions.keySet())
            {
                ContentPermissionSet set = new ContentPermissionSet(type, page);
                store.persist(set);
                page.getPermissionSets().add(set);
                for (Object name : restrictions.getJSONArray(type))
                {
                    boolean group = context.getBean(GroupManager.class).hasGroup((String) name);
                    ContentPermission permission = new ContentPermission(set, group ? null : (String) name, group ? (String) name : null);
                    store.persist(permission);
                    set.getContentPermissions().add(permission);
                }
            }
            store.flush();
            JSONObject properties = json.optJSONObject("properties", new JSONObject());
            for (String key : properties.keySet())
            {
                if (properties.get(key) instanceof String)
                    context.getBean(ContentPropertyManager.class).setStringProperty(page, key, properties.getString(key));
                else
                    context.getBean(ContentPropertyManager.class).setTextProperty(page, key, properties.get(key).toString());
            }
        }
    }

    /** Title, author, dates and body of a page or of one of its versions; the version's own values win over the page's. */
    private static void fill(AbstractPage page, JSONObject json, int version)
    {
        page.setTitle(json.optString("title", null));
        page.setVersion(json.optInt("version", version));
        page.setCreatorName(json.optString("creator", null));
        // When the JSON leaves values out, the last modifier falls back to the creator, the
        // modification date to the creation date, and the creation date to the time of loading.
        page.setLastModifierName(json.optString("lastModifier", json.optString("creator", null)));
        page.setCreationDate(json.has("created") ? Date.from(Instant.parse(json.getString("created"))) : new Date());
        page.setLastModificationDate(json.has("modified") ? Date.from(Instant.parse(json.getString("modified"))) : page.getCreationDate());
        page.setBodyContent(new BodyContent(json.optString("body", ""), BodyType.XHTML));
    }

    /**
     * Runs an xwork action as the host does for the signed-in user: a new action gets the host's and the plug-in's
     * components through its setters, then the request parameters; the admin namespace needs an administrator and every
     * action its own isPermitted(); the result's Velocity view is rendered with $action and $i18n.
     */
    public Response runAction(String path, Map<String, String[]> parameters) throws Exception
    {
        PluginDescriptor.Action config = plugin.actions.get(path);
        if (config == null)
            return new Response(404, null, "No action " + path);
        Object action = config.type().getDeclaredConstructor().newInstance();
        inject(action);
        BeanWrapper properties = new BeanWrapperImpl(action);
        for (Map.Entry<String, String[]> parameter : parameters.entrySet())
        {
            // Only names made of word characters that the action can write are bound, so a name
            // such as a.b never reaches a nested property. A single value is passed as a String,
            // and several values as the whole array.
            if (parameter.getKey().matches("\\w+") && properties.isWritableProperty(parameter.getKey()))
                properties.setPropertyValue(parameter.getKey(), parameter.getValue().length == 1 ? parameter.getValue()[0] : parameter.getValue());
        }
        ActionContextCompatManager.setCurrentName(path.substring(path.lastIndexOf('/') + 1));
        boolean administrator = context.getBean(PermissionManager.class)
                .hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
        if ((path.startsWith("/admin/") && !administrator) || !((ConfluenceActionSupport) action).isPermitted())
            return new Response(403, action, "Not permitted");
        String result = (String) config.type().getMethod(config.method()).invoke(action);
        String view = config.results().get(result);
        if (view == null)
            return new Response(500, action, "No view for result " + result);
        VelocityContext model = new VelocityContext();
        model.put("action", action);
        // $i18n is the action itself, so template calls on $i18n go to the action's own methods.
        model.put("i18n", action);
        EventCartridge escaping = new EventCartridge();
        escaping.addEventHandler(new HtmlEscaping(model));
        escaping.attachToContext(model);
        StringWriter html = new StringWriter();
        velocity.mergeTemplate(view, "UTF-8", model, html);
        return new Response(200, action, html.toString());
    }

    /**
     * Renders wiki text in the context of a page the signed-in user may view, as the wiki server renders a page: the
     * declared macros run; each given parameter is put on the render context (e.g. ipc). Null when there is no such page.
     */
    public String render(long pageId, String wiki, Map<String, String> parameters)
    {
        AbstractPage page = context.getBean(PageManager.class).getAbstractPage(pageId);
        if (page == null || !context.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page))
            return null;
        RenderContext renderContext = page.toPageContext();
        parameters.forEach(renderContext::addParam);
        return context.getBean(WikiStyleRenderer.class).convertWikiToXHtml(renderContext, wiki);
    }

    /** Each setter gets the bean its @Qualifier names, or else the bean named after the property, when the type fits. */
    private void inject(Object target) throws Exception
    {
        for (Method setter : target.getClass().getMethods())
        {
            if (!setter.getName().startsWith("set") || setter.getParameterCount() != 1)
                continue;
            Qualifier qualifier = setter.getParameters()[0].getAnnotation(Qualifier.class);
            String name = qualifier != null ? qualifier.value() : Introspector.decapitalize(setter.getName().substring(3));
            if (context.containsBean(name) && context.isTypeMatch(name, setter.getParameterTypes()[0]))
                setter.invoke(target, context.getBean(name));
        }
    }

    public static void main(String[] args) throws Exception
    {
        int port = 8090;
        Path data = Path.of("stubs/site.json");
        // Arguments are read in pairs. An unknown flag, or a last flag with no value after it, is
        // ignored, which leaves port 8090 and stubs/site.json in place.
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("--port"))
                port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data"))
                data = Path.of(args[i + 1]);
        }
        Host host = new Host(data);
        host.context.getBean(SettingsManager.class).getGlobalSettings().setBaseUrl("http://localhost:" + port);
        HttpFront.serve(host, port);
        System.out.println("Stand-in host serving http://localhost:" + port);
    }
}
