// Stand-in for Fabric API's data generator: each pack is a folder under the output folder.
package net.fabricmc.fabric.api.datagen.v1;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Fabric API, whose packs write files only when their providers run, createPack here
 * creates the pack's data/<mod id> folder at once.
 */
public class FabricDataGenerator {
    private final Path outputDir;
    private final String modId;
    private final List<Pack> packs = new ArrayList<>();

    public FabricDataGenerator(Path outputDir, String modId) {
        this.outputDir = outputDir;
        this.modId = modId;
    }

    public Pack createPack() {
        Pack pack = new Pack(outputDir.resolve("data").resolve(modId));
        try {
            Files.createDirectories(pack.path());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        packs.add(pack);
        return pack;
    }

    public List<Pack> getPacks() { return packs; }

    public record Pack(Path path) {
    }
}
