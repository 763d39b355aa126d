/*
 * Describes one info file: whether it is active, the command aliases that open it, an ordered set
 * of named pages of formatted text lines, and a permission setting. Content comes from one of
 * three builders. The no-argument constructor gives a two-page template. The boolean constructor
 * gives either a four-page demonstration or a one-page template. createDefaultHelpConfig turns the
 * template into a help menu whose lines link to its own pages by key. The getters replace a null
 * list, map or node with an empty value.
 */
package me.andy.chatmod.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InfoFileConfig {
    public boolean working = true;
    public List<String> aliases = new ArrayList<>();
    /**
     * A LinkedHashMap keeps pages in insertion order, page1 before page2 and so on; the click
     * actions in the sample lines refer to pages by these keys, as in /modinternal display example
     * page2.
     */
    public Map<String, List<String>> pages = new LinkedHashMap<>();
    public boolean permissionRequired = false;
    /**
     * Empty by default; the example and help builders set their own node names.
     */
    public String permissionNode = "";
    private static final String INTERNAL_COMMAND_BASE = "modinternal";

    /**
     * Fills page1 and page2 with template text and leaves aliases empty and permissionRequired
     * false; createDefaultHelpConfig starts from here and then clears the pages.
     */
    public InfoFileConfig() { // Default constructor
        // Default content for a newly created info file
        List<String> defaultPage1 = new ArrayList<>();
        defaultPage1.add("&+&bNew Info File: %command%");
        defaultPage1.add("&7This is a newly created info file.");
        defaultPage1.add("&7Edit this file in '&econfig/chatmod_info/%config.json%&7'.");
        defaultPage1.add("&7You can use pages, formatting, and interactive elements:");
        defaultPage1.add("&eExample: &aClick Me{Hover over me!}<action:suggest_command,/say Hi %player%>");
        pages.put("page1", defaultPage1);

        // Default second page for new files
        List<String> defaultPage2 = new ArrayList<>();
        defaultPage2.add("&+&bNew Info File: %command% - Page 2");
        defaultPage2.add("&7This is the second page.");
        defaultPage2.add("&7Use &e&= &7for newlines within a single string entry. Line1&=Line2");
        pages.put("page2", defaultPage2);
    }

    /**
     * Does not call the no-argument constructor, so the collections start empty and only the
     * chosen branch fills them.
     */
    public InfoFileConfig(boolean isExampleFile) { // Constructor for creating the example file
        if (isExampleFile) {
            working = true;
            permissionRequired = false;
            // The example sets a node name but leaves permissionRequired false.
            permissionNode = "chatmod.example";
            aliases.clear();
            aliases.add("/example");
            aliases.add("/ex");
            pages.clear();

            List<String> p1 = new ArrayList<>();
            p1.add("&+&bExample - Page 1");
            p1.add("&+&bChatMod Info Example");
            p1.add("&7This is an example info file to demonstrate features.");
            p1.add("&7It is enabled by default. Disable with: &e/example work");
            // Each example page ends with a line whose click action runs the display command for
            // the next page, and page4 points back to page1, so the four pages form a loop.
            p1.add("&7Click this message or do /example 2{}<action:run_command,/modinternal display example page2>");
            pages.put("page1", p1);

            List<String> p2 = new ArrayList<>();
            p2.add("&+&bExample - Page 2 Chat formatting");
            p2.add("&aFeatures Demonstrated:");
            p2.add("&+&7- Centering with &e&+&7 prefix.");
            p2.add("&7- Newline: &eLine1&=Line2");
            p2.add("&7- Simple Hover: &eText{This is simple hover text! No click action.}");
            p2.add("&7Click this message or do /example 3{}<action:run_command,/modinternal display example page3>");
            pages.put("page2", p2);

            List<String> p3 = new ArrayList<>();
            p3.add("&+&bExample - Page 3 Chat clickable actions");
            p3.add("&aNew Interactive Syntax the last &# before text defines the hoverable text &1ClickableText{HoverText} &7<ActionTag>:");
            p3.add("&aHere are 3 examples of actions:");
            p3.add("&7- &bOpen Link: &9FabricMC.org{Visit the FabricMC website!}<action:open_url,https://fabricmc.net>");
            p3.add("&7- &bRun Command: &aSay Hi{Click to say hi to yourself!}<action:run_command,/tellraw Hi %player% You clicked an example>");
            p3.add("&7- &bSuggest Command: &cSuggest /help{Click to suggest typing /help in chat.}<action:suggest_command,/help>");
            // Several clickable elements share one line, separated by runs of spaces; the Rules
            // action names the help file's rules_section page rather than a page of this file.
            p3.add("          &a[Vote]{}<action:open_url,https://vote.com>           &5[Website Link]{Click to open website}<action:open_url,https://website.com>           &c[Rules] {}<action:run_command,/modinternal display help rules_section>");
            p3.add("&7Placeholders available:");
            p3.add("&e%player%&7, &e%player_uuid%&7, &e%player_ping%");
            p3.add("&7Click this message or do /example 4{}<action:run_command,/modinternal display example page4>");
            pages.put("page3", p3);

            List<String> p4 = new ArrayList<>();
            p4.add("&+&bExample - Page 4 Colors");
            p4.add("&7- Formatting: &cColors&7, &lBold&7, &nUnderline&7, &oItalic&7, &kObf&7, &rReset");
            p4.add("&7- Hex Colors: &#00FF00Green &#FF0000Red");
            p4.add("&7Click this message or do /example{}<action:run_command,/modinternal display example page1>");
            pages.put("page4", p4);
        } else {
            // Minimal content for a non-example file
            this.working = true;
            // This branch gives only page1, with no aliases and an empty permission node.
            List<String> defaultPage1 = new ArrayList<>();
            defaultPage1.add("&+&bNew Info File: %command%");
            defaultPage1.add("&7This is a newly created info file.");
            defaultPage1.add("&7Edit this file in '&econfig/chatmod_info/%config.json%&7'.");
            pages.put("page1", defaultPage1);
        }
    }

    // Static method to create the default help info content
    public static InfoFileConfig createDefaultHelpConfig() {
        // Starting from the template constructor means its two pages exist until the clear below
        // removes them.
        InfoFileConfig helpConfig = new InfoFileConfig(); // Use the basic empty constructor
        helpConfig.working = true;
        helpConfig.permissionRequired = false;
        helpConfig.permissionNode = "chatmod.help";
        helpConfig.aliases.clear();
        helpConfig.aliases.add("/help");
        helpConfig.aliases.add("/h");
        helpConfig.pages.clear(); // Clear default pages

        List<String> mainSection = new ArrayList<>();
        mainSection.add("&+&bServer Help Gateway");
        mainSection.add("&7Click a topic below for more information:");
        // These run_command actions name pages of this same config by key, rules_section and
        // commands_section, so renaming a key below also needs the matching action text changed.
        mainSection.add("&aRules{View the server rules}<action:run_command,/modinternal display help rules_section>");
        mainSection.add("&bCommands{Common player commands}<action:run_command,/modinternal display help commands_section>");
        mainSection.add("&cWebsite{Visit our community website}<action:open_url,https://example.com>"); // Replace with actual URL
        helpConfig.pages.put("main", mainSection);

        List<String> rulesSection = new ArrayList<>();
        rulesSection.add("&+&6Server Rules");
        rulesSection.add("&e1. Be respectful to all players and staff.");
        rulesSection.add("&e2. No griefing or stealing.");
        rulesSection.add("&e3. No cheating, hacking, or exploiting bugs.");
        rulesSection.add("&e4. Follow directions from staff members.");
        rulesSection.add("&7For detailed rules, please see &a/rulesinfo&7 (if configured).");
        helpConfig.pages.put("rules_section", rulesSection);

        List<String> commandsSection = new ArrayList<>();
        commandsSection.add("&+&6Common Commands");
        commandsSection.add("&a/spawn &7- Return to the server spawn.");
        commandsSection.add("&a/sethome &7- Set your personal home location.");
        commandsSection.add("&a/home &7- Teleport to your home.");
        commandsSection.add("&7More commands might be available!");
        helpConfig.pages.put("commands_section", commandsSection);

        return helpConfig;
    }

    /**
     * Same as calling the boolean constructor with true.
     */
    public static InfoFileConfig createExample() {
        return new InfoFileConfig(true);
    }

    public boolean isWorking() { return working; }
    public void setWorking(boolean working) { this.working = working; }
    /**
     * A null alias list, page map or node comes back as a fresh empty list, empty map or empty
     * string that is not stored, while the setters store whatever they receive, including null.
     */
    public List<String> getAliases() { return aliases == null ? new ArrayList<>() : aliases; }
    public void setAliases(List<String> aliases) { this.aliases = aliases; }
    public Map<String, List<String>> getPages() { return pages == null ? new LinkedHashMap<>() : pages; }
    public boolean isPermissionRequired() { return permissionRequired; }
    public void setPermissionRequired(boolean permissionRequired) { this.permissionRequired = permissionRequired; }
    public String getPermissionNode() { return permissionNode == null ? "" : permissionNode; }
    public void setPermissionNode(String permissionNode) { this.permissionNode = permissionNode; }
}
