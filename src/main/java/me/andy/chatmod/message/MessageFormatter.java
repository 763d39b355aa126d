/*
 * Turns configured or typed chat text into Minecraft text components. Each public entry point
 * first rewrites typed shortcuts into canonical bracket tokens, then passes the line through
 * PlaceholderResolver, then through parseSingleLine. That parser walks the string with one
 * alternation regex and carries a running Style that the & colour and format codes change. For
 * each token it recognises it appends a literal, icon, player or item part. Hover ({text}) and
 * click (<action:type,value>) tokens make no part of their own; instead they restyle the part
 * appended just before them. Two flags pass through every recursive call: one marks text that will
 * sit inside a hover, and one marks player chat, where permission checks gate item, icon and
 * run_command tokens.
 */
package me.andy.chatmod.message;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.MessagesConfig;
import me.andy.chatmod.config.PlaceholdersConfig;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.manager.PlaceholdersManager;
import me.andy.chatmod.manager.PredefinedItemManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only static final constants and static methods, so calls keep no state between them; the
 * only shared state is what the Broadcaster managers return.
 */
public class MessageFormatter {

    /**
     * Permission a chatting player needs before [##item] or [##item:N] turns into an icon; without
     * it the token stays as typed text.
     */
    private static final String PERM_CHATITEM_ICON      = "chatmod.chatitem.icon";
    /**
     * Checked by processIconOnlyItem for the icon-only item forms, and only when the text comes
     * from player chat.
     */
    private static final String PERM_CHATITEM_ICON_ONLY = "chatmod.chatitem.icon_only";
    /**
     * Checked by processSpriteToken before a [#spritename] token becomes an atlas icon in player
     * chat.
     */
    private static final String PERM_CHATICON            = "chatmod.chaticon";

    /**
     * Java tries the alternatives in order at each start position, so order matters wherever two
     * of them can match the same text. "[#item:3]" and "[#playerhead:Steve]" would also fit the
     * [#spritename] class, which allows ':' and letters, but the item and playerhead alternatives
     * come first and win. Plain text (group 40) stops at '&', '{', '<' and '[', so each of those
     * characters is offered to the token alternatives first. A '[' that starts no known token is
     * matched alone by group 41.
     */
    private static final Pattern TOKENIZER_PATTERN = Pattern.compile(
        "(?:&#([0-9a-fA-F]{6}))"                                              + "|" + // 1: hex
        "(?:&([0-9a-fk-orA-FK-OR]))"                                         + "|" + // 2: code
        "(&=)"                                                                 + "|" + // 3: &=
        "(\\{(.*?)\\})"                                                        + "|" + // 4-5: {hovertext}
        "(<action:(\\w+),([^>]*?)>)"                                           + "|" + // 6-8: <action:...>
        "(\\[##item(?::(\\d+))?\\])"                                           + "|" + // 9-10: [##item:N]
        "(\\[#item(?::(\\d+))?\\])"                                            + "|" + // 11-12: [#item:N]
        "(\\[item(?::(\\d+))?\\])"                                             + "|" + // 13-14: [item:N]
        "(\\[##@([a-zA-Z0-9_]{0,16})\\])"                                      + "|" + // 15-16: [##@name]
        "(\\[#@([a-zA-Z0-9_]{0,16})\\])"                                       + "|" + // 17-18: [#@name]
        "(\\[@([a-zA-Z0-9_]{0,16})\\])"                                        + "|" + // 19-20: [@name]
        "(\\[#playerhead(?::([a-zA-Z0-9_]{1,16}))?\\])"                        + "|" + // 21-22: [#playerhead] / [#playerhead:Name]
        "(\\[#([a-zA-Z0-9_/.:+-]+)\\])"                                        + "|" + //  23-24: [#spritename]
        "(\\[CHATMOD_INFO_DISPLAY:([a-zA-Z0-9_-]+):([a-zA-Z0-9_-]+)\\])"      + "|" + // 25-27
        "(\\[CHATMOD_TAG_PLAYERNAME:([\\w.-]+):((?:true|false))\\])"           + "|" + // 28-30
        "(\\[CHATMOD_TAG_EVERYONE:((?:&#[0-9a-fA-F]{6}|[&§].)*):((?:true|false))\\])" + "|" + // 31-33
        "(\\[CHATMOD_CUSTOM_ICONONLY:([a-zA-Z0-9_-]+)\\])"                    + "|" + // 34-35
        "(\\[CHATMOD_CUSTOM_ICON:([a-zA-Z0-9_-]+)\\])"                        + "|" + // 36-37
        "(\\[CHATMOD_CUSTOM:([a-zA-Z0-9_-]+)\\])"                             + "|" + // 38-39
        "([^&{<\\[]+)"                                                         + "|" + // 40: plain text
        "(\\[)"                                                                       // 41: catch-all [
    );

    /**
     * Splits a plain-text run into whitespace-free words so that each word can be tested
     * separately as a web address.
     */
    private static final Pattern WORD_PATTERN = Pattern.compile("\\S+");

    /**
     * Assumed chat width in characters, used only by formatLines to centre "&+" lines.
     */
    private static final int APPROX_CHAT_LINE_WIDTH_CHARS = 53;

    /**
     * Treats null, "" and text made only of whitespace alike, for example "   ".
     */
    private static boolean isNullOrWhitespace(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Decides whether a single word should become a clickable link. Null or blank input is never a
     * link.
     */
    private static boolean isLikelyUrlCandidate(String text) {
        if (isNullOrWhitespace(text)) return false;
        return text.matches("(?i)^(https?|ftp)://.*")
            || text.matches("(?i)^www\\..+\\..+")
            || (text.contains(".") && !text.contains(" ") &&
                text.matches("(?i)^[a-z0-9.-]+\\.(com|org|net|gov|edu|io|gl|gg|me|dev|app|xyz|co|uk|de|ca|us|info|biz|ly|tv|eu|asia|mobi|name|pro|tel|ws)(?:\\.[a-z]{2})?([/?#].*)?$"));
    }

    private static String ensureUrlScheme(String url) {
        if (url == null) return "";
        // Trims the input first, so surrounding spaces never end up inside the built address.
        String t = url.trim();
        return t.matches("(?i)^(https?|ftp)://.*") ? t : "http://" + t;
    }

    /**
     * Expands typed shortcuts in raw text before the tokenizer/PlaceholderResolver runs,
     * converting them back to their canonical tokens.
     */
    private static String expandTypedPlaceholders(String line) {
        // Null passes through unchanged; each caller has already returned earlier on a null line.
        if (line == null) return null;

        // Hardcoded shortcuts
        if (line.contains("[#%player%]"))   line = line.replace("[#%player%]", "[#playerhead]");
        // An empty name inside the canonical token later resolves to the context player through
        // resolveAtPlayerName, so "[##@%player%]" shows the sender's head.
        if (line.contains("[##@%player%]")) line = line.replace("[##@%player%]", "[##@]");
        if (line.contains("[#@%player%]"))  line = line.replace("[#@%player%]", "[#@]");
        if (line.contains("[@%player%]"))   line = line.replace("[@%player%]", "[@]");

        // Custom placeholder typed shortcuts → canonical tokens
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        // Without a placeholders manager only the four fixed shortcuts above are expanded.
        if (pm == null) return line;

        // Keyed by placeholder id; each key ends up in the canonical tokens that
        // processCustomPlaceholder looks up again later.
        Map<String, PlaceholdersConfig.CustomPlaceholderDefinition> customs =
            pm.getConfig().custom_placeholders;
        // A null or empty map leaves the line as the fixed shortcuts left it.
        if (customs == null || customs.isEmpty()) return line;

        for (Map.Entry<String, PlaceholdersConfig.CustomPlaceholderDefinition> entry : customs.entrySet()) {
            PlaceholdersConfig.CustomPlaceholderDefinition def = entry.getValue();
            // A definition with no typed form cannot be written by hand, so it is skipped; its
            // canonical token still works if it appears in the text.
            if (def.typed == null || def.typed.isEmpty()) continue;

            String key = entry.getKey();
            String baseTyped = def.typed;

            // Derive icon-only and icon typed forms
            String iconOnlyTyped = deriveIconOnlyTyped(baseTyped);
            // Both derived forms are "" unless the typed form is bracketed, in which case the
            // icon-only and icon shortcuts are skipped. For example ":ofo:" only expands as the
            // base text.
            String iconTyped     = deriveIconTyped(baseTyped);

            // Icon-only first (most specific)
            if (!iconOnlyTyped.isEmpty() && line.contains(iconOnlyTyped)
                    && !line.contains("[CHATMOD_CUSTOM_ICONONLY:" + key + "]")) {
                // Every occurrence is replaced. The guard above skips the replacement when the
                // canonical token is already present in the line, so in that case the typed form
                // is left as written.
                line = line.replace(iconOnlyTyped, "[CHATMOD_CUSTOM_ICONONLY:" + key + "]");
            }

            // Icon
            if (!iconTyped.isEmpty() && line.contains(iconTyped)
                    && !line.contains("[CHATMOD_CUSTOM_ICON:" + key + "]")) {
                // Same rule as the icon-only case: for "[ofo]" with key "k", "[#ofo]" becomes
                // "[CHATMOD_CUSTOM_ICON:k]".
                line = line.replace(iconTyped, "[CHATMOD_CUSTOM_ICON:" + key + "]");
            }

            // Base typed
            if (line.contains(baseTyped) && !line.contains("[CHATMOD_CUSTOM:" + key + "]")) {
                // Runs last for each key, after the two prefixed forms have already been
                // rewritten, so "[ofo]" becomes "[CHATMOD_CUSTOM:k]".
                line = line.replace(baseTyped, "[CHATMOD_CUSTOM:" + key + "]");
            }
        }

        // Returns the rewritten line; PlaceholderResolver then sees canonical tokens instead of
        // typed shortcuts.
        return line;
    }

    /**
     * Derives an icon-only typed shortcut from a base typed pattern.
     * Convention: "[ofo]" → "[##ofo]"
     */
    private static String deriveIconOnlyTyped(String baseTyped) {
        // Anything shorter than three characters, such as "[]", has no inner text to prefix, so no
        // icon-only form exists.
        if (baseTyped == null || baseTyped.length() < 3) return "";
        if (baseTyped.startsWith("[") && baseTyped.endsWith("]")) {
            // Keeps the inner text and puts "##" after the opening bracket. For example "[ofo]"
            // gives the inner text "ofo" and the result "[##ofo]".
            return "[##" + baseTyped.substring(1, baseTyped.length() - 1) + "]";
        }
        // A typed form without surrounding brackets gets no icon-only variant.
        return "";
    }

    /**
     * Derives an icon+text typed shortcut from a base typed pattern.
     * Convention: "[ofo]" → "[#ofo]"
     */
    private static String deriveIconTyped(String baseTyped) {
        // Same length rule as deriveIconOnlyTyped; the two forms differ only in the number of '#'
        // characters.
        if (baseTyped == null || baseTyped.length() < 3) return "";
        if (baseTyped.startsWith("[") && baseTyped.endsWith("]")) {
            // For example "[shop]" becomes "[#shop]".
            return "[#" + baseTyped.substring(1, baseTyped.length() - 1) + "]";
        }
        // An unbracketed typed form gets no icon variant.
        return "";
    }

    // =========================================================================
    // Public API
    // =========================================================================

    public static Component formatMessage(String rawMessage, @Nullable ServerPlayer player,
            @Nullable MinecraftServer server, PlayerDataManager playerDataManager) {
        // Null input gives an empty component rather than an error.
        if (rawMessage == null) return Component.empty();
        // Without a server there is no registry, and the item and sprite helpers then fall back to
        // showing their tokens as text.
        HolderLookup.Provider registryLookup = (server != null) ? server.registryAccess() : null;
        // Shortcuts are expanded before placeholder resolution, so the resolver only ever sees
        // canonical tokens.
        rawMessage = expandTypedPlaceholders(rawMessage);
        String lineToParse = PlaceholderResolver.resolve(rawMessage, player, server, playerDataManager);
        // The only entry point that passes true for player chat, which turns on the permission
        // checks and keeps run_command actions as text.
        return parseSingleLine(lineToParse, player, server, playerDataManager, registryLookup, false, true);
    }

    /**
     * Same pipeline as formatMessage, but the text is not treated as player chat, so no permission
     * checks apply.
     */
    public static Component formatForChatFormat(String rawMessage, @Nullable ServerPlayer player,
            @Nullable MinecraftServer server, PlayerDataManager playerDataManager) {
        // Null input gives an empty component.
        if (rawMessage == null) return Component.empty();
        HolderLookup.Provider registryLookup = (server != null) ? server.registryAccess() : null;
        rawMessage = expandTypedPlaceholders(rawMessage);
        String lineToParse = PlaceholderResolver.resolve(rawMessage, player, server, playerDataManager);
        // Parsed as normal top-level text: hover and click tokens work and web addresses become
        // links.
        return parseSingleLine(lineToParse, player, server, playerDataManager, registryLookup, false, false);
    }

    /**
     * Builds text meant to be placed inside a hover. The hover-content flag keeps {…}, <action…>,
     * item and custom tokens literal, and it keeps web addresses from being linked.
     */
    public static Component formatMessageAsHover(String rawMessage, @Nullable ServerPlayer player,
            @Nullable MinecraftServer server, PlayerDataManager playerDataManager) {
        if (rawMessage == null) return Component.empty();
        HolderLookup.Provider registryLookup = (server != null) ? server.registryAccess() : null;
        rawMessage = expandTypedPlaceholders(rawMessage);
        String lineToParse = PlaceholderResolver.resolve(rawMessage, player, server, playerDataManager);
        return parseSingleLine(lineToParse, player, server, playerDataManager, registryLookup, true, false);
    }

    /**
     * Formats each line separately and returns one component per input line, in the same order.
     */
    public static List<Component> formatLines(List<String> rawLines, @Nullable ServerPlayer player,
            @Nullable MinecraftServer server, PlayerDataManager playerDataManager) {
        List<Component> formattedTexts = new ArrayList<>();
        // A null list gives an empty list; a null entry inside the list gives an empty line, so
        // line positions are kept.
        if (rawLines == null) return formattedTexts;
        HolderLookup.Provider registryLookup = (server != null) ? server.registryAccess() : null;

        // The registry lookup is fetched once outside the loop and shared by every line.
        for (String rawLine : rawLines) {
            if (rawLine == null) {
                formattedTexts.add(Component.literal(""));
                continue;
            }
            // Each line is expanded and resolved on its own, so a token cannot span two lines.
            String expanded = expandTypedPlaceholders(rawLine);
            String lineToParse = PlaceholderResolver.resolve(expanded, player, server, playerDataManager);
            // A line starting with "&+" is centred. The check runs after placeholder resolution,
            // so a placeholder that expands to "&+" also centres the line.
            if (lineToParse.startsWith("&+")) {
                // Drops the two-character "&+" marker before the line is parsed.
                String contentLine = lineToParse.substring(2);
                MutableComponent textComponent = parseSingleLine(contentLine, player, server, playerDataManager, registryLookup, false, false);
                // Estimates the visible width from the raw text with formatting stripped. Icons
                // count as one character each.
                int approxWidth = stripFormattingForLength(contentLine).length();
                // Integer division splits the spare width evenly. For "&aHello" the stripped text
                // is "Hello", 5 characters, so (53 - 5) / 2 = 24 spaces. A 60-character line gives
                // (53 - 60) / 2 = -3, which Math.max clamps to 0.
                int paddingNeeded = Math.max(0, (APPROX_CHAT_LINE_WIDTH_CHARS - approxWidth) / 2);
                // The padding is an unstyled part placed in front, so the line's own colours do
                // not apply to the spaces.
                formattedTexts.add(Component.literal(" ".repeat(paddingNeeded)).append(textComponent));
            } else {
                // Lines without the "&+" marker are parsed as they are, without centring.
                formattedTexts.add(parseSingleLine(lineToParse, player, server, playerDataManager, registryLookup, false, false));
            }
        }
        return formattedTexts;
    }

    // =========================================================================
    // Core parser
    // =========================================================================

    private static MutableComponent parseSingleLine(String rawLine, @Nullable ServerPlayer player,
            @Nullable MinecraftServer server, PlayerDataManager playerDataManager,
            @Nullable HolderLookup.Provider registryLookup, boolean isParsingForHoverTextContentItself, boolean isPlayerChat) {

        // Every token becomes a sibling of this empty root, so later hover and click tokens can
        // reach "the last part appended".
        MutableComponent baseComponent = Component.literal("");
        // Null or empty text yields the empty root.
        if (rawLine == null || rawLine.isEmpty()) return baseComponent;

        Matcher matcher = TOKENIZER_PATTERN.matcher(rawLine);
        // Running style: colour and format codes change it, and every later text part copies it
        // until "&r" resets it.
        Style currentStyle = Style.EMPTY;
        // End of the previous match. Text between matches that no alternative accepts, such as the
        // '&' in "5 & 6", is emitted as a literal at the next match.
        int lastEnd = 0;

        // Exactly one alternative matches per find, so exactly one of the groups read below is
        // non-null on each pass.
        while (matcher.find()) {
            // Catches characters that no alternative matches (a lone '&', '{' or '<') and emits
            // them unchanged in the current style.
            if (matcher.start() > lastEnd)
                baseComponent.append(Component.literal(rawLine.substring(lastEnd, matcher.start())).setStyle(currentStyle));

            // Hex / color codes
            String hexColor = matcher.group(1);
            // One character from 0-9, a-f or k-r, case-insensitive; hex colours use group 1
            // instead.
            String formatCode = matcher.group(2);

            // Control tokens
            String andEqualToken = matcher.group(3);

            // Hover text
            String hoverTokenGroup = matcher.group(4);
            // Hover text is lazy and ends at the first '}', so in "{a{b}c}" the hover text is
            // "a{b" and "c}" stays plain text.
            String hoverTextContent = matcher.group(5);

            // Action
            String actionTokenGroup = matcher.group(6);
            // The action type is word characters only; the value runs up to the first '>'.
            String actionType = matcher.group(7);
            String actionValue = matcher.group(8);

            // Item icon-only [##item:N]
            String iconOnlyItemToken = matcher.group(9);
            String iconOnlyItemSlot  = matcher.group(10);

            // Item name+icon [#item:N]
            String iconItemToken = matcher.group(11);
            String iconItemSlot  = matcher.group(12);

            // Item text-only [item:N]
            String textItemToken = matcher.group(13);
            String textItemSlot  = matcher.group(14);

            // @Name icon-only [##@Name]
            String atNameIconOnlyToken = matcher.group(15);
            String atNameIconOnlyName  = matcher.group(16);

            // @Name icon+name [#@Name]
            String atNameIconToken = matcher.group(17);
            String atNameIconName = matcher.group(18);

            // @Name name-only [@Name]
            String atNameTextToken = matcher.group(19);
            String atNameTextName = matcher.group(20);

            // Player head [#playerhead] or [#playerhead:Name]
            String playerHeadToken = matcher.group(21);
            String playerHeadName  = matcher.group(22);

            // Sprite [#spritename]
            String spriteToken = matcher.group(23);
            String spriteName  = matcher.group(24);

            // Display
            String displayToken = matcher.group(25);
            String displayArg1  = matcher.group(26);
            String displayArg2  = matcher.group(27);

            // Placeholder tags
            String tagPlayerToken = matcher.group(28);
            String tagPlayerName  = matcher.group(29);
            String tagPlayerPerm  = matcher.group(30);
            String tagEveryoneToken = matcher.group(31);
            String tagEveryoneColor = matcher.group(32);
            String tagEveryonePerm  = matcher.group(33);

            // Custom placeholders
            String customIconOnlyToken = matcher.group(34);
            String customIconOnlyKey   = matcher.group(35);
            String customIconToken     = matcher.group(36);
            String customIconKey       = matcher.group(37);
            String customToken         = matcher.group(38);
            String customKey           = matcher.group(39);

            // Plain text + catch-all
            String plainText    = matcher.group(40);
            String openBracket  = matcher.group(41);

            // Checked in the same order as the groups, so exactly one branch runs for each match.
            if (hexColor != null) {
                // parseColor returns a result holding either a colour or an error, and getOrThrow
                // throws on the error. A bad value is logged and the style is left unchanged.
                try { currentStyle = currentStyle.withColor(TextColor.parseColor("#" + hexColor).getOrThrow()); }
                catch (Exception e) { Broadcaster.LOGGER.warn("[ChatMod] Invalid hex: {}", hexColor); }
            } else if (formatCode != null) {
                // Lower-casing lets "&A" and "&a" act the same.
                char c = formatCode.toLowerCase().charAt(0);
                // "&r" drops every colour and decoration, returning to the empty style.
                if (c == 'r') currentStyle = Style.EMPTY;
                else currentStyle = applyMinecraftFormatting(currentStyle, ChatFormatting.getByCode(c));
            } else if (andEqualToken != null) {
                // The newline part is unstyled, but currentStyle is kept, so colours set before
                // "&=" still apply after it.
                baseComponent.append(Component.literal("\n").setStyle(Style.EMPTY));

            } else if (hoverTokenGroup != null) {
                // Nested hovers are not built: inside hover text the braces stay as written.
                if (isParsingForHoverTextContentItself) {
                    // Inside hover text the braces and their content are shown literally in the
                    // current style.
                    baseComponent.append(Component.literal(hoverTokenGroup).setStyle(currentStyle));
                } else {
                    // The hover content is parsed recursively with the hover flag set, so its
                    // colour codes work but its interactive tokens stay literal.
                    Component parsedHover = parseSingleLine(hoverTextContent, player, server, playerDataManager, registryLookup, true, isPlayerChat);
                    // The hover attaches to the most recently appended part. With nothing before
                    // it, "{text}" is shown as written.
                    if (!baseComponent.getSiblings().isEmpty()) {
                        // Siblings appended by this method are all built as MutableComponent,
                        // which makes this cast hold.
                        MutableComponent last = (MutableComponent) baseComponent.getSiblings().get(baseComponent.getSiblings().size() - 1);
                        last.setStyle(last.getStyle().withHoverEvent(new HoverEvent.ShowText(parsedHover)));
                    } else baseComponent.append(Component.literal(hoverTokenGroup).setStyle(currentStyle));
                }
            } else if (actionTokenGroup != null) {
                // <action:type,value> — attaches a click event to the previous component
                // (player chat cannot attach run_command actions; they stay as plain text)
                if (isParsingForHoverTextContentItself
                        || (isPlayerChat && "run_command".equalsIgnoreCase(actionType))) {
                    // The whole "<action:…>" token is shown as typed text.
                    baseComponent.append(Component.literal(actionTokenGroup).setStyle(currentStyle));
                } else {
                    // The action value gets its own pass through PlaceholderResolver, so
                    // placeholders inside it resolve here.
                    String resolved = PlaceholderResolver.resolve(actionValue, player, server, playerDataManager);
                    // Null for an unknown type, an address that will not parse, or a change_page
                    // value that is not a number.
                    ClickEvent ce = createClickEvent(actionType, resolved);
                    // As with hover tokens, the click event goes onto the previous part; if there
                    // is none, or the event is null, the token text stays visible.
                    if (ce != null && !baseComponent.getSiblings().isEmpty()) {
                        MutableComponent last = (MutableComponent) baseComponent.getSiblings().get(baseComponent.getSiblings().size() - 1);
                        last.setStyle(last.getStyle().withClickEvent(ce));
                    } else baseComponent.append(Component.literal(actionTokenGroup).setStyle(currentStyle));
                }
            } else // [##item] / [##item:N] — icon-only item
            if (iconOnlyItemToken != null) {
                // Item tokens stay literal inside hover text.
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(iconOnlyItemToken).setStyle(currentStyle));
                } else {
                    // Returns either the icon component or the literal token when a permission,
                    // registry or item is missing.
                    baseComponent.append(processIconOnlyItem(iconOnlyItemToken, iconOnlyItemSlot,
                        player, registryLookup, server, playerDataManager, currentStyle, isPlayerChat));
                }
            } else // [#item] / [#item:N] — icon + item name
            if (iconItemToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(iconItemToken).setStyle(currentStyle));
                } else {
                    baseComponent.append(processIconItem(iconItemToken, iconItemSlot,
                        player, registryLookup, server, playerDataManager, currentStyle, isPlayerChat));
                }
            } else // [item] / [item:N] — text-only item name
            if (textItemToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(textItemToken).setStyle(currentStyle));
                } else {
                    baseComponent.append(processTextItem(textItemToken, textItemSlot,
                        player, registryLookup, server, playerDataManager, currentStyle, isPlayerChat));
                }
            } else // [##@Name] — icon-only player reference
            if (atNameIconOnlyToken != null) {
                // An empty name such as "[##@]" resolves to the context player, or to "unknown"
                // when there is none.
                String pName = resolveAtPlayerName(atNameIconOnlyName, player);
                // Inside hover text the head is drawn without the name hover and click that
                // buildAtPlayerIconOnly adds.
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(AtlasSpriteHelper.buildPlayerHeadComponent(pName, true, registryLookup).setStyle(currentStyle));
                } else {
                    baseComponent.append(buildAtPlayerIconOnly(pName, player, server, playerDataManager, registryLookup, currentStyle));
                }
            } else // [#@Name] — icon + player name
            if (atNameIconToken != null) {
                // Same name rule as the icon-only form.
                String pName = resolveAtPlayerName(atNameIconName, player);
                if (isParsingForHoverTextContentItself) {
                    // Inside hover text the head and the name are built separately, without hover
                    // or click.
                    MutableComponent icon = AtlasSpriteHelper.buildPlayerHeadComponent(pName, true, registryLookup);
                    PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
                    String fmt = pm != null && pm.getConfig().player_icon_name_format != null
                        ? pm.getConfig().player_icon_name_format : "%icon% &a%player%";
                    // Removes %icon% from the format and puts the head in front of the parsed
                    // rest, so with the default "%icon% &a%player%" the result is the head
                    // followed by " " and the name in green.
                    MutableComponent namePart = parseSingleLine(fmt.replace("%icon%","").replace("%player%",pName), player, server, playerDataManager, registryLookup, true, isPlayerChat);
                    baseComponent.append(icon.setStyle(currentStyle)).append(namePart);
                } else {
                    baseComponent.append(buildAtPlayerIconAndName(pName, player, server, playerDataManager, registryLookup, currentStyle));
                }
            } else // [@Name] — text-only player reference
            if (atNameTextToken != null) {
                // An empty "[@]" means the context player.
                String pName = resolveAtPlayerName(atNameTextName, player);
                if (isParsingForHoverTextContentItself) {
                    PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
                    String fmt = pm != null && pm.getConfig().player_name_format != null
                        ? pm.getConfig().player_name_format : "&a%player%";
                    // Inside hover text the format is parsed with the hover flag, so the name
                    // carries colour but no hover or click.
                    baseComponent.append(parseSingleLine(fmt.replace("%player%", pName), player, server, playerDataManager, registryLookup, true, isPlayerChat));
                } else {
                    baseComponent.append(buildAtPlayerNameOnly(pName, player, server, playerDataManager, registryLookup, currentStyle));
                }
            } else // [#playerhead] or [#playerhead:PlayerName]
            if (playerHeadToken != null) {
                // Use the given name if supplied, otherwise the context player's name
                // (null when there is no context player).
                String headName = (playerHeadName != null && !playerHeadName.isBlank())
                    ? playerHeadName
                    : (player != null) ? player.getName().getString() : null;
                // Built the same way whether or not the text is hover content, because a head adds
                // no hover or click of its own.
                baseComponent.append(AtlasSpriteHelper.buildPlayerHeadComponent(headName, true, registryLookup).setStyle(currentStyle));
            } else // [#spritename]
            if (spriteToken != null) {
                // The sprite name is the part after "[#" with the brackets removed, for example
                // "minecraft:item/apple" from "[#minecraft:item/apple]".
                baseComponent.append(processSpriteToken(spriteName, player, registryLookup, currentStyle, isPlayerChat));
            } else // [CHATMOD_INFO_DISPLAY:arg1:arg2] — runs /modinternal display on click
            if (displayToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(displayToken).setStyle(currentStyle));
                } else {
                    // The click runs this command with the two token arguments, for example
                    // "/modinternal display a b" for "[CHATMOD_INFO_DISPLAY:a:b]".
                    String command = "/modinternal display " + displayArg1 + " " + displayArg2;
                    // The token text itself stays visible; only its click event is added.
                    baseComponent.append(Component.literal(displayToken).setStyle(currentStyle.withClickEvent(new ClickEvent.RunCommand(command))));
                }
            } else // [CHATMOD_TAG_PLAYERNAME:name:perm]
            if (tagPlayerToken != null) {
                // The permission arrives as the literal "true" or "false" inside the token;
                // parseBoolean maps anything other than "true" (ignoring case) to false.
                boolean hasPerm = Boolean.parseBoolean(tagPlayerPerm);
                if (hasPerm) {
                    if (isParsingForHoverTextContentItself) {
                        String fmt = getPlaceholderTagFormat(true);
                        baseComponent.append(parseSingleLine(fmt.replace("%player%", tagPlayerName), player, server, playerDataManager, registryLookup, true, isPlayerChat));
                    } else {
                        baseComponent.append(buildAtPlayerTag(tagPlayerName, player, server, playerDataManager, registryLookup, currentStyle));
                    }
                } else {
                    // Without the permission the tag shows only the bare name, in the current
                    // style.
                    baseComponent.append(Component.literal(tagPlayerName).setStyle(currentStyle));
                }
            } else // [CHATMOD_TAG_EVERYONE:color:perm]
            if (tagEveryoneToken != null) {
                // Same "true"/"false" reading as the player tag.
                boolean hasPerm = Boolean.parseBoolean(tagEveryonePerm);
                if (hasPerm) {
                    // The everyone format is parsed with the caller's hover flag, so inside hover
                    // text it is coloured but not interactive.
                    String fmt = getPlaceholderTagFormat(false);
                    baseComponent.append(parseSingleLine(fmt, player, server, playerDataManager, registryLookup, isParsingForHoverTextContentItself, isPlayerChat));
                } else {
                    // Without the permission the result is the word "everyone" in the current
                    // style.
                    baseComponent.append(processEveryoneTag(tagEveryoneColor, tagEveryonePerm, currentStyle));
                }
            } else // [CHATMOD_CUSTOM_ICONONLY:key]
            if (customIconOnlyToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(customIconOnlyToken).setStyle(currentStyle));
                } else {
                    // The three custom forms differ only in the mode passed in;
                    // processCustomPlaceholder uses its own empty style, not currentStyle.
                    baseComponent.append(processCustomPlaceholder(customIconOnlyKey, player, server, playerDataManager, registryLookup, CustomMode.ICON_ONLY));
                }
            } else // [CHATMOD_CUSTOM_ICON:key]
            if (customIconToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(customIconToken).setStyle(currentStyle));
                } else {
                    baseComponent.append(processCustomPlaceholder(customIconKey, player, server, playerDataManager, registryLookup, CustomMode.ICON));
                }
            } else // [CHATMOD_CUSTOM:key]
            if (customToken != null) {
                if (isParsingForHoverTextContentItself) {
                    baseComponent.append(Component.literal(customToken).setStyle(currentStyle));
                } else {
                    baseComponent.append(processCustomPlaceholder(customKey, player, server, playerDataManager, registryLookup, CustomMode.TEXT_ONLY));
                }
            } else if (plainText != null) {
                // A web address among the words is a part of its own with an open-link click.
                int from = 0;
                // Scanning by words keeps the whitespace between words inside the surrounding
                // literal parts.
                Matcher word = WORD_PATTERN.matcher(plainText);
                // In hover content the loop never runs, so the whole run is emitted unlinked
                // below.
                while (!isParsingForHoverTextContentItself && word.find()) {
                    // Words that do not look like web addresses stay inside the pending text
                    // between from and the next link.
                    if (!isLikelyUrlCandidate(word.group())) continue;
                    try {
                        // The URI is built before anything is appended, so a URISyntaxException
                        // skips this word without emitting a partial part.
                        ClickEvent openUrl = new ClickEvent.OpenUrl(new URI(ensureUrlScheme(word.group())));
                        if (word.start() > from) baseComponent.append(Component.literal(plainText.substring(from, word.start())).setStyle(currentStyle));
                        baseComponent.append(Component.literal(word.group()).setStyle(currentStyle.withClickEvent(openUrl)));
                        // Moves the start of the pending text past the link. In the same example
                        // from becomes 19, so " now" is emitted after the loop.
                        from = word.end();
                    } catch (URISyntaxException ignored) {}
                }
                // Emits whatever follows the last link, or the whole run when no word was linked.
                if (from < plainText.length()) baseComponent.append(Component.literal(plainText.substring(from)).setStyle(currentStyle));
            } else if (openBracket != null) {
                // A stray '[' is emitted alone and the scan resumes right after it, so "[hi]"
                // becomes "[" followed by "hi]".
                baseComponent.append(Component.literal("[").setStyle(currentStyle));
            }

            // Advancing lastEnd here lets the gap check at the top of the loop catch any unmatched
            // characters before the next token.
            lastEnd = matcher.end();
        }

        // Only unmatched trailing characters remain here, such as the final '&' in "cost 5&".
        if (lastEnd < rawLine.length()) {
            String remaining = rawLine.substring(lastEnd);
            MutableComponent segment = Component.literal(remaining).setStyle(currentStyle);
            // This trailing piece can also become a link, under the same hover-flag rule as the
            // word loop.
            if (isLikelyUrlCandidate(remaining.trim()) && !isParsingForHoverTextContentItself && segment.getStyle().getClickEvent() == null) {
                try { segment.setStyle(segment.getStyle().withClickEvent(
                    new ClickEvent.OpenUrl(new URI(ensureUrlScheme(remaining.trim()))))); }
                catch (URISyntaxException ignored) {}
            }
            // The tail is appended whether or not it became a link.
            baseComponent.append(segment);
        }

        // The root is an empty literal whose siblings carry all the styling.
        return baseComponent;
    }

    // =========================================================================
    // Icon / item helpers
    // =========================================================================

    private enum CustomMode { TEXT_ONLY, ICON, ICON_ONLY }

    /** [##item] / [##item:N] — renders icon per item_icon_only_format, no item name */
    private static MutableComponent processIconOnlyItem(String token, @Nullable String slotStr,
            @Nullable ServerPlayer player, @Nullable HolderLookup.Provider reg,
            @Nullable MinecraftServer server, PlayerDataManager pdm, Style style, boolean isPlayerChat) {

        // Without a registry no icon can be built, so the token is shown as typed.
        if (reg == null) return Component.literal(token).setStyle(style);

        // A slot number selects a predefined item; without one the player's main-hand item is
        // used.
        if (slotStr != null) {
            // With a slot, the permission is checked only when there is a context player; system
            // text without a player passes.
            if (isPlayerChat && player != null &&
                !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), PERM_CHATITEM_ICON_ONLY))
                return Component.literal(token).setStyle(style);
            // Slot items come from the predefined item manager, not from the player's inventory.
            var stack = resolveItemStack(slotStr, null, reg);
            // An unknown slot, slot 0 or a missing manager gives an empty stack, so the token
            // stays visible.
            if (stack.isEmpty()) return Component.literal(token).setStyle(style);
            return buildIconOnlyResult(stack, reg, player, server, pdm);
        } else {
            // The held-item form needs a player to read from.
            if (player == null) return Component.literal(token).setStyle(style);
            if (isPlayerChat && !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), PERM_CHATITEM_ICON_ONLY))
                return Component.literal(token).setStyle(style);
            var stack = player.getMainHandItem();
            // An empty hand shows the token in chat, but nothing in configured text.
            if (stack.isEmpty()) return isPlayerChat ? Component.literal(token).setStyle(style) : Component.literal("");
            return buildIconOnlyResult(stack, reg, player, server, pdm);
        }
    }

    /**
     * Shares its format handling with custom icon-only placeholders through applyIconOnlyFmt.
     */
    private static MutableComponent buildIconOnlyResult(ItemStack stack, HolderLookup.Provider reg,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, PlayerDataManager pdm) {
        // Reads the item hover that the stack's display name carries, so the icon can show the
        // same item tooltip.
        HoverEvent hover = stack.getDisplayName().getStyle().getHoverEvent();
        MutableComponent icon = AtlasSpriteHelper.buildSpriteFromItemStack(stack, reg);
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        String fmt = pm != null && pm.getConfig().item_icon_only_format != null
            ? pm.getConfig().item_icon_only_format : "%icon%";
        MutableComponent result = applyIconOnlyFmt(fmt, icon, player, server, pdm, reg);
        // Parts that already carry a hover from the format text keep it; only unset parts get the
        // item tooltip.
        if (hover != null) propagateHover(result, hover);
        return result;
    }

    /** [#item] / [#item:N] — renders icon + item name per item_icon_format */
    private static MutableComponent processIconItem(String token, @Nullable String slotStr,
            @Nullable ServerPlayer player, @Nullable HolderLookup.Provider reg,
            @Nullable MinecraftServer server, PlayerDataManager pdm, Style style, boolean isPlayerChat) {

        // Same gating order as processIconOnlyItem, with the icon-and-name permission instead.
        if (reg == null) return Component.literal(token).setStyle(style);

        // A slot number selects a predefined item; true is passed as isPredefined for slot items
        // and false for the held item.
        if (slotStr != null) {
            if (isPlayerChat && player != null &&
                !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), PERM_CHATITEM_ICON))
                return Component.literal(token).setStyle(style);
            var stack = resolveItemStack(slotStr, null, reg);
            if (stack.isEmpty()) return Component.literal(token).setStyle(style);
            return buildIconItemResult(stack, true, reg, player, server, pdm);
        } else {
            if (player == null) return Component.literal(token).setStyle(style);
            if (isPlayerChat && !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), PERM_CHATITEM_ICON))
                return Component.literal(token).setStyle(style);
            var stack = player.getMainHandItem();
            if (stack.isEmpty()) return isPlayerChat ? Component.literal(token).setStyle(style) : Component.literal("");
            return buildIconItemResult(stack, false, reg, player, server, pdm);
        }
    }

    /**
     * Combines the item icon and the item name according to item_icon_format.
     */
    private static MutableComponent buildIconItemResult(ItemStack stack, boolean isPredefined,
            HolderLookup.Provider reg, @Nullable ServerPlayer player, @Nullable MinecraftServer server, PlayerDataManager pdm) {
        HoverEvent hover = stack.getDisplayName().getStyle().getHoverEvent();
        MutableComponent icon = AtlasSpriteHelper.buildSpriteFromItemStack(stack, reg);
        // The name keeps its own rarity colour and item hover, independent of the colour codes in
        // the format.
        MutableComponent name = buildItemName(stack, isPredefined);
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        // The default format gives the icon, a space, then the name inside dark-grey brackets.
        String fmt = pm != null && pm.getConfig().item_icon_format != null
            ? pm.getConfig().item_icon_format : "%icon% &8[%item%&8]";
        MutableComponent result = applyIconNameFmt(fmt, icon, name, player, server, pdm, reg);
        if (hover != null) propagateHover(result, hover);
        return result;
    }

    /** [item] / [item:N] — renders item name only, no icon */
    private static MutableComponent processTextItem(String token, @Nullable String slotStr,
            @Nullable ServerPlayer player, @Nullable HolderLookup.Provider reg,
            @Nullable MinecraftServer server, PlayerDataManager pdm, Style style, boolean isPlayerChat) {

        // Same structure as the other item tokens, but only the name is rendered.
        if (reg == null) return Component.literal(token).setStyle(style);

        if (slotStr != null) {
            // The numbered form uses the "chatmod.chatitem.number" permission; the held form below
            // uses "chatmod.chatitem".
            if (isPlayerChat && player != null &&
                !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), "chatmod.chatitem.number"))
                return Component.literal(token).setStyle(style);
            var stack = resolveItemStack(slotStr, null, reg);
            if (stack.isEmpty()) return Component.literal(token).setStyle(style);
            return buildTextItemResult(stack, true, player, reg, server, pdm);
        } else {
            if (player == null) return Component.literal(token).setStyle(style);
            // Player chat needs the base chat-item permission to show the held item's name.
            if (isPlayerChat && !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), "chatmod.chatitem"))
                return Component.literal(token).setStyle(style);
            var stack = player.getMainHandItem();
            // An empty hand follows the same rule as the icon forms: the token in chat, nothing
            // elsewhere.
            if (stack.isEmpty()) return isPlayerChat ? Component.literal(token).setStyle(style) : Component.literal("");
            return buildTextItemResult(stack, false, player, reg, server, pdm);
        }
    }

    /**
     * Wraps the item name with text from a format that holds %item%.
     */
    private static MutableComponent buildTextItemResult(ItemStack stack, boolean isPredefined,
            @Nullable ServerPlayer player, HolderLookup.Provider reg, @Nullable MinecraftServer server, PlayerDataManager pdm) {
        MutableComponent name = buildItemName(stack, isPredefined);
        // Use item_held_format / item_predefined_format based on context
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        // With a manager, the predefined or held format is chosen; either may be null. Without a
        // manager the fallback puts the name inside dark-grey brackets.
        String fmt = pm != null ? (isPredefined ? pm.getConfig().item_predefined_format : pm.getConfig().item_held_format)
            : "&8[%item%&8]";
        // A null format, or one without %item%, falls through to the bare name.
        if (fmt != null && fmt.contains("%item%")) {
            // The limit -1 keeps trailing empty strings, so "&8[%item%&8]" splits into "&8[" and
            // "&8]", and "x%item%" into "x" and "".
            String[] parts = fmt.split("%item%", -1);
            MutableComponent result = Component.empty();
            // Each side is parsed on its own, so a colour code before %item% does not colour the
            // name or the text after it.
            if (parts.length > 0) result.append(parseSingleLine(parts[0], player, server, pdm, reg, false, false));
            result.append(name);
            // Only the text before and after the first %item% is rendered here.
            if (parts.length > 1) result.append(parseSingleLine(parts[1], player, server, pdm, reg, false, false));
            return result;
        }
        // Used when no format applies.
        return name; // no format — return bare name
    }

    /** [#spritename] */
    private static MutableComponent processSpriteToken(String spriteName, @Nullable ServerPlayer player,
            @Nullable HolderLookup.Provider reg, Style style, boolean isPlayerChat) {
        // Player chat needs the icon permission; the token is rebuilt from its name and kept as
        // text.
        if (isPlayerChat && player != null &&
            !BroadcasterCommand.checkPermission(player.createCommandSourceStack(), PERM_CHATICON))
            return Component.literal("[#" + spriteName + "]").setStyle(style);
        // Without a registry the token is shown as typed, even when the permission check passed.
        if (reg == null) return Component.literal("[#" + spriteName + "]").setStyle(style);
        // The current colour and decorations are applied to the whole sprite component.
        return AtlasSpriteHelper.buildSpriteComponent(spriteName, reg).setStyle(style);
    }

    /** [CHATMOD_CUSTOM...:key] */
    private static MutableComponent processCustomPlaceholder(String key,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, CustomMode mode) {

        // Without a manager, custom placeholders render as nothing.
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        if (pm == null) return Component.literal("");

        // Looks the key up in the same map that expandTypedPlaceholders read; an unknown key
        // renders as empty text.
        PlaceholdersConfig.CustomPlaceholderDefinition def = pm.getConfig().custom_placeholders.get(key);
        if (def == null) return Component.literal("");

        // Resolve the definition's chatmod text and run it through the regular parser
        // so all existing syntax works inside it
        String resolved = PlaceholderResolver.resolve(def.chatmod, player, server, pdm);
        // The definition text is parsed outside player chat, so the permission checks do not apply
        // to its tokens.
        MutableComponent textComponent = parseSingleLine(resolved, player, server, pdm, reg, false, false);

        // An icon needs both a non-blank icon name and a registry.
        boolean hasIcon = def.icon != null && !def.icon.isBlank() && reg != null;

        // The text component is built first, because each mode falls back to it when no icon can
        // be drawn.
        MutableComponent component = switch (mode) {
            case ICON -> {
                if (hasIcon) {
                    MutableComponent icon = AtlasSpriteHelper.buildSpriteComponent(def.icon, reg);
                    // Reuses the item icon format, with the parsed definition text filling %item%.
                    String fmt = pm.getConfig().item_icon_format != null
                        ? pm.getConfig().item_icon_format : "%icon% &8[%item%&8]";
                    yield applyIconNameFmt(fmt, icon, textComponent, player, server, pdm, reg);
                }
                yield textComponent;
            }
            case ICON_ONLY -> {
                if (hasIcon) {
                    MutableComponent icon = AtlasSpriteHelper.buildSpriteComponent(def.icon, reg);
                    String fmt = pm.getConfig().item_icon_only_format != null
                        ? pm.getConfig().item_icon_only_format : "%icon%";
                    // The item icon-only format decides what surrounds the icon.
                    yield applyIconOnlyFmt(fmt, icon, player, server, pdm, reg);
                }
                // Without an icon, the icon-only form shows the text instead of nothing.
                yield textComponent;
            }
            // TEXT_ONLY always uses the parsed definition text.
            default -> textComponent;
        };

        // Apply item/hover from config
        Style s = component.getStyle();
        // An "item:N" value gives an item tooltip and takes priority over a plain hover text.
        if (def.item != null && !def.item.isEmpty() && def.item.startsWith("item:") && reg != null) {
            try {
                // The slot number follows the five-character "item:" prefix, so "item:3" gives 3;
                // a bad number is swallowed by the catch below and no hover is added.
                int slot = Integer.parseInt(def.item.substring(5));
                PredefinedItemManager itemManager = Broadcaster.getPredefinedItemManager();
                if (itemManager != null) {
                    // Fetched through the same predefined item manager that numbered item tokens
                    // use.
                    ItemStack stack = itemManager.getItemStack(slot, reg);
                    if (!stack.isEmpty()) {
                        if (def.hover != null && !def.hover.isEmpty()) {
                            // The copy keeps the renamed tooltip off the stack returned by the
                            // manager.
                            ItemStack copy = stack.copy();
                            Component hoverName = parseSingleLine(def.hover, player, server, pdm, reg, true, false);
                            // The hover text becomes the item's custom name, so the tooltip shows
                            // the item with that parsed text as its title.
                            copy.set(DataComponents.CUSTOM_NAME, hoverName);
                            // Builds the item hover from the renamed copy's type, count and
                            // component changes.
                            s = s.withHoverEvent(new HoverEvent.ShowItem(new ItemStackTemplate(copy.typeHolder(), copy.getCount(), copy.getComponentsPatch())));
                        } else {
                            // Without hover text, the stack's own item tooltip is used.
                            s = s.withHoverEvent(stack.getDisplayName().getStyle().getHoverEvent());
                        }
                    }
                }
            } catch (Exception ignored) {}
        } else if (def.hover != null && !def.hover.isEmpty()) {
            // Without an item, a hover text becomes a plain text tooltip, parsed as hover content.
            s = s.withHoverEvent(new HoverEvent.ShowText(
                parseSingleLine(def.hover, player, server, pdm, reg, true, false)));
        }

        // Apply click event from config
        if (def.runcommand != null && !def.runcommand.isEmpty()) {
            // Only one click is kept: run_command wins over suggest_command, which wins over
            // open_url.
            s = s.withClickEvent(new ClickEvent.RunCommand(def.runcommand));
        } else if (def.sugcommand != null && !def.sugcommand.isEmpty()) {
            s = s.withClickEvent(new ClickEvent.SuggestCommand(def.sugcommand));
        } else if (def.openurl != null && !def.openurl.isEmpty()) {
            try { s = s.withClickEvent(new ClickEvent.OpenUrl(new URI(ensureUrlScheme(def.openurl)))); }
            catch (URISyntaxException ignored) {}
        }

        // The merged style replaces the component's own style.
        component.setStyle(s);
        // Only direct children are filled in; deeper parts keep their own styles.
        for (Component sibling : component.getSiblings()) {
            // A child that already has either a click or a hover keeps both untouched.
            if (sibling.getStyle().getClickEvent() == null && sibling.getStyle().getHoverEvent() == null)
                ((MutableComponent) sibling).setStyle(sibling.getStyle()
                    .withClickEvent(s.getClickEvent()).withHoverEvent(s.getHoverEvent()));
        }

        // The returned component carries the configured hover and click alongside the text or
        // icon.
        return component;
    }

    // =========================================================================
    // At-player helpers
    // =========================================================================

    private static String resolveAtPlayerName(@Nullable String nameFromToken, @Nullable ServerPlayer player) {
        // A name given in the token wins; an empty name from "[@]" falls back.
        if (nameFromToken != null && !nameFromToken.isBlank()) return nameFromToken;
        // Example: "[@]" with context player Steve gives "Steve"; without a context player it
        // gives "unknown".
        return player != null ? player.getName().getString() : "unknown";
    }

    /**
     * Looks up a hover profile for the named player; without one it builds a short plain tooltip.
     */
    private static Component buildPlayerNameHover(String playerName, @Nullable ServerPlayer ctxPlayer,
            @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm, @Nullable HolderLookup.Provider reg) {
        // Falls back to Broadcaster's stored server when the caller had none.
        MinecraftServer srv = (server != null) ? server : Broadcaster.getServerInstance();
        if (srv != null) {
            // Null when the player is not online; the profile choice and the fallback below both
            // allow that.
            ServerPlayer target = srv.getPlayerList().getPlayerByName(playerName);
            // A null profile skips straight to the fallback tooltip.
            PlaceholdersConfig.PlayerHoverProfile profile = Broadcaster.selectHoverProfile(target, srv);
            if (profile != null) {
                HoverEvent evt = Broadcaster.buildHoverFromLines(profile.chat_lines, playerName, target, srv);
                // Only a text hover can be reused here; any other kind of hover falls through to
                // the fallback.
                if (evt instanceof HoverEvent.ShowText st) return st.value();
            }
        }
        // A second lookup, because the profile branch may not have run.
        ServerPlayer fallbackTarget = (srv != null) ? srv.getPlayerList().getPlayerByName(playerName) : null;
        // Fallback tooltip: the name in white, a grey "Type: Player" line, and the UUID only when
        // the player is online.
        MutableComponent hover = Component.literal(playerName).withStyle(ChatFormatting.WHITE);
        hover.append(Component.literal("\nType: Player").withStyle(ChatFormatting.GRAY));
        if (fallbackTarget != null) hover.append(Component.literal("\n" + fallbackTarget.getUUID()).withStyle(ChatFormatting.GRAY));
        return hover;
    }

    /**
     * Null means no click is added: either no server is available or no profile matched.
     */
    @Nullable
    private static ClickEvent buildPlayerNameClickEvent(String playerName) {
        // Uses only the stored server instance, not a caller's server.
        MinecraftServer srv = Broadcaster.getServerInstance();
        if (srv == null) return null;
        ServerPlayer target = srv.getPlayerList().getPlayerByName(playerName);
        PlaceholdersConfig.PlayerHoverProfile profile = Broadcaster.selectHoverProfile(target, srv);
        // The profile's chat_command is turned into the click event for this name.
        if (profile == null) return null;
        return Broadcaster.parseCommandToClickEvent(profile.chat_command, playerName);
    }

    /** [##@Name] — player head only, using player_icon_only_format */
    private static MutableComponent buildAtPlayerIconOnly(String playerName,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, Style style) {
        // A blank configured format also falls back to the default "%icon%".
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        String fmt = pm != null && pm.getConfig().player_icon_only_format != null && !pm.getConfig().player_icon_only_format.isBlank()
            ? pm.getConfig().player_icon_only_format : "%icon%";
        // Built with the same head helper that [#playerhead] uses.
        MutableComponent icon = AtlasSpriteHelper.buildPlayerHeadComponent(playerName, true, reg);
        // The format may surround the head with coloured text.
        MutableComponent result = applyIconOnlyFmt(fmt, icon, player, server, pdm, reg);
        Component hover = buildPlayerNameHover(playerName, player, server, pdm, reg);
        ClickEvent click = buildPlayerNameClickEvent(playerName);
        // The name hover and click are set on the outer component only.
        Style ns = result.getStyle().withHoverEvent(new HoverEvent.ShowText(hover));
        if (click != null) ns = ns.withClickEvent(click);
        result.setStyle(ns);
        return result;
    }

    /** [#@Name] — player head plus name, using player_icon_name_format */
    private static MutableComponent buildAtPlayerIconAndName(String playerName,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, Style style) {
        // The default puts the head before the name inside green brackets.
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        String fmt = pm != null && pm.getConfig().player_icon_name_format != null && !pm.getConfig().player_icon_name_format.isBlank()
            ? pm.getConfig().player_icon_name_format : "%icon% &a[%player%&a]";
        // This head is copied once for each %icon% in the format.
        MutableComponent icon = AtlasSpriteHelper.buildPlayerHeadComponent(playerName, true, reg);
        parseSingleLine(fmt.replace("%player%",playerName).replace("%icon%",""),
            player, server, pdm, reg, false, false);
        // Without %icon% this result is final: the format with the name filled in and no head.
        MutableComponent nameComp = parseSingleLine(fmt.replace("%player%",playerName), player, server, pdm, reg, false, false);
        // Rebuild properly: parse segments around %icon% and insert the head between them
        if (fmt.contains("%icon%")) {
            // Example: the default splits into "" and " &a[%player%&a]", giving the head, then "
            // ", a green "[", the name and a green "]".
            String[] iconParts = fmt.split("%icon%", -1);
            MutableComponent r = Component.empty();
            // A head copy goes between every pair of neighbouring segments, so n occurrences of
            // %icon% give n heads.
            for (int i = 0; i < iconParts.length; i++) {
                if (!iconParts[i].isEmpty()) r.append(parseSingleLine(iconParts[i].replace("%player%", playerName), player, server, pdm, reg, false, false));
                // The copy lets each inserted head carry its own style.
                if (i < iconParts.length - 1) r.append(icon.copy());
            }
            nameComp = r;
        }
        // The hover and click are shared by the whole name component.
        Component hover = buildPlayerNameHover(playerName, player, server, pdm, reg);
        ClickEvent click = buildPlayerNameClickEvent(playerName);
        HoverEvent hoverEvt = new HoverEvent.ShowText(hover);
        Style base = nameComp.getStyle().withHoverEvent(hoverEvt);
        if (click != null) base = base.withClickEvent(click);
        nameComp.setStyle(base);
        // Direct children get the hover and click only where they have none, so hovers set in the
        // format text survive.
        for (Component sib : nameComp.getSiblings()) {
            if (sib instanceof MutableComponent ms) {
                Style ss = ms.getStyle();
                // Each child keeps its existing hover and click where they are set.
                if (ss.getHoverEvent() == null) ss = ss.withHoverEvent(hoverEvt);
                if (click != null && ss.getClickEvent() == null) ss = ss.withClickEvent(click);
                ms.setStyle(ss);
            }
        }
        return nameComp;
    }

    /** [@Name] — player name using player_name_format */
    private static MutableComponent buildAtPlayerNameOnly(String playerName,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, Style style) {
        // Blank formats fall back to the green name "&a%player%".
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        String fmt = pm != null && pm.getConfig().player_name_format != null && !pm.getConfig().player_name_format.isBlank()
            ? pm.getConfig().player_name_format : "&a%player%";
        // All name-only variants share one builder that attaches the name hover and click.
        return buildAtPlayerWithFormat(playerName, fmt, player, server, pdm, reg, style);
    }

    /** [CHATMOD_TAG_PLAYERNAME:name:perm] — player tag using player_tag_format */
    private static MutableComponent buildAtPlayerTag(String playerName,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, Style style) {
        // The tag format defaults to "&e@%player%", the same default getPlaceholderTagFormat uses.
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        String fmt = pm != null && pm.getConfig().player_tag_format != null && !pm.getConfig().player_tag_format.isBlank()
            ? pm.getConfig().player_tag_format : "&e@%player%";
        return buildAtPlayerWithFormat(playerName, fmt, player, server, pdm, reg, style);
    }

    /** Shared builder for [@Name] variants with a configurable format containing %player%.
     *  Injects hover+click onto the resolved component AND its siblings so custom color
     *  codes in the format don't create naked siblings that lose the hover. */
    private static MutableComponent buildAtPlayerWithFormat(String playerName, String fmt,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server, @Nullable PlayerDataManager pdm,
            @Nullable HolderLookup.Provider reg, Style style) {
        // The format is parsed outside player chat, so tokens in it are not permission-gated.
        MutableComponent result = parseSingleLine(fmt.replace("%player%", playerName), player, server, pdm, reg, false, false);
        Component hover = buildPlayerNameHover(playerName, player, server, pdm, reg);
        ClickEvent click = buildPlayerNameClickEvent(playerName);
        HoverEvent hoverEvt = new HoverEvent.ShowText(hover);
        // Sets the hover and click on the outer component first, then fills in the children below.
        Style base = result.getStyle().withHoverEvent(hoverEvt);
        if (click != null) base = base.withClickEvent(click);
        result.setStyle(base);
        // Only direct children are visited; nested parts keep their own events.
        for (Component sib : result.getSiblings()) {
            if (sib instanceof MutableComponent ms) {
                Style ss = ms.getStyle();
                if (ss.getHoverEvent() == null) ss = ss.withHoverEvent(hoverEvt);
                if (click != null && ss.getClickEvent() == null) ss = ss.withClickEvent(click);
                ms.setStyle(ss);
            }
        }
        return result;
    }

    // =========================================================================
    // Everyone tag
    // =========================================================================

    private static MutableComponent processEveryoneTag(String colorStr, String permStr, Style currentStyle) {
        // Returns the fixed word "everyone" in the style in effect at the tag.
        return Component.literal("everyone").setStyle(currentStyle);
    }

    // =========================================================================
    // Format helpers
    // =========================================================================

    /** Applies a format string containing %icon% to a pre-built icon component. */
    private static MutableComponent applyIconOnlyFmt(String fmt, MutableComponent icon,
            @Nullable ServerPlayer player, @Nullable MinecraftServer server,
            PlayerDataManager pdm, @Nullable HolderLookup.Provider reg) {
        // Split on %icon% and parse surrounding text for color codes
        String[] parts = fmt.split("%icon%", -1);
        // Each text segment is parsed separately, so colour codes do not reach the icon or later
        // segments.
        MutableComponent r = Component.empty();
        // Example: "&7(%icon%&7)" splits into "&7(" and "&7)", giving the grey "(", the icon, then
        // the grey ")".
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].isEmpty()) r.append(parseSingleLine(parts[i], player, server, pdm, reg, false, false));
            // Each insertion uses its own copy of the icon.
            if (i < parts.length - 1) r.append(icon.copy());
        }
        // With no %icon% in the format, the parsed text comes first and the icon is added at the
        // end. An empty format also lands here and gives the icon alone.
        if (parts.length == 1) r.append(icon.copy()); // no %icon% in fmt — just append
        return r;
    }

    /** Applies a format string containing %icon% and %item% to icon + name components. */
    private static MutableComponent applyIconNameFmt(String fmt, MutableComponent icon,
            MutableComponent name, @Nullable ServerPlayer player, @Nullable MinecraftServer server,
            PlayerDataManager pdm, @Nullable HolderLookup.Provider reg) {
        // Splits on %icon% first, then each segment on %item%, so the two placeholders may appear
        // in any order.
        String[] iconParts = fmt.split("%icon%", -1);
        MutableComponent r = Component.empty();
        for (int i = 0; i < iconParts.length; i++) {
            // handle %item% within each segment
            String[] itemParts = iconParts[i].split("%item%", -1);
            // The name goes between each pair of neighbouring segments, as the icon does in the
            // outer loop.
            for (int j = 0; j < itemParts.length; j++) {
                if (!itemParts[j].isEmpty()) r.append(parseSingleLine(itemParts[j], player, server, pdm, reg, false, false));
                if (j < itemParts.length - 1) r.append(name.copy());
            }
            // No icon is added after the last segment, so a format with %item% but no %icon% shows
            // no icon.
            if (i < iconParts.length - 1) r.append(icon.copy());
        }
        // When the format holds neither placeholder, its text is discarded and the result is the
        // icon, a space, and the name.
        if (iconParts.length == 1 && !fmt.contains("%item%")) {
            // no %icon% or %item% — just prepend icon and name with a space
            r = Component.empty().append(icon.copy()).append(Component.literal(" ")).append(name.copy());
        }
        return r;
    }

    // =========================================================================
    // Utility helpers
    // =========================================================================

    private static void propagateHover(MutableComponent component, HoverEvent hover) {
        // An existing hover on the outer component is kept.
        if (component.getStyle().getHoverEvent() == null)
            component.setStyle(component.getStyle().withHoverEvent(hover));
        // Only direct children are visited; each one missing a hover gets the item hover.
        for (Component sibling : component.getSiblings()) {
            if (sibling instanceof MutableComponent mt && mt.getStyle().getHoverEvent() == null)
                mt.setStyle(mt.getStyle().withHoverEvent(hover));
        }
    }

    /**
     * A slot string picks a predefined item; without one, the player's main-hand item is used.
     */
    private static ItemStack resolveItemStack(@Nullable String slotStr, @Nullable ServerPlayer player, HolderLookup.Provider reg) {
        if (slotStr != null) {
            try {
                // A digit string too large for an int throws NumberFormatException, which gives an
                // empty stack like any bad slot.
                int slot = Integer.parseInt(slotStr);
                // Slots start at 1; 0 and below give an empty stack.
                if (slot >= 1) {
                    var mgr = Broadcaster.getPredefinedItemManager();
                    if (mgr != null) return mgr.getItemStack(slot, reg);
                }
            } catch (NumberFormatException ignored) {}
            // Reached for a bad slot, a slot below 1, or a missing manager.
            return ItemStack.EMPTY;
        }
        // With no slot and no player there is no item to show.
        return player != null ? player.getMainHandItem() : ItemStack.EMPTY;
    }

    /**
     * Builds the item's visible name with its tooltip attached.
     */
    private static MutableComponent buildItemName(ItemStack stack, boolean isPredefined) {
        // Copied so that restyling never changes the component the stack returned.
        MutableComponent name = stack.getHoverName().copy();
        // Custom-named items keep the colours from their name; other items take their rarity
        // colour.
        if (!stack.has(DataComponents.CUSTOM_NAME)) name.withStyle(stack.getRarity().color());
        // Attaches the same item tooltip that the stack's display name carries.
        name.setStyle(name.getStyle().withHoverEvent(stack.getDisplayName().getStyle().getHoverEvent()));
        return name;
    }

    /**
     * Maps an action type to a click event, or to null when the type or value cannot be used.
     */
    private static ClickEvent createClickEvent(String actionType, String value) {
        // Lower-casing makes "RUN_COMMAND" and "run_command" act the same.
        return switch (actionType.toLowerCase()) {
            case "run_command"       -> new ClickEvent.RunCommand(value);
            case "suggest_command"   -> new ClickEvent.SuggestCommand(value);
            case "open_url"          -> { try { yield new ClickEvent.OpenUrl(new URI(ensureUrlScheme(value))); } catch (URISyntaxException e) { yield null; } }
            // A page number that is not an integer gives null, and the token then stays as text.
            case "change_page"       -> { try { yield new ClickEvent.ChangePage(Integer.parseInt(value)); } catch (NumberFormatException e) { yield null; } }
            case "copy_to_clipboard" -> new ClickEvent.CopyToClipboard(value);
            default -> null;
        };
    }

    /**
     * Applies one legacy code to a style and returns the new style.
     */
    private static Style applyMinecraftFormatting(Style style, @Nullable ChatFormatting formatting) {
        // A null code leaves the style unchanged.
        if (formatting == null) return style;
        // The switch covers every ChatFormatting constant, so the compiler checks that nothing is
        // missed.
        return switch (formatting) {
            case OBFUSCATED    -> style.withObfuscated(true);
            case BOLD          -> style.withBold(true);
            case STRIKETHROUGH -> style.withStrikethrough(true);
            case UNDERLINE     -> style.withUnderlined(true);
            case ITALIC        -> style.withItalic(true);
            case RESET         -> Style.EMPTY;
            // withColor changes only the colour, so "&l&a" stays bold while turning green.
            case BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE,
                 GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE,
                 YELLOW, WHITE -> style.withColor(formatting);
        };
    }

    /**
     * Falls back to a fresh default config when no messages manager is available.
     */
    private static MessagesConfig getMessagesConfig() {
        if (Broadcaster.getMessagesManager() != null) return Broadcaster.getMessagesManager().getMessagesConfig();
        return new MessagesConfig();
    }

    /**
     * true selects the player tag format and false the everyone format; each has a built-in
     * default.
     */
    private static String getPlaceholderTagFormat(boolean playerTag) {
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        if (pm != null) {
            PlaceholdersConfig pc = pm.getConfig();
            if (playerTag) {
                String fmt = pc.player_tag_format;
                return (fmt != null && !fmt.isBlank()) ? fmt : "&e@%player%";
            } else {
                String fmt = pc.everyone_tag_format;
                return (fmt != null && !fmt.isBlank()) ? fmt : "&c@everyone";
            }
        }
        // Without a manager the built-in defaults apply: a yellow "@name" or a red "@everyone".
        return playerTag ? "&e@%player%" : "&c@everyone";
    }

    /**
     * Only estimates the visible length for centring; the result is never shown to players.
     */
    private static String stripFormattingForLength(String text) {
        if (text == null) return "";
        String t = text;
        // Runs first so the later bracket rules cannot touch CHATMOD tokens; each one counts as a
        // single character.
        t = t.replaceAll("(?i)\\[CHATMOD_[^\\]]+\\]", "X");
        // Removes colour codes, hex codes and the "&=" newline token, together with one space
        // after it if present.
        t = t.replaceAll("(?i)&[0-9a-fk-or]|&#[0-9a-fA-F]{6}|&= ?", "");
        // Hover text and action tokens do not show in the line, so they add no width.
        t = t.replaceAll("\\{.*?\\}", "").replaceAll("<action:.*?>", "");
        // Both icon item forms count as one character; the name width of "[#item]" is not
        // estimated.
        t = t.replaceAll("\\[##?item(?::\\d+)?\\]", "X");
        t = t.replaceAll("\\[#playerhead(?::[a-zA-Z0-9_]{1,16})?\\]", "X");
        t = t.replaceAll("\\[#[a-zA-Z0-9_/.:+-]+\\]", "X");
        t = t.replaceAll("\\[##@[a-zA-Z0-9_]{0,16}\\]", "X");
        // Icon plus name: "[#@Steve]" becomes "XSteve", counted as 6 characters.
        t = t.replaceAll("\\[#@([a-zA-Z0-9_]{0,16})\\]", "X$1");
        // The name-only form counts as just the name, so "[@Steve]" counts as 5.
        t = t.replaceAll("\\[@([a-zA-Z0-9_]{0,16})\\]", "$1");
        // Text item tokens are counted as "[item]", six characters, whatever the actual item name.
        t = t.replaceAll("\\[item(?::\\d+)?\\]", "[item]");
        return t;
    }
}
