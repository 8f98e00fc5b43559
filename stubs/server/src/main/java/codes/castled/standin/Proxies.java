// Stand-in for the Paper server: makes API interfaces (Player, World, Inventory...) out of plain objects.
package codes.castled.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An API interface call goes to the implementing object's public method of the same name and
 * parameter types (or assignable ones); else to the interface's default body; else it throws
 * UnsupportedOperationException naming the method, so a gap in the stand-in is visible.
 */
public final class Proxies {
    private static final Map<Class<?>, Map<Method, Method>> ROUTES = new ConcurrentHashMap<>();
    private static final Method NONE;
    static { try { NONE = Object.class.getMethod("hashCode"); } catch (NoSuchMethodException e) { throw new IllegalStateException(e); } }

    private Proxies() {}

    /** The object behind a proxy made here, or null. */
    public static Object target(Object proxy) {
        return proxy != null && Proxy.isProxyClass(proxy.getClass()) && Proxy.getInvocationHandler(proxy) instanceof Handler h ? h.impl : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T make(Class<T> main, Object impl, Class<?>... more) {
        Class<?>[] all = new Class<?>[more.length + 1];
        all[0] = main;
        System.arraycopy(more, 0, all, 1, more.length);
        all = Arrays.stream(all).filter(c -> c != null).distinct().toArray(Class<?>[]::new);
        return (T) Proxy.newProxyInstance(Proxies.class.getClassLoader(), all, new Handler(impl));
    }

    /**
     * A stand-in object whose plain properties (setX(v), then getX()/isX()/hasX()) live in a map when no method
     * of its own answers them: the many one-value settings of mobs and block data (colour, variant, saddle...).
     */
    public interface Bag {
        Map<String, Object> props();
        default boolean answers(Method m) {
            String n = m.getName();
            return n.startsWith("set") && n.length() > 3 && m.getParameterCount() == 1
                    || m.getParameterCount() == 0 && (n.startsWith("get") && n.length() > 3 || n.startsWith("is") && n.length() > 2 || n.startsWith("has") && n.length() > 3);
        }
        default Object property(Method m, Object[] args) {
            String n = m.getName(), key = n.substring(n.startsWith("is") ? 2 : 3);
            if (n.startsWith("set")) { props().put(key, args[0]); return m.getReturnType() == boolean.class ? Boolean.TRUE : null; }
            Object v = props().get(key);
            if (v != null || !m.getReturnType().isPrimitive()) return v;
            Class<?> r = m.getReturnType();
            return r == boolean.class ? false : r == int.class ? 0 : r == long.class ? 0L : r == double.class ? 0.0 : r == float.class ? 0f : r == short.class ? (short) 0 : r == byte.class ? (byte) 0 : r == char.class ? '\0' : null;
        }
    }

    private static final Bag BAG = () -> Map.of();

    private record Handler(Object impl) implements InvocationHandler {
        @Override public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return args[0] != null && (args[0] == proxy || impl.equals(target(args[0])));
                    case "hashCode": return impl.hashCode();
                    default: return impl.toString();
                }
            }
            Method to = ROUTES.computeIfAbsent(impl.getClass(), k -> new ConcurrentHashMap<>()).computeIfAbsent(m, x -> route(impl.getClass(), x));
            if (to != NONE) {
                try { return to.invoke(impl, args); } catch (InvocationTargetException e) { throw e.getCause(); }
            }
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, args);
            if (impl instanceof Bag b && b.answers(m)) return b.property(m, args);
            throw new UnsupportedOperationException("stand-in server: " + m.getDeclaringClass().getSimpleName() + "." + m.getName()
                    + Arrays.toString(m.getParameterTypes()) + " is not implemented");
        }
    }

    private static Method route(Class<?> type, Method m) {
        try {
            Method exact = type.getMethod(m.getName(), m.getParameterTypes());
            exact.setAccessible(true);
            return exact;
        } catch (NoSuchMethodException ignored) { }
        Class<?>[] want = m.getParameterTypes();
        for (Method c : type.getMethods()) {
            if (!c.getName().equals(m.getName()) || c.getParameterCount() != want.length || c.getDeclaringClass() == Object.class) continue;
            Class<?>[] have = c.getParameterTypes();
            boolean ok = true;
            for (int i = 0; i < want.length && ok; i++) ok = box(have[i]).isAssignableFrom(box(want[i]));
            if (ok) { c.setAccessible(true); return c; }
        }
        return NONE;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        return c == int.class ? Integer.class : c == long.class ? Long.class : c == boolean.class ? Boolean.class : c == double.class ? Double.class
                : c == float.class ? Float.class : c == short.class ? Short.class : c == byte.class ? Byte.class : c == char.class ? Character.class : Void.class;
    }

    /** Interface methods of the given types that no public method of impl answers (a debugging aid: -Dstandin.gaps). */
    public static String gaps(Class<?> implType, Class<?>... apis) {
        StringBuilder out = new StringBuilder();
        for (Class<?> api : apis) for (Method m : api.getMethods()) {
            if (!m.isDefault() && !java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class && route(implType, m) == NONE
                    && !(Bag.class.isAssignableFrom(implType) && BAG.answers(m)))
                out.append(api.getSimpleName()).append('.').append(m.getName()).append(Arrays.toString(m.getParameterTypes())).append('\n');
        }
        return out.toString();
    }
}
