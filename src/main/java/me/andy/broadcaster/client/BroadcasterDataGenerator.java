package me.andy.broadcaster.client;

import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;

/**
 * Data generation entrypoint for the Fabric Data Generation API.
 */
public class BroadcasterDataGenerator implements DataGeneratorEntrypoint {
    /**
     * Fabric calls this only for a data-generation run; the pack gets created, but no providers
     * are added to it.
     */
    @Override
    public void onInitializeDataGenerator(FabricDataGenerator fabricDataGenerator) {
        // Create the data pack; no providers are added to it
        fabricDataGenerator.createPack();
    }
}
