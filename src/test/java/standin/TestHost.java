package standin;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** Boots the stand-in host on the README's seed data and calls actions as its web front does. */
public class TestHost
{
    public static Host boot() throws Exception
    {
        return new Host(Path.of("stubs/site.json"));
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
