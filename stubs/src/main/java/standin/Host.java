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
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.user.GroupManager;

import java.beans.Introspector;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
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
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.hibernate5.LocalSessionFactoryBuilder;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;

public class Host
{
    /** The host's own services, under the bean names the plug-in asks for. */
    private static final Map<String, Class<?>> HOST_SERVICES = Map.of(
            "bandanaManager", BandanaManager.class,
            "transactionalHostContextAccessor", TransactionalHostContextAccessor.class,
            "eventPublisher", EventPublisher.class,
            "userAccessor", UserAccessor.class,
            "groupManager", GroupManager.class,
            "permissionManager", PermissionManager.class,
            "settingsManager", SettingsManager.class,
            "pluginLicenseManager", PluginLicenseManager.class,
            "longRunningTaskManager", LongRunningTaskManager.class,
            "wikiStyleRenderer", WikiStyleRenderer.class);
    private static final AtomicInteger STORES = new AtomicInteger();

    public record Response(int status, Object action, String body) {}

    public final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    final PluginDescriptor plugin = new PluginDescriptor();
    private final VelocityEngine velocity = new VelocityEngine();

    public Host(Path seed) throws Exception
    {
        JdbcDataSource dataSource = new JdbcDataSource();
        dataSource.setURL("jdbc:h2:mem:store" + STORES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        SessionFactory store = new LocalSessionFactoryBuilder(dataSource).scanPackages("com.atlassian")
                .setProperty("hibernate.hbm2ddl.auto", "create").buildSessionFactory();
        context.registerBean("entityManagerFactory", EntityManagerFactory.class, () -> store);
        context.registerBean("transactionManager", PlatformTransactionManager.class, () -> new JpaTransactionManager(store));
        context.registerBean("entityManager", EntityManager.class, () -> SharedEntityManagerCreator.createSharedEntityManager(store));
        HOST_SERVICES.forEach((name, type) -> context.registerBean(name, type));
        plugin.components.forEach((key, type) -> context.registerBean(key, type));
        context.refresh();
        ComponentLocator.setBeanFactory(context);
        load(new JSONObject(Files.readString(seed)));

        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
        velocity.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
        velocity.setProperty("eventhandler.referenceinsertion.class", HtmlEscaping.class.getName());
        velocity.init();
    }

    /** Seed data: users with their passwords and groups, empty groups, and settings stored in Bandana. */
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
            context.getBean(BandanaManager.class).setValue(() -> entry.getString("context"), entry.getString("key"), entry.get("value"));
        }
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
            if (parameter.getKey().matches("\\w+") && properties.isWritableProperty(parameter.getKey()))
                properties.setPropertyValue(parameter.getKey(), parameter.getValue().length == 1 ? parameter.getValue()[0] : parameter.getValue());
        }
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
        model.put("i18n", action);
        StringWriter html = new StringWriter();
        velocity.mergeTemplate(view, "UTF-8", model, html);
        return new Response(200, action, html.toString());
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
