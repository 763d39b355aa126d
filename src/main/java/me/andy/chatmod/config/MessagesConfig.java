/*
 * Default text for every player and console message the mod sends, plus two booleans that switch
 * the info-command header and footer on. Each non-static field is read and written by
 * MessagesManager under a snake_case key made from its name, so renaming a field changes the key
 * in messages.yml: the old key is then ignored and the new one is written with its default on the
 * next load. Strings carry % tokens and & colour codes as plain text, and this class does no
 * substitution of its own.
 */
package me.andy.chatmod.config;

/**
 * Message strings; field names map to snake_case keys in messages.yml.
 */
public class MessagesConfig {
    // Info file messages
    public boolean showInfoCommandHeader      = false;
    /**
     * The header format carries %command%, %current_page% and %max_pages% tokens, so a page line
     * reads like "--- rules (Page 2/5) ---" once those are filled.
     */
    public String infoCommandHeaderFormat    = "&6--- %command% (Page %current_page%/%max_pages%) ---";
    public boolean showInfoCommandFooter      = false;
    public String infoCommandFooterFormat    = "&6--- End of %command% ---";
    public String errorPageNotFound          = "&cPage %current_page% not found for /%command%. Valid pages: 1-%max_pages%.";
    /**
     * This message and the work-help line below appear in pairs, since the help line names the
     * same %command% followed by the literal word work.
     */
    public String errorInfoCommandDisabled   = "&eCommand '/%command%' is currently disabled.";
    public String errorInfoCommandDisabledWorkHelp = "&eUse &a/%command% work &eto toggle its status.";
    /**
     * The token here is %fileNameKey% in camel case, unlike the snake_case tokens used in the
     * other messages.
     */
    public String errorInfoFileNotFound      = "&cError: Info file '%fileNameKey%' not found or loaded.";
    /**
     * Each placeholder form ([item], [item:#], [#item], [##item], [#Name]) has its own denial
     * text, with a generic one as well.
     */
    public String errorNoPermissionItemHeld        = "&eYou do not have permission to use the [item] placeholder.";
    public String errorNoPermissionItemNumber      = "&eYou do not have permission to use the [item:#] placeholder.";
    public String errorNoPermissionItemIcon        = "&eYou do not have permission to use the [#item] icon placeholder.";
    public String errorNoPermissionItemIconOnly    = "&eYou do not have permission to use the [##item] icon-only placeholder.";
    public String errorNoPermissionItemGeneric     = "&eYou do not have permission to use that item placeholder.";
    public String errorNoPermissionSpriteIcon      = "&eYou do not have permission to use [#Name] sprite icons in chat.";

    // GUI feedback messages
    public String guiItemsConfigSaved = "&aChatMod item placeholders config saved and updated.";
    public String guiItemsTitle       = "&6ChatMod Items placeholder GUI";

    /**
     * The reload, server-availability and slot-range strings below have no & codes, unlike most of
     * their neighbours.
     */
    public String msgReloading = "Reloading ChatMod configuration...";
    public String msgReloaded  = "ChatMod configurations, info files, predefined items, and commands reloaded.";

    public String errServerNotAvailable  = "Server instance not available.";
    public String msgItemsListHeader     = "&6--- ChatMod Predefined Items ---";
    public String msgItemsListManageHelp = "&eManage items for the [item:#] placeholder via the GUI: /cm items";
    public String msgItemsListSlotHeader = "&6--- Predefined Items (Slots 1-54) ---";
    public String msgItemsListSlotFormat = "&7- Slot %slot%: ";
    public String msgItemsListNone       = "&eNo items are currently defined. Use /cm items to manage them.";
    /**
     * The 1 to 54 range is fixed text here and in msgItemsListSlotHeader; neither string reads a
     * limit from anywhere else.
     */
    public String errItemsSlotRange      = "Slot must be between 1 and 54.";
    public String errItemsHandEmpty      = "You are not holding any item in your main hand.";
    public String msgItemsSetSuccess     = "&aItem '%item%' set to slot %slot%. View with /cm items.";
    public String msgItemsRemovedSuccess = "&aItem %item% removed from slot %slot%. View with /cm items.";
    public String msgItemsRemoveAlreadyEmpty = "&eSlot %slot% was already empty.";
    public String errItemsGuiOpen        = "Server or Item Manager not available. Cannot open GUI.";

    public String msgTestMotdStarting = "Testing MOTD...";
    public String msgMotdDisabled     = "&eMOTD is disabled.";
    public String msgMotdNoMessages   = "&eNo MOTD messages configured.";
    public String errTestMotdNoPlayer = "Cannot test MOTD from console as it requires a player context.";
    public String msgTestMotdSuccess  = "&aMOTD sent to you.";

    public String msgTestBroadcastStarting = "Executing next legacy cycling broadcast message manually...";
    public String msgBroadcastDisabled     = "&eLegacy broadcasting is disabled.";
    public String msgBroadcastNoMessages   = "&eNo legacy broadcast messages configured.";
    public String msgTestBroadcastSuccess  = "&aTest legacy broadcast initiated.";

    public String msgBcListNone       = "&eNo predefined broadcasts available or you lack permission.";
    public String msgBcListHeader     = "&6Available predefined broadcasts:";
    public String msgBcListFormat     = "&7- &b%name%";
    public String msgBcPreviewHeader  = "&6--- Preview of broadcast '%name%' ---";
    public String msgBcPreviewFooter  = "&6--- End of preview ---";
    public String errBcNoPermission   = "You do not have permission to use the broadcast: %name%";
    public String errBcNotFoundOrEmpty = "Predefined broadcast '%name%' not found or is empty.";
    public String msgBcProcessed      = "&aBroadcast action for '%name%' processed.";
    public String errBcNowEmpty       = "Ad-hoc broadcast message cannot be empty.";
    public String msgBcNowProcessed   = "&aAd-hoc broadcast action processed.";
    public String msgBcNowPlayerSent  = "&aBroadcast sent to &e%player%&a.";
    public String errBcNowNoServer    = "&cServer not available for broadcast.";

    public String msgInfoListNone         = "&eNo info file commands available or you lack permission to view them.";
    public String msgInfoListHeader       = "&6Available info file commands (lowercase):";
    /**
     * %command% and %alias% sit side by side with no separator, so any spacing or brackets around
     * an alias must come from the alias value itself.
     */
    public String msgInfoListFormat       = "- /%command%%alias%";
    public String msgInfoCreateSuccess    = "&aInfo file '%file%.yml' created with command /%file%.";
    public String errInfoCreateFailed     = "Failed to create info file for '%file%'. It might already exist or the name is invalid.";
    public String msgInfoToggled          = "Info file '/%file%' is now %status%.";
    public String errInfoConfigNotFound   = "Config for '/%file%' not found. Try `/chatmod reload`.";
    /**
     * %node% follows the full stop directly, so whatever fills it supplies its own leading space,
     * or nothing at all when it is empty.
     */
    public String msgInfoPermToggled      = "Permission requirement for '/%file%' is now %status%.%node%";
    public String errInfoPermNodeEmpty    = "Permission node cannot be empty.";
    public String msgInfoPermSet          = "Permission node for '/%file%' set to '%node%'. Permission requirement is now ENABLED.";
    public String errAliasInvalidFormat   = "Invalid alias format (e.g., 'myalias'). No spaces or empty.";
    public String errAliasExistsLocal     = "Alias '/%alias%' already exists for '/%file%'.";
    public String errAliasExistsGlobal    = "Alias or command '/%alias%' is already in use globally (maps to '/%target%').";
    public String errAliasSameAsCommand   = "Cannot add an alias that is the same as the primary command '/%file%'.";
    public String msgAliasAdded           = "Alias '/%alias%' added for '/%file%'.";
    public String errAliasRemovePrimary   = "Cannot remove the primary command name using alias remove.";
    public String msgAliasRemoved         = "Alias '/%alias%' removed from '/%file%'.";
    public String errAliasNotFound        = "Alias '/%alias%' not found for '/%file%'.";

    public String errInfoNoPermission        = "&cYou do not have permission to use '/%command%'.";
    public String errInfoDisplayNoPermission = "&cYou do not have permission to display info from '/%file%'.";
    public String errInfoSectionNotFound     = "&cSection '%section%' not found in %command% (%file%.yml).";

    public String errTagNoServer    = "Server not available for tagging command.";
    public String msgTagSent        = "&aTagged message sent.";
    /**
     * The tag prefix puts the sender in angle brackets with a trailing space, so "<Steve> " sits
     * in front of the tagged text.
     */
    public String tagMessageFormat  = "<%player%> ";
    /**
     * Deprecated fields are still non-static, so they are still written to messages.yml as
     * player_tag_format and everyone_tag_format and are still read back from it.
     */
    @Deprecated public String playerTagFormat    = "&e@%player%";
    @Deprecated public String everyoneTagFormat  = "&c@everyone";

    public String errChatcolorNoPermSelf     = "&cYou don't have permission to set your chat colour.";
    public String errChatcolorNoPermOthers   = "&cYou don't have permission to set other players' chat colour.";
    public String errChatcolorNoPermColor    = "&cYou don't have permission to use that colour.";
    /**
     * The %input% token echoes what the player typed, and it sits between &e and &c so that it
     * stands out from the rest of the error.
     */
    public String errChatcolorInvalidInput   = "&cInvalid colour: '&e%input%&c'. Use a name (blue), code (b or 1), or hex (14568f).";
    public String errChatcolorUnavailable    = "&cChat colour manager not available.";
    public String msgChatcolorSet            = "&aChat colour set.";
    public String msgChatcolorSetByAdmin     = "&eYour chat colour was changed by an admin.";
    public String msgChatcolorCleared        = "&aChat colour cleared for &e%player%&a.";
    public String msgChatcolorClearedByAdmin = "&eYour chat colour was cleared by an admin.";

    /**
     * The valid range 1-4 is literal text; it does not follow the real number of help pages.
     */
    public String helpPageInvalid = "&cInvalid help page: %page%. Valid pages: 1-4.";
    public String helpPageUsage   = "&7Usage: Click navigation in &e/chatmod&7 or &e/%internal% page <num>&7 help.";
}
