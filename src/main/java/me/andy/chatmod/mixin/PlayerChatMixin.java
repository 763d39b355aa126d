/*
 * Intercepts incoming chat messages at the start of the handler method and decides whether to take
 * over delivery. It takes over when the sender is flagged in PlayerDataManager or when the text
 * contains an item placeholder, an @name or @everyone tag, or a color code. In that case it
 * cancels the default handling and rebuilds the message on the server thread. The rebuild runs
 * fixed stages: color stripping, @everyone tokens, then @name tokens. MessageFormatter renders the
 * result, the configured prefix and suffix are wrapped around the sender's name, and the line goes
 * to every listed player. Tag sound packets go to the tagged targets.
 */
package me.andy.chatmod.mixin;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.MessagesConfig;
import me.andy.chatmod.data.PlayerDataManager;
import me.andy.chatmod.message.MessageFormatter;
import me.andy.chatmod.util.TaggedPlayerInstance;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2767;
import net.minecraft.class_2797;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3244.class)
public abstract class PlayerChatMixin {

    /**
     * Shadowed from the handler class; every permission check, lookup and rebuilt display name in
     * this mixin uses this player as the sender.
     */
    @Shadow public class_3222 field_14140; 

    /**
     * Permission node strings passed to BroadcasterCommand.checkPermission through
     * hasChatModPermission.
     */
    private static final String PERM_CHAT_ITEM_HELD = "chatmod.chatitem"; 
    private static final String PERM_CHAT_ITEM_NUMBER = "chatmod.chatitem.number";
    private static final String PERM_PLAYER_TAG = "chatmod.player.tag";
    private static final String PERM_PLAYER_TAG_EVERYONE = "chatmod.player.tag.everyone";
    private static final String PERM_CHAT_COLORS = "chatmod.chat.colors";

    private static final Pattern PLAYER_NAME_PATTERN = Pattern.compile("@([\\w.-]+)\\b");
    private static final Pattern EVERYONE_TAG_PATTERN = Pattern.compile("((?:[&§].)*)?(@everyone)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matches a single-character legacy code such as "&a" or "§l", or a hex color such as
     * "&#ff8800".
     */
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("([&§][0-9a-fk-orA-FK-OR]|[&§]#[0-9a-fA-F]{6})");
    /**
     * Matches "[item]" or "[item:3]"; group 2 holds the optional digits.
     */
    private static final Pattern ITEM_PLACEHOLDER_PATTERN = Pattern.compile("(\\[item(?::(\\d+))?\\])");
    /**
     * One static Random shared by all handler instances; it supplies the pitch jitter and the seed
     * of every tag sound packet.
     */
    private static final Random packetRandom = new Random();

    /**
     * Permission lookups go through BroadcasterCommand.checkPermission using the value of the
     * player's method_64396().
     */
    private boolean hasChatModPermission(class_3222 player, String permissionNode) {
        boolean hasPermission = BroadcasterCommand.checkPermission(player.method_64396(), permissionNode);
        return hasPermission;
    }

    /**
     * Injected at HEAD with cancellable = true, so this runs before the default body and can stop
     * it entirely.
     */
    @Inject(method = "onChatMessage(Lnet/minecraft/network/packet/c2s/play/ChatMessageC2SPacket;)V", at = @At("HEAD"), cancellable = true)
    private void onChatMessageMixin(class_2797 packet, CallbackInfo ci) {
        String originalMessage = packet.comp_945();
        MinecraftServer currentServer = this.field_14140.method_51469().method_8503();
        PlayerDataManager playerDataManager = Broadcaster.getPlayerDataManager();

        // Returning without cancelling lets the default handling deliver the message unchanged.
        if (currentServer == null || playerDataManager == null) {
            return;
        }

        // Any one of the four patterns finding a match is enough to route the message through this
        // mod. For example, "hello &aworld" qualifies through the color pattern alone.
        boolean needsModProcessingDueToContent = false;
        if (originalMessage != null) {
            if (ITEM_PLACEHOLDER_PATTERN.matcher(originalMessage).find()) needsModProcessingDueToContent = true;
            if (PLAYER_NAME_PATTERN.matcher(originalMessage).find()) needsModProcessingDueToContent = true;
            if (EVERYONE_TAG_PATTERN.matcher(originalMessage).find()) needsModProcessingDueToContent = true;
            if (COLOR_CODE_PATTERN.matcher(originalMessage).find()) needsModProcessingDueToContent = true;
        }

        // Flagged senders are always rerouted, even for plain text. A message with any trigger
        // first flags the sender through the data manager.
        if (playerDataManager.isPlayerFlaggedForChatHandling(this.field_14140.method_5667()) || needsModProcessingDueToContent) {
            if (needsModProcessingDueToContent && !playerDataManager.isPlayerFlaggedForChatHandling(this.field_14140.method_5667())) {
                playerDataManager.flagPlayerForChatHandling(this.field_14140.method_5667());
            }

            // The packet is handled on the network thread; the player list is read and the
            // messages are sent on the server thread.
            currentServer.execute(() -> processAndResendMessage(originalMessage, currentServer, playerDataManager, ci));
            
            // Cancelling keeps the default handling from sending the same message a second time.
            ci.cancel();
        }
    }

    private void processAndResendMessage(String messageContentToProcess, MinecraftServer currentServer, PlayerDataManager playerDataManager, CallbackInfo ci) {
        // Obtain WrapperLookup from the server
        class_7225.class_7874 registryLookup = currentServer.method_30611();

        if (registryLookup == null) { 
            Broadcaster.LOGGER.warn("[ChatMod] RegistryWrapper.WrapperLookup is null. Cannot process chat message.");
            return;
        }

        String messageForFormatter = messageContentToProcess;
        List<TaggedPlayerInstance> playersToPlaySoundTo = new ArrayList<>();

        // Without the colors permission, every code is removed before tagging. As a result, the
        // @everyone stage then finds no leading codes to carry into its token.
        if (!hasChatModPermission(this.field_14140, PERM_CHAT_COLORS)) { 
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
        boolean everyoneTaggingPermitted = hasChatModPermission(this.field_14140, PERM_PLAYER_TAG_EVERYONE); 
        boolean everyoneTagSoundTriggered = false;

        // With permission, "&c&l@everyone hi" becomes "[CHATMOD_TAG_EVERYONE:&c&l:true] hi"; the
        // leading codes are folded into the token through processFormatCodes. Without permission,
        // the codes are kept with § turned into &, and the flag is false.
        while (everyoneMatcher.find()) {
            String formatCodes = everyoneMatcher.group(1);
            if (everyoneTaggingPermitted) {
                String formatParam = "";
                if (formatCodes != null && !formatCodes.isEmpty() && hasChatModPermission(this.field_14140, PERM_CHAT_COLORS)) { 
                    formatParam = processFormatCodes(formatCodes); 
                }
                String token = "[CHATMOD_TAG_EVERYONE:" + formatParam + ":true]";
                everyoneMatcher.appendReplacement(everyoneSb, Matcher.quoteReplacement(token));
                everyoneTagSoundTriggered = true; 
            } else {
                String formatParam = (formatCodes != null) ? formatCodes.replace('§', '&') : "";
                String token = "[CHATMOD_TAG_EVERYONE:" + formatParam + ":false]";
                everyoneMatcher.appendReplacement(everyoneSb, Matcher.quoteReplacement(token));
            }
        }
        everyoneMatcher.appendTail(everyoneSb);
        messageForFormatter = everyoneSb.toString();

        Matcher playerMatcher = PLAYER_NAME_PATTERN.matcher(messageForFormatter);
        StringBuffer playerSb = new StringBuffer();
        boolean playerTaggingPermitted = hasChatModPermission(this.field_14140, PERM_PLAYER_TAG); 
        boolean playerTagSoundTriggered = false;

        // Each match is looked up by name on the server's player list. A null lookup or a missing
        // tag permission gives a ":false" token and no sound. Every permitted match adds an entry,
        // so naming the same player twice plays the sound twice.
        while (playerMatcher.find()) {
            String targetName = playerMatcher.group(1);
            class_3222 taggedPlayer = currentServer.method_3760().method_14566(targetName);
            if (taggedPlayer != null && playerTaggingPermitted) {
                playersToPlaySoundTo.add(new TaggedPlayerInstance(taggedPlayer, targetName));
                playerMatcher.appendReplacement(playerSb, "[CHATMOD_TAG_PLAYERNAME:" + targetName + ":true]");
                playerTagSoundTriggered = true; 
            } else {
                playerMatcher.appendReplacement(playerSb, "[CHATMOD_TAG_PLAYERNAME:" + targetName + ":false]");
            }
        }
        playerMatcher.appendTail(playerSb);
        messageForFormatter = playerSb.toString();
        
        if (playerTagSoundTriggered) {
            for (TaggedPlayerInstance tagged : playersToPlaySoundTo) {
                sendPlayerTagSound(tagged.playerEntity(), this.field_14140); 
            }
        }
        if (everyoneTagSoundTriggered) {
            sendEveryoneTagSound(currentServer, this.field_14140); 
        }

        // Only the first formatted line is used; an empty result becomes empty text.
        List<class_2561> formattedTextLines = MessageFormatter.formatLines(List.of(messageForFormatter), this.field_14140, currentServer, playerDataManager);
        class_2561 finalMessageBody = formattedTextLines.isEmpty() ? class_2561.method_43473() : formattedTextLines.get(0); // Use method_43473 for empty text

        MessagesConfig messagesConfig = Broadcaster.getMessagesManager().getMessagesConfig();
        String prefixFormat = messagesConfig.getChatNamePrefixFormat();
        String suffixFormat = messagesConfig.getChatNameSuffixFormat();

        // The prefix and suffix formats from MessagesConfig are rendered for this sender the same
        // way as the body. For example, a prefix of "[" and a suffix of "]:" give "[Alex]: hello".
        class_2561 parsedPrefix = MessageFormatter.formatLines(List.of(prefixFormat), this.field_14140, currentServer, playerDataManager).stream().findFirst().orElse(class_2561.method_43473());
        class_2561 parsedSuffix = MessageFormatter.formatLines(List.of(suffixFormat), this.field_14140, currentServer, playerDataManager).stream().findFirst().orElse(class_2561.method_43473());

        class_2561 playerDisplayName = class_2561.method_43473() 
                                     .method_10852(parsedPrefix) 
                                     .method_10852(this.field_14140.method_5476()) 
                                     .method_10852(parsedSuffix); 
        
        class_2561 finalChatMessageToBroadcast = class_2561.method_43473() 
                                                      .method_10852(playerDisplayName) 
                                                      .method_10852(class_2561.method_43470(" ")) 
                                                      .method_10852(finalMessageBody); 
        
        // The rebuilt message is sent to every player in the server's method_14571 list, including
        // the sender.
        for (class_3222 recipient : currentServer.method_3760().method_14571()) { 
            recipient.method_7353(finalChatMessageToBroadcast, false); 
        }
        
        Broadcaster.LOGGER.debug("[ChatMod] Player {} chat message fully processed and resent by ChatMod: \"{}\"", this.field_14140.method_5477().getString(), messageContentToProcess);
    }
    
    /**
     * Reduces a run of codes to the last color plus the modifiers that follow it. A code counts as
     * a color if its class_124 has method_543() true or is field_1070; a color replaces the kept
     * color and clears the modifiers. Codes with method_542() true are appended once each.
     * Example: "&l&c&o&o" keeps "&c", then "&o" once, giving "&c&o". A hex code such as "&#00ff00"
     * (eight characters) also counts as a color and clears the modifiers.
     */
    private String processFormatCodes(String rawFormatCodes) {
        if (rawFormatCodes == null || rawFormatCodes.isEmpty()) {
            return "";
        }
        String normalized = rawFormatCodes.replace('§', '&');
        String lastColorCode = "";
        StringBuilder modifierCodes = new StringBuilder();
        Pattern codePattern = Pattern.compile("(&[0-9a-fk-orA-FK-OR]|&#[0-9a-fA-F]{6})");
        Matcher matcher = codePattern.matcher(normalized);
        while (matcher.find()) {
            String code = matcher.group(1);
            if (code.length() == 2) { 
                char formatChar = code.toLowerCase().charAt(1);
                class_124 formatting = class_124.method_544(formatChar);
                if (formatting != null) {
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
    

    /**
     * Queues one sound packet to the target only, positioned at the target's own coordinates. It
     * plays at volume 0.5 with pitch between 1.5 and 1.6.
     */
    private void sendPlayerTagSound(class_3222 targetPlayer, class_3222 sourcePlayer) { 
        if (targetPlayer.method_51469().method_8503() != null) {
             targetPlayer.method_51469().method_8503().execute(() -> {
                class_2767 soundPacket = new class_2767(class_7923.field_41172.method_10223(class_3417.field_14622.method_40230().orElseThrow().method_29177()).orElseThrow(),
                                                      class_3419.field_15248, 
                                                      targetPlayer.method_23317(), targetPlayer.method_23318(), targetPlayer.method_23321(),
                                                      0.5f, 1.5f + (packetRandom.nextFloat() * 0.1f), packetRandom.nextLong());
                targetPlayer.field_13987.method_14364(soundPacket);
            });
        }
    }

    /**
     * Queues a task that sends each online player a packet positioned at that player, so everyone
     * hears it where they stand.
     */
    private void sendEveryoneTagSound(MinecraftServer server, class_3222 sourcePlayer) { 
        if (server != null) {
            server.execute(() -> {
                for (class_3222 onlinePlayer : server.method_3760().method_14571()) {
                    class_2767 soundPacket = createEveryoneSoundPacket(onlinePlayer);
                    onlinePlayer.field_13987.method_14364(soundPacket);
                }
            });
        }
    }

    private class_2767 createEveryoneSoundPacket(class_3222 player) {
         return new class_2767(class_7923.field_41172.method_10223(class_3417.field_14627.comp_3319()).orElseThrow(), 
                               class_3419.field_15256, 
                               player.method_23317(), player.method_23318(), player.method_23321(),
                               0.8f, 1.0f + (packetRandom.nextFloat() * 0.2f), packetRandom.nextLong());
    }
}
