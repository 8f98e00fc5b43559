// Stand-in for github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction, written from the plug-in's calls.
package github.scarsz.discordsrv.dependencies.jda.api.requests.restaction;

public interface MessageAction {
}
