/*
 * Rewrites a player's raw chat text into a token-bearing string and hands it to MessageFormatter.
 * decorate runs processContent, which works in a fixed order: custom placeholders become
 * [CHATMOD_CUSTOM:key] tokens, color codes are stripped for senders without the color permission,
 * @everyone and then @name mentions become tag tokens carrying a true/false flag, and the one-off
 * @everyone sound is queued last. processFormatCodes condenses the format codes typed before
 * @everyone. The two sound helpers queue packet sends on the server through execute.
 */
package me.andy.chatmod.message;

import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.PlaceholdersConfig;
import me.andy.chatmod.manager.PlaceholdersManager;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2767;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7492;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

public class ChatDecorator implements class_7492 {

    /**
     * Permission nodes passed to BroadcasterCommand.checkPermission with the sender's
     * method_64396() result; each step of processContent checks its own node.
     */
    private static final String PERM_CHAT_COLORS = "chatmod.chat.colors";
    private static final String PERM_PLAYER_TAG = "chatmod.player.tag";
    private static final String PERM_PLAYER_TAG_EVERYONE = "chatmod.player.tag.everyone";
    private static final Pattern PLAYER_NAME_PATTERN = Pattern.compile("@([\\w.-]+)\\b");
    private static final Pattern EVERYONE_TAG_PATTERN = Pattern.compile("((?:[&§].)*)?(@everyone)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ITEM_PLACEHOLDER_PATTERN = Pattern.compile("(\\[item(?::(\\d+))?\\])");
    /**
     * One shared generator supplies the pitch jitter and the long argument of every sound packet
     * built by both helpers.
     */
    private static final Random packetRandom = new Random();

    @Override
    public class_2561 decorate(@Nullable class_3222 sender, class_2561 message) {
        // With no sender, or no server reachable from it, the message is returned untouched and no
        // tokens or sounds are produced.
        if (sender == null) {
            return message;
        }
        String content = message.getString();
        MinecraftServer server = sender.method_51469().method_8503();
        if (server == null) return message;

        String processedContent = processContent(content, sender, server);
        return MessageFormatter.formatMessage(processedContent, sender, server, Broadcaster.getPlayerDataManager());
    }

    /**
     * The returned string is the only input MessageFormatter gets, so each token written here must
     * be one the formatter recognises.
     */
    private String processContent(String messageForFormatter, class_3222 sender, MinecraftServer server) {
        // Replace typed custom placeholders with tokens the formatter resolves later
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        if (pm != null) {
            // Each typed text is replaced literally (String.replace, not a regex) wherever it
            // appears. A null or empty permission lets anyone use it. For example, a typed
            // ":wave:" under key "wave" becomes "[CHATMOD_CUSTOM:wave]".
            Map<String, PlaceholdersConfig.CustomPlaceholderDefinition> customs = pm.getConfig().custom_placeholders;
            for (Map.Entry<String, PlaceholdersConfig.CustomPlaceholderDefinition> entry : customs.entrySet()) {
                String key = entry.getKey();
                PlaceholdersConfig.CustomPlaceholderDefinition def = entry.getValue();
                if (messageForFormatter.contains(def.typed)) {
                    if (def.permission == null || def.permission.isEmpty() || BroadcasterCommand.checkPermission(sender.method_64396(), def.permission)) {
                        messageForFormatter = messageForFormatter.replace(def.typed, "[CHATMOD_CUSTOM:" + key + "]");
                    }
                }
            }
        }

        if (!BroadcasterCommand.checkPermission(sender.method_64396(), PERM_CHAT_COLORS)) {
            // Covers both single-character codes and hex codes, so "&cHi &#ff0000x" becomes "Hi x"
            // for a sender without the color permission.
            messageForFormatter = messageForFormatter.replaceAll("([&§][0-9a-fk-orA-FK-OR]|[&§]#[0-9a-fA-F]{6})", "");
        }

        Matcher itemMatcher = ITEM_PLACEHOLDER_PATTERN.matcher(messageForFormatter);
        StringBuffer itemSb = new StringBuffer();
        while (itemMatcher.find()) {
            String fullPlaceholder = itemMatcher.group(1);
            itemMatcher.appendReplacement(itemSb, Matcher.quoteReplacement(fullPlaceholder));
        }
        itemMatcher.appendTail(itemSb);
        messageForFormatter = itemSb.toString();

        Matcher everyoneMatcher = EVERYONE_TAG_PATTERN.matcher(messageForFormatter);
        StringBuffer everyoneSb = new StringBuffer();
        boolean everyoneTaggingPermitted = BroadcasterCommand.checkPermission(sender.method_64396(), PERM_PLAYER_TAG_EVERYONE);
        boolean everyoneTagSoundTriggered = false;

        // Every match is replaced by a token, permitted or not, so no "@everyone" text survives
        // into the player-name pass below.
        while (everyoneMatcher.find()) {
            String formatCodes = everyoneMatcher.group(1);
            // With the tag permission, colors are kept only if the sender also holds the color
            // permission, condensed to one color plus modifiers. "&l&c&o@everyone" gives
            // "[CHATMOD_TAG_EVERYONE:&c&o:true]".
            if (everyoneTaggingPermitted) {
                String formatParam = "";
                if (formatCodes != null && !formatCodes.isEmpty()) {
                    if (BroadcasterCommand.checkPermission(sender.method_64396(), PERM_CHAT_COLORS)) {
                        formatParam = processFormatCodes(formatCodes);
                    }
                }
                String token = "[CHATMOD_TAG_EVERYONE:" + formatParam + ":true]";
                everyoneMatcher.appendReplacement(everyoneSb, Matcher.quoteReplacement(token));
                everyoneTagSoundTriggered = true;
            } else {
                // Without the tag permission, the codes are only normalised from § to &, and the
                // flag is false. Tagging is not counted, so no sound is sent.
                String formatParam = formatCodes != null ? formatCodes.replace('§', '&') : "";
                String token = "[CHATMOD_TAG_EVERYONE:" + formatParam + ":false]";
                everyoneMatcher.appendReplacement(everyoneSb, Matcher.quoteReplacement(token));
            }
        }
        everyoneMatcher.appendTail(everyoneSb);
        messageForFormatter = everyoneSb.toString();

        Matcher playerMatcher = PLAYER_NAME_PATTERN.matcher(messageForFormatter);
        StringBuffer playerSb = new StringBuffer();
        boolean playerTaggingPermitted = BroadcasterCommand.checkPermission(sender.method_64396(), PERM_PLAYER_TAG);

        // Names are looked up through the server at decoration time. An unknown name or a sender
        // lacking the tag permission still yields a token, with the flag set to false.
        while (playerMatcher.find()) {
            String targetName = playerMatcher.group(1);
            class_3222 taggedPlayer = server.method_3760().method_14566(targetName);
            if (taggedPlayer != null && playerTaggingPermitted) {
                // A sound is queued for every matching mention, so naming the same player twice
                // queues two sounds.
                sendPlayerTagSound(taggedPlayer);
                // No quoteReplacement is needed here, because the captured name holds only word
                // characters, dots and hyphens.
                playerMatcher.appendReplacement(playerSb, "[CHATMOD_TAG_PLAYERNAME:" + targetName + ":true]");
            } else {
                playerMatcher.appendReplacement(playerSb, "[CHATMOD_TAG_PLAYERNAME:" + targetName + ":false]");
            }
        }
        playerMatcher.appendTail(playerSb);
        messageForFormatter = playerSb.toString();

        // Sent once, however many @everyone matches were permitted, and only after all rewriting
        // is done.
        if (everyoneTagSoundTriggered) {
            sendEveryoneTagSound(server);
        }
        return messageForFormatter;
    }

    // Reduces a run of format codes to the last color code followed by the modifiers applied after it
    private String processFormatCodes(String rawFormatCodes) {
        // A later color code clears the modifiers gathered so far, and repeated modifiers are kept
        // once. "&l&c&o&o" traces to lastColorCode "&c" and modifiers "&o", giving "&c&o".
        if (rawFormatCodes == null || rawFormatCodes.isEmpty()) return "";
        String normalized = rawFormatCodes.replace('§', '&');
        String lastColorCode = "";
        StringBuilder modifierCodes = new StringBuilder();
        Pattern codePattern = Pattern.compile("(&[0-9a-fk-orA-FK-OR]|&#[0-9a-fA-F]{6})");
        Matcher matcher = codePattern.matcher(normalized);
        while (matcher.find()) {
            String code = matcher.group(1);
            // Length 2 is a single-character code. Length 8 is "&#" plus six hex digits, which
            // counts as a color and also resets the modifiers.
            if (code.length() == 2) {
                char formatChar = code.toLowerCase().charAt(1);
                class_124 formatting = class_124.method_544(formatChar);
                if (formatting != null) {
                    // Codes for which method_543() is true, or which equal field_1070, count as
                    // colors. Codes that pass only method_542() count as modifiers. Codes that
                    // pass neither check are ignored.
                    if (formatting.method_543() || formatting == class_124.field_1070) {
                        lastColorCode = code;
                        modifierCodes.setLength(0);
                    } else if (formatting.method_542()) {
                        if (modifierCodes.indexOf(code) == -1) {
                            modifierCodes.append(code);
                        }
                    }
                }
            } else if (code.length() == 8 && code.startsWith("&#")) {
                lastColorCode = code;
                modifierCodes.setLength(0);
            }
        }
        return lastColorCode + modifierCodes.toString();
    }

    private void sendPlayerTagSound(class_3222 targetPlayer) {
        if (targetPlayer.method_51469().method_8503() != null) {
            // The packet is built inside the scheduled task, so the target's coordinate getters
            // are read when the task runs. The orElseThrow lookups fail inside that task, not
            // inside decorate.
            targetPlayer.method_51469().method_8503().execute(() -> {
                class_2767 soundPacket = new class_2767(
                        class_7923.field_41172.method_10223(
                                class_3417.field_14622.method_40230().orElseThrow().method_29177()
                        ).orElseThrow(),
                        class_3419.field_15248,
                        targetPlayer.method_23317(),
                        targetPlayer.method_23318(),
                        targetPlayer.method_23321(),
                        0.5f,
                        1.5f + packetRandom.nextFloat() * 0.1f,
                        packetRandom.nextLong()
                );
                // Sent only on the tagged player's own field_13987, so the sender and other
                // players do not receive it.
                targetPlayer.field_13987.method_14364(soundPacket);
            });
        }
    }

    private void sendEveryoneTagSound(MinecraftServer server) {
        server.execute(() -> {
            // Each player in the method_14571() list gets a separate packet at its own position,
            // with a pitch-like float of 1.0 plus up to 0.2 drawn separately for each player.
            for (class_3222 onlinePlayer : server.method_3760().method_14571()) {
                class_2767 soundPacket = new class_2767(
                        class_7923.field_41172.method_10223(class_3417.field_14627.comp_3319()).orElseThrow(),
                        class_3419.field_15256,
                        onlinePlayer.method_23317(),
                        onlinePlayer.method_23318(),
                        onlinePlayer.method_23321(),
                        0.8f,
                        1.0f + packetRandom.nextFloat() * 0.2f,
                        packetRandom.nextLong()
                );
                onlinePlayer.field_13987.method_14364(soundPacket);
            }
        });
    }
}
