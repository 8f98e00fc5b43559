// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode, written from the plug-in's calls.
package com.mojang.brigadier.tree;

public class LiteralCommandNode {
}
