package com.brineren.confluence.cloud.migration.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Where a migration keeps its support files: the folder workflows-migration under the server's temporary folder.
 */
public final class MigrationPackageFile {
    private MigrationPackageFile() {
    }

    private static Path getDataBasePath() {
        return Path.of(System.getProperty("java.io.tmpdir"), "workflows-migration");
    }

    /** Removes the folder with all it holds; a missing folder is no error. */
    public static void deleteDataBasePath() throws IOException {
        if (!Files.exists(getDataBasePath())) {
            return;
        }
        try (Stream<Path> walk = Files.walk(getDataBasePath())) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }

    /** Creates the folder and gives it. */
    public static Path generateMigrationFolder() throws IOException {
        return Files.createDirectories(getDataBasePath());
    }
}
