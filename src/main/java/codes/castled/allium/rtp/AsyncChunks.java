/*
 * Produces a future for a chunk by the cheapest available route. An already loaded chunk completes
 * at once. Otherwise the chunk is loaded through a reflected `getChunkAtAsync` when the server's
 * `World` exposes it. Failing that, a task queued through the `TaskScheduler` loads it on the
 * server thread. The reflective lookup runs once during class initialization and is shared by
 * every call, and `asynchronous()` reports its outcome.
 */
package codes.castled.allium.rtp;

import codes.castled.allium.scheduler.TaskScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.jetbrains.annotations.Nullable;

/// Asynchronous chunk loading.
///
/// Where the server offers `World.getChunkAtAsync`, the chunk is loaded through it
/// without blocking the server thread the way `World.getChunkAt` would. Where it
/// does not, the load is handed to the server thread through the scheduler; the
/// caller still gets a future it can wait on.
final class AsyncChunks {

	/**
	 * Resolved once when the class loads. When it is null, every load that finds its chunk
	 * unloaded takes the scheduler path.
	 */
	private static final @Nullable Method PAPER_ASYNC = find();

	private AsyncChunks() {
	}

	private static @Nullable Method find() {
		try {
			// The third parameter is the generate flag, which `load` always passes as true.
			return World.class.getMethod("getChunkAtAsync", int.class, int.class, boolean.class);
		} catch (final NoSuchMethodException | RuntimeException exception) {
			return null;
		}
	}

	/// Whether chunks load off the server thread rather than on it.
	static boolean asynchronous() {
		return PAPER_ASYNC != null;
	}

	/// Loads the chunk at the given chunk coordinates, across server forks.
	static CompletableFuture<Chunk> load(final World world, final int chunkX, final int chunkZ,
				final TaskScheduler scheduler) {
		// A chunk that is already loaded skips both loading paths.
		if (world.isChunkLoaded(chunkX, chunkZ)) {
			return CompletableFuture.completedFuture(world.getChunkAt(chunkX, chunkZ));
		}
		if (PAPER_ASYNC != null) {
			// If the reflective call throws, the error is swallowed and the load falls through to
			// the scheduler path instead of failing the caller.
			try {
				//noinspection unchecked
				return (CompletableFuture<Chunk>) PAPER_ASYNC.invoke(world, chunkX, chunkZ, true);
			} catch (final ReflectiveOperationException | RuntimeException ignored) {
			}
		}
		final var future = new CompletableFuture<Chunk>();
		// The task completes the future from the server thread. An exception from `getChunkAt` is
		// delivered through the future rather than escaping the task, so waiters are never left
		// hanging on that failure.
		scheduler.runOnServer(() -> {
			try {
				future.complete(world.getChunkAt(chunkX, chunkZ));
			} catch (final RuntimeException exception) {
				future.completeExceptionally(exception);
			}
		});
		return future;
	}
}
