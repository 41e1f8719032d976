// Stand-in host (the wiki server's web front): serves actions, task progress and REST resources on localhost, with Basic auth.
package standin;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.confluence.util.longrunning.LongRunningTaskManager;
import com.atlassian.core.task.longrunning.LongRunningTask;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;
import com.brineren.confluence.workflow.tasks.manager.QueuedJobManager;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.codehaus.jackson.jaxrs.JsonMappingExceptionMapper;
import org.codehaus.jackson.jaxrs.JsonParseExceptionMapper;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.jaxrs.JacksonJaxbJsonProvider;
import org.json.JSONObject;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

class HttpFront
{
    static HttpServer serve(Host host, int port) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Filter basicAuth = new BasicAuth(host.context.getBean(UserAccessor.class));
        server.createContext("/", exchange -> handle(host, exchange)).getFilters().add(basicAuth);
        for (PluginDescriptor.Rest rest : host.plugin.rests)
            server.createContext("/rest" + rest.path() + "/" + rest.version(), restHandler(host, rest)).getFilters().add(basicAuth);
        // The fixed pool of four threads means at most four exchanges are served at once.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    /**
     * The REST module's resources and providers: every @Path and @Provider class of its packages, created once with its
     * constructor autowired.
     */
    private static HttpHandler restHandler(Host host, PluginDescriptor.Rest rest) throws Exception
    {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
        config.getSingletons().add(new EmptyBodyJsonProvider());
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (String pack : rest.packages())
        {
            for (BeanDefinition resource : scanner.findCandidateComponents(pack))
            {
                Object instance = host.context.getAutowireCapableBeanFactory()
                        .createBean(Class.forName(resource.getBeanClassName()), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
                // Jersey takes resource filter factories only from this list, not as singletons.
                if (instance instanceof ResourceFilterFactory)
                    config.getResourceFilterFactories().add(instance);
                else
                    config.getSingletons().add(instance);
            }
        }
        // A body that is missing, not JSON, or not of the resource's type is a bad request (400).
        config.getSingletons().add(new JsonParseExceptionMapper());
        config.getSingletons().add(new JsonMappingExceptionMapper());
        config.getSingletons().add(new javax.ws.rs.ext.ExceptionMapper<EOFException>()
        {
            @Override
            public javax.ws.rs.core.Response toResponse(EOFException noBody)
            {
                return javax.ws.rs.core.Response.status(400).entity(noBody.getMessage()).build();
            }
        });
        return ContainerFactory.createContainer(HttpHandler.class, config);
    }

    /**
     * JSON bodies as the wiki server's REST layer reads them: as Jersey's POJO mapping does (Jackson with JAXB
     * annotations), but an empty body gives a null entity. Writing is left to Jersey.
     */
    @Consumes(MediaType.APPLICATION_JSON)
    private static class EmptyBodyJsonProvider extends JacksonJaxbJsonProvider
    {
        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType)
        {
            return false;
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream in) throws IOException
        {
            PushbackInputStream body = new PushbackInputStream(in);
            // One byte is read and pushed back so Jackson still sees the whole body; only a body
            // with no bytes at all gives null, so a body of whitespace still goes to Jackson.
            int first = body.read();
            if (first == -1)
                return null;
            body.unread(first);
            return super.readFrom(type, genericType, annotations, mediaType, headers, body);
        }
    }

    private static void handle(Host host, HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String[]> parameters = parameters(exchange);
        try
        {
            if (path.equals("/longrunningtask.action"))
            {
                String id = parameters.getOrDefault("taskId", new String[]{""})[0];
                LongRunningTask task = host.context.getBean(LongRunningTaskManager.class).getLongRunningTask(LongRunningTaskId.valueOf(id));
                if (task == null)
                    respond(exchange, 404, "text/plain", "No task " + id);
                else
                    respond(exchange, 200, "application/json", new JSONObject().put("name", task.getName())
                            .put("percentageComplete", task.getPercentageComplete()).put("status", task.getCurrentStatus())
                            .put("complete", task.isComplete()).put("successful", task.isSuccessful()).toString());
            }
            else if (path.equals("/standin/render"))
            {
                Map<String, String> renderParameters = new LinkedHashMap<>();
                parameters.forEach((name, values) -> renderParameters.put(name, values[0]));
                String pageId = renderParameters.remove("pageId");
                String wiki = renderParameters.remove("wiki");
                // A pageId that is not a number throws here, and the catch below answers 500.
                String html = pageId == null || wiki == null ? null : host.render(Long.parseLong(pageId), wiki, renderParameters);
                if (html == null)
                    respond(exchange, 404, "text/plain", "No page " + pageId + " to render wiki text on");
                else
                    respond(exchange, 200, "text/html; charset=UTF-8", html + pageMessages(host, Long.parseLong(pageId)));
            }
            else if (path.equals("/standin/runqueue"))
            {
                // the host's scheduler, fired by hand: the plug-in's queued jobs run now
                List<String> done = host.context.getBean(QueuedJobManager.class).runQueuedJobs();
                respond(exchange, 200, "text/plain", "Ran " + done.size() + " queued job(s)\n" + String.join("\n", done));
            }
            else if (path.matches("/standin/migration/(checks|checks/run|start)"))
            {
                JSONObject answer = new MigrationAssistant(host).handle(path, parameters);
                respond(exchange, answer == null ? 403 : 200, "application/json", answer == null ? "{}" : answer.toString(2));
            }
            else if (path.endsWith(".action"))
            {
                Host.Response response = host.runAction(path.substring(0, path.length() - ".action".length()), parameters);
                respond(exchange, response.status(), "text/html; charset=UTF-8", response.body());
            }
            else
                respond(exchange, 404, "text/plain", "Not found");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            respond(exchange, 500, "text/plain", "Error: " + e);
        }
    }

    /** After a page, as the wiki server shows it: the page's messages for the signed-in user, one block each. */
    private static String pageMessages(Host host, long pageId)
    {
        AbstractPage page = host.context.getBean(PageManager.class).getAbstractPage(pageId);
        StringBuilder html = new StringBuilder();
        for (Message message : host.context.getBean(PageMessageManager.class).getMessages(page, AuthenticatedUserThreadLocal.get()))
            html.append("\n<div class=\"page-message ").append(escapeHtml4(message.getStyle())).append("\">")
                    .append(message.getTitle() == null ? "" : "<strong>" + escapeHtml4(message.getTitle()) + "</strong> ")
                    .append(escapeHtml4(message.getText())).append("</div>");
        return html.toString();
    }

    /** Query and form parameters, in their order. */
    private static Map<String, String[]> parameters(HttpExchange exchange) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> values = new LinkedHashMap<>();
        for (String text : new String[]{query, form})
        {
            if (text == null || text.isEmpty())
                continue;
            for (String pair : text.split("&"))
            {
                String[] nameAndValue = pair.split("=", 2);
                values.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                        .add(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        Map<String, String[]> parameters = new LinkedHashMap<>();
        values.forEach((name, list) -> parameters.put(name, list.toArray(new String[0])));
        return parameters;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Every request needs a seed user's name and password; the user is the request thread's user while it is served. */
    private static class BasicAuth extends Filter
    {
        private final UserAccessor users;

        BasicAuth(UserAccessor users)
        {
            this.users = users;
        }

        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException
        {
            ConfluenceUser user = null;
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("Basic "))
            {
                try
                {
                    String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
                    if (pair.length == 2 && users.authenticate(pair[0], pair[1]))
                        user = users.getUserByName(pair[0]);
                }
                catch (IllegalArgumentException notBase64)
                {
                    user = null;
                }
            }
            // A request without valid Basic credentials gets 401; no session or cookie is kept
            // here, so every request must send them again.
            if (user == null)
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                respond(exchange, 401, "text/plain", "Sign in with a seed user");
                return;
            }
            AuthenticatedUserThreadLocal.set(user);
            try
            {
                chain.doFilter(exchange);
            }
            finally
            {
                AuthenticatedUserThreadLocal.set(null);
            }
        }

        @Override
        public String description()
        {
            return "Basic auth against the seed users";
        }
    }
}
