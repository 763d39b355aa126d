package me.andy.chatmod.message;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.manager.SpritesManager;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.objects.AtlasSprite;
import net.minecraft.network.chat.contents.objects.PlayerSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;

import org.jetbrains.annotations.Nullable;

/**
 * Builds sprite (object) text components: a player's head, an item's texture, a named atlas
 * sprite. Names go through sprites.yml: its aliases, and its vanilla replacements in place of an
 * item's own texture.
 */
public class AtlasSpriteHelper {

    /** A player's head; with no name there is no head to show, so the result is empty. */
    public static MutableComponent buildPlayerHeadComponent(@Nullable String playerName, boolean hat,
                                                            @Nullable HolderLookup.Provider registries) {
        if (playerName == null || playerName.isBlank()) return Component.empty();
        return Component.object(new PlayerSprite(ResolvableProfile.createUnresolved(playerName), hat));
    }

    /** The item's own texture in the items atlas, unless sprites.yml names a replacement for it. */
    public static MutableComponent buildSpriteFromItemStack(ItemStack stack, @Nullable HolderLookup.Provider registries) {
        Identifier id = stack.getItem().id();
        SpritesManager sprites = Broadcaster.getSpritesManager();
        if (sprites != null) {
            String replacement = sprites.resolveVanillaReplacement(id.toString());
            if (replacement == null) replacement = sprites.resolveVanillaReplacement(id.getNamespace() + "/" + id.getPath());
            if (replacement != null) return buildSpriteComponent(replacement, registries);
        }
        return Component.object(new AtlasSprite(AtlasSprite.ITEMS_ATLAS,
                Identifier.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath())));
    }

    /** A sprite of the default atlas by name or by its sprites.yml alias, e.g. "fire" or "minecraft:block/fire_0". */
    public static MutableComponent buildSpriteComponent(String name, @Nullable HolderLookup.Provider registries) {
        SpritesManager sprites = Broadcaster.getSpritesManager();
        String resolved = sprites != null ? sprites.resolve(name) : name;
        return Component.object(new AtlasSprite(AtlasSprite.DEFAULT_ATLAS, Identifier.parse(resolved.toLowerCase())));
    }
}
