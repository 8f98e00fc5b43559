// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.hooks;

public abstract class ListenerAdapter {
}
