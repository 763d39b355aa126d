package me.andy.chatmod;

import com.mojang.brigadier.CommandDispatcher;

import eu.pb4.placeholders.api.PlaceholderContext;
import eu.pb4.placeholders.api.Placeholders;
import eu.pb4.placeholders.api.ServerPlaceholderContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.config.ConfigManager;
import me.andy.chatmod.config.MessagesManager;
import me.andy.chatmod.config.PlaceholdersConfig;
import me.andy.chatmod.data.PlayerChatColorManager;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.event.PlayerJoinHandler;
import me.andy.chatmod.event.PlayerLeaveHandler;
import me.andy.chatmod.info.InfoManager;
import me.andy.chatmod.manager.PlaceholdersManager;
import me.andy.chatmod.manager.PredefinedBroadcastManager;
import me.andy.chatmod.manager.PredefinedItemManager;
import me.andy.chatmod.manager.ScheduledBroadcastManager;
import me.andy.chatmod.manager.SpritesManager;
import me.andy.chatmod.message.BroadcastManager;
import me.andy.chatmod.message.ChatMessageDecorator;
import me.andy.chatmod.message.MessageFormatter;
import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChatMod - Fabric Mod
 * Handles delivery and decoration of player chat
 * Manages periodic broadcast messages
 */
public class Broadcaster implements ModInitializer {

    /**
     * This ID also names the SLF4J logger, so any log configuration that filters by logger name
     * must use this value.
     */
    public static final String MOD_ID = "chatmod";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    // Other-mod integration listeners — lets other mods tap into chat/broadcast
    // events without a hard code-level dependency on ChatMod.
    public interface ChatRelayListener {
        /** plainMessage is the player's signed message text. */
        void onPlayerChat(String playerName, Component displayComponent, String plainMessage);
    }
    public interface BroadcastRelayListener {
        void onBroadcast(String plainText);
    }
    /**
     * Copy-on-write lists let listeners register from any thread while a fire loop is running;
     * each loop iterates over a snapshot and cannot throw ConcurrentModificationException.
     */
    private static final List<ChatRelayListener> chatRelayListeners = new CopyOnWriteArrayList<>();
    private static final List<BroadcastRelayListener> broadcastRelayListeners = new CopyOnWriteArrayList<>();

    public static void registerChatRelayListener(ChatRelayListener l) { chatRelayListeners.add(l); }
    public static void registerBroadcastRelayListener(BroadcastRelayListener l) { broadcastRelayListeners.add(l); }

    /**
     * Each listener runs in its own try block. A listener that throws is logged at warn with only
     * its message, and the remaining listeners still run.
     */
    public static void fireChatRelay(String playerName, Component component, String plain) {
        for (var l : chatRelayListeners) {
            try { l.onPlayerChat(playerName, component, plain); }
            catch (Exception e) { LOGGER.warn("[ChatMod] ChatRelayListener error: {}", e.getMessage()); }
        }
    }
    /**
     * Failures are isolated per listener in the same way as the chat relay.
     */
    public static void fireBroadcastRelay(String plainText) {
        for (var l : broadcastRelayListeners) {
            try { l.onBroadcast(plainText); }
            catch (Exception e) { LOGGER.warn("[ChatMod] BroadcastRelayListener error: {}", e.getMessage()); }
        }
    }

    private static ConfigManager configManager;
    private static PlayerDataManager playerDataManager;
    private static PlayerChatColorManager playerChatColorManager;
    private static BroadcastManager legacyBroadcastManager; // Auto-broadcast
    private static InfoManager infoManager;
    private static MessagesManager messagesManager;
    private static PredefinedBroadcastManager predefinedBroadcastManager;
    private static ScheduledBroadcastManager scheduledBroadcastManager;
    private static PredefinedItemManager predefinedItemManager;
    private static PlaceholdersManager placeholdersManager;
    private static SpritesManager spritesManager;

    // Store the last used dispatcher for info command refresh
    private static CommandDispatcher<CommandSourceStack> lastDispatcher = null;
    /**
     * Set at SERVER_STARTING and again at SERVER_STARTED, cleared at SERVER_STOPPING. It is null
     * before the first start.
     */
    private static MinecraftServer serverInstance = null;


    @Override
    public void onInitialize() {
        LOGGER.info("Initializing ChatMod Mod...");

        // The config must exist before the manager and join handler below receive it. It is loaded
        // again at SERVER_STARTED.
        configManager = new ConfigManager();
        configManager.loadConfig(); // Initial load

        messagesManager = new MessagesManager(); // Instantiate MessagesManager
        placeholdersManager = new PlaceholdersManager();
        spritesManager = new SpritesManager(); // Instantiate SpritesManager
        playerDataManager = new PlayerDataManager();
        playerChatColorManager = new PlayerChatColorManager();
        // Needs configManager and playerDataManager, so both must be constructed before this line.
        legacyBroadcastManager = new BroadcastManager(configManager, playerDataManager); // Auto-broadcaster
        infoManager = new InfoManager();
        predefinedBroadcastManager = new PredefinedBroadcastManager();
        scheduledBroadcastManager = new ScheduledBroadcastManager();
        predefinedItemManager = new PredefinedItemManager();
        
        // Register the chat message decorator
        ServerMessageDecoratorEvent.EVENT.register(
            ServerMessageDecoratorEvent.CONTENT_PHASE,
            new ChatMessageDecorator()
        );
        
        // Register the chat broadcaster as an allow filter.
        // Returning false cancels vanilla's own delivery; the message is instead sent
        // to every player as a system message here.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) -> {
            // ── ShopShelves compatibility ──────────────────────────────────────────
            // If this sender is waiting for a chat input (price set etc.), hand the
            // message to ShopShelves via reflection — no compile-time dependency.
            if (isShopshelvesWaitingForChat(sender)) {
                // signedContent is the text exactly as typed, not the decorated component, so the
                // handler sees the raw input.
                dispatchShopshelvesChat(sender, message.signedContent());
                return false; // swallow chat; don't broadcast the input text
            }
            MinecraftServer srv = sender.level().getServer();
            // With no server to send through, returning true lets vanilla deliver the message
            // unchanged.
            if (srv == null) return true;

            // Check if chat-format-mod is loaded and has registered a ChatFormatAPI.
            // Use reflection so ChatMod still compiles independently.
            boolean cfmActive = false;
            // A missing class is the silent case. Any other failure (missing method, non-boolean
            // result, exception inside isActive) is logged at debug and leaves cfmActive false, so
            // the plain path is used.
            try {
                cfmActive = (boolean) Class.forName("me.andy.chatformatmod.api.ChatFormatAPI")
                        .getMethod("isActive").invoke(null);
            } catch (ClassNotFoundException ignored) {
                // chat-format-mod not installed — expected when CFM is absent.
            } catch (Exception e) {
                LOGGER.debug("[ChatMod] ChatFormatAPI check failed: {}", e.getMessage());
            }

            MutableComponent displayLine;
            if (cfmActive) {
                // In this branch the decorated content is the whole line and no name prefix is
                // added. The cast sits outside any try block, so decoratedContent must be a
                // MutableComponent here.
                MutableComponent decorated = (MutableComponent) message.decoratedContent();
                // ── HoverMarkerState piggyback ─────────────────────────────────────
                // If CFM has marked a component, attach the player's name hover and
                // click event to it; otherwise clear the marker so it cannot leak
                // into a later message.
                try {
                    // The marker is static shared state. It is either consumed or cleared on every
                    // message that reaches this branch, so it always starts empty for the next
                    // one.
                    Class<?> stateClass = Class.forName("me.andy.chatformatmod.event.HoverMarkerState");
                    boolean hasMarker = (boolean) stateClass.getMethod("isSet").invoke(null);
                    if (hasMarker) {
                        MutableComponent hoveredComp = (MutableComponent)
                                stateClass.getMethod("consume").invoke(null);
                        if (hoveredComp != null) {
                            HoverEvent hover = buildPlayerNameHoverEvent(sender.getName().getString(), srv);
                            ClickEvent click = buildPlayerNameClickEvt(sender.getName().getString());
                            // Without a hover profile the marked component stays unstyled, but the
                            // marker has already been consumed. A null click is accepted.
                            if (hover != null) applyToLeaf(hoveredComp, hover, click);
                        }
                    } else {
                        stateClass.getMethod("clear").invoke(null);
                    }
                } catch (ClassNotFoundException ignored) {
                    // HoverMarkerState not available.
                } catch (Exception e) {
                    LOGGER.debug("[ChatMod] HoverMarkerState.consume failed: {}", e.getMessage());
                }
                displayLine = Component.empty().append(decorated);
            } else {
                // No CFM — apply the player's name hover directly to every leaf.
                MutableComponent rawName = deepCopy(sender.getDisplayName());
                // rawName is a copy down to every part, so styling its leaves leaves the
                // component returned by getDisplayName, and the team prefix it shares, unchanged.
                applyPlayerNameHoverToLeaves(rawName, sender.getName().getString(), srv);
                // The name sits under its own empty container. Its hover and click therefore stay
                // on the name and are not inherited by the space and the message, which are
                // siblings under an empty root. For example, display name "Steve" and message "hi"
                // give "Steve hi" with the hover only on "Steve".
                MutableComponent nameContainer = Component.empty().append(rawName);
                displayLine = Component.empty()
                        .append(nameContainer)
                        .append(Component.literal(" "))
                        .append(message.decoratedContent());
            }

            // Vanilla delivery is cancelled below, so this loop is the only delivery. Every online
            // player receives the same component as a system message, not as signed chat.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                p.sendSystemMessage(displayLine);
            }

            // Log to the console unless disabled in the config.
            BroadcasterConfig cfg = getConfigManager() != null ? getConfigManager().getConfig() : null;
            // A missing manager or config defaults to logging.
            if (cfg == null || cfg.isLogChatToConsole()) {
                // getString flattens the decorated component, so the console line carries no
                // formatting.
                LOGGER.info("<{}> {}",
                        sender.getName().getString(),
                        message.decoratedContent().getString()
                );
            }

            // Notify external relay listeners with the signed message text.
            fireChatRelay(sender.getName().getString(), sender.getDisplayName().copy(), message.signedContent());

            // Every path except the null-server one returns false.
            return false; // cancel vanilla; we handled delivery
        });

        // Register server lifecycle events
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            // Set this early so code running during startup can already reach the server.
            serverInstance = server;
            // Player data and chat colours are loaded before players can join, so join handling
            // can read them.
            playerDataManager.loadPlayerData(server);
            playerChatColorManager.loadData(server);
            infoManager.ensureExampleInfoFileExists();  // Create example file if none exist
        });
        
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            serverInstance = server;
            LOGGER.info("[ChatMod] Server started. Performing ChatMod configurations reload and service startups...");
            // Config and the other files are re-read on every server start, not only at mod
            // initialisation.
            configManager.loadConfig();
            
            // Load Messages
            if (getMessagesManager() != null) {
                getMessagesManager().loadMessages();
            }
            
            // Reload Placeholder configs
            if (getPlaceholdersManager() != null) {
                getPlaceholdersManager().loadConfig();
            }
            if (getSpritesManager() != null) {
                getSpritesManager().loadConfig();
            }
            if (getPredefinedBroadcastManager() != null) {
                getPredefinedBroadcastManager().loadConfig(); // reload predefined broadcasts at server start
            }
            if (getPredefinedItemManager() != null) {
                getPredefinedItemManager().loadConfig(); // reload item definitions at server start
            }

            legacyBroadcastManager.reload();
            // Auto-broadcast is handed the server while it is running, also when it is disabled or
            // has no messages (start checks those itself), so a reload that enables it can send.
            if (server.isRunning()) {
                legacyBroadcastManager.start(server);
            }
            if (getScheduledBroadcastManager() != null) {
                // The scheduled manager only receives the server here; this method does not start
                // it separately.
                getScheduledBroadcastManager().setServer(server); // set server instance for message sending
            }

            // Refresh info commands if info manager exists and we have a dispatcher
            if (infoManager != null && lastDispatcher != null) {
                // If command registration has already run, its dispatcher is reused so info
                // commands are rebuilt from the freshly loaded files.
                infoManager.setLastDispatcherForRefresh(lastDispatcher); 
                infoManager.refreshCommands(); 
            } else if (infoManager != null) {
                LOGGER.warn("[ChatMod] Dispatcher not captured yet. Info command refresh may be incomplete until first /cm reload.");
            }
            
            LOGGER.info("[ChatMod] ChatMod configurations reloaded and services started.");
        });
        
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Cleared first, so click events built during shutdown see no server and come back
            // null.
            serverInstance = null; // Clear server ref
            // Each manager is null-checked so a missing one is skipped and the remaining saves and
            // stops still run.
            if (playerDataManager != null) {
                playerDataManager.savePlayerData(server);
            }
            if (playerChatColorManager != null) {
                playerChatColorManager.saveData();
            }
            if (legacyBroadcastManager != null) {
                legacyBroadcastManager.stop();
            }
            if (scheduledBroadcastManager != null) {
                scheduledBroadcastManager.shutdown(); // stop all scheduled broadcast tasks
            }
            // Item definitions and placeholder config are written back here, so changes held in
            // memory persist across restarts.
            if (predefinedItemManager != null) {
                predefinedItemManager.saveConfig(); // persist item definitions
            }
            if (placeholdersManager != null) {
                placeholdersManager.saveConfig(); // persist placeholder config
            }
            LOGGER.info("[ChatMod] ChatMod services stopped and data saved.");
        });

        // Register player event handlers (JOIN/DISCONNECT only — chat routing via ALLOW_CHAT_MESSAGE above)
        PlayerJoinHandler playerJoinHandler = new PlayerJoinHandler(configManager, playerDataManager);
        PlayerLeaveHandler playerLeaveHandler = new PlayerLeaveHandler(playerDataManager);

        // The join and leave handlers share the same PlayerDataManager instance that is loaded and
        // saved above.
        ServerPlayConnectionEvents.JOIN.register(playerJoinHandler);
        ServerPlayConnectionEvents.DISCONNECT.register(playerLeaveHandler);

        // Register commands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            LOGGER.info("[ChatMod] Registering commands...");
            
            // Kept for the SERVER_STARTED refresh. Each later registration replaces it with the
            // newest dispatcher.
            lastDispatcher = dispatcher; // Store dispatcher
            
            if (infoManager != null) {
                infoManager.setLastDispatcherForRefresh(dispatcher);
                // Files are loaded before registration so the commands match the files on disk.
                infoManager.loadInfoFiles(); // Load info files first, then register commands
                infoManager.registerInfoCommands(dispatcher); 
            }
            
            BroadcasterCommand.register(dispatcher, configManager, legacyBroadcastManager,
                                             playerDataManager, infoManager, 
                                             predefinedBroadcastManager, scheduledBroadcastManager);
            LOGGER.info("[ChatMod] Command registration complete.");
        });


        LOGGER.info("ChatMod Mod Initialized.");
    }

    // Static getters for managers (to be used by other classes)
    public static ConfigManager getConfigManager() { return configManager; }
    public static PlayerDataManager getPlayerDataManager() { return playerDataManager; }
    public static PlayerChatColorManager getPlayerChatColorManager() { return playerChatColorManager; }
    public static BroadcastManager getLegacyBroadcastManager() { return legacyBroadcastManager; }
    public static InfoManager getInfoManager() { return infoManager; }
    public static MessagesManager getMessagesManager() { return messagesManager; }
    public static PredefinedBroadcastManager getPredefinedBroadcastManager() { return predefinedBroadcastManager; }
    public static ScheduledBroadcastManager getScheduledBroadcastManager() { return scheduledBroadcastManager; }
    public static PredefinedItemManager getPredefinedItemManager() { return predefinedItemManager; }
    public static PlaceholdersManager getPlaceholdersManager() { return placeholdersManager; }
    public static SpritesManager getSpritesManager() { return spritesManager; }

    /** Returns the live server instance, or {@code null} when no server is running. */
    public static MinecraftServer getServerInstance() { return serverInstance; }

    // ── ShopShelves reflection helpers ────────────────────────────────────────

    /** Returns {@code true} if ShopShelves is loaded and has a pending chat input for {@code player}. */
    private static boolean isShopshelvesWaitingForChat(ServerPlayer player) {
        try {
            Class<?> handlerClass = Class.forName("me.andy.shopshelves.util.ShopPriceGuiHandler");
            java.lang.reflect.Method hasPending = handlerClass.getMethod("hasPendingChat", java.util.UUID.class);
            return Boolean.TRUE.equals(hasPending.invoke(null, player.getUUID()));
        } catch (ClassNotFoundException e) {
            return false; // ShopShelves not installed — normal case
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] ShopShelves compatibility check failed: {}", e.getMessage());
            return false;
        }
    }

    /** Dispatches {@code message} to ShopShelves's pending-chat handler via reflection. */
    private static void dispatchShopshelvesChat(ServerPlayer player, String message) {
        try {
            Class<?> handlerClass = Class.forName("me.andy.shopshelves.util.ShopPriceGuiHandler");
            java.lang.reflect.Method onChat = handlerClass.getMethod(
                    "onChatMessage", ServerPlayer.class, String.class);
            onChat.invoke(null, player, message);
        } catch (ClassNotFoundException e) {
            // ShopShelves not installed — should not reach here
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] ShopShelves chat dispatch failed: {}", e.getMessage());
        }
    }

    // ── Shared hover profile helpers ─────────────────────────────────────────

    /**
     * Returns the first matching {@link PlaceholdersConfig.PlayerHoverProfile} for {@code namedPlayer}.
     * Profiles with a non-empty {@code permission} field are matched using
     * the Fabric Permissions API ({@link Permissions#check}).
     * The first profile with an empty permission is the fallback default.
     * Returns {@code null} if no profiles are configured or nothing matches.
     *
     * @param namedPlayer the player whose name appears in the message (may be {@code null} for offline players)
     * @param srv         current server instance (unused)
     */
    @Nullable
    public static PlaceholdersConfig.PlayerHoverProfile selectHoverProfile(
            @Nullable ServerPlayer namedPlayer, MinecraftServer srv) {
        // "First" follows the map's iteration order, so which profile wins depends on the map type
        // the config deserialises into.
        PlaceholdersManager pm = getPlaceholdersManager();
        if (pm == null) return null;
        java.util.Map<String, PlaceholdersConfig.PlayerHoverProfile> profiles =
                pm.getConfig().player_hover_profiles;
        if (profiles == null || profiles.isEmpty()) return null;

        PlaceholdersConfig.PlayerHoverProfile defaultProfile = null;
        for (java.util.Map.Entry<String, PlaceholdersConfig.PlayerHoverProfile> entry : profiles.entrySet()) {
            PlaceholdersConfig.PlayerHoverProfile p = entry.getValue();
            // A permission profile wins as soon as it matches, even after a default has been seen.
            // For example, with [default, vip(perm)], a player holding perm gets vip. Offline
            // names (null player) can never match a permission profile, so they only ever get the
            // default.
            if (p.permission != null && !p.permission.isBlank()) {
                // Use Fabric Permissions API
                if (namedPlayer != null && Permissions.check(
                        namedPlayer.createCommandSourceStack(),
                        p.permission, false)) {
                    return p;
                }
            } else {
                // Only the first empty-permission profile is kept; later ones are never returned.
                if (defaultProfile == null) defaultProfile = p;
            }
        }
        return defaultProfile;
    }

    /**
     * Builds the hover event for a player name from the first matching hover profile.
     * Returns {@code null} if no profile is available.
     *
     * @param playerName the player's username
     * @param srv        current server instance
     */
    @Nullable
    public static HoverEvent buildPlayerNameHoverEvent(String playerName, MinecraftServer srv) {
        // srv must be non-null. The lookup by name finds only online players, so anyone else gets
        // a null target, the default profile and server-scoped placeholders.
        ServerPlayer target = srv.getPlayerList().getPlayerByName(playerName);
        PlaceholdersConfig.PlayerHoverProfile profile = selectHoverProfile(target, srv);
        if (profile == null) return null;
        return buildHoverFromLines(profile.player_lines, playerName, target, srv);
    }

    /**
     * Builds a {@link HoverEvent.ShowText} from a list of format strings, resolving
     * placeholders and formatting each line as a {@code Component}.  The lines are
     * joined with a newline; blank lines are skipped.
     *
     * @param lines      component hover line format strings
     * @param playerName player name used to replace {@code %player%}
     * @param target     live {@link ServerPlayer}, or {@code null} for offline players
     * @param srv        current server instance
     */
    @Nullable
    public static HoverEvent buildHoverFromLines(List<String> lines, String playerName,
                                                  @Nullable ServerPlayer target,
                                                  MinecraftServer srv) {
        // Returns null rather than an empty hover, so callers can skip styling entirely.
        if (lines == null || lines.isEmpty()) return null;
        try {
            MutableComponent hover = Component.empty();
            boolean first = true;
            for (String fmt : lines) {
                // Blank lines are dropped and separators go only between kept lines. For example,
                // ["A", "", "B"] renders as "A\nB".
                if (fmt == null || fmt.isBlank()) continue;
                if (!first) hover.append(Component.literal("\n"));
                hover.append(resolveHoverLine(fmt, playerName, target, srv));
                first = false;
            }
            if (first) return null; // all lines were blank
            return new HoverEvent.ShowText(hover);
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] buildHoverFromLines failed for '{}': {}", playerName, e.getMessage());
            return null;
        }
    }

    /**
     * Order: %player%, economy tokens, %profile:% fields, the placeholder API, then
     * MessageFormatter. Each step works on the plain text produced by the previous one.
     */
    private static Component resolveHoverLine(String fmt, String playerName,
                                               @Nullable ServerPlayer target, MinecraftServer srv) {
        if (fmt == null || fmt.isBlank()) return Component.empty();
        String text = fmt.replace("%player%", playerName);
        // Pre-resolve EcobalAPI %ecobal_*% placeholders before the placeholder API
        // and MessageFormatter.formatMessageAsHover() run.
        text = resolveEcobalPlaceholders(text, target, playerName);
        // Resolve CFM profile fields before the placeholder API runs.
        if (text.contains("%profile:") && target != null) {
            text = resolveCfmProfilePlaceholders(text, target);
        }
        // Try the placeholder API.
        // NoClassDefFoundError is NOT a subclass of Exception, so catch both.
        Component papiResult = null;
        try {
            // Offline names are resolved against the server context, not a player context.
            PlaceholderContext ctx = target != null
                    ? ServerPlaceholderContext.of(target)
                    : ServerPlaceholderContext.of(srv);
            papiResult = Placeholders.COMMON_PLACEHOLDER_PARSER.parseComponent(text,
                    ctx.asParserContext());
        } catch (NoClassDefFoundError | Exception ignored) {
            // Placeholder API unavailable — fall through to MessageFormatter only
        }
        if (papiResult != null) {
            // Only the plain string of the parsed result is kept, so styles added by the
            // placeholder parser are discarded. § codes are handled by MessageFormatter in either
            // branch.
            String papiPlain = papiResult.getString();
            if (!papiPlain.equals(text)) {
                // Placeholders were substituted — let MessageFormatter handle any § codes in the result
                return MessageFormatter.formatMessageAsHover(papiPlain, target, srv, getPlayerDataManager());
            }
        }
        return MessageFormatter.formatMessageAsHover(text, target, srv, getPlayerDataManager());
    }

    /**
     * Resolves all {@code %profile:fieldKey%} tokens in {@code text} using the
     * CFM profile API via reflection (no compile-time dependency).  Falls back to
     * stripping the tokens if CFM is not installed or the lookup fails.
     */
    private static String resolveCfmProfilePlaceholders(String text, ServerPlayer target) {
        try {
            Class<?> apiClass = Class.forName("me.andy.chatformatmod.api.ChatFormatAPI");
            java.lang.reflect.Method getField = apiClass.getMethod(
                    "getProfileField", ServerPlayer.class, String.class);
            // Field ids may contain letters, digits, underscore and hyphen. For example, "Rank:
            // %profile:rank%" with rank "Gold" becomes "Rank: Gold".
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("%profile:([a-zA-Z0-9_-]+)%").matcher(text);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String fieldId = m.group(1);
                // A null value becomes an empty string, and quoteReplacement keeps $ and \
                // literal. A non-String result throws, which strips every token via the catch
                // below.
                String value = (String) getField.invoke(null, target, fieldId);
                m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value != null ? value : ""));
            }
            m.appendTail(sb);
            return sb.toString();
        } catch (ClassNotFoundException e) {
            // CFM not installed — strip tokens
            return text.replaceAll("%profile:[a-zA-Z0-9_-]+%", "");
        } catch (Exception e) {
            LOGGER.debug("[ChatMod] resolveCfmProfilePlaceholders failed: {}", e.getMessage());
            return text.replaceAll("%profile:[a-zA-Z0-9_-]+%", "");
        }
    }

    /**
     * Substitutes EcobalAPI placeholders ({@code %ecobal_balance%},
     * {@code %ecobal_balance_formatted%}) with live values before the standard
     * formatting pipeline runs.  Only resolved for online players.
     * <p>
     * Since this substitution happens before {@code MessageFormatter}, any
     * {@code §} colour codes in the formatted value are processed there.
     * <p>
     * Uses reflection, so no compile-time EcobalAPI dependency is required.
     */
    private static String resolveEcobalPlaceholders(String text,
                                                     @Nullable ServerPlayer player,
                                                     String playerName) {
        // This check skips all reflection for text without economy tokens.
        if (!text.contains("%ecobal_")) return text;
        try {
            Class<?> mgr = Class.forName("me.andy.ecobal.api.EconomyManager");
            java.util.UUID uuid = player != null ? player.getUUID() : null;

            // Player-scoped placeholders — only resolved when UUID is known.
            if (uuid != null) {
                java.lang.reflect.Method getBalance =
                        mgr.getMethod("getBalance", java.util.UUID.class);
                java.lang.reflect.Method formatBal =
                        mgr.getMethod("formatBalance", double.class);
                // The cast unboxes the reflected result; a non-Double result throws
                // ClassCastException and is logged at warn.
                double bal = (double) getBalance.invoke(null, uuid);
                // %.2f uses the default locale, so 1234.5 becomes "1234.50" in an English locale
                // but may use a comma elsewhere.
                String raw = String.format("%.2f", bal);
                String formatted = (String) formatBal.invoke(null, bal);
                // %ecobal_balance% is not a substring of %ecobal_balance_formatted%, so this
                // replacement cannot corrupt the longer token.
                text = text.replace("%ecobal_balance%",           raw);
                text = text.replace("%ecobal_balance_formatted%", formatted);
                return text;
            }

            // Unknown player — tokens are left intact; the balance list is queried
            // but its result is not used.
            try {
                mgr.getMethod("getAllBalances").invoke(null);
            } catch (Exception ignored) {
                // getAllBalances() not available
            }
        } catch (ClassNotFoundException e) {
            // EcobalAPI not installed — leave text unchanged.
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] EcobalAPI placeholder error: {}", e.getMessage());
        }
        return text;
    }

    /**
     * Parses a command string like {@code "suggest:%player% msg"} into the matching
     * {@link ClickEvent}, substituting {@code %player%} with {@code playerName}.
     * Returns {@code null} if {@code commandStr} is blank, malformed or of an unknown type.
     */
    @Nullable
    public static ClickEvent parseCommandToClickEvent(String commandStr, String playerName) {
        if (commandStr == null || commandStr.isBlank()) return null;
        try {
            String resolved = commandStr.replace("%player%", playerName);
            int colon = resolved.indexOf(':');
            // A missing colon, or a colon at index 0 (an empty type), yields null. Only the first
            // colon splits, so the value may itself contain colons.
            if (colon < 1) return null;
            String cType  = resolved.substring(0, colon).trim().toLowerCase();
            // For example, "suggest:/msg %player% " with Steve gives a SuggestCommand of "/msg
            // Steve"; trim removes the trailing space.
            String cValue = resolved.substring(colon + 1).trim();
            return switch (cType) {
                case "run"     -> new ClickEvent.RunCommand(cValue);
                case "suggest" -> new ClickEvent.SuggestCommand(cValue);
                default -> {
                    LOGGER.warn("[ChatMod] Unknown click command type '{}' in hover profile", cType);
                    yield null;
                }
            };
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] parseCommandToClickEvent failed: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns the {@link ClickEvent} for a player name using the first matching hover profile,
     * substituting {@code %player%} with {@code playerName}.  Returns {@code null} when
     * no server is running, no profile is configured, or no valid click command is defined.
     */
    @Nullable
    public static ClickEvent buildPlayerNameClickEvt(String playerName) {
        // This reads the stored instance, not a passed server, so it is null before
        // SERVER_STARTING and after SERVER_STOPPING.
        MinecraftServer srv = getServerInstance();
        if (srv == null) return null;
        ServerPlayer target = srv.getPlayerList().getPlayerByName(playerName);
        // The profile is selected again here, separately from the hover builder. Both use the same
        // rules, so hover and click match while permissions and config stay unchanged between the
        // calls.
        PlaceholdersConfig.PlayerHoverProfile profile = selectHoverProfile(target, srv);
        if (profile == null) return null;
        return parseCommandToClickEvent(profile.player_command, playerName);
    }

    /**
     * Recursively walks {@code root}'s component tree and sets the configured hover
     * (and click) event on its leaves.
     *
     * <p>A node without siblings receives the events itself.  A node with siblings
     * passes them on to its children, and receives them itself only if it directly
     * holds non-empty {@link PlainTextContents}.
     */
    static void applyPlayerNameHoverToLeaves(MutableComponent root, String playerName,
                                              MinecraftServer srv) {
        try {
            // Click is computed only when a hover exists. A profile with a command but no usable
            // hover lines adds neither.
            HoverEvent hover = buildPlayerNameHoverEvent(playerName, srv);
            if (hover == null) return;  // no hover profile — no-op
            ClickEvent click = buildPlayerNameClickEvt(playerName);
            // Exceptions are caught so chat delivery continues without the hover.
            applyToLeaf(root, hover, click);
        } catch (Exception e) {
            LOGGER.warn("[ChatMod] applyPlayerNameHoverToLeaves failed for '{}': {}",
                    playerName, e.getMessage());
        }
    }

    /** copy() shares the children, so each part is copied here. */
    private static MutableComponent deepCopy(Component component) {
        MutableComponent copy = component.plainCopy().setStyle(component.getStyle());
        for (Component sibling : component.getSiblings()) copy.append(deepCopy(sibling));
        return copy;
    }

    /**
     * Mutates nodes in place and overwrites any hover or click they already had. Only
     * MutableComponent children are reached; other Component types are left unstyled.
     */
    private static void applyToLeaf(MutableComponent node, HoverEvent hover,
                                     @Nullable ClickEvent click) {
        List<Component> siblings = node.getSiblings();
        if (siblings.isEmpty()) {
            // Leaf node with no siblings — set hover on the node itself.
            Style s = node.getStyle().withHoverEvent(hover);
            if (click != null) s = s.withClickEvent(click);
            node.setStyle(s);
        } else {
            // Has children — descend into them.
            for (Component sib : siblings) {
                if (sib instanceof MutableComponent ms) applyToLeaf(ms, hover, click);
            }
            // Also set on node itself if it directly holds text content.
            if (node.getContents() instanceof PlainTextContents lc
                    && !lc.text().isEmpty()) {
                Style s = node.getStyle().withHoverEvent(hover);
                if (click != null) s = s.withClickEvent(click);
                node.setStyle(s);
            }
        }
    }
}
