// Stand-in for github.scarsz.discordsrv.api.events.GameChatMessagePreProcessEvent, written from the plug-in's calls.
package github.scarsz.discordsrv.api.events;

public class GameChatMessagePreProcessEvent {
}
