// Stand-in for Minecraft's ClickEvent: one record per action a click can take.
package net.minecraft.network.chat;

import java.net.URI;

public sealed interface ClickEvent {
    /** The action's name as the host writes it, with the value it carries. */
    String describe();

    record RunCommand(String command) implements ClickEvent {
        public String describe() { return "run_command " + command; }
    }

    record SuggestCommand(String command) implements ClickEvent {
        public String describe() { return "suggest_command " + command; }
    }

    record OpenUrl(URI uri) implements ClickEvent {
        public String describe() { return "open_url " + uri; }
    }

    record ChangePage(int page) implements ClickEvent {
        public String describe() { return "change_page " + page; }
    }

    record CopyToClipboard(String value) implements ClickEvent {
        public String describe() { return "copy_to_clipboard " + value; }
    }
}
