/*
 * Mints server-side identifiers for forwarded suggestion requests and keeps only each player's
 * most recent request in a concurrent map. forward records a request, take consumes it once when
 * its identifier still matches, and forget and clear drop state. Identifiers come from one static
 * counter shared by all instances.
 */
package codes.castled.allium.hide;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tracks forwarded client suggestion requests. Every forwarded request takes a fresh negative server
 * identifier, so a response is matched to exactly the request it answers. Each player keeps only
 * their newest forwarded request.
 */
final class SuggestionRequests
{
	/** Identity of one forwarded suggestion request. */
	record Request(int serverId, int clientId, String input) { }

	/**
	 * Starting at -2 keeps every minted identifier below -1, which is the test isForwarded
	 * applies.
	 */
	private static final AtomicInteger NEXT_SERVER_ID = new AtomicInteger(-2);

	private final ConcurrentHashMap<UUID, Request> latest = new ConcurrentHashMap<>();

	/**
	 * Records a forwarded request and mints its server identifier. At the lowest int value the
	 * counter wraps back to -2, so identifiers stay below -1.
	 */
	Request forward(UUID player, int clientId, String input)
	{
		// getAndUpdate returns the value before the update, so identifiers run -2, -3, and so on.
		int serverId = NEXT_SERVER_ID.getAndUpdate(id -> id == Integer.MIN_VALUE ? -2 : id - 1);
		Request request = new Request(serverId, clientId, input);
		// Replacing the entry makes any earlier request for this player stale for take.
		latest.put(player, request);
		return request;
	}

	/** True for an identifier {@link #forward} mints. */
	static boolean isForwarded(int serverId)
	{
		return serverId < -1;
	}

	/** Takes the player's request only when its identifier is still their newest; null when stale. */
	Request take(UUID player, int serverId)
	{
		Request request = latest.get(player);
		if (request == null || request.serverId() != serverId)
		{
			return null;
		}
		// The conditional remove fails if forward replaced the entry after the get, so a response
		// to an older request never consumes a newer one.
		return latest.remove(player, request) ? request : null;
	}

	void forget(UUID player)
	{
		latest.remove(player);
	}

	void clear()
	{
		latest.clear();
	}
}
