// Stand-in for com.github.retrooper.packetevents.protocol.chat.Parsers, written from the plug-in's calls.
package com.github.retrooper.packetevents.protocol.chat;

public class Parsers {
}
