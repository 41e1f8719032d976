// Stand-in for the Cloud Migration Assistant (it has no screen here): runs the apps' pre-migration checks and app migrations for given spaces, for administrators.
package standin;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.migration.app.check.CheckResult;
import com.atlassian.migration.app.check.CheckSpec;
import com.atlassian.migration.app.check.Container;
import com.atlassian.migration.app.check.MigrationPlanContext;
import com.atlassian.migration.app.check.PreMigrationCheckRepository;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets an administrator drive the apps' migration hooks by hand. handle reads the comma-separated
 * spaces; for start it gives every DiscoverableListener bean one shared transfer id and a gateway
 * over the mapping file, then returns the app data each wrote. Otherwise it lists each
 * repository's checks and, on checks/run, runs them for a plan of those spaces.
 */
class MigrationAssistant
{
    private final Host host;

    MigrationAssistant(Host host)
    {
        this.host = host;
    }

    /**
     * /standin/migration/checks: the checks the apps offer; /standin/migration/checks/run?spaces=A,B[&check=id]: their
     * results for a plan of those spaces; /standin/migration/start?spaces=A,B&mappings=file: an app migration of those
     * spaces, the id mappings read from the file, each app's data written to the folder of the system property
     * migration.dir (default target/migration). Null when the signed-in user is no administrator.
     */
    JSONObject handle(String path, Map<String, String[]> parameters) throws Exception
    {
        if (!host.context.getBean(PermissionManager.class).hasPermission(AuthenticatedUserThreadLocal.get(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION))
            return null;
        // A missing spaces parameter gives a list of one empty name, not an empty list.
        List<String> spaces = Arrays.asList(parameters.getOrDefault("spaces", new String[]{""})[0].split(","));
        JSONArray answers = new JSONArray();
        if (path.equals("/standin/migration/start"))
        {
            String transferId = UUID.randomUUID().toString();
            for (DiscoverableListener listener : host.context.getBeansOfType(DiscoverableListener.class).values())
            {
                Path appData = Path.of(System.getProperty("migration.dir", "target/migration"), transferId + "-" + listener.getServerAppKey() + ".json");
                AppCloudMigrationGateway gateway = new AppCloudMigrationGateway(transferId, spaces, Path.of(parameters.get("mappings")[0]), appData);
                listener.onStartAppMigration(gateway, transferId, new MigrationDetailsV1(UUID.randomUUID().toString(), "Migration of " + spaces));
                answers.put(new JSONObject().put("serverAppKey", listener.getServerAppKey()).put("cloudAppKey", listener.getCloudAppKey())
                        .put("accessScopes", new JSONArray(listener.getDataAccessScopes().stream().map(Enum::name).sorted().toArray()))
                        .put("appDataFile", appData.toString()).put("appData", new JSONObject(Files.readString(appData))));
            }
            return new JSONObject().put("transferId", transferId).put("apps", answers);
        }
        Set<Container> containers = spaces.stream().map(Container::new).collect(Collectors.toCollection(LinkedHashSet::new));
        String only = parameters.containsKey("check") ? parameters.get("check")[0] : null;
        for (PreMigrationCheckRepository repository : host.context.getBeansOfType(PreMigrationCheckRepository.class).values())
        {
            for (CheckSpec spec : repository.getAvailableChecks())
            {
                JSONObject answer = new JSONObject().put("checkId", spec.getCheckId()).put("title", spec.getTitle());
                if (path.equals("/standin/migration/checks/run") && (only == null || only.equals(spec.getCheckId())))
                {
                    CheckResult result = repository.executeCheck(spec.getCheckId(), new MigrationPlanContext("Plan of " + spaces, containers));
                    answer.put("status", result.getStatus().name())
                            .put("stepsToResolve", result.getStepsToResolveKey() == null ? null : spec.getStepsToResolve().get(result.getStepsToResolveKey()))
                            .put("csv", result.getCsvFileContent() == null ? null : result.getCsvFileContent().toCsv());
                }
                answers.put(answer);
            }
        }
        return new JSONObject().put("checks", answers);
    }
}
