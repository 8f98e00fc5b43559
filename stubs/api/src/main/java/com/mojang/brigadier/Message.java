// Stand-in for com.mojang.brigadier.Message (Brigadier), written from the plug-in's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
