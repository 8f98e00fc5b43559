/*
 * Sends one StaffPost as an embed through DiscordSRV's JDA connection. It resolves the target
 * channel, builds the embed with optional description, fields and footer, then queues the send
 * asynchronously with pings limited to the configured roles that JDA can find. The boolean result
 * only tells StaffFeeds whether to fall back to the webhook: true once the send is queued, false
 * when it could not get that far.
 */
package codes.castled.allium.discord;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.EmbedBuilder;
import github.scarsz.discordsrv.dependencies.jda.api.JDA;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * Kept apart from the webhook path so a server running without DiscordSRV
 * never loads its classes. A feed post is sent as an embed.
 */
final class DiscordSrvRoute {

    /**
     * Posts to a DiscordSRV channel name or to one Discord channel ID. A name
     * goes through DiscordSRV's configured game-channel mapping; a raw ID is
     * looked up through JDA. False means DiscordSRV has no connection, the
     * channel was not found, or sending failed, so the caller can fall back to
     * the webhook.
     */
    boolean send(String context, StaffPost post, @Nullable String footer, List<String> mentions,
                 Consumer<String> warn) {
        try {
            DiscordSRV srv = DiscordSRV.getPlugin();
            JDA jda = srv == null ? null : srv.getJda();
            if (jda == null) {
                return false;
            }
            // A context of 15–22 digits is treated as a raw channel ID; anything else is a
            // DiscordSRV game-channel name. For example, "123456789012345678" goes through
            // getTextChannelById, while "staff" uses DiscordSRV's mapping.
            TextChannel channel = StaffPost.isRoleId(context)
                    ? jda.getTextChannelById(context)
                    : srv.getDestinationTextChannelForGameChannelName(context);
            if (channel == null) {
                return false;
            }
            EmbedBuilder builder = new EmbedBuilder()
                    .setTitle(post.title())
                    .setColor(post.color())
                    .setTimestamp(post.timestamp());
            if (post.description() != null) {
                builder.setDescription(post.description());
            }
            for (StaffPost.Field field : post.fields()) {
                builder.addField(field.name(), field.value(), field.inline());
            }
            if (footer != null && !footer.isBlank()) {
                // The footer is capped at 2048 characters, the same cap webhookPayload uses.
                builder.setFooter(StaffPost.cut(footer, 2048));
            }

            MessageAction outgoing = channel.sendMessageEmbeds(builder.build())
                    .allowedMentions(EnumSet.noneOf(Message.MentionType.class));
            List<Role> roles = new ArrayList<>();
            for (String id : mentions) {
                // Role IDs this JDA cannot resolve are skipped. If none resolve, the message
                // carries no content at all.
                Role role = jda.getRoleById(id);
                if (role != null) {
                    roles.add(role);
                }
            }
            if (!roles.isEmpty()) {
                // The content spells the role mentions; mention(roles) is what lets them ping.
                outgoing = outgoing.content(StaffPost.mentions(mentions)).mention(roles);
            }
            outgoing.queue(message -> { }, error -> warn.accept(String.valueOf(error.getMessage())));
            // True means queued, not delivered. A later failure reaches only warn, and the webhook
            // is not tried.
            return true;
        } catch (RuntimeException | LinkageError e) {
            // Failures are reported, never thrown to the caller.
            warn.accept(String.valueOf(e.getMessage()));
            return false;
        }
    }
}
