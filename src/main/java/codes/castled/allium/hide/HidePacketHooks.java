/*
 * What HideService needs from its packet filter, without naming any PacketEvents type: HideService
 * holds the filter through this interface, so the service still loads when PacketEvents is absent
 * and HidePackets is never created. forget drops one player's pending request state on quit, and
 * close unregisters the filter.
 */
package codes.castled.allium.hide;

import java.util.UUID;

/** The packet filter's lifecycle as seen by HideService. */
interface HidePacketHooks
{
    /** Drops the per-player request state kept for this player. */
    void forget(UUID id);

    /** Unregisters the filter and drops all request state. */
    void close();
}
