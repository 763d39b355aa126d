/*
 * Turns a player's raw chat text into a tagged string, which a separate formatter then builds into
 * a styled component. decorate reduces the message to plain text and runs processContent on it. It
 * then prepends the sender's stored personal color and rebuilds the message through
 * MessageFormatter.formatMessage only when tokens are present or the text changed. processContent
 * works in a fixed order: custom placeholders become CHATMOD_CUSTOM markers, & and § codes are
 * filtered by permission, sprite tags are stripped, @everyone tags are marked, and player-name
 * tags are marked last. Tag sounds are queued on the server thread, and the only shared state is
 * the static Random that supplies their pitch and seed.
 */
package me.andy.chatmod.message;

import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.andy.chatmod.Broadcaster;
import me.andy.chatmod.command.BroadcasterCommand;
import me.andy.chatmod.config.PlaceholdersConfig;
import me.andy.chatmod.data.PlayerChatColorManager;
import me.andy.chatmod.manager.PlaceholdersManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ChatDecorator;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;

/**
 * 装饰器类，用于处理聊天消息的特殊标记和格式化
 */
public class ChatMessageDecorator implements ChatDecorator {
    
    // 权限常量定义
    private static final String PERM_CHAT_COLOR = "chatmod.chat.color";       // 颜色代码权限
    /**
     * Color and format permissions are checked separately, so a sender holding only one of them
     * keeps just that class of codes.
     */
    private static final String PERM_CHAT_FORMAT = "chatmod.chat.format";     // 格式代码权限  
    private static final String PERM_PLAYER_TAG = "chatmod.player.tag";       // 玩家标签权限
    private static final String PERM_PLAYER_TAG_EVERYONE = "chatmod.player.tag.everyone"; // @everyone标签权限
    private static final String PERM_CHATITEM_ICON = "chatmod.chatitem.icon"; // 聊天物品图标权限
    private static final String PERM_CHATITEM_ICON_ONLY = "chatmod.chatitem.icon_only"; // 纯图标物品权限
    /**
     * Gates [#id] sprite tags; senders without it have every such tag deleted from their text.
     */
    private static final String PERM_CHATICON = "chatmod.chaticon";           // 聊天图标权限
    
    // 正则表达式模式定义
    // 匹配@playername或playername@格式的玩家名称引用
    private static final Pattern PLAYER_NAME_PATTERN = Pattern.compile("(?<!\\[)(?<!\\[#)(?<!\\[##)(?:@([\\w.-]+)|([\\w.-]+)@)(?!\\])");
    
    // 匹配@everyone或everyone@标签，支持可选的前缀格式代码（如&a或§a）
    // 捕获组1：前缀格式代码（可能为空）
    // 捕获组2：@everyone匹配的情况
    // 捕获组3：everyone@匹配的情况
    private static final Pattern EVERYONE_TAG_PATTERN = Pattern.compile(
        "((?:[&§].)*)?(?:@(everyone)|(everyone)@)", Pattern.CASE_INSENSITIVE);
    
    // 匹配[item]或[item:index]标记占位符  
    // 捕获组1：完整的item标记，组2：索引（可选）
    private static final Pattern ITEM_PLACEHOLDER_PATTERN = Pattern.compile("(\\[item(?::(\\d+))?\\])");
    
    // 匹配自定义精灵图图标标签，格式为[#图标ID]或[#图标ID:customdata]
    // 支持命名空间格式如[#chatmod:reverse]
    // 捕获组1：图标ID和可选的customdata信息
    private static final Pattern SPRITE_ICON_PATTERN = Pattern.compile("\\[#(?!#?item(?::\\d+)?\\])([a-zA-Z0-9_/.:+-]+)\\]");
    
    // 玩家消息包发送随机数生成器，用于生成随机音效参数
    private static final Random packetRandom = new Random();
    
    /**
     * Returns the message untouched when there is no sender or server, when the text is empty, or
     * when the component cannot be reduced to one string; otherwise the result is a fully rebuilt
     * component.
     */
    @Override
    public Component decorate(@Nullable ServerPlayer sender, Component message) {
        // 基础安全检查
        if (sender == null) return message;
        MinecraftServer server = sender.level().getServer();
        if (server == null) return message;
        
        // A null result means the component could not be reduced to a single plain string, and
        // such messages are passed through as they are.
        String plainContent = message.tryCollapseToString();
        if (plainContent == null) return message;
        if (plainContent.isEmpty()) return message;
        
        // 安全检查 - 如果消息已包含CHATMOD标记，则跳过处理，避免重复处理
        if (plainContent.contains("[CHATMOD_")) {
            // Text that already holds a "[CHATMOD_" marker, whether typed or produced by an
            // earlier pass, skips decoration entirely, so markers are never nested.
            return message;
        }
        
        // 处理原始文本的标签和格式化（包括@everyone等标签）
        String processedContent = processContent(plainContent, sender, server);
        
        // 应用个人聊天颜色设置
        // 强制在每条消息前添加玩家的个人颜色
        PlayerChatColorManager pccm = Broadcaster.getPlayerChatColorManager();
        // The personal color is prepended after processContent has run, so the stored code is not
        // subject to the sender's color, format or chaticon permission filtering.
        if (pccm != null) {
            String colorCode = pccm.getColor(sender.getUUID());
            if (colorCode != null && !colorCode.isEmpty()) {
                // 特殊处理playerhead格式，添加发送者的玩家名
                if ("[#playerhead]".equals(colorCode)) {
                    // For a sender named Alex, the stored value "[#playerhead]" becomes
                    // "[#playerhead:Alex]", so the head shown is the sender's own.
                    colorCode = "[#playerhead:" + sender.getName().getString() + "]";
                }
                
                // The fast path below returns the original component only when no token substring
                // is present and processing changed nothing; a prepended color alone therefore
                // forces a rebuild through MessageFormatter.
                processedContent = colorCode + processedContent;
            }
        }
        
        // 快速路径：如果文本不包含任何可格式化内容，直接返回原消息
        // 同时检查是否进行了颜色代码注入（即使内容相同）
        boolean hasTokens = processedContent.contains("[item") || processedContent.contains("[#") || 
                   processedContent.contains("[##") || processedContent.contains("[@") ||
                   processedContent.contains("[CHATMOD_") || processedContent.contains("&") || 
                   processedContent.contains("&#") || processedContent.contains("{") ||
                   processedContent.contains("<action:");
        
        // 如果没有格式化内容，也没有注入颜色代码，直接使用原始消息
        if (!hasTokens && plainContent.equals(processedContent)) return message;

        // 现在我们已经注入了一些标签，需要重新构建消息
        return MessageFormatter.formatMessage(processedContent, sender, server, Broadcaster.getPlayerDataManager());
    }
    
    /**
     * 供其他入口点调用的公共静态方法，用于预处理消息内容。
     * 它不修改聊天事件本身的组件，而是返回一个预处理后的字符串。
     *
     * @param rawMessage 原始消息字符串。
     * @param sender     发送者。
     * @param server     服务器实例。
     * @return 预处理后的字符串；原字符串为 null 或空时原样返回。
     */
    public static String preprocessMessageContent(String rawMessage, ServerPlayer sender, MinecraftServer server) {
        // Null or empty input comes back unchanged; any other input needs a non-null sender,
        // because every permission check calls sender.createCommandSourceStack.
        if (rawMessage == null || rawMessage.isEmpty()) {
            return rawMessage;
        }
        
        // 创建实例以调用非静态的 processContent
        ChatMessageDecorator instance = new ChatMessageDecorator();
        // A throwaway instance runs the same pipeline as decorate, including its side effect of
        // queuing tag sounds, but returns the string without any personal color or formatting.
        return instance.processContent(rawMessage, sender, server);
    }
    
    /**
     * 处理消息内容中的特殊标签和格式
     */
    private String processContent(String content, ServerPlayer sender, MinecraftServer server) {
        // 处理自定义占位符 - 必须在其他处理之前应用，以避免被其他规则破坏
        PlaceholdersManager pm = Broadcaster.getPlaceholdersManager();
        // Each custom placeholder is applied in the map's iteration order, and that order decides
        // which definition wins when two typed strings overlap.
        if (pm != null) {
            for (Map.Entry<String, PlaceholdersConfig.CustomPlaceholderDefinition> entry : pm.getConfig().custom_placeholders.entrySet()) {
                String key = entry.getKey();
                PlaceholdersConfig.CustomPlaceholderDefinition def = entry.getValue();
                
                // Skipping empty typed values also prevents contains("") from always matching and
                // replace("", ...) from inserting markers between every character.
                if (def.typed == null || def.typed.isEmpty()) continue;

                // 检查权限
                boolean allowed = true;
                if (def.permission != null && !def.permission.isEmpty()) {
                    // A definition with no permission string is allowed for everyone; a failed
                    // check deletes all three typed forms instead of leaving them as plain text.
                    allowed = BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), def.permission);
                }
                
                // 预计算派生typed
                String baseTyped = def.typed;
                // For typed "[smile]", the icon form is "[#smile]" and the icon-only form is
                // "[##smile]"; a typed value without surrounding brackets yields empty forms, so
                // only the text replacement runs.
                String iconTyped = deriveIconTyped(baseTyped);
                String iconOnlyTyped = deriveIconOnlyTyped(baseTyped);

                // 关键：先替换最长的 "icon only" 模式
                if (!iconOnlyTyped.isEmpty() && content.contains(iconOnlyTyped)) {
                    if (allowed) {
                        String replacement = "[CHATMOD_CUSTOM_ICONONLY:" + key + "]";
                        content = content.replace(iconOnlyTyped, replacement);
                    } else {
                        content = content.replace(iconOnlyTyped, "");
                    }
                }

                // 其次替换 "icon" 模式
                if (!iconTyped.isEmpty() && content.contains(iconTyped)) {
                    if (allowed) {
                        String replacement = "[CHATMOD_CUSTOM_ICON:" + key + "]";
                        content = content.replace(iconTyped, replacement);
                    } else {
                        content = content.replace(iconTyped, "");
                    }
                }

                // 最后替换基础 "text" 模式
                if (content.contains(baseTyped)) {
                    if (allowed) {
                        String replacement = "[CHATMOD_CUSTOM:" + key + "]";
                        content = content.replace(baseTyped, replacement);
                    } else {
                        content = content.replace(baseTyped, "");
                    }
                }
            }
        }
        
        // 检查颜色和格式权限（在处理自定义占位符之后）
        boolean hasColorPerm = BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), PERM_CHAT_COLOR);
        // With neither permission, "&aHi &lthere &#FF0000x" becomes "Hi there x": &a goes in the
        // first pass, &#FF0000 in the second and &l in the third.
        boolean hasFormatPerm = BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), PERM_CHAT_FORMAT);

        // 过滤颜色和格式代码
        if (!hasColorPerm && !hasFormatPerm) {
            // 如果两者权限都没有，移除所有格式化代码
            content = content.replaceAll("[&§][0-9a-fA-F]", "");       // &0-f, §0-f
            // The single-character pass cannot eat part of a hex code, because '#' is not a hex
            // digit and the pattern needs & or § directly before the digit.
            content = content.replaceAll("[&§]#[0-9a-fA-F]{6}", "");  // &#FFFFFF, §#FFFFFF
            content = content.replaceAll("[&§][k-orK-OR]", "");       // &k-o/&r, §k-o/§r
        } else if (!hasColorPerm) {
            // 如果只有颜色权限没有，移除颜色代码，保留格式代码
            content = content.replaceAll("[&§][0-9a-fA-F]", "");
            // Only the color classes are removed here; the format class kept by this branch
            // includes &r, since r is listed with k-o.
            content = content.replaceAll("[&§]#[0-9a-fA-F]{6}", "");
        } else if (!hasFormatPerm) {
            // 如果只有格式权限没有，移除格式代码，保留颜色代码
            content = content.replaceAll("[&§][k-orK-OR]", "");
        }
        
        // 移除所有[#sprite:iconid]标签以防止意外触发，除非发送者具有 chaticon 权限
        if (SPRITE_ICON_PATTERN.matcher(content).find()) {
            // The pattern's lookahead excludes [#item], [##item] and [#item:N], so item
            // placeholders survive this removal; custom icon forms were already turned into
            // markers or deleted above.
            if (!BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), PERM_CHATICON)) {
                content = SPRITE_ICON_PATTERN.matcher(content).replaceAll("");
            }
        }
        
        // 物品占位符跳过（保持原文以便后续统一替换）
        Matcher itemMatcher = ITEM_PLACEHOLDER_PATTERN.matcher(content);
        // Each match is written back as itself through quoteReplacement, so the text leaves this
        // loop unchanged.
        StringBuffer itemSb = new StringBuffer();
        while (itemMatcher.find()) {
            itemMatcher.appendReplacement(itemSb, Matcher.quoteReplacement(itemMatcher.group(1)));
        }
        itemMatcher.appendTail(itemSb);
        content = itemSb.toString();
        
        // 处理@everyone或everyone@标签（优先于其他标签）
        Matcher everyoneMatcher = EVERYONE_TAG_PATTERN.matcher(content);
        StringBuffer everyoneSb = new StringBuffer();
        
        // 在循环外检查一次@everyone权限
        boolean everyonePerm = BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), PERM_PLAYER_TAG_EVERYONE);
        // A single flag means one round of @everyone sounds per message, however many tags it
        // contains.
        boolean everyoneSoundTriggered = false; // 标记是否为everyone标签触发了音效
        
        // Matching is case-insensitive, and group 1 holds any codes directly before the tag; with
        // everyone permission and color permission, "&c&l@everyone" becomes
        // "[CHATMOD_TAG_EVERYONE:&c&l:true]".
        while (everyoneMatcher.find()) {
            // 获取前缀格式代码（如果有）
            String fmtCodes = everyoneMatcher.group(1);
            
            if (everyonePerm) {
                // 如果有权限，替换为CHATMOD_TAG_EVERYONE标签
                // 处理前缀格式代码，只保留颜色和基本格式代码
                String fmtParam = "";
                // Without color permission the parameter stays empty, and because the prefix codes
                // are part of the match, any surviving format codes before the tag are dropped.
                if (fmtCodes != null && !fmtCodes.isEmpty() && hasColorPerm) {
                    fmtParam = processFormatCodes(fmtCodes);
                }
                
                everyoneMatcher.appendReplacement(everyoneSb, 
                        Matcher.quoteReplacement("[CHATMOD_TAG_EVERYONE:" + fmtParam + ":true]"));
                everyoneSoundTriggered = true;
            } else {
                // 没有权限，替换为未激活的CHATMOD_TAG_EVERYONE标签
                String fmtParam = fmtCodes != null ? fmtCodes.replace('§', '&') : "";
                everyoneMatcher.appendReplacement(everyoneSb, 
                        Matcher.quoteReplacement("[CHATMOD_TAG_EVERYONE:" + fmtParam + ":false]"));
            }
        }
        everyoneMatcher.appendTail(everyoneSb);
        content = everyoneSb.toString();
        
        // 检查玩家标签权限
        boolean playerTagPerm = BroadcasterCommand.checkPermission(sender.createCommandSourceStack(), PERM_PLAYER_TAG);
        
        // 处理玩家名称标签
        Matcher playerMatcher = PLAYER_NAME_PATTERN.matcher(content);
        StringBuffer playerSb = new StringBuffer();
        
        // The lookbehinds skip names right after "[", "[#" or "[##", and the lookahead skips names
        // right before "]"; both "@Alex" and "Alex@" are accepted, and this runs after the
        // @everyone markers are in place.
        while (playerMatcher.find()) {
            String targetName = playerMatcher.group(1) != null ? playerMatcher.group(1) : playerMatcher.group(2);
            if (targetName == null) {
                // 这应该不会发生，但为安全起见
                playerMatcher.appendReplacement(playerSb, playerMatcher.group(0));
                continue;
            }
            
            // The name is looked up among online players, so offline or misspelled names keep
            // their original text.
            ServerPlayer tagged = server.getPlayerList().getPlayerByName(targetName);
            
            // A sound is sent for every permitted match, so a player tagged twice in one message
            // hears it twice.
            if (tagged != null && playerTagPerm) {
                // 播放音效
                sendPlayerTagSound(tagged);
                
                // 如果有权限，替换为CHATMOD标签
                playerMatcher.appendReplacement(playerSb, 
                        Matcher.quoteReplacement("[CHATMOD_TAG_PLAYERNAME:" + targetName + ":true]"));
            } else if (tagged != null) {
                // 有效玩家但无权限，不播放声音
                playerMatcher.appendReplacement(playerSb, 
                        Matcher.quoteReplacement("[CHATMOD_TAG_PLAYERNAME:" + targetName + ":false]"));
            } else {
                // 未找到玩家，保留原始文本
                playerMatcher.appendReplacement(playerSb, 
                        Matcher.quoteReplacement(playerMatcher.group(0)));
            }
        }
        playerMatcher.appendTail(playerSb);
        content = playerSb.toString();
        
        // 播放@everyone标签音效
        if (everyoneSoundTriggered) {
            // The @everyone sound is queued after the player-tag sounds, so a player who is both
            // tagged and covered by @everyone gets both.
            sendEveryoneTagSound(server);
        }
        
        return content;
    }
    
    /**
     * Only values that are bracketed and longer than two characters produce a form: "[ok]" gives
     * "[#ok]", while "ok" or "[]" give "", which makes the caller skip the icon replacement.
     */
    private static String deriveIconTyped(String baseTyped) {
        if (baseTyped == null || baseTyped.isEmpty()) return "";
        // 将前导 '[' 替换为 '[#', 去掉尾部 ']'
        if (baseTyped.startsWith("[") && baseTyped.endsWith("]") && baseTyped.length() > 2) {
            return "[#" + baseTyped.substring(1, baseTyped.length() - 1) + "]";
        }
        return "";
    }

    /**
     * Follows the same rule as deriveIconTyped but with a double hash: "[ok]" gives "[##ok]".
     */
    private static String deriveIconOnlyTyped(String baseTyped) {
        if (baseTyped == null || baseTyped.isEmpty()) return "";
        // 将前导 '[' 替换为 '[##', 去掉尾部 ']'
        if (baseTyped.startsWith("[") && baseTyped.endsWith("]") && baseTyped.length() > 2) {
            return "[##" + baseTyped.substring(1, baseTyped.length() - 1) + "]";
        }
        return "";
    }

    /**
     * 处理格式代码，只保留最后一个颜色代码及其后的格式代码
     * 专用于@everyone标签前缀
     */
    private String processFormatCodes(String rawFormatCodes) {
        if (rawFormatCodes == null || rawFormatCodes.isEmpty()) return "";
        
        // 将§代码转换为&代码便于处理
        String normalized = rawFormatCodes.replace('§', '&');
        
        // For "&l&c&o&o": &l is appended, &c becomes the color and clears the modifiers, &o is
        // appended, and the second &o is skipped, giving "&c&o".
        String lastColorCode = "";
        StringBuilder modifierCodes = new StringBuilder();
        
        // 使用正则表达式匹配标准格式代码和hex颜色代码
        Pattern codePattern = Pattern.compile("(&[0-9a-fk-orA-FK-OR]|&#[0-9a-fA-F]{6})");
        Matcher matcher = codePattern.matcher(normalized);
        
        while (matcher.find()) {
            String code = matcher.group(1);
            
            // A two-character match is a standard code; an eight-character match is a hex color
            // such as "&#FF0000".
            if (code.length() == 2) {
                // 处理标准Minecraft格式代码
                char formatChar = code.toLowerCase().charAt(1);
                // Lowercasing first lets "&C" map to the same formatting as "&c".
                ChatFormatting formatting = ChatFormatting.getByCode(formatChar);
                
                if (formatting != null) {
                    // 判断是颜色代码还是修饰符代码
                    boolean isColor = switch (formatting) {
                        // RESET is treated as a color here, so "&r" becomes the kept code and
                        // clears the modifiers gathered before it.
                        case BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, 
                             DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, 
                             AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE, RESET -> true;
                        default -> false;
                    };
                    
                    boolean isFormat = switch (formatting) {
                        case OBFUSCATED, BOLD, STRIKETHROUGH, UNDERLINE, ITALIC -> true;
                        default -> false;
                    };
                    
                    if (isColor) {
                        // 只保留最后一个颜色代码
                        lastColorCode = code;
                        // 颜色代码重置所有格式
                        modifierCodes.setLength(0);
                    } else if (isFormat) {
                        // 检查是否已存在相同格式代码，避免重复
                        if (modifierCodes.indexOf(code) == -1) {
                            modifierCodes.append(code);
                        }
                    }
                }
            } else if (code.length() == 8 && code.startsWith("&#")) {
                // 处理hex颜色代码，只保留最后一个
                lastColorCode = code;
                // hex颜色代码重置所有格式
                modifierCodes.setLength(0);
            }
        }
        
        // 返回最后一个颜色代码 + 其后的格式代码（已去重）
        return lastColorCode + modifierCodes.toString();
    }
    
    /**
     * 发送玩家标签的音效
     */
    private void sendPlayerTagSound(ServerPlayer targetPlayer) {
        // The tagged player's coordinates are read when the task runs on the server thread, and
        // the packet goes only to that player, with pitch between 1.5 and 1.6.
        if (targetPlayer.level().getServer() != null) {
            targetPlayer.level().getServer().execute(() -> {
                // 使用音符盒声音
                ClientboundSoundPacket soundPacket = new ClientboundSoundPacket(
                    SoundEvents.NOTE_BLOCK_PLING, 
                    SoundSource.PLAYERS, 
                    targetPlayer.getX(), 
                    targetPlayer.getY(), 
                    targetPlayer.getZ(), 
                    0.5F,                  // 音量
                    1.5F + packetRandom.nextFloat() * 0.1F,  // 轻微变化音调
                    packetRandom.nextLong()
                );
                
                targetPlayer.connection.send(soundPacket);
            });
        }
    }
    
    /**
     * 发送@everyone标签的音效
     */
    private void sendEveryoneTagSound(MinecraftServer server) {
        // Every online player gets their own packet at their own position, with volume 0.8 and a
        // separately drawn pitch between 1.0 and 1.2.
        server.execute(() -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                // 使用经验球声音，音调略低
                ClientboundSoundPacket soundPacket = new ClientboundSoundPacket(
                    BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.EXPERIENCE_ORB_PICKUP), 
                    SoundSource.AMBIENT, 
                    p.getX(), 
                    p.getY(), 
                    p.getZ(), 
                    0.8F,                  // 轻微音量减小
                    1.0F + packetRandom.nextFloat() * 0.2F,  // 随机音调变化
                    packetRandom.nextLong()
                );
                
                p.connection.send(soundPacket);
            }
        });
    }
}
