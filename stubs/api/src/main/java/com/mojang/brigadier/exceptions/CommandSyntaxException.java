// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException, written from the plug-in's calls.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
