/*
 * Serialises economy work within this process by running each callable while holding one shared
 * lock, and turns every failure into an SQLException so callers handle a single exception type.
 */
package codes.castled.allium.economy;

import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Same-process admission for coordinated economy work.
 *
 * <p>Work runs under a fair lock. Waiting is interruptible and bounded to one second; a caller that
 * cannot acquire the lock in time fails with an {@link SQLException}.</p>
 */
public final class EconomyCoordinator {
    /**
     * Fair mode hands the lock to the longest-waiting thread first.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    public <T> T call(Callable<T> work) throws SQLException {
        boolean acquired = false;
        try {
            // The timed tryLock still honours fairness, and it throws if the thread is interrupted
            // while waiting.
            acquired = lock.tryLock(1, TimeUnit.SECONDS);
            if (!acquired) throw new SQLException("economy coordinator busy");
            return work.call();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new SQLException("interrupted before coordinated work", interrupted);
        } catch (SQLException database) {
            throw database;
        } catch (Exception other) {
            throw new SQLException("coordinated work failed", other);
        } finally {
            // Unlocks only when the lock was actually taken, so a timeout or an interrupt never
            // releases a lock this thread does not hold.
            if (acquired) lock.unlock();
        }
    }
}
