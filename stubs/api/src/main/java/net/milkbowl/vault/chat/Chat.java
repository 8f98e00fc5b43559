// Stand-in for net.milkbowl.vault.chat.Chat, written from the plug-in's calls.
package net.milkbowl.vault.chat;

public abstract class Chat {
}
