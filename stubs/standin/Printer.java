// Part of the stand-in server: prints what each player receives, and the console's feedback, one line each.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;

public final class Printer {
    private static volatile PrintStream out = System.out;

    private Printer() {}

    public static void to(PrintStream stream) { out = stream; }

    /**
     * Printing under the class lock, with a flush after each line, keeps each line whole when
     * several threads print at once.
     */
    private static void print(String line) {
        synchronized (Printer.class) {
            out.println(line);
            out.flush();
        }
    }

    /** A text with line breaks gives one printed line per line of text, each with the prefix. */
    public static void line(ServerPlayer player, String text) {
        for (String l : text.split("\n", -1)) print("[" + player.getName().getString() + "] " + l);
    }

    /** The message's text, then one indented line per part that carries a click or a hover. */
    public static void message(ServerPlayer player, Component message) {
        line(player, render(message));
        parts(message).forEach(Printer::print);
    }

    public static void console(Component message, boolean failure) {
        for (String l : render(message).split("\n", -1)) print("[console] " + (failure ? "ERROR " : "") + l);
        parts(message).forEach(Printer::print);
    }

    public static void console(String text) { print("[console] " + text); }

    /**
     * Each packet becomes one printed line instead of going over a network; a packet of any other
     * kind prints through its toString.
     */
    public static void packet(ServerPlayer player, Packet<?> packet) {
        String text;
        if (packet instanceof ClientboundSetTitleTextPacket p) text = "(title) " + render(p.text());
        else if (packet instanceof ClientboundSetSubtitleTextPacket p) text = "(subtitle) " + render(p.text());
        else if (packet instanceof ClientboundSetActionBarTextPacket p) text = "(actionbar) " + render(p.text());
        else if (packet instanceof ClientboundSetTitlesAnimationPacket p) text = "(titles) " + p.fadeIn() + " " + p.stay() + " " + p.fadeOut();
        else if (packet instanceof ClientboundSoundPacket p) text = "(sound) " + p.sound().value().location();
        else text = "(packet) " + packet;
        line(player, text);
    }

    public static void bossBar(ServerPlayer player, BossEvent bar, boolean added) {
        line(player, (added ? "(bossbar+ " + bar.getColor() + " " + bar.getOverlay() + ") " : "(bossbar-) ") + render(bar.getName()));
    }

    public static void menu(ServerPlayer player, Component title, AbstractContainerMenu menu) {
        if (!(menu instanceof ChestMenu chest)) {
            line(player, "(menu) " + render(title));
            return;
        }
        Container container = chest.getContainer();
        line(player, "(menu) " + render(title) + " [" + container.getContainerSize() + " slots]");
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) print("    slot " + i + ": " + describe(container.getItem(i)));
        }
    }

    public static String describe(ItemStack stack) {
        return stack.isEmpty() ? "empty" : stack + " \"" + stack.getHoverName().getString() + "\"";
    }

    private record Part(String text, Style style) {}

    private static void flatten(Component c, Style parent, List<Part> into) {
        Style style = c.getStyle().applyTo(parent);
        String text = c.getContents().text();
        if (!text.isEmpty()) into.add(new Part(text, style));
        for (Component sibling : c.getSiblings()) flatten(sibling, style, into);
    }

    /** The text with legacy codes (&c, &l, &#rrggbb, &r) where the colour or format changes. */
    public static String render(Component c) {
        List<Part> parts = new ArrayList<>();
        flatten(c, Style.EMPTY, parts);
        StringBuilder sb = new StringBuilder();
        String previous = "";
        for (Part part : parts) {
            String codes = codes(part.style());
            if (!codes.equals(previous)) {
                // A reset comes first when the new run has no codes, or has no colour after a
                // styled run, so earlier formats do not carry over; e.g. red text then plain text
                // gives "&cHi&rthere", and red bold then bold alone gives "&c&lHi&r&lthere".
                if (codes.isEmpty() || (part.style().getColor() == null && !previous.isEmpty())) sb.append("&r");
                sb.append(codes);
                previous = codes;
            }
            sb.append(part.text());
        }
        return sb.toString();
    }

    private static String codes(Style s) {
        StringBuilder sb = new StringBuilder();
        TextColor color = s.getColor();
        if (color != null) sb.append(color.legacy() != null ? "&" + color.legacy().getChar() : String.format("&#%06x", color.getValue()));
        if (s.isBold()) sb.append("&l");
        if (s.isItalic()) sb.append("&o");
        if (s.isUnderlined()) sb.append("&n");
        if (s.isStrikethrough()) sb.append("&m");
        if (s.isObfuscated()) sb.append("&k");
        return sb.toString();
    }

    /** Runs of parts sharing one click and hover, each as: "text" click ACTION VALUE hover TEXT. */
    private static List<String> parts(Component c) {
        List<Part> parts = new ArrayList<>();
        flatten(c, Style.EMPTY, parts);
        List<String> lines = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        Style run = null;
        for (Part part : parts) {
            // Neighbouring parts merge into one run while their click and hover are equal, so a
            // link spread over differently styled pieces prints as one line.
            if (run != null && !(Objects.equals(run.getClickEvent(), part.style().getClickEvent())
                    && Objects.equals(run.getHoverEvent(), part.style().getHoverEvent()))) {
                addPart(lines, text.toString(), run);
                text.setLength(0);
            }
            run = part.style();
            text.append(part.text());
        }
        if (run != null) addPart(lines, text.toString(), run);
        return lines;
    }

    private static void addPart(List<String> lines, String text, Style style) {
        ClickEvent click = style.getClickEvent();
        HoverEvent hover = style.getHoverEvent();
        if (click == null && hover == null) return;
        StringBuilder sb = new StringBuilder("    \"").append(text).append('"');
        if (click != null) sb.append(" click ").append(click.describe());
        if (hover instanceof HoverEvent.ShowText t) sb.append(" hover ").append(render(t.value()).replace("\n", " | "));
        if (hover instanceof HoverEvent.ShowItem i) sb.append(" hover item ").append(describe(i.item().create()));
        lines.add(sb.toString());
    }
}
