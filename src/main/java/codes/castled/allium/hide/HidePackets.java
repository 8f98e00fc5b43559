/*
 * Filters command data sent to players through a PacketEvents listener that registers itself on
 * construction. Incoming tab-complete requests have the client's transaction id replaced by a
 * server-side one from SuggestionRequests, which remembers the typed input. Outgoing suggestion
 * replies are matched back by that id, restored to the client's id and pruned of matches the
 * viewer may not see. Outgoing command trees are rebuilt by CommandTreeFilter to keep only visible
 * roots, and forget and close drop per-player request state and unregister the listener.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.entity.Player;

final class HidePackets extends PacketListenerAbstract implements HidePacketHooks
{
    private final HideService service;
    private final PluginStart plugin;
    private final SuggestionRequests requests = new SuggestionRequests();
    /**
     * Time of the last logged failure, read and written only inside synchronized (this).
     */
    private long lastWarning;

    HidePackets(final HideService service, final PluginStart plugin)
    {
        super(PacketListenerPriority.HIGHEST);
        this.service = service;
        this.plugin = plugin;
        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    @Override
    public void onPacketReceive(final PacketReceiveEvent event)
    {
        if (event.isCancelled() || event.getPacketType() != PacketType.Play.Client.TAB_COMPLETE
                || !(event.getPlayer() instanceof final Player player)) return;
        final UUID id = player.getUniqueId();
        // When hiding is off, any pending requests for the player are dropped and the packet
        // passes untouched.
        if (!service.settings().enabled())
        {
            requests.forget(id);
            return;
        }
        final WrapperPlayClientTabComplete request = new WrapperPlayClientTabComplete(event);
        final Integer transactionId = request.getTransactionId().orElse(null);
        // A request without a transaction id is not forwarded, so its reply later reaches
        // filterReply with no stored request.
        if (transactionId == null) return;
        final HideService.Viewer viewer = service.viewer(id);
        final String input = Objects.toString(request.getText(), "");
        // Unknown viewers and input over 4096 characters are always cancelled; because && binds
        // tighter than ||, a bare slash is cancelled only when the viewer does not bypass filters
        // and both filterSuggestions and cancelBareSlash are on.
        if (viewer == null || input.length() > 4096
                || input.trim().equals("/") && !viewer.bypassesCompletionFilters()
                && viewer.settings().filterSuggestions() && viewer.settings().cancelBareSlash())
        {
            requests.forget(id);
            event.setCancelled(true);
            return;
        }

        // Replace the client's transaction id with a server-side one so the reply can be matched to this input.
        final SuggestionRequests.Request forwarded = requests.forward(id, transactionId, input);
        request.setTransactionId(forwarded.serverId());
        // Re-encoding is required for the changed id to be written into the packet.
        event.markForReEncode(true);
    }

    @Override
    public void onPacketSend(final PacketSendEvent event)
    {
        final boolean suggestions = event.getPacketType() == PacketType.Play.Server.TAB_COMPLETE;
        final boolean tree = event.getPacketType() == PacketType.Play.Server.DECLARE_COMMANDS;
        if (event.isCancelled() || !suggestions && !tree
                || !(event.getPlayer() instanceof final Player player)) return;
        try
        {
            final UUID id = player.getUniqueId();
            // Suggestion replies are handled even when hiding is disabled, because a forwarded id
            // must still be swapped back to the client's id.
            if (suggestions)
            {
                filterReply(event, id);
                return;
            }
            if (!service.settings().enabled()) return;
            final HideService.Viewer viewer = service.viewer(id);
            // Returning without filtering would leak the full tree, so the packet is cancelled
            // instead.
            if (viewer == null)
            {
                // No viewer state: the command tree is not sent at all.
                event.setCancelled(true);
                return;
            }
            final WrapperPlayServerDeclareCommands packet = new WrapperPlayServerDeclareCommands(event);
            // packetVisible decides each root label; the new node list and root index are written
            // back together, as the root index refers into the node list.
            final CommandTreeFilter.Tree permitted = CommandTreeFilter.filter(
                    packet.getNodes(), packet.getRootIndex(),
                    label -> HideService.packetVisible(viewer, label), service.scopedRoots(viewer),
                    viewer.feedbackRoots());
            packet.setNodes(permitted.nodes());
            packet.setRootIndex(permitted.root());
            event.markForReEncode(true);
        }
        catch (final RuntimeException | LinkageError failure)
        {
            // Drop the packet on failure and warn at most once a minute.
            event.setCancelled(true);
            final long now = System.currentTimeMillis();
            synchronized (this)
            {
                // Example: failures at 0 s, 30 s and 61 s log at 0 s and 61 s only, since
                // lastWarning starts at zero.
                if (now - lastWarning > 60_000)
                {
                    lastWarning = now;
                    plugin.logger().warning("Hide command metadata refused: " + failure.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Restores the client's id on forwarded replies first, then chooses between cancelling,
     * pruning the matches or passing the reply.
     */
    private void filterReply(final PacketSendEvent event, final UUID id)
    {
        final WrapperPlayServerTabComplete response = new WrapperPlayServerTabComplete(event);
        final Integer transactionId = response.getTransactionId().orElse(null);
        final SuggestionRequests.Request request;
        // Only ids issued by SuggestionRequests are mapped; a forwarded id with no stored request
        // for this player is cancelled rather than sent with a server-side id.
        if (transactionId != null && SuggestionRequests.isForwarded(transactionId))
        {
            request = requests.take(id, transactionId);
            if (request == null)
            {
                event.setCancelled(true);
                return;
            }
            response.setTransactionId(request.clientId());
            event.markForReEncode(true);
        }
        else request = null;
        if (!service.settings().enabled()) return;
        final HideService.Viewer viewer = service.viewer(id);
        // A reply with no stored request is dropped when cancelUnknown and filterSuggestions are
        // on, unless the viewer bypasses filters.
        if (viewer == null || request == null && !viewer.bypassesCompletionFilters()
                && viewer.settings().filterSuggestions() && viewer.settings().cancelUnknown())
        {
            event.setCancelled(true);
            return;
        }
        // Replies without known input, or whose input does not start with a slash, go only through
        // the WorldEdit position filter.
        if (request == null || !request.input().startsWith("/"))
        {
            filterUnmatched(event, response, viewer);
            return;
        }
        final String input = request.input();
        // Start of the completed range, or -1 when the reply has none; suggestionPath combines it
        // with the input and each match's text into the path tested for visibility.
        final int range = response.getCommandRange().map(WrapperPlayServerTabComplete.CommandRange::getBegin).orElse(-1);
        final var matches = response.getCommandMatches();
        if (matches == null) return;
        final var visible = matches.stream().filter(match -> HideService.packetVisible(viewer,
                HidePolicy.suggestionPath(input, match.getText(), range))).toList();
        // When nothing is visible the reply is cancelled instead of sent empty, except for
        // bypassing viewers; an unchanged list skips re-encoding.
        if (visible.isEmpty() && !viewer.bypassesCompletionFilters()) event.setCancelled(true);
        else if (visible.size() != matches.size())
        {
            response.setCommandMatches(visible);
            event.markForReEncode(true);
        }
    }

    private static void filterUnmatched(final PacketSendEvent event,
            final WrapperPlayServerTabComplete response, final HideService.Viewer viewer)
    {
        // Only viewers with WorldEdit positions get these suggestions filtered; others see them
        // unchanged.
        if (viewer.worldEditPositions().isEmpty()) return;
        final var matches = response.getCommandMatches();
        if (matches == null || matches.isEmpty()) return;
        final var visible = matches.stream()
                .filter(match -> HideService.unmatchedSuggestionVisible(viewer, match.getText())).toList();
        if (visible.size() != matches.size())
        {
            response.setCommandMatches(visible);
            event.markForReEncode(true);
        }
    }

    @Override
    public void forget(final UUID id)
    {
        requests.forget(id);
    }

    @Override
    public void close()
    {
        // Pending requests are cleared first, and unregister failures are ignored so close still
        // completes when PacketEvents is unavailable.
        requests.clear();
        try
        {
            PacketEvents.getAPI().getEventManager().unregisterListener(this);
        }
        catch (final RuntimeException | LinkageError ignored)
        {
        }
    }
}
