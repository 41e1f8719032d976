/*
 * Checks the app payload that the cloud migration listener builds. A migration is started through
 * the TestHost migration endpoint for chosen spaces, using the cloud id mappings in
 * stubs/migration-mappings.json, and the first entry of apps is read back. The first test covers
 * app keys, scopes, counts and one entity per content item with cloud ids put in place. The second
 * covers the order of activities within one entity. The third calls
 * CloudMappingsDataRetrievalUseCase directly and records each gateway lookup, to check how ids are
 * split into batches.
 */
package com.brineren.confluence.cloud.migration.usecases.listener;

import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.brineren.confluence.cloud.migration.usecases.CloudMappingsDataRetrievalUseCase;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

class WorkflowsCloudMigrationListenerTest
{
    private static final Path MAPPINGS = Path.of("stubs/migration-mappings.json");

    @Test
    void sendsTheCurrentActivityOfTheSpacesWithCloudIds() throws Exception
    {
        HttpServer server = TestHost.serve(TestHost.boot());
        JSONObject app = new JSONObject(TestHost.call(server, "admin", "POST", "/standin/migration/start?spaces=RPT,QA&mappings=" + MAPPINGS, null).body())
                .getJSONArray("apps").getJSONObject(0);
        server.stop(0);
        // The server and cloud app keys are the same, and four access scopes are sent.
        assertEquals("com.brineren.confluence.workflows com.brineren.confluence.workflows 4",
                app.getString("serverAppKey") + " " + app.getString("cloudAppKey") + " " + app.getJSONArray("accessScopes").length());
        JSONObject migration = app.getJSONObject("appData");
        // Five items: the four RPT entities and one QA entity, which matches the five entries
        // asserted below.
        assertEquals("SEN-5550001 5", migration.getString("migrationPeerSEN") + " " + migration.getInt("totalNumberOfMigrationItems"));
        Map<String, String> entities = new HashMap<>();
        // Entities are keyed by their contentId, or by "none" when they have none. Only the first
        // activity of each entity is read here.
        for (Object item : migration.getJSONArray("migrationEntities"))
        {
            JSONObject entity = (JSONObject) item;
            JSONObject activity = entity.getJSONArray("activities").getJSONObject(0);
            entities.put(entity.optString("contentId", "none"), entity.getString("spaceKey") + " " + entity.getBoolean("restricted") + " "
                    + activity.getJSONObject("actionType").getString("subtype") + " " + activity.getString("contentId") + " "
                    + activity.getJSONArray("actors").getJSONObject(0).getString("id"));
        }
        // Each RPT entry carries a mapped cloud content id, 65539 to 65542, both on the entity and
        // in its activity. Only 65542 is flagged as restricted.
        assertEquals(Map.of("65539", "RPT false STATE_TRANSITION 65539 557058:a2", "65540", "RPT false STATE_TRANSITION 65540 557058:a2",
                "65541", "RPT false STATE_TRANSITION 65541 557058:a2", "65542", "RPT true STATE_TRANSITION 65542 557058:a2",
                "none", "QA false STATE_OVERRIDE 402 557058:a1"), entities, "905 is restricted; 402 has no cloud id, so keeps its own");
    }

    @Test
    void keepsEveryActivityOfAMomentInMomentOrder() throws Exception
    {
        HttpServer server = TestHost.serve(TestHost.boot());
        JSONObject migration = new JSONObject(TestHost.call(server, "admin", "POST", "/standin/migration/start?spaces=DX&mappings=" + MAPPINGS, null).body())
                .getJSONArray("apps").getJSONObject(0).getJSONObject("appData");
        server.stop(0);
        // This keeps the entity with the most activities. The strict comparison keeps the first
        // one on a tie.
        JSONArray longest = new JSONArray();
        for (Object entity : migration.getJSONArray("migrationEntities"))
            if (((JSONObject) entity).getJSONArray("activities").length() > longest.length())
                longest = ((JSONObject) entity).getJSONArray("activities");
        List<String> activities = new ArrayList<>();
        for (Object activity : longest)
            activities.add(((JSONObject) activity).getLong("moment") + " " + ((JSONObject) activity).getJSONObject("actionType").getString("subtype"));
        // Moments are in milliseconds. The four activities that share a moment keep this subtype
        // order, and the approval comes 10,800,000 ms (three hours) later.
        assertEquals(List.of("1778497200000 STATE_EXPIRY_UPDATE", "1778497200000 STATE_TRANSITION", "1778497200000 APPROVAL_ASSIGNED",
                "1778497200000 APPROVAL_ASSIGNED", "1778508000000 APPROVAL_APPROVED"), activities,
                "page 1001's current state: four activities at 11:00, the approval at 14:00");
    }

    @Test
    void looksTheIdsUpInBatchesOf99() throws Exception
    {
        List<Integer> lookups = new ArrayList<>();
        // The subclass records the size of each id set before delegating, so the test sees how the
        // use case splits its lookups.
        AppCloudMigrationGateway gateway = new AppCloudMigrationGateway("t1", List.of(), MAPPINGS, Path.of("target/unused.json"))
        {
            @Override
            public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids)
            {
                lookups.add(ids.size());
                return super.getMappingById(transferId, namespace, ids);
            }
        };
        // rangeClosed(0, 250) gives 251 ids; adding bob makes 252. Split into batches of at most
        // 99, that is 99 + 99 + 54.
        Set<String> ids = IntStream.rangeClosed(0, 250).mapToObj(id -> "confluence.userkey/user" + id).collect(Collectors.toSet());
        ids.add("confluence.userkey/bob");
        CloudMappingsDataRetrievalUseCase mappings = new CloudMappingsDataRetrievalUseCase();
        // Only bob has a mapping in the file, so the 251 generated user keys are left out of the
        // result.
        assertEquals(Map.of("confluence.userkey/bob", "557058:a3"), mappings.getCloudMappings(gateway, "t1", "identity:user", ids));
        // An empty id set makes no lookup at all, because only the three batches above are
        // recorded.
        assertEquals(Map.of(), mappings.getCloudMappings(gateway, "t1", "identity:user", Set.of()));
        assertEquals(List.of(99, 99, 54), lookups);
    }
}
