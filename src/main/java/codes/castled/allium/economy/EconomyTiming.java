/*
 * Measures the JDBC time of one economy operation. begin pushes a Scope onto a per-thread stack
 * kept in CURRENT. Connections wrapped while a scope is active return statement proxies, which add
 * each execute call's time to whichever scope is current on that thread. Closing the scope pops it
 * and sends a Sample to its observer, so scopes must close on their own thread in reverse order.
 */
package codes.castled.allium.economy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.function.Consumer;

/** Per-operation JDBC timing through connection and statement proxies. */
public final class EconomyTiming {
    private EconomyTiming() {}

    public record Sample(String kind, long threadId, long startEpochMillis, long startNano,
                         long totalNanos, long connectionNanos, long statementNanos,
                         long commitNanos, long coordinatorNanos, long otherNanos) {}

    static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    /**
     * Returns null when there is no observer, so nothing is pushed; try-with-resources accepts a
     * null resource and skips close.
     */
    static Scope begin(String kind, Consumer<Sample> consumer) {
        return consumer == null ? null : new Scope(kind, consumer);
    }

    static final class Scope implements AutoCloseable {
        final String kind;
        final Consumer<Sample> observer;
        final Scope previous;
        final long epoch = System.currentTimeMillis();
        final long start = System.nanoTime();
        long connection;
        long statement;
        long commit;
        long coordinator;
        boolean committing;

        Scope(String kind, Consumer<Sample> observer) {
            this.kind = kind;
            this.observer = observer;
            previous = CURRENT.get();
            CURRENT.set(this);
        }

        @Override
        public void close() {
            long total = System.nanoTime() - start;
            // Restored before notifying, so the observer runs outside this scope and a nested
            // scope hands timing back to its parent.
            CURRENT.set(previous);
            try {
                // otherNanos is the untimed remainder clamped at zero: total 10 ms with 7 ms of
                // statements and 1 ms of commit gives 2 ms. Observer exceptions are swallowed so
                // reporting cannot fail the operation.
                observer.accept(new Sample(kind, Thread.currentThread().getId(), epoch, start,
                    total, connection, statement, commit, coordinator,
                    Math.max(0L, total - connection - statement - commit - coordinator)));
            } catch (RuntimeException ignored) { }
        }
    }

    /**
     * Decided once per connection: one obtained outside any scope stays unproxied for its whole
     * life.
     */
    static Connection wrap(Connection connection) {
        if (CURRENT.get() == null) {
            return connection;
        }
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
            new Class<?>[] {Connection.class}, (proxy, method, args) -> {
                Object result = invoke(connection, method, args);
                // CallableStatement is tested first because it extends PreparedStatement and
                // Statement, so the proxy exposes the most specific interface.
                if (result instanceof CallableStatement callable) {
                    return statement(callable, CallableStatement.class);
                }
                if (result instanceof PreparedStatement prepared) {
                    return statement(prepared, PreparedStatement.class);
                }
                if (result instanceof Statement plain) {
                    return statement(plain, Statement.class);
                }
                return result;
            });
    }

    private static Object statement(Statement statement, Class<?> type) {
        return Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                Scope scope = CURRENT.get();
                // Only execute* calls are counted, and none while committing, so commit time is
                // not counted twice.
                boolean timed = scope != null && !scope.committing
                    && method.getName().startsWith("execute");
                long startNanos = timed ? System.nanoTime() : 0L;
                try {
                    return invoke(statement, method, args);
                } finally {
                    if (timed) {
                        scope.statement += System.nanoTime() - startNanos;
                    }
                }
            });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            // Rethrowing the cause lets callers see the driver's own exception instead of a
            // reflective wrapper.
            throw exception.getCause();
        }
    }
}
