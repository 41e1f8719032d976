package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/** Boots the stand-in host on the README's seed data and calls actions as its web front does. */
public class TestHost
{
    public static Host boot() throws Exception
    {
        return new Host(Path.of("stubs/site.json"));
    }

    /** Serves the host's web front (actions and REST) on a free port of localhost; the caller stops it. */
    public static HttpServer serve(Host host) throws Exception
    {
        return HttpFront.serve(host, 0);
    }

    /** Sends a request with a JSON body (or none) to the served host as the named seed user (password = name). */
    public static Host.Response call(HttpServer server, String user, String method, String path, String json)
            throws Exception
    {
        HttpRequest.Builder request = HttpRequest.newBuilder(
                        URI.create("http://localhost:" + server.getAddress().getPort() + path.replace(" ", "%20")))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()))
                .header("Content-Type", "application/json")
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(json));
        HttpResponse<String> response = HttpClient.newHttpClient()
                .send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Host.Response(response.statusCode(), null, response.body());
    }

    /** Runs the action at the path as the named seed user; parameters come as name, value pairs. */
    public static Host.Response action(Host host, String user, String path, String... parameters) throws Exception
    {
        Map<String, String[]> values = new LinkedHashMap<>();
        for (int i = 0; i < parameters.length; i += 2)
            values.put(parameters[i], new String[]{parameters[i + 1]});
        AuthenticatedUserThreadLocal.set(host.context.getBean(UserAccessor.class).getUserByName(user));
        try
        {
            return host.runAction(path, values);
        }
        finally
        {
            AuthenticatedUserThreadLocal.set(null);
        }
    }
}
