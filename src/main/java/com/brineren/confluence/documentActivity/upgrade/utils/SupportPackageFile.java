package com.brineren.confluence.documentActivity.upgrade.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Where the document activity upgrade keeps its support files, under the server's temporary folder: one folder per
 * space, holding the zips made of it and its data folder (the run's log and one folder per page that failed).
 */
public class SupportPackageFile {

    static final String ROOT_FOLDER = "workflows-upgrade";
    private static final String DATA_FOLDER = "data";

    private SupportPackageFile() {
    }

    /** The space's folder. */
    public static Path getSpaceUpgradeBasePath(String spaceKey) {
        return Path.of(System.getProperty("java.io.tmpdir"), ROOT_FOLDER, spaceKey);
    }

    /** The space's data folder, or with a content id, the folder of that page's files in it. */
    public static Path getDataBasePath(String spaceKey, Long contentId) {
        Path data = getSpaceUpgradeBasePath(spaceKey).resolve(DATA_FOLDER);
        return contentId == null ? data : data.resolve(String.valueOf(contentId));
    }

    /** Creates the space's data folder and gives it. */
    public static Path generateSpaceBaseFolder(String spaceKey) throws IOException {
        return generateFolder(getDataBasePath(spaceKey, null));
    }

    public static Path generateFolder(Path folder) throws IOException {
        return Files.createDirectories(folder);
    }

    /** The path of a new file of that name in the folder, which is created when missing. */
    public static Path generateFile(Path folder, String fileName) throws IOException {
        return generateFolder(folder).resolve(fileName);
    }

    /** Removes the space's folder with all it holds; a missing folder is no error. */
    public static void deleteSpaceBaseFolder(String spaceKey) throws IOException {
        Path folder = getSpaceUpgradeBasePath(spaceKey);
        if (!Files.exists(folder)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
        }
    }
}
