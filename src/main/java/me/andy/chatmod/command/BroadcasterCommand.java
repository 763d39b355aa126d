/*
 * Registers the Brigadier command trees for /chatmod and its alias /cm, plus /tag and the
 * /modinternal help and display command. Each branch checks a permission node through
 * checkPermission before it is offered. Each executor is a static handler that reads the current
 * MessagesConfig through Broadcaster, validates its input, and then hands the work to the managers
 * passed into register, which the lambdas capture. The handlers answer the caller with sendSuccess
 * or sendFailure. Shared state is limited to the static help-page line lists and one daemon
 * scheduler that removes the single-player boss bars sent by bcnow.
 */
package me.andy.chatmod.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.config.BroadcasterConfig;
import me.andy.chatmod.config.ConfigManager;
import me.andy.chatmod.config.InfoFileConfig;
import me.andy.chatmod.config.MessagesConfig;
import me.andy.chatmod.config.PredefinedBroadcast;
import me.andy.chatmod.config.PredefinedItemData;
import me.andy.chatmod.data.PlayerChatColorManager;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.event.PlayerJoinHandler;
import me.andy.chatmod.gui.PredefinedItemsInventory;
import me.andy.chatmod.info.InfoManager;
import me.andy.chatmod.manager.PredefinedBroadcastManager;
import me.andy.chatmod.manager.PredefinedItemManager;
import me.andy.chatmod.manager.ScheduledBroadcastManager;
import me.andy.chatmod.message.BroadcastManager;
import me.andy.chatmod.message.MessageFormatter;
import me.andy.chatmod.message.PlaceholderResolver;
import me.lucko.fabric.api.permissions.v0.Permissions;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.BossEvent;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static, so nothing here keeps per-instance state; the managers reach the
 * handlers only through the closures built during registration.
 */
public class BroadcasterCommand {

    // --- Permission Node Constants (Using Fabric Permissions API v0) ---
    // Base command permission
    private static final String PERM_MODINFO = "chatmod.modinfo";

    // Admin specific commands
    private static final String PERM_CREATE = "chatmod.create";

    /**
     * Gates the info-file listing; the names shown are also filtered per source by
     * InfoManager.getPermittedInfoCommandNames.
     */
    private static final String PERM_LIST = "chatmod.list"; // Info file list
    public static final String PERM_NAME_MODIFY = "chatmod.name.modify";
    private static final String PERM_TESTMOTD = "chatmod.testmotd";
    private static final String PERM_TESTBROADCAST = "chatmod.testbroadcast";
    private static final String PERM_RELOAD = "chatmod.reload";
    /**
     * Gates only the listing; each name in the list is still filtered by
     * PredefinedBroadcastManager.getPermittedBroadcastNames.
     */
    private static final String PERM_BC_LIST = "chatmod.bc.list"; // For /chatmod bclist

    // Predefined Broadcast related permissions
    private static final String PERM_BC_SENDNAMED = "chatmod.bc.sendnamed"; // For /chatmod bc <name>
    /**
     * Also required on the timed bcnow branches built by buildTimedBcnowNode, so /cm time ...
     * bcnow needs this node as well.
     */
    private static final String PERM_BC_NOW = "chatmod.bc.now";             // For /chatmod bcnow <type> <text>
    /**
     * Shown broadcasts still pass hasPermissionForBroadcast for the specific name, so this node
     * alone does not reveal every broadcast.
     */
    private static final String PERM_BC_SHOW = "chatmod.bc.show";           // For /chatmod bcshow <name>

    // Internal help page display
    private static final String PERM_INTERNAL_PAGE = "chatmod.internal.page"; // For /modinternal page
    /**
     * Required on the display branch; the filename suggestions come from InfoManager's loaded
     * files.
     */
    private static final String PERM_INTERNAL_DISPLAY = "chatmod.internal.display"; // For /modinternal display

    // Predefined Items related permissions
    private static final String PERM_ITEMS_VIEW = "chatmod.items";
    /**
     * Either this node or PERM_ITEMS_VIEW opens the items GUI; only this one makes
     * openPredefinedItemsGui pass canEdit = true to the inventory.
     */
    private static final String PERM_ITEMS_EDIT = "chatmod.items.edit";

    // Player tagging permission
    private static final String PERM_TAG_COMMAND = "chatmod.tag.command";

    // Chat color permissions
    private static final String PERM_CHATCOLOR_SELF    = "chatmod.chatcolor.self";
    /**
     * Besides setting another player's color, holding this node is what lets the chatcolor parser
     * treat a trailing word as a player name.
     */
    private static final String PERM_CHATCOLOR_OTHERS  = "chatmod.chatcolor.others";
    /**
     * Wildcard: satisfies the self check in executeChatColorSet and makes hasColorPermission
     * return true for any resolved code.
     */
    private static final String PERM_CHATCOLORS_ALL    = "chatmod.chatcolors";
    /**
     * Grants every [#...] special code at once; without it each sprite needs its own
     * chatmod.chatcolor.sprite.<name> node.
     */
    private static final String PERM_CHATCOLOR_SPRITES = "chatmod.chatcolor.sprites";

    // Constant for the hidden internal command base
    private static final String INTERNAL_COMMAND_BASE = "modinternal";

    /**
     * Helper to check for operator permissions.
     * The check always uses the gamemaster permission set; {@code requiredLevel} is not used.
     *
     * @param source        The command source stack.
     * @param requiredLevel The vanilla permission level requested (0-4).
     * @return true if the source has gamemaster permissions, false otherwise.
     */
    public static boolean checkOpLevelPermission(CommandSourceStack source, int requiredLevel) {
        // A source without a server is denied outright, before the permission set is consulted.
        if (source.getServer() == null) { // Should not happen for player commands
            return false;
        }

        // The union equals the source's own set only if GAMEMASTER adds nothing to it, that is,
        // only if the source already holds every gamemaster permission.
        return source.permissions().union(LevelBasedPermissionSet.GAMEMASTER).equals(source.permissions());
    }

    /**
     * Helper to check if the source has a specific permission node OR meets the default operator level.
     *
     * @param source             The command source stack.
     * @param permissionNode     The permission node to check.
     * @return true if the source has the permission, false otherwise.
     */
    public static boolean checkPermission(CommandSourceStack source, String permissionNode) {
        // Default vanilla operator level required if the specific permission node isn't granted by a mod.
        int requiredOpLevel = 2; // Default to level 2 (cheat commands)

        // For the base /chatmod modinfo command, default to level 2
        if (PERM_MODINFO.equals(permissionNode)) {
            // This branch and the internal-command branch below both assign the same level as the
            // default, so every node passed in here falls back to operator level 2.
            requiredOpLevel = 2;
        }

        // Internal command permissions
        if (PERM_INTERNAL_PAGE.equals(permissionNode) || PERM_INTERNAL_DISPLAY.equals(permissionNode)) {
            requiredOpLevel = 2;
        }
        // Fabric Permissions API: returns the permission provider's answer for the node when one
        // is present, otherwise whether the source meets the given operator level.
        return Permissions.check(source, permissionNode, requiredOpLevel);
    }


    /**
     * Entry point for command registration; it must receive the live managers, because every
     * executor registered below captures them and uses them later, at command time.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                ConfigManager configManager,
                                BroadcastManager legacyBroadcastManager,
                                PlayerDataManager playerDataManager,
                                InfoManager infoManager,
                                PredefinedBroadcastManager predefinedBroadcastManager,
                                ScheduledBroadcastManager scheduledBroadcastManager) {
        // Register primary base command (/chatmod)
        registerChatModCommands(dispatcher, "chatmod", configManager,
                legacyBroadcastManager, playerDataManager, infoManager, predefinedBroadcastManager,
                scheduledBroadcastManager);

        // Register alias command (/cm)
        registerChatModCommands(dispatcher, "cm", configManager,
                legacyBroadcastManager, playerDataManager, infoManager, predefinedBroadcastManager,
                scheduledBroadcastManager);

        // --- Register /tag <player> [message] ---
        dispatcher.register(Commands.literal("tag")
            .requires(source -> checkPermission(source, PERM_TAG_COMMAND))
            .then(Commands.argument("player", EntityArgument.player())
                // /tag <player>
                .executes(context -> tagPlayerCommand(context,
                        EntityArgument.getPlayer(context, "player"), ""))
                // /tag <player> <message>
                .then(Commands.argument("message", StringArgumentType.greedyString())
                    .executes(context -> tagPlayerCommand(context,
                            EntityArgument.getPlayer(context, "player"),
                            StringArgumentType.getString(context, "message")))
                )
            )
        );

        // --- Register Internal Command ---
        LiteralArgumentBuilder<CommandSourceStack> modinternalNode = Commands.literal(INTERNAL_COMMAND_BASE);

        // --- Subcommand: /modinternal page <pagenum> ---
        modinternalNode.then(Commands.literal("page")
                .requires(source -> checkPermission(source, PERM_INTERNAL_PAGE))
                .then(Commands.argument("pagenum", IntegerArgumentType.integer(1, 4)) // Supports 4 pages of help
                        // /modinternal page <pagenum>
                        .executes(context -> showHelpPage(context, IntegerArgumentType.getInteger(context, "pagenum")))
                )
        );

        // --- Subcommand: /modinternal display <filename> <sectionname> ---
        modinternalNode.then(Commands.literal("display")
                .requires(source -> checkPermission(source, PERM_INTERNAL_DISPLAY))
                .then(Commands.argument("filename", StringArgumentType.word()) // e.g., "rules"
                        .suggests(infoManager::suggestLoadedInfoFiles)       // Suggests loaded files
                        .then(Commands.argument("sectionname", StringArgumentType.word()) // e.g., "main"
                                // Execute passes filename and sectionname to InfoManager
                                .executes(context -> {
                                    // StringArgumentType.word() stops at whitespace, so file and
                                    // section names cannot contain spaces.
                                    String fileName = StringArgumentType.getString(context, "filename");
                                    // Both values reach displayInfoFileSection unvalidated; the
                                    // suggestion provider only helps with completion and does not
                                    // restrict which filename can be typed.
                                    String sectionName = StringArgumentType.getString(context, "sectionname");
                                    // Let InfoManager handle the display logic
                                    return infoManager.displayInfoFileSection(context.getSource(), fileName, sectionName);
                                }) // End of lambda call
                        ) // End of sectionname argument
                ) // End of filename argument
        );

    // Register the top-level literal("modinternal") node to the dispatcher
    dispatcher.register(modinternalNode);
}

    // Internal helper to register a base command name and its standard subcommands
    private static void registerChatModCommands(CommandDispatcher<CommandSourceStack> dispatcher,
                                                String commandName,
                                                ConfigManager configManager,
                                                BroadcastManager legacyBroadcastManager,
                                                PlayerDataManager playerDataManager,
                                                InfoManager infoManager,
                                                PredefinedBroadcastManager predefinedBroadcastManager,
                                                ScheduledBroadcastManager scheduledBroadcastManager) {

        // Base command; without arguments it shows the first help page.
        LiteralArgumentBuilder<CommandSourceStack> baseNode = Commands.literal(commandName)
                .requires(source -> checkPermission(source, PERM_MODINFO))
                .executes(context -> showHelpPage(context, 1)); // /cm defaults to page 1

        // --- Subcommand: reload ---
        baseNode.then(Commands.literal("reload")
                .requires(source -> checkPermission(source, PERM_RELOAD))
                .executes(context -> reloadAllConfigs(context, configManager,
                        legacyBroadcastManager, infoManager, predefinedBroadcastManager)));

        // --- Subcommand: testmotd ---
        baseNode.then(Commands.literal("testmotd")
                .requires(source -> checkPermission(source, PERM_TESTMOTD))
                .executes(context -> testMotd(context, configManager, playerDataManager)));

        // --- Subcommand: testbroadcast (Legacy) ---
        baseNode.then(Commands.literal("testbroadcast")
                .requires(source -> checkPermission(source, PERM_TESTBROADCAST))
                .executes(context -> testLegacyBroadcast(context, legacyBroadcastManager)));

        // --- Subcommands: create <filename> (Info Files) ---
        baseNode.then(Commands.literal("create")
                .requires(source -> checkPermission(source, PERM_CREATE))
                .then(Commands.argument("filename", StringArgumentType.word())
                        .executes(context -> createInfoFile(context, infoManager))));

        // --- Subcommand: list (Info Files) ---
        baseNode.then(Commands.literal("list")
                .requires(source -> checkPermission(source, PERM_LIST))
                .executes(context -> listInfoFiles(context, infoManager)));

        // --- Subcommand: bclist (Predefined Broadcasts) ---
        baseNode.then(Commands.literal("bclist")
                .requires(source -> checkPermission(source, PERM_BC_LIST))
                .executes(context -> listPredefinedBroadcasts(context, predefinedBroadcastManager)));

        // --- Subcommand: bcshow <name> ---
        baseNode.then(Commands.literal("bcshow")
                .requires(source -> checkPermission(source, PERM_BC_SHOW))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(
                                predefinedBroadcastManager.getPermittedBroadcastNames(ctx.getSource()), sb))
                        .executes(context -> showPredefinedBroadcastToSender(context,
                                predefinedBroadcastManager, StringArgumentType.getString(context, "name"))))
        );

        // --- Subcommand: bc <name> (Named Predefined Broadcasts - Immediate Trigger) ---
        baseNode.then(Commands.literal("bc")
                .requires(source -> checkPermission(source, PERM_BC_SENDNAMED))
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(
                                predefinedBroadcastManager.getPermittedBroadcastNames(ctx.getSource()), sb))
                        .executes(context -> executePredefinedBroadcast(context,
                                predefinedBroadcastManager, scheduledBroadcastManager,
                                StringArgumentType.getString(context, "name"),
                                null, // No interval for immediate
                                -1)) // No count for immediate
                )
        );

        // --- Subcommand: bcnow <type> <lines...> (Ad-hoc Broadcasts) ---
        LiteralArgumentBuilder<CommandSourceStack> bcnowNode = Commands.literal("bcnow")
                .requires(source -> checkPermission(source, PERM_BC_NOW));

        // Define common types
        String[] chatTypes = {"chat", "title", "actionbar", "bossbar"};
        // Adds one literal per display type directly under bcnow, each ending in a greedy message
        // argument that takes the rest of the input.
        for (String bcType : chatTypes) {
            // Maps the literal to the type string the manager receives: "actionbar" becomes
            // "ACTION_BAR", and the rest are upper-cased, for example "bossbar" becomes "BOSSBAR".
            String broadcastType = bcType.equalsIgnoreCase("actionbar") ? "ACTION_BAR" : bcType.toUpperCase();
            // broadcastType is a fresh local in each iteration, so each lambda captures the type
            // of its own literal.
            bcnowNode.then(Commands.literal(bcType)
                    .then(Commands.argument("message", StringArgumentType.greedyString())
                            .executes(context -> executeAdHocBroadcast(context, scheduledBroadcastManager,
                                    StringArgumentType.getString(context, "message"),
                                    broadcastType, null, -1)) // No interval/count for immediate
                    )
            );
        }

        // Add target sub-branches for bcnow
        bcnowNode.then(Commands.argument("target", EntityArgument.player())
                .then(Commands.literal("chat")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(context -> executeBcNowToPlayer(context,
                                        EntityArgument.getPlayer(context, "target"),
                                        "CHAT",
                                        StringArgumentType.getString(context, "message")))))
                .then(Commands.literal("title")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(context -> executeBcNowToPlayer(context,
                                        EntityArgument.getPlayer(context, "target"),
                                        "TITLE",
                                        StringArgumentType.getString(context, "message")))))
                .then(Commands.literal("actionbar")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(context -> executeBcNowToPlayer(context,
                                        EntityArgument.getPlayer(context, "target"),
                                        "ACTION_BAR",
                                        StringArgumentType.getString(context, "message")))))
                .then(Commands.literal("bossbar")
                        .then(Commands.argument("message", StringArgumentType.greedyString())
                                .executes(context -> executeBcNowToPlayer(context,
                                        EntityArgument.getPlayer(context, "target"),
                                        "BOSSBAR",
                                        StringArgumentType.getString(context, "message")))))
        );
        // The target branch sits beside the type literals; Brigadier prefers a matching literal,
        // so "/cm bcnow chat hi" runs the broadcast to everyone and never reads "chat" as a player
        // name.
        baseNode.then(bcnowNode);


        // --- Subcommand: /chatmod time <interval> often <count> bc <name> ---
        // This is the "often" part of the command
        LiteralArgumentBuilder<CommandSourceStack> timeNode = Commands.literal("time")
                .then(Commands.argument("interval", StringArgumentType.word()) // e.g., "20m"
                        .then(Commands.literal("often")
                                .then(Commands.argument("count", IntegerArgumentType.integer(0))
                                        .then(Commands.literal("bc")
                                                .requires(source -> checkPermission(source, PERM_BC_SENDNAMED))
                                                .then(Commands.argument("name", StringArgumentType.word())
                                                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(
                                                                predefinedBroadcastManager.getPermittedBroadcastNames(ctx.getSource()), sb))
                                                        .executes(context -> executePredefinedBroadcast(context,
                                                                predefinedBroadcastManager, scheduledBroadcastManager,
                                                                StringArgumentType.getString(context, "name"),
                                                                StringArgumentType.getString(context, "interval"),
                                                                IntegerArgumentType.getInteger(context, "count")))))
                                        .then(buildTimedBcnowNode(scheduledBroadcastManager, true, true)) // Use the helper
                                ))
                        // --- Add support for /chatmod time <interval> bc <name> (no "often", no count) ---
                        .then(Commands.literal("bc")
                                .requires(source -> checkPermission(source, PERM_BC_SENDNAMED))
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .suggests((ctx, sb) -> SharedSuggestionProvider.suggest(
                                                predefinedBroadcastManager.getPermittedBroadcastNames(ctx.getSource()), sb))
                                        .executes(context -> executePredefinedBroadcast(context,
                                                predefinedBroadcastManager, scheduledBroadcastManager,
                                                StringArgumentType.getString(context, "name"),
                                                StringArgumentType.getString(context, "interval"),
                                                -1))) // No count
                        )
                        .then(buildTimedBcnowNode(scheduledBroadcastManager, true, false)) // Interval only, no count
                );
        // The time literal itself only inherits the base node's PERM_MODINFO check; the bc and
        // bcnow branches beneath it add their own requirements. For example, "/cm time 20m often 5
        // bc news" passes interval "20m" and count 5, while "/cm time 20m bc news" passes count
        // -1.
        baseNode.then(timeNode);

        // --- Subcommand: items ---
        baseNode.then(Commands.literal("items")
                .requires(source -> checkPermission(source, PERM_ITEMS_VIEW) || checkPermission(source, PERM_ITEMS_EDIT)) // View or edit required to open GUI
                .executes(context -> openPredefinedItemsGui(context, 1)) // Default to page 1
                .then(Commands.argument("page", IntegerArgumentType.integer(1)) // Optional page number
                        .executes(context -> openPredefinedItemsGui(context, IntegerArgumentType.getInteger(context, "page"))))
        );

        // --- Subcommand: chatcolor ---
        baseNode.then(buildChatColorNode());

        // Called once for "chatmod" and once for "cm", so each alias gets a separately built but
        // identical tree.
        dispatcher.register(baseNode);
    }

    // ----------------------------------------------------------------------
    // --- Chat Color Command ---
    // ----------------------------------------------------------------------

    /**
     * Builds the {@code chatcolor} subcommand node.
     *
     * <ul>
     *   <li>{@code chatcolor}                 — reset own color</li>
     *   <li>{@code chatcolor <code>}          — set own color (requires {@code chatmod.chatcolor.self} or wildcard)</li>
     *   <li>{@code chatcolor <code> <player>} — admin set (requires {@code chatmod.chatcolor.others})</li>
     * </ul>
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildChatColorNode() {
        // Anyone holding any one of the four color nodes can see the command; the handlers then
        // decide which operations that source may actually perform.
        LiteralArgumentBuilder<CommandSourceStack> node = Commands.literal("chatcolor")
                .requires(source -> checkPermission(source, PERM_CHATCOLOR_SELF)
                        || checkPermission(source, PERM_CHATCOLOR_OTHERS)
                        || checkPermission(source, PERM_CHATCOLORS_ALL)
                        || checkPermission(source, PERM_CHATCOLOR_SPRITES));

        // chatcolor — reset own color
        node.executes(context -> executeChatColorClear(context, null));

        // chatcolor <colorCode> — set own color
        // chatcolor <colorCode> <player> — set another player's color
        // Use greedyString so hex codes with # work reliably regardless of argument completion context.
        node.then(Commands.argument("colorCode", StringArgumentType.greedyString())
                .executes(context -> {
                    // The greedy argument swallows the whole rest of the input, for example
                    // "#ff8800 Steve", so a code and an optional player name have to be split
                    // apart here.
                    String raw = StringArgumentType.getString(context, "colorCode").trim();
                    // The string is already trimmed, so a space at index 0 cannot occur; lastSpace
                    // > 0 simply means there are at least two words.
                    int lastSpace = raw.lastIndexOf(' ');
                    // Check if there's a trailing word that may be a player name
                    if (lastSpace > 0 && checkPermission(context.getSource(), PERM_CHATCOLOR_OTHERS)) {
                        // For "red Steve", the name is "Steve" and the code is "red"; with several
                        // spaces, everything before the last space counts as the code.
                        String maybePlayer = raw.substring(lastSpace + 1).trim();
                        String maybeCode   = raw.substring(0, lastSpace).trim();
                        // Only treat as "other" if the last word is a valid online player name
                        MinecraftServer srv = context.getSource().getServer();
                        if (srv != null) {
                            // Only a player who is online right now matches; an unknown name falls
                            // through, and the whole string is then treated as the color input.
                            ServerPlayer tgt = srv.getPlayerList().getPlayerByName(maybePlayer);
                            if (tgt != null) {
                                // Passing a non-null target sends the call through the "others"
                                // path, which skips the per-color permission check.
                                return executeChatColorSet(context, maybeCode, tgt);
                            }
                        }
                    }
                    // Fallback: for "red Offline", the full text "red Offline" goes to
                    // resolveColorInput, which rejects it as an invalid input.
                    return executeChatColorSet(context, raw, null);
                })
        );

        return node;
    }

    /**
     * Resolves a user-supplied color string to a normalized internal code.
     * Accepts: hex ({@code #rrggbb}), special code ({@code [#sprite]}), legacy
     * code ({@code &0}–{@code &f}, with or without leading {@code &}), or a named color.
     *
     * @return normalized internal code, or {@code null} if unrecognized.
     */
    @Nullable
    private static String resolveColorInput(String input) {
        // Null, empty or whitespace-only input is treated the same as an unrecognized color.
        if (input == null || input.isBlank()) return null;
        String s = input.trim();

        // "player" keyword → automatic face-swap [#playerhead]
        if (s.equalsIgnoreCase("player")) return "[#playerhead]";

        // Already a normalized special code
        if (s.startsWith("[#") && s.endsWith("]")) return s;

        // Named color — checked before stripping & so plain words work
        String named = PlayerChatColorManager.namedColorToCode(s);
        // Named colors are tried before "&" is stripped, so a bare word such as a color name
        // resolves here rather than in the hex or legacy checks.
        if (named != null) return named;

        // Strip optional leading &
        String stripped = s.startsWith("&") ? s.substring(1) : s;

        // Single char → legacy code check
        if (stripped.length() == 1) {
            // Legacy codes are single characters after the optional "&" is removed; for example
            // "&A" and "a" both become "&a".
            char c = Character.toLowerCase(stripped.charAt(0));
            // Only 0-9 and a-f count as colors; a single letter such as "k" or "r" falls through
            // and ends up unrecognized.
            if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f')) {
                return "&" + c;
            }
        }

        // With or without # — hex
        String hexPart = null;
        // "#" followed by six hex digits, e.g. "#FF8800" or "&#FF8800" → "&#ff8800".
        if (stripped.matches("#[0-9a-fA-F]{6}")) {
            // "#FF8800" keeps "FF8800"; the "#" is dropped, because the returned code re-adds its
            // own "&#" prefix.
            hexPart = stripped.substring(1);
        } else if (stripped.length() == 6 && stripped.matches("[0-9a-fA-F]{6}")) {
            // Hex without "#" is also accepted, for example "ff8800"; the length test comes before
            // the regex.
            hexPart = stripped;
        }
        if (hexPart != null) {
            // Lower-casing normalizes the stored code, so "#FF8800" and "ff8800" both store
            // "&#ff8800".
            return "&#" + hexPart.toLowerCase();
        }

        // Returning null makes executeChatColorSet report errChatcolorInvalidInput, with the
        // user's raw text substituted for %input%.
        return null; // unrecognized
    }

    /**
     * Returns true if the source has permission for the given resolved color code.
     * Accounts for the chatcolors wildcard and per-color specific permissions.
     */
    private static boolean hasColorPermission(CommandSourceStack source, String resolvedCode) {
        // A null code never grants permission, although executeChatColorSet already rejects null
        // before it calls this method.
        if (resolvedCode == null) return false;
        // Wildcard grants everything
        if (checkPermission(source, PERM_CHATCOLORS_ALL)) return true;

        // Special codes are tested first because they also begin with "&"-free brackets that the
        // later branches would not match.
        if (resolvedCode.startsWith("[#") && resolvedCode.endsWith("]")) {
            // Special/sprite codes: check sprites wildcard or specific sprite permission
            if (checkPermission(source, PERM_CHATCOLOR_SPRITES)) return true;
            // Strips the leading "[#" and the trailing "]": "[#playerhead]" gives "playerhead",
            // which the next step maps to "player", so the required node is
            // chatmod.chatcolor.sprite.player.
            String spriteName = resolvedCode.substring(2, resolvedCode.length() - 1);
            // "player" head is permission "player" → chatmod.chatcolor.sprite.player
            String permName = spriteName.equalsIgnoreCase("playerhead") ? "player" : spriteName;
            return checkPermission(source, "chatmod.chatcolor.sprite." + permName.toLowerCase());
        }

        // Hex codes carry the "&#" prefix from resolveColorInput; the six digits after it decide
        // the node through PlayerChatColorManager.permissionForHexColor.
        if (resolvedCode.startsWith("&#")) {
            // Hex code
            String hex = resolvedCode.substring(2).toLowerCase();
            // For "&#ff8800", the manager receives "ff8800" and returns the node to check.
            return checkPermission(source, PlayerChatColorManager.permissionForHexColor(hex));
        }

        // Matches the two-character legacy form that resolveColorInput produces, for example "&7".
        if (resolvedCode.startsWith("&") && resolvedCode.length() == 2) {
            char code = resolvedCode.charAt(1);
            // A null node from the manager means there is no permission for that code, so the
            // check fails rather than passing.
            String perm = PlayerChatColorManager.permissionForLegacyCode(code);
            return perm != null && checkPermission(source, perm);
        }

        // Any other code shape is denied, which also covers a named-color result that does not
        // match the shapes above.
        return false;
    }

    /** Executes a chat color set operation (self or admin-set-other). */
    private static int executeChatColorSet(CommandContext<CommandSourceStack> context, String colorInput, @Nullable ServerPlayer explicitTarget)
            throws CommandSyntaxException {
        // Feedback texts come from the messages config that is live at call time, so a reload
        // changes them for the next command.
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        // May be null; this is checked only after the input has been validated, so an invalid
        // input is reported ahead of an unavailable manager.
        PlayerChatColorManager pccm = Broadcaster.getPlayerChatColorManager();

        // Validate target
        ServerPlayer target;
        // The "others" node is checked again here, even though the parser only picks a target when
        // the source already holds it.
        if (explicitTarget != null) {
            // Targeting another player: requires .others
            if (!checkPermission(source, PERM_CHATCOLOR_OTHERS)) {
                source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorNoPermOthers, null, source.getServer(), null));
                return 0;
            }
            // No check here stops the target from being the source itself; naming yourself still
            // counts as setting another player's color.
            target = explicitTarget;
        } else {
            // Targeting self: requires .self (or wildcard)
            target = source.getPlayerOrException();
            // Setting your own color accepts either the self node or the wildcard; the sprites
            // node alone does not pass this check.
            if (!checkPermission(source, PERM_CHATCOLOR_SELF) && !checkPermission(source, PERM_CHATCOLORS_ALL)) {
                source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorNoPermSelf, null, source.getServer(), null));
                return 0;
            }
        }

        // Resolve the color input
        String resolved = resolveColorInput(colorInput);
        // Unrecognized input stops the command before any permission check on the color itself.
        if (resolved == null) {
            source.sendFailure(MessageFormatter.formatMessage(
                    msgs.errChatcolorInvalidInput.replace("%input%", colorInput),
                    null, source.getServer(), null));
            return 0;
        }

        // Check color permission (unless setting for another, where the command perm is enough)
        if (explicitTarget == null && !hasColorPermission(source, resolved)) {
            source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorNoPermColor, null, source.getServer(), null));
            return 0;
        }

        // A missing color manager is reported as unavailable, and the command returns 0 without
        // changing anything.
        if (pccm == null) {
            source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorUnavailable, null, source.getServer(), null));
            return 0;
        }

        // The color is stored against the target's UUID, which replaces any color set before.
        pccm.setColor(target.getUUID(), resolved);

        // The resolved code is put in front of the confirmation text, so the feedback is shown in
        // the newly chosen color, with the target as placeholder context.
        Component preview = MessageFormatter.formatMessage(
                resolved + msgs.msgChatcolorSet, target, source.getServer(), Broadcaster.getPlayerDataManager());
        // Passing false keeps the confirmation from being broadcast to other operators.
        source.sendSuccess(() -> preview, false);
        // Only admin sets notify the target, with the sender's plain name substituted for
        // %sender%.
        if (explicitTarget != null) {
            target.sendSystemMessage(MessageFormatter.formatMessage(
                    resolved + msgs.msgChatcolorSetByAdmin.replace("%sender%", source.getTextName()),
                    target, source.getServer(), Broadcaster.getPlayerDataManager()));
        }
        return 1;
    }

    /** Executes a chat color clear operation (self or admin-clear-other). */
    private static int executeChatColorClear(CommandContext<CommandSourceStack> context, @Nullable ServerPlayer explicitTarget)
            throws CommandSyntaxException {
        // Clearing follows the same order as setting: resolve the target first, then check that
        // the manager is present.
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        PlayerChatColorManager pccm = Broadcaster.getPlayerChatColorManager();

        ServerPlayer target;
        // The chatcolor node calls this method with a null target, so only the self-clear path
        // runs from the commands registered here.
        if (explicitTarget != null) {
            if (!checkPermission(source, PERM_CHATCOLOR_OTHERS)) {
                source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorNoPermOthers, null, source.getServer(), null));
                return 0;
            }
            target = explicitTarget;
        } else {
            // Clearing own color needs no further permission check
            target = source.getPlayerOrException();
        }

        if (pccm == null) {
            source.sendFailure(MessageFormatter.formatMessage(msgs.errChatcolorUnavailable, null, source.getServer(), null));
            return 0;
        }

        // Clearing a player who has no stored color still reports success.
        pccm.clearColor(target.getUUID());

        // The name is copied into a final local so the lambda passed to sendSuccess can use it.
        final String clearedName = target.getName().getString();
        source.sendSuccess(() -> MessageFormatter.formatMessage(
                msgs.msgChatcolorCleared.replace("%player%", clearedName),
                null, source.getServer(), null), false);
        // The admin notice is formatted with the target as context and carries no %sender%
        // substitution.
        if (explicitTarget != null) {
            target.sendSystemMessage(MessageFormatter.formatMessage(
                    msgs.msgChatcolorClearedByAdmin, target, source.getServer(), Broadcaster.getPlayerDataManager()));
        }
        return 1;
    }

    // ----------------------------------------------------------------------

    private static int executeBcNowToPlayer(CommandContext<CommandSourceStack> context,
                                            ServerPlayer target,
                                            String broadcastType,
                                            String message) {
        // Sends an ad-hoc message to one player only, bypassing ScheduledBroadcastManager; because
        // of that, no interval or repeat count applies on this path.
        CommandSourceStack source = context.getSource();
        // Null when run from the console; formatLines then has no player for placeholder context.
        ServerPlayer executor = source.getPlayer(); // For formatting context
        MinecraftServer server = source.getServer();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // The failure text is formatted without a server, because there is none to pass.
        if (server == null) {
            source.sendFailure(MessageFormatter.formatMessage(msgs.errBcNowNoServer, null, null, null));
            return 0;
        }

        // Splits on "&=" together with any whitespace around it, or on any line break: "Hi &=
        // there" gives ["Hi", "there"]; String.split drops trailing empty strings, so "&=" alone
        // gives an empty list.
        List<String> rawLines = List.of(message.split("\\s*&=\\s*|\\R"));
        // Format with the executor as placeholder context
        List<Component> formatted = MessageFormatter.formatLines(rawLines, executor, server, Broadcaster.getPlayerDataManager());

        // Send only to the target
        switch (broadcastType) {
            // Chat sends every line, in order, as separate system messages.
            case "CHAT":
                formatted.forEach(line -> target.sendSystemMessage(line, false));
                break;
            // The action bar shows only the first line; any further lines are dropped, and nothing
            // is sent when there are no lines.
            case "ACTION_BAR":
                if (!formatted.isEmpty()) {
                    target.connection.send(new ClientboundSetActionBarTextPacket(formatted.get(0)));
                }
                break;
            // A title uses the first line and a subtitle the second; any further lines are
            // ignored.
            case "TITLE":
                Component title = formatted.isEmpty() ? Component.empty() : formatted.get(0);
                Component subtitle = formatted.size() > 1 ? formatted.get(1) : Component.empty();
                // Send delays alongside title/subtitle
                target.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20)); // 0.5s, 3.5s, 1s
                target.connection.send(new ClientboundSetTitleTextPacket(title));
                // The emptiness test uses the rendered text, so a subtitle made only of formatting
                // codes is also skipped.
                if (!subtitle.getString().isEmpty()) { // Only send subtitle if it has content
                    target.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
                }
                break;
            case "BOSSBAR":
                if (!formatted.isEmpty()) {
                    // A new bar with a random UUID is built for each call, so repeated commands
                    // stack separate bars rather than updating one.
                    ServerBossEvent bar = new ServerBossEvent(UUID.randomUUID(), formatted.get(0), BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
                    // Progress is set to full so the bar shows as a complete strip.
                    bar.setProgress(1.0f);
                    bar.setVisible(true);
                    bar.addPlayer(target); // Add the specific player
                    // Use a scheduler to remove the bar after 10 seconds
                    SINGLE_PLAYER_BOSSBAR_SCHEDULER.schedule(() -> {
                        server.execute(bar::removeAllPlayers);
                    }, 10, TimeUnit.SECONDS);
                }
                // The handlers in this class pass only the four types handled above; any other
                // string would send nothing, but the command would still report success.
                break;
        }

        // The target's name is captured before the lambda so the feedback can substitute %player%.
        final String targetName = target.getName().getString();
        source.sendSuccess(() -> MessageFormatter.formatMessage(
                msgs.msgBcNowPlayerSent.replace("%player%", targetName),
                null, server, null), false);
        return 1;
    }

    /**
     * One daemon thread is shared by every single-player boss bar; being a daemon, it does not
     * keep the process alive at shutdown. As a static field it is initialized when the class
     * loads, before any command can run.
     */
    private static final ScheduledExecutorService SINGLE_PLAYER_BOSSBAR_SCHEDULER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ChatMod-SinglePlayerBossbar");
        t.setDaemon(true);
        return t;
    });

    private static int openPredefinedItemsGui(CommandContext<CommandSourceStack> context, int page) throws CommandSyntaxException {
        // Opening a menu needs a player, so a console source throws a command syntax exception
        // here.
        ServerPlayer player = context.getSource().getPlayerOrException();
        PredefinedItemManager mgr = Broadcaster.getPredefinedItemManager();
        // The server comes from Broadcaster rather than from the command source; either it or a
        // missing item manager makes the command fail.
        MinecraftServer server = Broadcaster.getServerInstance();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();


        if (server == null || mgr == null) { // Check server and manager
            context.getSource().sendFailure(Component.literal(msgs.errItemsGuiOpen));
            return 0;
        }

        // View-only holders get an inventory built with canEdit false; the GUI itself decides what
        // that blocks.
        boolean canEdit = checkPermission(context.getSource(), PERM_ITEMS_EDIT);

        // Get the registry lookup from the server instance.
        HolderLookup.Provider reg = server.registryAccess();

        // The page number is passed through unchanged; the argument only enforces a minimum of 1,
        // so no upper bound is checked here.
        PredefinedItemsInventory inv = new PredefinedItemsInventory(mgr, reg, player, canEdit, page);

        // Include page in the title for feedback
        String titleStr = msgs.guiItemsTitle + " &8(Page " + page + ")";
        Component guiTitle = MessageFormatter.formatMessage(titleStr, player, server, Broadcaster.getPlayerDataManager());

        // A six-row, nine-column chest menu reads its slots from inv; the container's size has to
        // fit 9x6 for the menu to work.
        player.openMenu(new SimpleMenuProvider(
                (syncId, playerInventory, p) -> new ChestMenu(MenuType.GENERIC_9x6, syncId, playerInventory, inv, 6),
                guiTitle // Use formatted title
        ));
        return 1;
    }

    @SuppressWarnings("unused")
    private static int listPredefinedItems(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        PredefinedItemManager mgr = Broadcaster.getPredefinedItemManager();
        MinecraftServer server = source.getServer();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();


        // The item manager is not null-checked in this method; only a missing server is reported.
        if (server == null) {
            source.sendFailure(Component.literal(msgs.errServerNotAvailable));
            return 0;
        }

        // The server's registry access is passed to the manager for deserialization.
        HolderLookup.Provider reg = server.registryAccess();

        source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgItemsListSlotHeader, null, server, null), false);
        boolean foundAny = false;
        // Walks every stored entry, keyed by slot number, in whatever order the manager's map
        // returns.
        for (Map.Entry<Integer, PredefinedItemData> entry : mgr.getAllItems().entrySet()) {
            int slot = entry.getKey();
            ItemStack stack = mgr.getItemStack(slot, reg);
            // Entries whose stack rebuilds as empty are skipped and do not count toward foundAny.
            if (!stack.isEmpty()) {
                foundAny = true;
                String slotLine = msgs.msgItemsListSlotFormat.replace("%slot%", String.valueOf(slot));
                // Use the existing MessageFormatter to build the line
                MutableComponent itemText = (MutableComponent) MessageFormatter.formatMessage(slotLine, null, server, null);
                itemText.append(stack.getDisplayName());
                source.sendSuccess(() -> itemText, false);
            }
        }
        // Printed only when no entry produced a non-empty stack, so an empty map and a map of
        // empty stacks both give the "none" message.
        if (!foundAny) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgItemsListNone, null, server, null), false);
        }
        return 1;
    }

    // --- Help/Helper Methods ---

    private static int showHelpPage(CommandContext<CommandSourceStack> context, int pageNum) {
        // Chooses the page's raw lines, formats them with the caller as context, and then sends
        // them to a player directly or to the console through sendSuccess.
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // Simplified pagination (array/list of lines)
        List<String> helpLines = switch (pageNum) {
            case 1 -> PAGE1_HELP_LINES;
            case 2 -> PAGE2_HELP_LINES;
            case 3 -> PAGE3_HELP_LINES;
            case 4 -> PAGE4_HELP_LINES;
            // The registered routes pass only 1 to 4 (the base command passes 1 and /modinternal
            // page enforces 1-4), so this branch serves any other caller with an error plus a
            // usage hint.
            default -> List.of(msgs.helpPageInvalid.replace("%page%", String.valueOf(pageNum)),
                    msgs.helpPageUsage.replace("%internal%", INTERNAL_COMMAND_BASE));
        };

        CommandSourceStack source = context.getSource();
        // Null from the console; the formatter then gets no player context, and output goes
        // through the source instead.
        ServerPlayer player = source.getPlayer(); // May be null if run from console

        MinecraftServer server = source.getServer();
        // The server check comes after the page lines are chosen but before any formatting, which
        // needs the server.
        if (server == null) {
            source.sendFailure(Component.literal(msgs.errServerNotAvailable));
            return 0;
        }

        // Use the MessageFormatter to process the lines with context
        List<Component> formatted = MessageFormatter.formatLines(helpLines, player, server, Broadcaster.getPlayerDataManager());

        // Send the lines to the player/source
        if (player != null) {
            // Send directly to the player
            for (Component line : formatted) {
                // Players receive the lines as system messages directly, not as command feedback.
                player.sendSystemMessage(line);
            }
        } else {
            // For console, use source.sendSuccess
            for (Component line : formatted) {
                // Each line gets its own sendSuccess call, with broadcasting to operators turned
                // off.
                source.sendSuccess(() -> line, false);
            }
        }
        return 1;
    }

    /**
     * Every entry is passed through MessageFormatter.formatLines; the brace sections and
     * <action:...> suffixes are markup left for that formatter, and "&=" inside braces marks a
     * line break in the hover text.
     */
    private static final List<String> PAGE1_HELP_LINES = List.of(
            " ",
            " ",
            "&6&m                    &r  &6ChatMod Helpful Commands:  &6&m                    ",
            "&7➡                                                                         {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/chatmod create 'name'{Create custom commands that return text. &=Config in config/chatmod_info}<action:suggest_command,/cm create>",
            "&a/chatmod list{Shows a list of command 'names'}<action:suggest_command,/cm list>",
            "&a/chatmod items{Manage predefined items for [item:#] placeholder.}<action:suggest_command,/cm items>",
            "&7Tag players in chat use &e@username{Tag everyone with &e@Everyone&r &=Use with caution.}<action:suggest_command,@everyone>",
            "&eClick me to see more on custom commands:{}<action:run_command,/modinternal page 2>",
            "&7➡                                                                         {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/chatmod bc 'name'{This is a predefined broadcast &=(/chatmod bclist)}<action:suggest_command,/cm bc>",
            "&a/chatmod bcnow 'text'{'text' Can be anything you want.}<action:suggest_command,/cm bcnow>",
            "&a/chatmod bclist{List of configured broadcasts for &=/chatmod bc 'name'}<action:suggest_command,/cm bclist>",
            "&a/chatmod bcshow 'name'{Preview the global broadcast}<action:suggest_command,/cm bcshow>",
            "&eClick me to see more on broadcasts:{}<action:run_command,/modinternal page 3>",
            "&7➡                                                                         {click the chat commands to auto fill your chat}<action:suggest_command,:)>",
            "&a/chatmod testmotd{Test the MOTD (message on server join)}<action:suggest_command,/cm testmotd>",
            "&a/chatmod testbroadcast{Cycle through broadcast messages}<action:suggest_command,/cm testbroadcast>",
            "&d/chatmod reload{Reloads all ChatMod configs after edits.}<action:suggest_command,/cm reload>",
            "&e/cm is an Alias :)                       &6[Community Help Link]{This is my discord}<action:open_url,https://discord.gg/ExampleInvite>",
            "&7➡                                                                         {click the chat commands to auto fill your chat}<action:suggest_command,:)>"
    );
    /**
     * Documents the per-info-file subcommands; these entries carry no click actions apart from the
     * separator lines.
     */
    private static final List<String> PAGE2_HELP_LINES = List.of(
            " ",
            " ",
            "&6&m                    &r  &6ChatMod Helpful Commands:  &6&m                    ",
            "&7➡                                                                         {}<action:suggest_command,:)>",
            "&eInfo Commands Setup:",
            "&7/'name' &7- View main section (See /cm list)",
            "&7/'name' [page] &7- View more pages",
            "&7/'name' work &7- Toggle /'name' on/off",
            "&7/'name' permission &7- Toggle permission requirement for /'name'",
            "&7/'name' permission set 'node' &7- Set permission node for /'name'",
            "&7/'name' alias add 'alias' &7- Add alias like /'names' for /'name'",
            "&7/'name' alias remove 'alias' &7- Remove alias like /'n' for /'name'",
            "&7➡                                                                         {}<action:suggest_command,:)>",
            " ",
            " "
    );

    /**
     * Explains the time ... often syntax in prose; the worked figures in these lines are help text
     * only and are not computed anywhere here.
     */
    private static final List<String> PAGE3_HELP_LINES = List.of(
            " ",
            " ",
            "&6&m                    &r  &6ChatMod Helpful Commands:  &6&m                    ",
            "&7➡                                                                         {}<action:suggest_command,:)>",
            "&eBroadcast Time / Amount:",
            "&7/chatmod time 20m often 5 bc 'name'",
            "&7This command says the broadcast 'name', &=Will be played 5 times in 20minutes of time. &=&7    On command &=    3times during 20min &=    on the 20min mark",
            "&7➡                                                                         {}<action:suggest_command,:)>",
            "&7/chatmod time 30m often 7 bcnow 'text'",
            "&7This command allows you to Broadcast your own 'text' &=Will be played 7 times in 30minutes of time. &=&7    On command &=    5times during 30min &=    on the 30min mark",
            "&7➡                                                                         {}<action:suggest_command,:)>",
            " ",
            " "
    );

    /**
     * The last entry joins two clickable segments with padding into a single chat line, giving
     * back and home links side by side.
     */
    private static final List<String> PAGE4_HELP_LINES = List.of(
            "&6&m                    &r  &6ChatMod Help (Page 4/4)  &6&m                    ",
            "&eOther Admin Commands (from original Page 4):",
            "&a/cm reload{Reloads all ChatMod configs.}<action:suggest_command,/chatmod reload>",
            "&a/cm testmotd{Shows you the current MOTD.}<action:suggest_command,/chatmod testmotd>",
            "&a/cm testbroadcast{Triggers next legacy cycling broadcast.}<action:suggest_command,/chatmod testbroadcast>",
            "&7-----------------------------------------------------",
            "&7{&7<- Broadcast Time (Page 3)}<action:run_command,/modinternal page 3>" +
                    "                                       " +
                    "{&7Back to Page 1}<action:run_command,/modinternal page 1>"
    );

    /**
     * Reloads each config source and then refreshes the components that depend on them; the
     * reloaded flag is reported to operators.
     */
    private static int reloadAllConfigs(CommandContext<CommandSourceStack> context,
                                        ConfigManager configManager,
                                        BroadcastManager legacyBroadcastManager,
                                        InfoManager infoManager,
                                        PredefinedBroadcastManager predefinedBroadcastManager) {
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        // The start notice goes out before any loading, so the caller sees it even if a loader
        // throws.
        source.sendSuccess(() -> Component.literal(msgs.msgReloading), false);

        // The main config is reloaded first, because the legacy broadcast reload later reads from
        // it.
        configManager.loadConfig();
        // Each optional manager is skipped when absent, so a reload never needs all of them to
        // exist.
        if (Broadcaster.getMessagesManager() != null) Broadcaster.getMessagesManager().loadMessages();
        if (predefinedBroadcastManager != null) predefinedBroadcastManager.loadConfig();
        if (Broadcaster.getPredefinedItemManager() != null) Broadcaster.getPredefinedItemManager().loadConfig();
        if (Broadcaster.getPlaceholdersManager() != null) Broadcaster.getPlaceholdersManager().loadConfig();
        if (Broadcaster.getSpritesManager() != null) Broadcaster.getSpritesManager().loadConfig();

        // Runs after every config load so the legacy cycle picks up the new settings.
        legacyBroadcastManager.reload();
        // Re-registers the info-file commands so that new, removed or renamed files take effect
        // without a restart.
        infoManager.refreshCommands();
        // Passing true broadcasts the reload result to other operators as well.
        source.sendSuccess(() -> Component.literal(msgs.msgReloaded).withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    private static int listInfoFiles(CommandContext<CommandSourceStack> context, InfoManager infoManager) {
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        // Only names this source is permitted to use are returned, so two callers can see
        // different lists.
        List<String> names = infoManager.getPermittedInfoCommandNames(source);

        if (names.isEmpty()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgInfoListNone, null, source.getServer(), null), false);
        } else {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgInfoListHeader, null, source.getServer(), null), false);
            for (String currentName : names) {
                InfoFileConfig cfg = infoManager.getInfoFileConfiguration(currentName);
                String suffix = "";
                // Both a missing config and an empty alias list leave the suffix empty.
                if (cfg != null && cfg.getAliases() != null && !cfg.getAliases().isEmpty()) {
                    // pick the first alias that differs from the base name
                    String alias = cfg.getAliases().stream()
                            .map(a -> a.startsWith("/") ? a.substring(1) : a)
                            .filter(a -> !a.equalsIgnoreCase(currentName))
                            .findFirst()
                            .orElse(null);
                    if (alias != null) {
                        suffix = " (alias: /" + alias + ")";
                    }
                }
                // %alias% receives the whole suffix, including its leading space, or nothing when
                // there is no alias.
                String line = msgs.msgInfoListFormat
                        .replace("%command%", currentName)
                        .replace("%alias%", suffix);
                source.sendSuccess(() -> MessageFormatter.formatMessage(line, null, source.getServer(), null), false);
            }
        }
        return 1;
    }

    private static int createInfoFile(CommandContext<CommandSourceStack> context, InfoManager infoManager) {
        String nameInput = StringArgumentType.getString(context, "filename");
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // InfoManager decides whether the name is acceptable and whether the file can be written;
        // false means nothing was created.
        if (infoManager.createInfoFile(nameInput)) {
            // The echoed name is lower-cased, for example "Rules" becomes "rules", while the
            // failure message shows the input as typed.
            final String norm = nameInput.toLowerCase();
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgInfoCreateSuccess
                    .replace("%file%", norm), null, source.getServer(), null), true);
            // The refresh runs only after a successful create, which registers the new command
            // right away.
            infoManager.refreshCommands();
        } else {
            source.sendFailure(Component.literal(msgs.errInfoCreateFailed.replace("%file%", nameInput)));
        }
        // Returns 1 on both paths, so the command result does not tell success from failure.
        return 1;
    }

    private static int testMotd(CommandContext<CommandSourceStack> context,
                                ConfigManager configManager,
                                PlayerDataManager playerDataManager) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        source.sendSuccess(() -> Component.literal(msgs.msgTestMotdStarting), false);
        // Checks the enabled flag and the message list first, so a disabled or empty MOTD is
        // reported as information with result 1, not as a failure.
        BroadcasterConfig config = configManager.getConfig();
        if (!config.isMotdEnabled()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgMotdDisabled, null, source.getServer(), null), false);
            return 1;
        }
        if (config.getMotdMessages().isEmpty()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgMotdNoMessages, null, source.getServer(), null), false);
            return 1;
        }
        ServerPlayer player = source.getPlayer();
        MinecraftServer server = source.getServer();
        if (server == null) {
            source.sendFailure(Component.literal(msgs.errServerNotAvailable));
            return 0;
        }
        // The MOTD can only be replayed to a player, because the join handler works on a player
        // connection.
        if (player != null) {
            // Trigger the join handler manually; no packet sender is passed
            new PlayerJoinHandler(configManager, playerDataManager).onPlayReady(player.connection, null, server);
            // Broadcasts the success to operators, formatted with the caller as placeholder
            // context.
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgTestMotdSuccess, player, server, null), true);
        } else {
            source.sendFailure(Component.literal(msgs.errTestMotdNoPlayer));
        }
        return 1;
    }

    private static int testLegacyBroadcast(CommandContext<CommandSourceStack> context, BroadcastManager legacyBroadcastManager) {
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        source.sendSuccess(() -> Component.literal(msgs.msgTestBroadcastStarting), false);
        // The config is read through Broadcaster's config manager rather than one passed in by the
        // caller.
        BroadcasterConfig config = Broadcaster.getConfigManager().getConfig(); // Use Broadcaster getter
        if (!config.isBroadcastEnabled()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBroadcastDisabled, null, source.getServer(), null), false);
            return 1;
        }
        if (config.getBroadcastMessages().isEmpty()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBroadcastNoMessages, null, source.getServer(), null), false);
            return 1;
        }
        // Runs one cycle at once, through the same manager used for timed broadcasts.
        legacyBroadcastManager.executeBroadcast(); // Trigger one cycle immediately
        source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgTestBroadcastSuccess, null, source.getServer(), null), true);
        return 1;
    }

    // --- Subcommand: bclist (List Predefined Broadcasts) ---
    private static int listPredefinedBroadcasts(CommandContext<CommandSourceStack> context, PredefinedBroadcastManager predefinedManager) {
        CommandSourceStack source = context.getSource();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        // Every name listed here will also pass the permission check when the source later uses it
        // with bc.
        List<String> names = predefinedManager.getPermittedBroadcastNames(source); // This already filters by permission

        if (names.isEmpty()) {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBcListNone, null, source.getServer(), null), false);
        } else {
            source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBcListHeader, null, source.getServer(), null), false);
            for (String name : names) {
                // %name% is substituted before formatting, so color codes in the template also
                // apply to the name.
                String line = msgs.msgBcListFormat.replace("%name%", name);
                MutableComponent lineText = (MutableComponent) MessageFormatter.formatMessage(line, null, source.getServer(), null);

                // Add click/hover for suggesting command
                lineText.setStyle(Style.EMPTY
                        .withClickEvent(new ClickEvent.SuggestCommand("/chatmod bc " + name + " "))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal("Suggest: /chatmod bc " + name)))
                );
                source.sendSuccess(() -> lineText, false);
            }
        }
        return 1;
    }

    // --- Subcommand: bc <name> (Execute Named Predefined Broadcast) ---
    private static int executePredefinedBroadcast(CommandContext<CommandSourceStack> context,
                                                  PredefinedBroadcastManager predefinedManager, // Still needed for permission/existence check
                                                  ScheduledBroadcastManager scheduledManager,
                                                  String broadcastName,
                                                  @Nullable String intervalStr, // Can be null
                                                  int count) { // -1 for immediate
        CommandSourceStack source = context.getSource();
        // Null from the console; the scheduler and the feedback formatter then run without player
        // context.
        ServerPlayer player = source.getPlayer(); // For formatting placeholders
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // Permission is checked before lookup, so a name the caller may not use gets a permission
        // error whether or not it exists.
        if (!predefinedManager.hasPermissionForBroadcast(source, broadcastName)) {
            source.sendFailure(Component.literal(msgs.errBcNoPermission.replace("%name%", broadcastName)));
            return 0;
        }

        PredefinedBroadcast broadcast = predefinedManager.getBroadcast(broadcastName);
        // A broadcast with no lines is treated the same as a missing one.
        if (broadcast == null || broadcast.getLines().isEmpty()) {
            source.sendFailure(Component.literal(msgs.errBcNotFoundOrEmpty.replace("%name%", broadcastName)));
            return 0;
        }

        // Call ScheduledBroadcastManager. It will handle ad-hoc vs scheduled.
        scheduledManager.scheduleBroadcast(player, broadcastName, null, null, intervalStr, count);

        final String feedbackMsg = msgs.msgBcProcessed.replace("%name%", broadcastName);
        // Passing true broadcasts the confirmation to operators as well.
        source.sendSuccess(() -> MessageFormatter.formatMessage(feedbackMsg, player, source.getServer(), null), true);
        return 1;
    }

    // --- Subcommand: bcnow <type> <lines...> (Execute Ad-hoc Broadcast) ---
    private static int executeAdHocBroadcast(CommandContext<CommandSourceStack> context,
                                             ScheduledBroadcastManager scheduledManager,
                                             String message, String broadcastType,
                                             @Nullable String intervalStr, // Can be null
                                             int count) { // -1 for immediate
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer(); // For formatting
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // Same split as the single-player path: "A &= B" gives ["A", "B"], and "&=" alone gives an
        // empty list.
        List<String> lines = List.of(message.split("\\s*&=\\s*|\\R"));
        // Rejects both an empty split result and one whose pieces are all blank, such as "   &=
        // x" trimmed down to nothing useful only when every piece is blank.
        if (lines.isEmpty() || lines.stream().allMatch(String::isBlank)) {
            source.sendFailure(Component.literal(msgs.errBcNowEmpty));
            return 0;
        }

        // Call ScheduledBroadcastManager with ad-hoc content
        scheduledManager.scheduleBroadcast(player, null, lines, broadcastType, intervalStr, count);

        source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBcNowProcessed, player, source.getServer(), null), true);
        return 1;
    }

    // --- Subcommand: bcshow <name> (Show Predefined Broadcast Lines to Sender) ---
    private static int showPredefinedBroadcastToSender(CommandContext<CommandSourceStack> context,
                                                        PredefinedBroadcastManager predefinedManager,
                                                        String broadcastName) {
        CommandSourceStack source = context.getSource();
        ServerPlayer player = source.getPlayer();
        MinecraftServer server = source.getServer();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // The server is checked first, because both placeholder resolution and formatting below
        // need it.
        if (server == null) {
            source.sendFailure(Component.literal(msgs.errServerNotAvailable));
            return 0;
        }
        // Uses the same per-name permission check as bc, so a preview is available only for
        // broadcasts the caller could send.
        if (!predefinedManager.hasPermissionForBroadcast(source, broadcastName)) { // Check permission
            source.sendFailure(Component.literal(msgs.errBcNoPermission.replace("%name%", broadcastName)));
            return 0;
        }

        PredefinedBroadcast broadcast = predefinedManager.getBroadcast(broadcastName);
        if (broadcast == null || broadcast.getLines().isEmpty()) {
            source.sendFailure(Component.literal(msgs.errBcNotFoundOrEmpty.replace("%name%", broadcastName)));
            return 0;
        }

        // Send header
        source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBcPreviewHeader.replace("%name%", broadcastName), player, server, null), false);

        // Resolve and format lines for the sender, using the server timezone
        String tzId = Broadcaster.getConfigManager().getConfig().getServerTimezone(); // Get tz
        // Placeholders are resolved with the caller as the player before the lines are formatted
        // into components.
        List<String> resolved = PlaceholderResolver.resolvePlaceholders(
                broadcast.getLines(), player, server, Broadcaster.getPlayerDataManager(), -1, -1, tzId
        );
        List<Component> formatted = MessageFormatter.formatLines(resolved, player, server, Broadcaster.getPlayerDataManager());

        // Each line goes only to the caller, with broadcasting to operators turned off, so a
        // preview never reaches other players.
        for (Component line : formatted) {
            source.sendSuccess(() -> line, false);
        }

        // Send footer
        source.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgBcPreviewFooter, player, server, null), false);
        return 1;
    }

    // Helper for bcnow that reads interval and count from the context when present
    private static LiteralArgumentBuilder<CommandSourceStack> buildTimedBcnowNode(ScheduledBroadcastManager scheduledManager,
                                                                                  boolean hasInterval, boolean hasCount) {
        // Each call builds a new node, because a Brigadier node can only be attached under one
        // parent.
        LiteralArgumentBuilder<CommandSourceStack> bcnowNode = Commands.literal("bcnow")
                .requires(source -> checkPermission(source, PERM_BC_NOW));

        String[] chatTypes = {"chat", "title", "actionbar", "bossbar"};
        // Uses the same type mapping as the immediate bcnow branch, so a timed send and an
        // immediate send agree on each type's name.
        for (String bcType : chatTypes) {
            String broadcastType = bcType.equalsIgnoreCase("actionbar") ? "ACTION_BAR" : bcType.toUpperCase();
            bcnowNode.then(Commands.literal(bcType)
                    .then(Commands.argument("message", StringArgumentType.greedyString())
                            .executes(context -> {
                                // The "interval" argument is read from the context by name, which
                                // works only because this node is mounted beneath that argument in
                                // the time tree.
                                String interval = hasInterval ? StringArgumentType.getString(context, "interval") : null;
                                // With hasCount true, "/cm time 30m often 7 bcnow chat Hello"
                                // gives interval "30m", count 7 and type "CHAT"; without "often",
                                // count is -1.
                                int count = hasCount ? IntegerArgumentType.getInteger(context, "count") : -1;
                                return executeAdHocBroadcast(context, scheduledManager,
                                        StringArgumentType.getString(context, "message"),
                                        broadcastType, interval, count);
                            })
                    )
            );
        }
        // The caller attaches the returned node under either the count argument or the interval
        // argument.
        return bcnowNode;
    }


    // --- /tag <player> [message] ---
    /**
     * Broadcasts a message to all players that mentions and alerts the target player.
     *
     * @param context calling context
     * @param targetPlayer the player to tag
     * @param messageContent optional message content after the player name
     * @return the exit code returned by running the command
     */
    private static int tagPlayerCommand(CommandContext<CommandSourceStack> context,
                                        ServerPlayer targetPlayer,
                                        String messageContent) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        // Tagging needs a player sender, so a console source throws here.
        ServerPlayer sender = source.getPlayerOrException();
        MinecraftServer server = source.getServer();
        PlayerDataManager pdm = Broadcaster.getPlayerDataManager();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();

        // The player data manager is required, because both the body and the prefix are formatted
        // with it.
        if (server == null || pdm == null) {
            source.sendFailure(Component.literal(msgs.errServerNotAvailable));
            return 0;
        }

        // Build the raw tag message:  @<player> <message>
        String messageToSend = "@" + targetPlayer.getName().getString() + " " + messageContent;

        // Format the actual message line
        List<Component> formattedLines = MessageFormatter.formatLines(
                List.of(messageToSend), sender, server, pdm);
        // Only the first formatted line is used; an empty result becomes an empty component rather
        // than an error.
        Component body = formattedLines.isEmpty() ? Component.empty() : formattedLines.get(0);

        // Prefix from the configured tag format
        Component prefix = MessageFormatter.formatMessage(
                msgs.tagMessageFormat, sender, server, pdm);

        // Combine and broadcast to all
        Component full = Component.empty().append(prefix).append(body);
        // Sent to every online player, including the sender and the target, as one combined
        // message.
        for (ServerPlayer recipient : server.getPlayerList().getPlayers()) {
            recipient.sendSystemMessage(full, false);
        }

        // The confirmation is broadcast to operators as well, formatted with the sender as
        // context.
        source.sendSuccess(() -> MessageFormatter.formatMessage(
                msgs.msgTagSent, sender, server, null), true);
        return 1;
    }
}
