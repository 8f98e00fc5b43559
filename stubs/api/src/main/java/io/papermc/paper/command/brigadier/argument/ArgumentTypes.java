// Stand-in for io.papermc.paper.command.brigadier.argument.ArgumentTypes, written from the plug-in's calls.
package io.papermc.paper.command.brigadier.argument;

public class ArgumentTypes {
}
