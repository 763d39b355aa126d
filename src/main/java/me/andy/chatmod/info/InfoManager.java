/*
 * Loads info pages from YAML files in a "chatmod_info" folder under the loader's config directory,
 * turns each file into in-game commands, and shows its pages to players.
 * ensureExampleInfoFileExists seeds the example and help files. loadInfoFiles then fills two maps:
 * file key to parsed config, and command name to file key. registerInfoCommands builds a Brigadier
 * literal for each name from those maps. The work, permission and alias subcommands change a
 * config, write it to disk, then call refreshCommands, which reloads everything from disk and
 * registers again on the remembered dispatcher, so the save must come before the refresh.
 */
package me.andy.chatmod.info;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.InfoFileConfig;
import me.andy.chatmod.config.MessagesConfig;
import me.andy.chatmod.config.YamlConfigHelper;
import me.andy.chatmod.message.MessageFormatter;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class InfoManager {

    /**
     * Every read and write resolves "<key>.yml" inside this folder; the constructor creates it.
     */
    private final Path infoConfigDir;
    /**
     * Keyed by the lowercased file name without ".yml". Rebuilt from disk by each loadInfoFiles,
     * so an in-memory change that was not saved is lost on the next refresh.
     */
    private final Map<String, InfoFileConfig> loadedInfoFiles = new HashMap<>();
    /**
     * Maps each command name to its file key: the key itself, plus every alias with any leading
     * "/" removed and lowercased. If two files claim the same alias, the later put in listing
     * order wins. Used to reject taken names and to resolve names in displayInfoFileSection.
     */
    private final Map<String, String> commandLookupMap = new HashMap<>();
    /**
     * Remembered so refreshCommands can register again later; while it is null, a refresh only
     * logs a warning.
     */
    private CommandDispatcher<CommandSourceStack> lastDispatcher;

    /**
     * The help file is registered with no page argument and opens its "main" section; when
     * disabled it is not registered at all.
     */
    public static final String HELP_FILE_NAME = "help";

    public InfoManager() {
        // A failure to create the folder is only logged, so the manager is still built.
        infoConfigDir = FabricLoader.getInstance().getConfigDir().resolve("chatmod_info");
        try { Files.createDirectories(infoConfigDir); }
        catch (Exception e) { Broadcaster.LOGGER.error("[ChatMod] Could not create info dir: {}", infoConfigDir, e); }
    }

    /**
     * Lets a caller supply the dispatcher without registering anything, so a later refreshCommands
     * has a target.
     */
    public void setLastDispatcherForRefresh(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.lastDispatcher = dispatcher;
    }

    /**
     * Takes the lowercased file key, not an alias; returns null for an unknown key.
     */
    public InfoFileConfig getInfoFileConfiguration(String key) { return loadedInfoFiles.get(key); }

    // ─── File initialization ──────────────────────────────────────────────────

    public void ensureExampleInfoFileExists() {
        // Existing files are left untouched; only missing ones are created.
        ensureInfoFile("example", InfoFileConfig.createExample());
        ensureInfoFile(HELP_FILE_NAME, InfoFileConfig.createDefaultHelpConfig());
    }

    /**
     * Sources are tried in order: an existing YAML file, then a legacy JSON file, then a bundled
     * resource "/defaults/info_<name>.yml", then the hardcoded fallback config.
     */
    private void ensureInfoFile(String name, InfoFileConfig fallbackConfig) {
        File yamlFile = infoConfigDir.resolve(name + ".yml").toFile();
        File jsonFile = infoConfigDir.resolve(name + ".json").toFile();

        // An existing YAML file is never overwritten, even if a JSON file with the same name also
        // exists.
        if (yamlFile.exists()) return;

        if (jsonFile.exists()) {
            Broadcaster.LOGGER.info("[ChatMod] Migrating {}.json → {}.yml", name, name);
            // The JSON file is passed as the legacy source for the not-yet-existing YAML target.
            // The result goes through parseInfoFileConfig and is saved, so the new file has the
            // same keys as every other saved file.
            Map<String, Object> raw = YamlConfigHelper.load(yamlFile, null, jsonFile);
            saveInfoFileConfig(name, parseInfoFileConfig(raw));
            // The renamed file ends in ".json.migrated", so later scans for ".json" no longer pick
            // it up. The boolean result of renameTo is ignored.
            jsonFile.renameTo(new File(jsonFile.getParent(), jsonFile.getName() + ".migrated"));
            return;
        }

        // Try to extract from JAR defaults
        String resourceName = "info_" + name + ".yml";
        // Returns null when the resource is not in the jar; control then falls through to the
        // hardcoded fallback.
        InputStream in = InfoManager.class.getResourceAsStream("/defaults/" + resourceName);
        if (in != null) {
            // try-with-resources on the existing stream closes it on both paths. A failed copy is
            // logged and also falls through to the fallback.
            try (in) {
                // Creates the folder again in case it has been removed since the constructor ran.
                infoConfigDir.toFile().mkdirs();
                Files.copy(in, yamlFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Broadcaster.LOGGER.info("[ChatMod] Extracted default info file from JAR: {}.yml", name);
                return;
            } catch (Exception e) {
                Broadcaster.LOGGER.warn("[ChatMod] Could not extract {}.yml from JAR: {}", name, e.getMessage());
            }
        }

        // Reached when there is no bundled resource or extracting it failed.
        saveInfoFileConfig(name, fallbackConfig);
        Broadcaster.LOGGER.info("[ChatMod] Created default info file (hardcoded): {}.yml", name);
    }

    // ─── Loading ──────────────────────────────────────────────────────────────

    public void loadInfoFiles() {
        // Both maps are cleared first, so a missing or non-directory folder leaves no files loaded
        // and no names resolvable.
        loadedInfoFiles.clear();
        commandLookupMap.clear();
        File dir = infoConfigDir.toFile();
        if (!dir.exists() || !dir.isDirectory()) return;

        // Migrate any old .json files
        File[] jsonFiles = dir.listFiles((d, n) -> n.endsWith(".json") && !n.endsWith(".migrated.json"));
        // Each JSON file without a YAML counterpart is converted the same way as in
        // ensureInfoFile. If a YAML file already exists, the JSON file stays in place and is
        // ignored.
        if (jsonFiles != null) {
            for (File jf : jsonFiles) {
                // Removes every ".json" in the name; "faq.json" becomes "faq". The name is not
                // lowercased here, unlike the YAML key below.
                String name = jf.getName().replace(".json", "");
                File yamlTarget = infoConfigDir.resolve(name + ".yml").toFile();
                if (!yamlTarget.exists()) {
                    Broadcaster.LOGGER.info("[ChatMod] Migrating info file {}.json → {}.yml", name, name);
                    Map<String, Object> raw = YamlConfigHelper.load(yamlTarget, null, jf);
                    saveInfoFileConfig(name, parseInfoFileConfig(raw));
                    jf.renameTo(new File(jf.getParent(), jf.getName() + ".migrated"));
                }
            }
        }

        // Listed after migration, so YAML files written just above are loaded in this same pass.
        File[] yamlFiles = dir.listFiles((d, n) -> n.endsWith(".yml"));
        if (yamlFiles == null) return;

        for (File file : yamlFiles) {
            // "FAQ.yml" gives the key "faq"; commands and maps use this lowercased form.
            String key = file.getName().replace(".yml", "").toLowerCase(Locale.ROOT);
            try {
                Map<String, Object> raw = YamlConfigHelper.load(file, null, null);
                InfoFileConfig cfg = parseInfoFileConfig(raw);
                // An empty node gets a default, for example "chatmod.info.faq". This change lives
                // in memory only and is not saved here.
                if (cfg.getPermissionNode().isEmpty()) cfg.setPermissionNode("chatmod.info." + key);
                loadedInfoFiles.put(key, cfg);
                // The key maps to itself before its aliases are added. A later file whose alias
                // equals this key replaces that mapping.
                commandLookupMap.put(key, key);
                for (String alias : cfg.getAliases()) {
                    // "/Rules" becomes "rules", and "rules" stays "rules".
                    String clean = alias.startsWith("/") ? alias.substring(1).toLowerCase(Locale.ROOT) : alias.toLowerCase(Locale.ROOT);
                    commandLookupMap.put(clean, key);
                }
                Broadcaster.LOGGER.info("[ChatMod] Loaded info file: {}.yml (/{}, aliases: {})", key, key, cfg.getAliases());
            } catch (Exception e) {
                Broadcaster.LOGGER.error("[ChatMod] Failed to load info file {}: {}", file.getName(), e.getMessage());
            }
        }
        // The mapping count is the file keys plus each distinct alias name.
        Broadcaster.LOGGER.info("[ChatMod] Loaded {} info files, {} command mappings.", loadedInfoFiles.size(), commandLookupMap.size());
    }

    // ─── Saving ───────────────────────────────────────────────────────────────

    public void saveInfoFileConfig(String key, InfoFileConfig cfg) {
        // The key is used as the file name exactly as given, and any existing file is overwritten.
        File file = infoConfigDir.resolve(key + ".yml").toFile();
        YamlConfigHelper.save(file, buildInfoFileMap(cfg));
    }

    /**
     * Returns false when the name is invalid or already used as a key or alias; otherwise saves
     * the file and records it in both maps.
     */
    public boolean createInfoFile(String nameInput) {
        // Lowercased, then trimmed: "  Rules " becomes "rules".
        String name = nameInput.toLowerCase(Locale.ROOT).trim();
        // Dots are refused so the name maps to exactly one "<name>.yml".
        if (name.isEmpty() || name.contains(" ") || name.contains(".")) return false;
        // Checked against both keys and aliases, so a name already used as another file's alias is
        // refused.
        if (commandLookupMap.containsKey(name)) return false;

        InfoFileConfig cfg;
        // The reserved names get their prebuilt contents instead of an empty config.
        if (name.equals(HELP_FILE_NAME)) cfg = InfoFileConfig.createDefaultHelpConfig();
        else if (name.equals("example")) cfg = InfoFileConfig.createExample();
        else {
            cfg = new InfoFileConfig();
            // The default aliases are replaced by the single alias "/<name>". That alias equals
            // the key, so it maps to itself and registration skips it.
            cfg.getAliases().clear();
            cfg.getAliases().add("/" + name);
        }
        if (cfg.getPermissionNode().isEmpty()) cfg.setPermissionNode("chatmod.info." + name);
        // No command is registered here; /<name> appears only after a later registerInfoCommands
        // or refreshCommands.
        saveInfoFileConfig(name, cfg);
        loadedInfoFiles.put(name, cfg);
        commandLookupMap.put(name, name);
        for (String alias : cfg.getAliases()) {
            String clean = alias.startsWith("/") ? alias.substring(1).toLowerCase() : alias.toLowerCase();
            commandLookupMap.put(clean, name);
        }
        return true;
    }

    // ─── Command registration ─────────────────────────────────────────────────

    public void registerInfoCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Stored so refreshCommands can run again after this first registration.
        this.lastDispatcher = dispatcher;
        // The lookup values repeat a key once per alias; collecting them by key gives each loaded
        // file exactly once.
        Map<String, InfoFileConfig> unique = new HashMap<>();
        for (String key : commandLookupMap.values()) {
            if (loadedInfoFiles.containsKey(key)) unique.putIfAbsent(key, loadedInfoFiles.get(key));
        }
        for (Map.Entry<String, InfoFileConfig> entry : unique.entrySet()) {
            String key = entry.getKey();
            InfoFileConfig cfg = entry.getValue();
            // A disabled help file is not registered at all, so vanilla /help keeps working. Other
            // disabled files are still registered, and the requires predicate hides them from
            // sources that cannot modify them.
            if (key.equals(HELP_FILE_NAME) && !cfg.isWorking()) {
                Broadcaster.LOGGER.info("[ChatMod] Mod /help is disabled; vanilla /help will handle it.");
                continue;
            }
            // For the key "rules" the names are "rules", "Rules" and "RULES", plus aliases. For
            // "a", the upper form "A" equals the capitalised form, so only two names are added.
            List<String> names = new ArrayList<>();
            names.add(key);
            // Guards charAt against an empty key.
            if (!key.isEmpty()) {
                String start = Character.toUpperCase(key.charAt(0)) + key.substring(1);
                if (!start.equals(key)) names.add(start);
                String upper = key.toUpperCase(Locale.ROOT);
                if (!upper.equals(key) && !upper.equals(start)) names.add(upper);
            }
            for (String alias : cfg.getAliases()) {
                String clean = alias.startsWith("/") ? alias.substring(1).toLowerCase() : alias.toLowerCase();
                // An alias already in the list, such as "rules" for the file "rules", is not added
                // twice.
                if (!clean.equals(key) && !names.contains(clean)) names.add(clean);
            }
            for (String name : names) {
                boolean isHelp = name.equalsIgnoreCase("help");
                // A name already in the root, taken by another command or registered in an earlier
                // pass, is skipped. Only "help" is always registered, so it merges onto the
                // existing /help node. On a refresh, nodes kept from earlier passes still work
                // because their lambdas look the config up by key each time.
                if (isHelp || dispatcher.getRoot().getChild(name) == null) {
                    registerInfoFileCommandNode(dispatcher, name, key, cfg);
                }
            }
        }
    }

    /**
     * Builds one literal with three subcommands, work, permission [set <node>] and alias
     * add/remove, each limited to sources holding the modify permission. Non-help files also take
     * an optional page number of 1 or more.
     */
    private void registerInfoFileCommandNode(CommandDispatcher<CommandSourceStack> dispatcher,
            String commandName, String key, InfoFileConfig cfg) {
        // A disabled file hides the whole command tree from sources that cannot modify it, so only
        // they can switch it back on with work; a missing permission node hides it from the
        // source. The file's current config is read, since a re-registered literal keeps this
        // first predicate.
        Predicate<CommandSourceStack> req = src -> {
            // Looked up by key when the check runs, so the check follows reloads rather than the
            // config captured at registration.
            InfoFileConfig current = loadedInfoFiles.get(key);
            if (current == null) return false;
            if (!current.isWorking()) return BroadcasterCommand.checkPermission(src, BroadcasterCommand.PERM_NAME_MODIFY);
            if (current.isPermissionRequired()) return BroadcasterCommand.checkPermission(src, current.getPermissionNode());
            return true;
        };
        // When Brigadier merges into an existing literal, it keeps the existing requirement,
        // replaces the executor and merges the children.
        LiteralArgumentBuilder<CommandSourceStack> b = Commands.literal(commandName).requires(req);
        b.then(Commands.literal("work")
                .requires(src -> BroadcasterCommand.checkPermission(src, BroadcasterCommand.PERM_NAME_MODIFY))
                .executes(ctx -> toggleInfoFileExecute(key, ctx.getSource())));
        b.then(Commands.literal("permission")
                .requires(src -> BroadcasterCommand.checkPermission(src, BroadcasterCommand.PERM_NAME_MODIFY))
                .executes(ctx -> togglePermissionRequired(ctx, key))
                .then(Commands.literal("set")
                        .then(Commands.argument("node", StringArgumentType.greedyString())
                                .executes(ctx -> setPermissionNode(ctx, key, StringArgumentType.getString(ctx, "node"))))));
        b.then(Commands.literal("alias")
                .requires(src -> BroadcasterCommand.checkPermission(src, BroadcasterCommand.PERM_NAME_MODIFY))
                .then(Commands.literal("add")
                        .then(Commands.argument("alias_to_add", StringArgumentType.string())
                                .executes(ctx -> addInfoAlias(ctx, key, StringArgumentType.getString(ctx, "alias_to_add")))))
                .then(Commands.literal("remove")
                        .then(Commands.argument("alias_to_remove", StringArgumentType.string())
                                .suggests((ctx, sb) -> suggestAliasesForFile(key, sb))
                                .executes(ctx -> removeInfoAlias(ctx, key, StringArgumentType.getString(ctx, "alias_to_remove"))))));
        // Compared ignoring case, so "Rules" and "RULES" count as the primary name, and only real
        // aliases set isAlias.
        boolean isAlias = !commandName.equalsIgnoreCase(key);
        // "/rules" opens section "page1"; "/rules 3" opens "page3" with pageNum 3.
        if (key.equals(HELP_FILE_NAME)) b.executes(ctx -> executeInfoCommandInternal(ctx, key, "main", 1, isAlias, true));
        else b.executes(ctx -> executeInfoCommandInternal(ctx, key, "page1", 1, isAlias, false))
                .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> executeInfoCommandInternal(ctx, key,
                                "page" + IntegerArgumentType.getInteger(ctx, "page"),
                                IntegerArgumentType.getInteger(ctx, "page"), isAlias, false)));
        dispatcher.register(b);
    }

    private int executeInfoCommandInternal(CommandContext<CommandSourceStack> ctx, String key,
            String sectionKey, int pageNum, boolean isAlias, boolean isHelp) throws CommandSyntaxException {
        // Read on every call, so messages reloaded by a refresh take effect at once.
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        CommandSourceStack src = ctx.getSource();
        // A source that is not a player makes this throw, and Brigadier reports it as a command
        // error.
        ServerPlayer player = src.getPlayerOrException();
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        // The name shown in messages is the first input token, lowercased, so an alias is shown as
        // the user typed it. The dispatcher's input carries no leading "/".
        String cmdName = ctx.getInput().split(" ")[0].toLowerCase();

        // Covers a file that was dropped from the map after its command was registered.
        if (cfg == null) { sendLines(List.of(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key + ".yml")), player, src); return 0; }
        if (cfg.isPermissionRequired()) {
            // Passes with the file's node, or with op level 4. An empty node can only pass through
            // op level 4.
            boolean ok = !cfg.getPermissionNode().isEmpty() && BroadcasterCommand.checkPermission(src, cfg.getPermissionNode());
            if (!ok && !BroadcasterCommand.checkOpLevelPermission(src, 4)) {
                player.sendSystemMessage(MessageFormatter.formatMessage(msgs.errInfoNoPermission.replace("%command%", cmdName), player, src.getServer(), null));
                return 0;
            }
        }
        // A disabled file only reaches here for sources with the modify permission, since the
        // requirement hides it from others. The hint about "work" appears only when the primary
        // name was used.
        if (!cfg.isWorking()) {
            sendLines(List.of(msgs.errorInfoCommandDisabled.replace("%command%", cmdName)), player, src);
            if (!isAlias) sendLines(List.of(msgs.errorInfoCommandDisabledWorkHelp.replace("%command%", cmdName)), player, src);
            return 0;
        }

        // The exact section key is tried first, then its lowercase form.
        List<String> lines = cfg.getPages().get(sectionKey);
        if (lines == null) lines = cfg.getPages().get(sectionKey.toLowerCase(Locale.ROOT));
        // Only keys starting with "page" are counted: {page1, page2, extra} gives 2. A help file
        // with {main, commands} has none, so it falls back to the total of 2.
        int totalPages = (int) cfg.getPages().keySet().stream().filter(k -> k.startsWith("page")).count();
        if (totalPages == 0) totalPages = cfg.getPages().size();

        // An empty page list is treated the same as a missing section.
        if (lines != null && !lines.isEmpty()) {
            if (msgs.showInfoCommandHeader) {
                // The help file shows its section name in %current_page%; other files show the
                // page number.
                String hdr = msgs.infoCommandHeaderFormat.replace("%command%", cmdName)
                        .replace("%current_page%", isHelp ? sectionKey : String.valueOf(pageNum))
                        .replace("%max_pages%", String.valueOf(totalPages));
                sendLines(List.of(hdr), player, src);
            }
            sendLines(lines, player, src);
            if (msgs.showInfoCommandFooter) {
                String ftr = msgs.infoCommandFooterFormat.replace("%command%", cmdName)
                        .replace("%current_page%", isHelp ? sectionKey : String.valueOf(pageNum))
                        .replace("%max_pages%", String.valueOf(totalPages));
                sendLines(List.of(ftr), player, src);
            }
            // Returns 1 after showing a page and 0 on every failure path, as the Brigadier command
            // result.
            return 1;
        } else {
            // Help sections are quoted, as in 'main', so a section name reads differently from a
            // page number.
            String msg = msgs.errorPageNotFound.replace("%current_page%", isHelp ? "'" + sectionKey + "'" : String.valueOf(pageNum))
                    .replace("%command%", cmdName).replace("%max_pages%", String.valueOf(totalPages));
            sendLines(List.of(msg), player, src);
            return 0;
        }
    }

    /**
     * Resolves either an alias or a key through the lookup map. No command requirement guards this
     * path, so access is checked here. Unlike the command path, a required permission with an
     * empty node does not block access.
     */
    public int displayInfoFileSection(CommandSourceStack src, String fileKey, String section) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        String key = commandLookupMap.get(fileKey.toLowerCase(Locale.ROOT));
        if (key == null) { sendLines(List.of(msgs.errorInfoFileNotFound.replace("%fileNameKey%", fileKey)), player, src); return 0; }
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        if (cfg == null) { sendLines(List.of(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key)), player, src); return 0; }
        if (cfg.isPermissionRequired() && !cfg.getPermissionNode().isEmpty()
                && !BroadcasterCommand.checkPermission(src, cfg.getPermissionNode())
                && !BroadcasterCommand.checkOpLevelPermission(src, 4)) {
            player.sendSystemMessage(MessageFormatter.formatMessage(msgs.errInfoDisplayNoPermission.replace("%file%", key), player, src.getServer(), null));
            return 0;
        }
        if (!cfg.isWorking()) { sendLines(List.of(msgs.errorInfoCommandDisabled.replace("%command%", key)), player, src); return 0; }
        // The exact section wins if present; otherwise the lowercased key is used. The fallback
        // lookup runs eagerly either way.
        List<String> lines = cfg.getPages().getOrDefault(section, cfg.getPages().get(section.toLowerCase(Locale.ROOT)));
        if (lines != null && !lines.isEmpty()) { sendLines(lines, player, src); return 1; }
        sendLines(List.of(msgs.errInfoSectionNotFound.replace("%section%", section).replace("%command%", key).replace("%file%", key)), player, src);
        return 0;
    }

    /**
     * Flips the flag, saves, then refreshes; the refresh reloads from disk, so the save must come
     * first or the change would be lost.
     */
    public int toggleInfoFileExecute(String key, CommandSourceStack src) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        if (cfg == null) { src.sendFailure(Component.literal(msgs.errInfoConfigNotFound.replace("%file%", key))); return 0; }
        cfg.setWorking(!cfg.isWorking());
        saveInfoFileConfig(key, cfg);
        // Worked out before the refresh replaces the config objects in the map.
        String status = cfg.isWorking() ? "enabled" : "disabled";
        src.sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgInfoToggled.replace("%file%", key).replace("%status%", status), null, src.getServer(), null), true);
        refreshCommands(); return 1;
    }

    /**
     * Flips permission_required. Turning it on with an empty node assigns "chatmod.info.<key>" so
     * the check has a node to test.
     */
    public int togglePermissionRequired(CommandContext<CommandSourceStack> ctx, String key) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        if (cfg == null) { ctx.getSource().sendFailure(Component.literal(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key))); return 0; }
        cfg.setPermissionRequired(!cfg.isPermissionRequired());
        if (cfg.isPermissionRequired() && cfg.getPermissionNode().isEmpty()) cfg.setPermissionNode("chatmod.info." + key);
        saveInfoFileConfig(key, cfg); refreshCommands();
        // Gives " Node: <node>" when enabled and an empty string otherwise; it is placed into
        // %node%.
        String node = cfg.isPermissionRequired() ? " Node: " + cfg.getPermissionNode() : "";
        ctx.getSource().sendSuccess(() -> MessageFormatter.formatMessage(
                msgs.msgInfoPermToggled.replace("%file%", key).replace("%status%", cfg.isPermissionRequired() ? "ENABLED" : "DISABLED").replace("%node%", node),
                null, ctx.getSource().getServer(), null), true);
        return 1;
    }

    /**
     * Setting a node also turns permission_required on, so the new node takes effect at once.
     */
    public int setPermissionNode(CommandContext<CommandSourceStack> ctx, String key, String node) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        if (cfg == null) { ctx.getSource().sendFailure(Component.literal(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key))); return 0; }
        // A blank node is refused before anything is changed or saved.
        if (node.trim().isEmpty()) { ctx.getSource().sendFailure(Component.literal(msgs.errInfoPermNodeEmpty)); return 0; }
        cfg.setPermissionNode(node.trim()); cfg.setPermissionRequired(true);
        saveInfoFileConfig(key, cfg); refreshCommands();
        ctx.getSource().sendSuccess(() -> MessageFormatter.formatMessage(
                msgs.msgInfoPermSet.replace("%file%", key).replace("%node%", node.trim()), null, ctx.getSource().getServer(), null), true);
        return 1;
    }

    /**
     * Checks run in order: format, already on this file, owned by another file, equal to this
     * file's key. Only then is the alias saved and commands refreshed.
     */
    public int addInfoAlias(CommandContext<CommandSourceStack> ctx, String key, String aliasInput) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        if (cfg == null) { ctx.getSource().sendFailure(Component.literal(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key))); return 0; }
        // "/Faq " becomes "faq", and "faq" is also accepted without the slash.
        String alias = aliasInput.trim().startsWith("/") ? aliasInput.trim().substring(1).toLowerCase() : aliasInput.trim().toLowerCase();
        // The argument is a quoted string, so it can hold spaces; those are refused here.
        if (alias.isEmpty() || alias.contains(" ")) { ctx.getSource().sendFailure(Component.literal(msgs.errAliasInvalidFormat)); return 0; }
        String stored = "/" + alias;
        // Aliases are stored with a leading "/", so the duplicate check compares against
        // "/<alias>".
        if (cfg.getAliases().contains(stored)) { ctx.getSource().sendFailure(Component.literal(msgs.errAliasExistsLocal.replace("%alias%", alias).replace("%file%", key))); return 0; }
        // A name already mapped to another file, as its key or one of its aliases, is refused. A
        // name mapped to this file passes on to the next check.
        if (commandLookupMap.containsKey(alias) && !commandLookupMap.get(alias).equals(key)) {
            ctx.getSource().sendFailure(Component.literal(msgs.errAliasExistsGlobal.replace("%alias%", alias).replace("%target%", commandLookupMap.get(alias)))); return 0;
        }
        if (alias.equals(key)) { ctx.getSource().sendFailure(Component.literal(msgs.errAliasSameAsCommand.replace("%file%", key))); return 0; }
        // After the refresh, the new alias is registered unless another command already owns that
        // name.
        cfg.getAliases().add(stored); saveInfoFileConfig(key, cfg); refreshCommands();
        ctx.getSource().sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgAliasAdded.replace("%alias%", alias).replace("%file%", key), null, ctx.getSource().getServer(), null), true);
        return 1;
    }

    public int removeInfoAlias(CommandContext<CommandSourceStack> ctx, String key, String aliasInput) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        MessagesConfig msgs = Broadcaster.getMessagesManager().getMessagesConfig();
        if (cfg == null) { ctx.getSource().sendFailure(Component.literal(msgs.errorInfoFileNotFound.replace("%fileNameKey%", key))); return 0; }
        String alias = aliasInput.trim().startsWith("/") ? aliasInput.trim().substring(1).toLowerCase() : aliasInput.trim().toLowerCase();
        // The key is not stored as an alias, so removing it is refused with its own message.
        if (alias.equals(key)) { ctx.getSource().sendFailure(Component.literal(msgs.errAliasRemovePrimary)); return 0; }
        String stored = "/" + alias;
        // Only the "/<alias>" form is matched, and List.remove drops its first occurrence.
        if (cfg.getAliases().remove(stored)) {
            saveInfoFileConfig(key, cfg); refreshCommands();
            ctx.getSource().sendSuccess(() -> MessageFormatter.formatMessage(msgs.msgAliasRemoved.replace("%alias%", alias).replace("%file%", key), null, ctx.getSource().getServer(), null), true);
        } else {
            ctx.getSource().sendFailure(Component.literal(msgs.errAliasNotFound.replace("%alias%", alias).replace("%file%", key)));
            return 0;
        }
        return 1;
    }

    public CompletableFuture<Suggestions> suggestAliasesForFile(String key, SuggestionsBuilder builder) {
        InfoFileConfig cfg = loadedInfoFiles.get(key);
        // Suggested without the slash, matching how removeInfoAlias parses its input.
        if (cfg != null) return SharedSuggestionProvider.suggest(cfg.getAliases().stream().map(s -> s.startsWith("/") ? s.substring(1) : s), builder);
        return Suggestions.empty();
    }

    public CompletableFuture<Suggestions> suggestLoadedInfoFiles(CommandContext<CommandSourceStack> ctx, SuggestionsBuilder builder) {
        // Offers every key and alias name currently in the lookup map.
        return SharedSuggestionProvider.suggest(commandLookupMap.keySet(), builder);
    }

    /**
     * Lists primary keys only, sorted, including disabled files. A required permission is checked
     * against the node alone, with no op-level fallback.
     */
    public List<String> getPermittedInfoCommandNames(CommandSourceStack src) {
        return loadedInfoFiles.entrySet().stream()
                .filter(e -> !e.getValue().isPermissionRequired() || BroadcasterCommand.checkPermission(src, e.getValue().getPermissionNode()))
                .map(Map.Entry::getKey).sorted().collect(Collectors.toList());
    }

    /**
     * Returns a copy, so callers cannot change the loaded map through it.
     */
    public List<String> getLoadedInfoFileNames() { return new ArrayList<>(loadedInfoFiles.keySet()); }

    /**
     * Requires a dispatcher from registerInfoCommands or setLastDispatcherForRefresh. It reloads
     * messages, rereads every file from disk and registers again.
     */
    public void refreshCommands() {
        if (lastDispatcher == null) { Broadcaster.LOGGER.warn("[ChatMod] Cannot refresh: dispatcher not set."); return; }
        // Messages are reloaded only when the manager exists; info files are reloaded either way.
        if (Broadcaster.getMessagesManager() != null) Broadcaster.getMessagesManager().loadMessages();
        loadInfoFiles(); registerInfoCommands(lastDispatcher);
        Broadcaster.LOGGER.info("[ChatMod] Info commands refreshed.");
    }

    // ─── Parsing helpers ─────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private InfoFileConfig parseInfoFileConfig(Map<String, Object> raw) {
        // Missing keys fall back to working true, permission_required false and an empty node.
        InfoFileConfig cfg = new InfoFileConfig();
        cfg.working            = YamlConfigHelper.getBoolean(raw, "working", true);
        cfg.permissionRequired = YamlConfigHelper.getBoolean(raw, "permission_required", false);
        cfg.permissionNode     = YamlConfigHelper.getString(raw, "permission_node", "");
        cfg.aliases = new ArrayList<>();
        // Each alias entry goes through toString, so a number in YAML becomes its text form.
        for (Object o : YamlConfigHelper.getList(raw, "aliases")) cfg.aliases.add(o.toString());
        cfg.pages = new LinkedHashMap<>();
        Map<String, Object> pagesRaw = YamlConfigHelper.getMap(raw, "pages");
        for (Map.Entry<String, Object> e : pagesRaw.entrySet()) {
            // Only list values become pages; a scalar entry such as "page1: hello" is dropped
            // without a message.
            if (e.getValue() instanceof List) {
                List<String> lines = new ArrayList<>();
                for (Object o : (List<?>) e.getValue()) lines.add(o.toString());
                cfg.pages.put(e.getKey(), lines);
            }
        }
        return cfg;
    }

    private Map<String, Object> buildInfoFileMap(InfoFileConfig cfg) {
        // Uses the same keys parseInfoFileConfig reads, so a save followed by a load gives back
        // the same settings; the LinkedHashMap fixes the key order in the output.
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("working", cfg.working);
        root.put("aliases", cfg.getAliases());
        root.put("permission_required", cfg.permissionRequired);
        root.put("permission_node", cfg.permissionNode);
        Map<String, Object> pages = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : cfg.getPages().entrySet()) pages.put(e.getKey(), e.getValue());
        root.put("pages", pages);
        return root;
    }

    private void sendLines(List<String> lines, ServerPlayer player, CommandSourceStack src) {
        // Lines are formatted for the player, with the source supplying only the server, and each
        // resulting component is sent to that player.
        MessageFormatter.formatLines(lines, player, src.getServer(), Broadcaster.getPlayerDataManager())
                .forEach(t -> player.sendSystemMessage(t));
    }
}
