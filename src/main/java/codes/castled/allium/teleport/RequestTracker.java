/*
 * Keeps pending teleport requests in memory, one entry per requester-recipient pair, in a
 * LinkedHashMap whose insertion order decides which request counts as newest. put limits a
 * requester to a single outgoing request, while putAdditional lets several recipients coexist.
 * Both refuse to grow the table past the maximum. Lookups and counts treat an entry as live only
 * while now is below its expiresAt, but stale entries stay stored until expire or another removal
 * drops them. Every public method synchronizes on the tracker, so the map is never touched by two
 * threads at once.
 */
package codes.castled.allium.teleport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

/** Thread-safe, bounded table of pending teleport requests. */
public final class RequestTracker {
	/**
	 * Cap on stored entries, expired or not; it is checked only before an insert that would add a
	 * new key.
	 */
	private final int maximum;

	public enum Kind {
		TO_TARGET,
		HERE
	}

	/** Immutable request data. */
	public record Request(UUID requester, UUID recipient, Kind kind, long expiresAt) {
		/**
		 * Runs for every construction; expiresAt is not checked, so a deadline at or before now
		 * gives a request that is never live.
		 */
		public Request {
			Objects.requireNonNull(requester, "requester");
			Objects.requireNonNull(recipient, "recipient");
			Objects.requireNonNull(kind, "kind");
			if (requester.equals(recipient)) {
				throw new IllegalArgumentException("cannot request a teleport to yourself");
			}
		}
	}

	/**
	 * Equality on both UUIDs allows one request per ordered pair, so A to B and B to A are
	 * separate entries.
	 */
	private record Key(UUID requester, UUID recipient) {
	}

	/**
	 * Guarded by the tracker's monitor; removeMatching walks it and relies on being called from a
	 * synchronized method.
	 */
	private final Map<Key, Request> requests = new LinkedHashMap<>();

	/** Create a request table holding at most 4096 pending requests. */
	public RequestTracker() {
		this(4096);
	}

	public RequestTracker(int maximum) {
		if (maximum < 1) {
			throw new IllegalArgumentException("maximum pending requests must be positive");
		}
		this.maximum = maximum;
	}

	/** Add or replace a requester's single outgoing request. */
	public synchronized void put(Request request) {
		Objects.requireNonNull(request, "request");
		// The cap applies only when the requester has nothing to replace. With maximum 2 and a
		// full table holding A to B, a new A to C passes, the next line drops A to B, and size
		// stays 2.
		if (requests.keySet().stream().noneMatch(key -> key.requester().equals(request.requester())) && requests.size() >= maximum) {
			throw new IllegalStateException("maximum pending teleport requests reached");
		}
		// Clears every outgoing entry of the requester, including ones added by putAdditional, so
		// exactly one remains after the put.
		requests.keySet().removeIf(key -> key.requester().equals(request.requester()));
		requests.put(new Key(request.requester(), request.recipient()), request);
	}

	/** Add/replace one target without cancelling the requester's other targets. */
	public synchronized void putAdditional(Request request) {
		Objects.requireNonNull(request, "request");
		final Key key = new Key(request.requester(), request.recipient());
		// Replacing an existing pair never grows the table, so it is allowed even when the table
		// is full.
		if (!requests.containsKey(key) && requests.size() >= maximum) {
			throw new IllegalStateException("maximum pending teleport requests reached");
		}
		// Removing first moves a replaced entry to the end of the iteration order; a plain put on
		// an existing key would keep its old position.
		requests.remove(key);
		requests.put(key, request);
	}

	/** Return the exact targeted request, or, when omitted, the recipient's newest live request. */
	public synchronized Optional<Request> incoming(UUID recipient, UUID requester, long now) {
		Objects.requireNonNull(recipient, "recipient");
		if (requester != null) {
			final Request request = requests.get(new Key(requester, recipient));
			// Expiry is exclusive: a request with expiresAt 100 is live at now 99 and absent at
			// 100.
			return request == null || now >= request.expiresAt() ? Optional.empty() : Optional.of(request);
		}
		Request newest = null;
		// Scans everything and keeps the last live match. With A to R expiring at 100 added before
		// B to R expiring at 50, the result at now 60 is A to R.
		for (Request request : requests.values()) {
			if (request.recipient().equals(recipient) && now < request.expiresAt()) {
				newest = request;
			}
		}
		return Optional.ofNullable(newest);
	}

	/** Current number of pending requests. */
	public synchronized int size() {
		return requests.size();
	}

	/** Live requests in which {@code player} is either endpoint. */
	public synchronized int involving(UUID player, long now) {
		int count = 0;
		for (Request request : requests.values()) {
			if (now < request.expiresAt() && (request.requester().equals(player) || request.recipient().equals(player))) {
				count++;
			}
		}
		return count;
	}

	/** Remove a requester's outgoing requests, returning the newest one removed. */
	public synchronized Optional<Request> remove(UUID requester) {
		Objects.requireNonNull(requester, "requester");
		final List<Request> removed = removeMatching(request -> request.requester().equals(requester));
		// The last element is the newest, because removeMatching collects in insertion order.
		return removed.isEmpty() ? Optional.empty() : Optional.of(removed.get(removed.size() - 1));
	}

	/** Remove the request from {@code requester} to {@code recipient}. */
	public synchronized Optional<Request> remove(UUID requester, UUID recipient) {
		Objects.requireNonNull(requester, "requester");
		Objects.requireNonNull(recipient, "recipient");
		return Optional.ofNullable(requests.remove(new Key(requester, recipient)));
	}

	/** Remove requests matching a predicate. */
	public synchronized List<Request> removeIf(Predicate<Request> predicate) {
		return removeMatching(Objects.requireNonNull(predicate, "predicate"));
	}

	/** Remove every incoming request of a recipient. */
	public synchronized List<Request> cancelIncoming(UUID recipient) {
		Objects.requireNonNull(recipient, "recipient");
		return removeMatching(request -> request.recipient().equals(recipient));
	}

	/** Cancel every request where {@code player} is either endpoint. */
	public synchronized List<Request> cancelPlayer(UUID player) {
		Objects.requireNonNull(player, "player");
		return removeMatching(request -> request.requester().equals(player) || request.recipient().equals(player));
	}

	/** Expire requests without losing entries before their deadline. */
	public synchronized List<Request> expire(long now) {
		// Uses the same now >= expiresAt boundary as incoming and involving, so nothing they still
		// report as live is removed.
		return removeMatching(request -> now >= request.expiresAt());
	}

	private List<Request> removeMatching(Predicate<Request> predicate) {
		final List<Request> removed = new ArrayList<>();
		// Removing through the iterator lets entries be dropped while the map is being walked,
		// without a ConcurrentModificationException.
		final Iterator<Request> iterator = requests.values().iterator();
		while (iterator.hasNext()) {
			final Request request = iterator.next();
			if (predicate.test(request)) {
				removed.add(request);
				iterator.remove();
			}
		}
		// Unmodifiable and in insertion order; an empty list means nothing matched.
		return List.copyOf(removed);
	}
}
