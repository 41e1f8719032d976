// Stand-in for the Cloud Migration Assistant's app gateway: one transfer's spaces (given by its starter), id mappings read from a JSON file ({namespace: {server id: cloud id}}) and app data written to a file.
package com.atlassian.migration.app.gateway;

import com.atlassian.migration.app.ConfluenceSpaceContainerV1;
import com.atlassian.migration.app.ContainerType;
import com.atlassian.migration.app.PaginatedContainers;
import com.atlassian.migration.app.PaginatedMapping;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class AppCloudMigrationGateway
{
    /** The most ids one mapping lookup takes. */
    public static final int MAX_IDS_PER_LOOKUP = 100;

    private final String transferId;
    private final List<String> spaceKeys;
    private final JSONObject mappings;
    private final Path appData;

    public AppCloudMigrationGateway(String transferId, List<String> spaceKeys, Path mappingsFile, Path appData) throws IOException
    {
        this.transferId = transferId;
        this.spaceKeys = spaceKeys;
        this.mappings = new JSONObject(Files.readString(mappingsFile));
        this.appData = appData;
    }

    public PaginatedContainers getPaginatedContainers(String transferId, ContainerType type, int pageSize)
    {
        check(transferId);
        return new PaginatedContainers(spaceKeys.stream().map(ConfluenceSpaceContainerV1::new).collect(Collectors.toList()), pageSize);
    }

    public PaginatedMapping getPaginatedMapping(String transferId, String namespace, int pageSize)
    {
        check(transferId);
        return new PaginatedMapping(mapping(namespace), pageSize);
    }

    /** The cloud ids of those server ids that have one. */
    public Map<String, String> getMappingById(String transferId, String namespace, Set<String> ids)
    {
        check(transferId);
        if (ids.size() > MAX_IDS_PER_LOOKUP)
            throw new IllegalArgumentException("At most " + MAX_IDS_PER_LOOKUP + " ids a lookup, not " + ids.size());
        Map<String, String> mapping = mapping(namespace);
        mapping.keySet().retainAll(ids);
        return mapping;
    }

    /** The transfer's app data, written to the gateway's file. */
    public OutputStream createAppData(String transferId)
    {
        check(transferId);
        try
        {
            Files.createDirectories(appData.toAbsolutePath().getParent());
            return Files.newOutputStream(appData);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    private Map<String, String> mapping(String namespace)
    {
        Map<String, String> mapping = new HashMap<>();
        JSONObject ids = mappings.optJSONObject(namespace, new JSONObject());
        ids.keySet().forEach(id -> mapping.put(id, ids.getString(id)));
        return mapping;
    }

    private void check(String transferId)
    {
        if (!this.transferId.equals(transferId))
            throw new IllegalArgumentException("No transfer " + transferId);
    }
}
