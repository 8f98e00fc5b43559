// Stand-in for github.scarsz.discordsrv.api.events.DiscordGuildMessagePreProcessEvent (DiscordSRV), written from the plug-in's calls.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Member;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;

// A Discord guild message about to be relayed into the game; cancelling stops the relay.
public class DiscordGuildMessagePreProcessEvent extends Event {
    private final TextChannel channel;
    private final Message message;
    private final User author;
    private final Member member;
    private boolean cancelled;

    public DiscordGuildMessagePreProcessEvent(TextChannel channel, Message message, User author, Member member) {
        this.channel = channel;
        this.message = message;
        this.author = author;
        this.member = member;
    }

    public TextChannel getChannel() { return channel; }

    public Message getMessage() { return message; }

    public User getAuthor() { return author; }

    // Null when the author is not a member of the guild, as for webhooks.
    public Member getMember() { return member; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
