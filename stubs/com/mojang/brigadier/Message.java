// Stand-in for Brigadier (com.mojang:brigadier), which no registry here serves: a text message shown to users.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
