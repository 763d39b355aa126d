// The stand-in server (not Minecraft): loads the mods named by fabric.mod.json on the class path, runs a server
// without a world, and takes console lines from standard input. See README.md for the lines it understands.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import me.lucko.fabric.api.permissions.v0.Permissions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.datagen.v1.DataGeneratorEntrypoint;
import net.fabricmc.fabric.api.datagen.v1.FabricDataGenerator;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.message.v1.ServerMessageDecoratorEvent;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandIn {
    private static final Logger LOGGER = LoggerFactory.getLogger("StandIn");
    private static final String USAGE = "Lines: /<command> | join <name> [op] | leave <name> | chat <name> <text> | as <name> /<command>"
            + " | tab <name|console> /<partial> | give <name> <item> [count] [custom name] | perm <name> <node> true|false"
            + " | slot <name> <index> <item> [count] | slot <name> <index> empty | stop";

    private final Path dir;
    private MinecraftServer server;

    /** dir is the run folder: config/ and world/ live in it. */
    public StandIn(Path dir) { this.dir = dir; }

    public static void main(String[] args) throws IOException, InterruptedException {
        // The run folder is the first argument, else the standin.dir property, else "run"; with
        // the fabric-api.datagen property set, only data generation runs and no server starts.
        StandIn standIn = new StandIn(Path.of(args.length > 0 ? args[0] : System.getProperty("standin.dir", "run")));
        if (System.getProperty("fabric-api.datagen") != null) {
            standIn.dataGen();
            return;
        }
        standIn.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (standIn.server.isRunning() && (line = in.readLine()) != null) standIn.run(line);
        if (standIn.server.isRunning()) standIn.run("stop");
    }

    /** Mod start, command registration, then the server thread: SERVER_STARTING, SERVER_STARTED, ticks. */
    public void start() {
        FabricLoader.getInstance().setGameDir(dir);
        Event.resetAll();
        Permissions.reset();
        for (String[] entry : entrypoints("main")) ((ModInitializer) create(entry[1])).onInitialize();
        Commands commands = new Commands(Commands.CommandSelection.DEDICATED, new CommandBuildContext() {});
        server = new MinecraftServer(dir.resolve("world"), commands);
        server.start();
    }

    /** The data-generation run: each mod's "fabric-datagen" entrypoints get a generator writing under generated/. */
    public List<FabricDataGenerator.Pack> dataGen() {
        FabricLoader.getInstance().setGameDir(dir);
        List<FabricDataGenerator.Pack> packs = new ArrayList<>();
        for (String[] entry : entrypoints("fabric-datagen")) {
            FabricDataGenerator generator = new FabricDataGenerator(dir.resolve("generated"), entry[0]);
            ((DataGeneratorEntrypoint) create(entry[1])).onInitializeDataGenerator(generator);
            packs.addAll(generator.getPacks());
        }
        Printer.console("Data generation done: " + packs.size() + " pack(s) " + packs.stream().map(p -> p.path().toString()).toList());
        return packs;
    }

    public MinecraftServer server() { return server; }

    /** Runs one console line on the server thread and returns when it is done; "stop" returns once the server has stopped. */
    public void run(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty()) return;
        try {
            if (trimmed.equals("stop")) {
                // The halt is submitted to the server thread, and the wait for the stop then
                // happens on the calling thread.
                server.submit(server::halt).get();
                server.awaitStopped();
            } else {
                // get() blocks until the task is done on the server thread; an exception from the
                // task is printed as an ERROR line by the catch below, and the input loop goes on.
                server.submit(() -> handle(line.stripLeading())).get();
            }
        } catch (ExecutionException e) {
            Printer.console("ERROR " + e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(String line) {
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        // The split gives at most three words, so rest keeps its inner spaces; e.g. "chat Alex hi
        // there" gives rest "hi there".
        String[] w = line.split(" ", 3);
        String rest = w.length > 2 ? w[2] : "";
        switch (w[0]) {
            case "join" -> join(w.length > 1 ? w[1] : "", rest.equals("op"));
            case "leave" -> withPlayer(w, p -> {
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(p.connection, server);
                server.getPlayerList().remove(p);
                LOGGER.info("{} left the game", p.getName().getString());
            });
            case "chat" -> withPlayer(w, p -> chat(p, rest));
            case "as" -> withPlayer(w, p -> server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest));
            case "tab" -> {
                if (w.length > 1 && w[1].equals("console")) tab(server.createCommandSourceStack(), rest);
                else withPlayer(w, p -> tab(p.createCommandSourceStack(), rest));
            }
            case "give" -> withPlayer(w, p -> {
                String[] a = rest.split(" ", 3);
                ItemStack stack = stack(a[0], a.length > 1 ? a[1] : "1");
                if (a.length > 2) stack.set(DataComponents.CUSTOM_NAME, Component.literal(a[2]));
                p.setItemInHand(stack);
                Printer.console("Gave " + Printer.describe(stack) + " to " + p.getName().getString());
            });
            case "perm" -> withPlayer(w, p -> {
                String[] a = rest.split(" ");
                Permissions.set(p.getUUID(), a[0], a.length > 1 && Boolean.parseBoolean(a[1]));
                Printer.console("Set " + a[0] + " = " + (a.length > 1 && Boolean.parseBoolean(a[1])) + " for " + p.getName().getString());
            });
            case "slot" -> withPlayer(w, p -> slot(p, rest.split(" ")));
            default -> Printer.console("ERROR Unknown line. " + USAGE);
        }
    }

    private interface PlayerAction { void run(ServerPlayer player); }

    private void withPlayer(String[] words, PlayerAction action) {
        ServerPlayer player = words.length > 1 ? server.getPlayerList().getPlayerByName(words[1]) : null;
        if (player == null) Printer.console("ERROR No player named " + (words.length > 1 ? words[1] : "?") + " is online");
        else action.run(player);
    }

    private void join(String name, boolean op) {
        // A name must be one to sixteen letters, digits or underscores, and must not already be
        // online.
        if (!name.matches("[A-Za-z0-9_]{1,16}") || server.getPlayerList().getPlayerByName(name) != null) {
            Printer.console("ERROR Cannot join as '" + name + "'");
            return;
        }
        ServerPlayer player = new ServerPlayer(server, name);
        if (op) server.getPlayerList().op(player.getUUID());
        server.getPlayerList().placeNewPlayer(player);
        LOGGER.info("{} joined the game", name);
        // JOIN fires only after placeNewPlayer, so its listeners already find the player in the
        // list.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.connection, new PacketSender() {}, server);
    }

    /** The host's chat path: decorate, ask ALLOW_CHAT_MESSAGE, and where allowed deliver "<name> message" to everyone. */
    private void chat(ServerPlayer sender, String text) {
        Component decorated = ServerMessageDecoratorEvent.EVENT.invoker().decorate(sender, Component.literal(text));
        PlayerChatMessage message = new PlayerChatMessage(text, decorated);
        ChatType.Bound bound = new ChatType.Bound(sender.getDisplayName());
        if (ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(message, sender, bound)) {
            Component line = bound.decorate(message.decoratedContent());
            LOGGER.info("{}", line.getString());
            for (ServerPlayer p : server.getPlayerList().getPlayers()) Printer.message(p, line);
        }
    }

    private void tab(CommandSourceStack source, String partial) {
        String input = partial.startsWith("/") ? partial.substring(1) : partial;
        ParseResults<CommandSourceStack> parse = server.getCommands().getDispatcher().parse(input, source);
        List<String> texts = server.getCommands().getDispatcher().getCompletionSuggestions(parse).join()
                .getList().stream().map(Suggestion::getText).collect(Collectors.toList());
        Printer.console("(tab " + source.getTextName() + ") " + String.join(" ", texts));
    }

    /** Places a stack into, or takes it out of, a slot of the open chest menu, as a click would. */
    private void slot(ServerPlayer player, String[] a) {
        if (!(player.containerMenu() instanceof ChestMenu menu) || a.length < 2) {
            Printer.console("ERROR " + player.getName().getString() + " has no chest menu open, or the line is incomplete");
            return;
        }
        Container container = menu.getContainer();
        int index = Integer.parseInt(a[0]);
        // "empty" takes the slot's whole count out through removeItem.
        if (a[1].equals("empty")) container.removeItem(index, container.getItem(index).getCount());
        else container.setItem(index, stack(a[1], a.length > 2 ? a[2] : "1"));
        container.setChanged();
        Printer.console("Slot " + index + " of " + player.getName().getString() + "'s menu: " + Printer.describe(container.getItem(index)));
    }

    private static ItemStack stack(String id, String count) {
        return new ItemStack(Item.byId(Identifier.parse(id)), Integer.parseInt(count));
    }

    /** Each entry: the mod id, then the class named under this key in a fabric.mod.json on the class path. */
    private static List<String[]> entrypoints(String key) {
        List<String[]> out = new ArrayList<>();
        try {
            for (URL url : Collections.list(StandIn.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject mod = JsonParser.parseReader(r).getAsJsonObject();
                    JsonObject entries = mod.getAsJsonObject("entrypoints");
                    // A fabric.mod.json without entrypoints, or without this key, adds nothing;
                    // each entry is either the class name itself or an object whose value field
                    // holds it.
                    if (entries == null || !entries.has(key)) continue;
                    for (JsonElement e : entries.getAsJsonArray(key)) {
                        String cls = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                        out.add(new String[] {mod.get("id").getAsString(), cls});
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        return out;
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }
}
