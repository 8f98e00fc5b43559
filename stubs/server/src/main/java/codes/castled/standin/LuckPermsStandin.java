// Stand-in for the LuckPerms plug-in: a net.luckperms.api.LuckPerms registered in LuckPermsProvider and the ServicesManager, over the host's groups (PermGroups); users, groups, nodes, cached permission and meta data, node builders, the action log.
package codes.castled.standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.cacheddata.Result;
import net.luckperms.api.context.ImmutableContextSet;
import net.luckperms.api.model.data.DataMutateResult;
import net.luckperms.api.model.data.NodeMap;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;
import net.luckperms.api.node.types.WeightNode;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.util.Tristate;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

final class LuckPermsStandin {
    private final StandInServer server;
    private final PermGroups store;
    final LuckPerms api;
    private static final QueryOptions QUERY = Proxies.make(QueryOptions.class, new Object() { @Override public String toString() { return "QueryOptions(contextual)"; } });
    private static final ImmutableContextSet NO_CONTEXT = Proxies.make(ImmutableContextSet.class, new EmptyContext());

    private LuckPermsStandin(StandInServer server) { this.server = server; this.store = server.groups; this.api = Proxies.make(LuckPerms.class, this); }

    static void enable(StandInServer server, Plugin owner) {
        LuckPermsStandin lp = new LuckPermsStandin(server);
        provider("register", lp.api);
        server.services.register(LuckPerms.class, lp.api, owner, ServicePriority.Normal);
    }
    static void disable() { provider("unregister", null); }
    private static void provider(String what, LuckPerms api) {
        try {
            var m = api == null ? LuckPermsProvider.class.getDeclaredMethod(what) : LuckPermsProvider.class.getDeclaredMethod(what, LuckPerms.class);
            m.setAccessible(true);
            if (api == null) m.invoke(null); else m.invoke(null, api);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException("LuckPermsProvider." + what, e); }
    }

    // ---- LuckPerms ----
    public String getServerName() { return "standin"; }
    /**
     * The class argument is ignored and a Player adapter is always returned, while LuckPerms
     * throws when the class is not the platform's player type.
     */
    public Object getPlayerAdapter(Class<?> type) { return Proxies.make(net.luckperms.api.platform.PlayerAdapter.class, new Adapter()); }
    public Object getGroupManager() { return Proxies.make(net.luckperms.api.model.group.GroupManager.class, new Groups()); }
    public Object getUserManager() { return Proxies.make(net.luckperms.api.model.user.UserManager.class, new Users()); }
    public Object getActionLogger() { return Proxies.make(net.luckperms.api.actionlog.ActionLogger.class, new Log()); }
    public Optional<?> getMessagingService() { return Optional.empty(); }
    public Object getNodeBuilderRegistry() { return Proxies.make(net.luckperms.api.node.NodeBuilderRegistry.class, new Builders()); }

    public final class Adapter {
        /**
         * Gives a user for any player, loaded or not, while LuckPerms throws IllegalStateException
         * when the player's user is not loaded.
         */
        public User getUser(Object player) { return user(((Player) player).getUniqueId(), ((Player) player).getName()); }
        public QueryOptions getQueryOptions(Object player) { return QUERY; }
        public ImmutableContextSet getContext(Object player) { return NO_CONTEXT; }
    }

    public final class Groups {
        public Group getGroup(String name) { PermGroups.Group g = store.group(name); return g == null ? null : group(g.name); }
        public Set<Group> getLoadedGroups() { Set<Group> s = new LinkedHashSet<>(); for (String n : store.groups.keySet()) s.add(group(n)); return s; }
        public boolean isLoaded(String name) { return store.group(name) != null; }
        public CompletableFuture<Optional<Group>> loadGroup(String name) { return CompletableFuture.completedFuture(Optional.ofNullable(getGroup(name))); }
        public CompletableFuture<Group> createAndLoadGroup(String name) { store.create(name); return CompletableFuture.completedFuture(getGroup(name)); }
        /**
         * Completes at once and does nothing, because every change has already been written into
         * the host's groups and no storage stands behind them; LuckPerms writes the group to its
         * storage here.
         */
        public CompletableFuture<Void> saveGroup(Group g) { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Void> deleteGroup(Group g) { store.delete(g.getName()); return CompletableFuture.completedFuture(null); }
        public CompletableFuture<Void> loadAllGroups() { return CompletableFuture.completedFuture(null); }
    }

    public final class Users {
        public User getUser(UUID id) { ServerPlayer p = server.known.get(id); return p == null ? null : user(id, p.getName()); }
        public User getUser(String name) { return server.known.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().map(p -> user(p.getUniqueId(), p.getName())).orElse(null); }
        public Set<User> getLoadedUsers() { Set<User> s = new LinkedHashSet<>(); for (ServerPlayer p : server.known.values()) s.add(user(p.getUniqueId(), p.getName())); return s; }
        public boolean isLoaded(UUID id) { return server.known.containsKey(id); }
        public CompletableFuture<User> loadUser(UUID id, String name) { ServerPlayer p = server.known.get(id); return CompletableFuture.completedFuture(user(id, p != null ? p.getName() : name)); }
        public CompletableFuture<Void> saveUser(User u) { return CompletableFuture.completedFuture(null); }
        public CompletableFuture<UUID> lookupUniqueId(String name) { User u = getUser(name); return CompletableFuture.completedFuture(u == null ? null : u.getUniqueId()); }
        public CompletableFuture<String> lookupUsername(UUID id) { ServerPlayer p = server.known.get(id); return CompletableFuture.completedFuture(p == null ? null : p.getName()); }
        public CompletableFuture<Set<UUID>> getUniqueUsers() { return CompletableFuture.completedFuture(Set.copyOf(server.known.keySet())); }
        public void cleanupUser(User u) { }
    }

    User user(UUID id, String name) { return Proxies.make(User.class, new Holder(false, name, id)); }
    Group group(String name) { return Proxies.make(Group.class, new Holder(true, name, null)); }

    /** A user or a group: its nodes come from the host's groups and players. */
    public final class Holder {
        final boolean isGroup; final String name; final UUID id;
        Holder(boolean isGroup, String name, UUID id) { this.isGroup = isGroup; this.name = name; this.id = id; }
        private PermGroups.Group g() { return store.group(name); }
        public String getName() { return name; }
        public String getUsername() { return name; }
        public UUID getUniqueId() { return id; }
        public String getFriendlyName() { return name; }
        public String getDisplayName() { return name; }
        public String getDisplayName(QueryOptions q) { return name; }
        public OptionalInt getWeight() { PermGroups.Group g = g(); return g == null || !g.meta.containsKey("weight") ? OptionalInt.empty() : OptionalInt.of(g.weight()); }
        public String getPrimaryGroup() { return isGroup ? null : store.primary(id); }
        public DataMutateResult setPrimaryGroup(String group) { return store.join(id, group) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS; }
        public QueryOptions getQueryOptions() { return QUERY; }
        public CachedDataManager getCachedData() { return Proxies.make(CachedDataManager.class, new Cached(this)); }
        public NodeMap data() { return Proxies.make(NodeMap.class, new Data(this, false)); }
        public NodeMap transientData() { return Proxies.make(NodeMap.class, new Data(this, true)); }
        public Collection<Group> getInheritedGroups(QueryOptions q) { return groups().stream().map(x -> group(x.name)).toList(); }
        List<PermGroups.Group> groups() { return isGroup ? (g() == null ? List.of() : store.closure(Set.of(name.toLowerCase(Locale.ROOT)))) : store.inherited(id); }
        /** Own and inherited permission nodes, own first. */
        Map<String, Boolean> permissionMap() {
            if (!isGroup) return store.userNodes(id);
            return PermGroups.nodesOf(groups());
        }
        /** The nodes written on this holder itself. */
        List<Node> own() {
            List<Node> l = new ArrayList<>();
            if (isGroup) {
                PermGroups.Group g = g();
                if (g == null) return l;
                g.nodes.forEach((k, v) -> l.add(NodeImpl.permission(k, v)));
                for (String p : g.parents) l.add(NodeImpl.of(InheritanceNode.class, "group." + p, true, p, null, 0));
                g.meta.forEach((k, v) -> l.add(NodeImpl.meta(k, v)));
            } else {
                store.own(id).forEach((k, v) -> { if (!k.startsWith("group.")) l.add(NodeImpl.permission(k, v)); });
                for (String p : store.directGroups(id)) l.add(NodeImpl.of(InheritanceNode.class, "group." + p, true, p, null, 0));
                store.meta(id).forEach((k, v) -> l.add(NodeImpl.meta(k, v)));
            }
            return l;
        }
        String meta(String key) {
            if (!isGroup) return store.metaOf(id, key);
            for (PermGroups.Group x : groups()) if (x.meta.containsKey(key)) return x.meta.get(key);
            return null;
        }
        @Override public boolean equals(Object o) { return o instanceof Holder h && h.isGroup == isGroup && h.name.equalsIgnoreCase(name); }
        @Override public int hashCode() { return name.toLowerCase(Locale.ROOT).hashCode(); }
        @Override public String toString() { return (isGroup ? "Group(" : "User(") + name + ")"; }
    }

    /** Writes nodes into the host's groups and players (transient data: none kept apart, it reads empty). */
    public final class Data {
        private final Holder h; private final boolean transientOnly;
        Data(Holder h, boolean transientOnly) { this.h = h; this.transientOnly = transientOnly; }
        public Collection<Node> toCollection() { return transientOnly ? List.of() : h.own(); }
        public DataMutateResult add(Node n) { return set(n, true) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_ALREADY_HAS; }
        public DataMutateResult remove(Node n) { return set(n, false) ? DataMutateResult.SUCCESS : DataMutateResult.FAIL_LACKS; }
        public void clear() { clear(n -> true); }
        public void clear(Predicate<? super Node> which) { for (Node n : h.own()) if (which.test(n) && !(n instanceof InheritanceNode i && "default".equals(i.getGroupName()))) set(n, false); }
        private boolean set(Node n, boolean add) {
            boolean had = h.own().contains(n);
            if (had == add) return false;
            PermGroups.Group g = h.isGroup ? store.create(h.name) : null;
            if (n instanceof InheritanceNode i) {
                if (g != null) { if (add) { store.create(i.getGroupName()); g.parents.add(i.getGroupName().toLowerCase(Locale.ROOT)); } else g.parents.remove(i.getGroupName().toLowerCase(Locale.ROOT)); }
                else if (add) store.join(h.id, i.getGroupName()); else store.leave(h.id, i.getGroupName());
            } else if (n instanceof PermissionNode) {
                if (g != null) { if (add) g.nodes.put(n.getKey(), n.getValue()); else g.nodes.remove(n.getKey()); }
                else store.setOwn(h.id, n.getKey(), add ? n.getValue() : null);
            } else {
                NodeImpl x = (NodeImpl) Proxies.target(n);
                Map<String, String> meta = g != null ? g.meta : store.meta(h.id);
                if (add) meta.put(x.metaKey, x.metaValue); else meta.remove(x.metaKey);
            }
            store.changed();
            return true;
        }
    }

    public final class Cached {
        private final Holder h;
        Cached(Holder h) { this.h = h; }
        public CachedPermissionData getPermissionData() { return Proxies.make(CachedPermissionData.class, new Permissions(h)); }
        /**
         * The query options are ignored, so every context gives the same answer; LuckPerms
         * computes permission data separately for each set of query options.
         */
        public CachedPermissionData getPermissionData(QueryOptions q) { return getPermissionData(); }
        public CachedMetaData getMetaData() { return Proxies.make(CachedMetaData.class, new Meta(h)); }
        /**
         * As with permission data, the options are ignored and the meta is read the same way for
         * any context.
         */
        public CachedMetaData getMetaData(QueryOptions q) { return getMetaData(); }
        public void invalidate() { }
        public void invalidatePermissionCalculators() { }
    }

    public record Permissions(Holder h) {
        public Result<Tristate, Node> queryPermission(String node) {
            Map<String, Boolean> m = h.permissionMap();
            String k = PermGroups.decide(m, node);
            return k == null ? Answer.of(Tristate.UNDEFINED, null) : Answer.of(Tristate.of(m.get(k)), NodeImpl.permission(k, m.get(k)));
        }
        public Map<String, Boolean> getPermissionMap() { return h.permissionMap(); }
        public void invalidateCache() { }
    }

    public record Meta(Holder h) {
        public Result<String, PrefixNode> queryPrefix() { String v = h.meta("prefix"); return Answer.of(v, v == null ? null : NodeImpl.meta("prefix", v)); }
        public Result<String, SuffixNode> querySuffix() { String v = h.meta("suffix"); return Answer.of(v, v == null ? null : NodeImpl.meta("suffix", v)); }
        public Result<String, MetaNode> queryMetaValue(String key) { String v = h.meta(key); return Answer.of(v, v == null ? null : NodeImpl.meta(key, v)); }
        /**
         * Holds at most one prefix, the single value found for the holder, and always files it at
         * priority 100; LuckPerms lists every inherited prefix under its own priority.
         */
        public SortedMap<Integer, String> getPrefixes() { SortedMap<Integer, String> m = new TreeMap<>(); String v = h.meta("prefix"); if (v != null) m.put(100, v); return m; }
        public SortedMap<Integer, String> getSuffixes() { SortedMap<Integer, String> m = new TreeMap<>(); String v = h.meta("suffix"); if (v != null) m.put(100, v); return m; }
        /**
         * Lists only the weight key, so meta values written through meta nodes never show up here;
         * LuckPerms lists each meta key the holder has.
         */
        public Map<String, List<String>> getMeta() { Map<String, List<String>> m = new TreeMap<>(); for (String k : List.of("weight")) { String v = h.meta(k); if (v != null) m.put(k, List.of(v)); } return m; }
        public String getPrimaryGroup() { return h.getPrimaryGroup(); }
        public void invalidateCache() { }
    }

    /** A query's answer and the node that decided it. */
    public record Answer(Object result, Object node) {
        @SuppressWarnings("unchecked")
        static <T, N extends Node> Result<T, N> of(T result, Node node) { return Proxies.make(Result.class, new Answer(result, node)); }
    }

    /** A node: permission, inheritance, prefix, suffix, meta or weight. */
    public record NodeImpl(String getKey, boolean getValue, String group, String metaKey, String metaValue, int number) {
        static Node permission(String key, boolean value) { return of(PermissionNode.class, key, value, null, null, 0); }
        static Node meta(String key, String value) {
            return switch (key) {
                case "prefix" -> of(PrefixNode.class, "prefix.100." + value, true, null, value, 100);
                case "suffix" -> of(SuffixNode.class, "suffix.100." + value, true, null, value, 100);
                case "weight" -> of(WeightNode.class, "weight." + value, true, null, value, parse(value));
                default -> of(MetaNode.class, "meta." + key + "." + value, true, key, value, 0);
            };
        }
        private static int parse(String v) { try { return Integer.parseInt(v); } catch (NumberFormatException e) { return 0; } }
        static Node of(Class<? extends Node> kind, String key, boolean value, String groupOrKey, String metaValue, int number) {
            String metaKey = kind == PrefixNode.class ? "prefix" : kind == SuffixNode.class ? "suffix" : kind == WeightNode.class ? "weight" : kind == MetaNode.class ? groupOrKey : null;
            return Proxies.make(kind, new NodeImpl(key.toLowerCase(Locale.ROOT).equals(key) || metaValue != null ? key : key.toLowerCase(Locale.ROOT), value, kind == InheritanceNode.class ? groupOrKey : null, metaKey, metaValue, number));
        }
        public String getPermission() { return getKey; }
        public boolean isWildcard() { return getKey.endsWith("*"); }
        public OptionalInt getWildcardLevel() { return isWildcard() ? OptionalInt.of((int) getKey.chars().filter(c -> c == '.').count()) : OptionalInt.empty(); }
        public String getGroupName() { return group; }
        public String getMetaKey() { return metaKey; }
        public String getMetaValue() { return metaValue; }
        public int getPriority() { return number; }
        public int getWeight() { return number; }
        public boolean isNegated() { return !getValue; }
        public boolean hasExpiry() { return false; }
        public boolean hasExpired() { return false; }
        public Instant getExpiry() { return null; }
        public java.time.Duration getExpiryDuration() { return null; }
        public ImmutableContextSet getContexts() { return NO_CONTEXT; }
        public Collection<String> resolveShorthand() { return List.of(); }
    }

    public static final class EmptyContext {
        public boolean isEmpty() { return true; }
        public int size() { return 0; }
        public boolean isImmutable() { return true; }
        public Set<Object> toSet() { return Set.of(); }
        public Map<String, Set<String>> toMap() { return Map.of(); }
        public Map<String, String> toFlattenedMap() { return Map.of(); }
        public java.util.Iterator<Object> iterator() { return List.of().iterator(); }
        public boolean containsKey(String k) { return false; }
        public Set<String> getValues(String k) { return Set.of(); }
        public boolean contains(String k, String v) { return false; }
        @Override public boolean equals(Object o) { return o instanceof EmptyContext; }
        @Override public int hashCode() { return 0; }
    }

    /** Node builders: each kind's fluent setters, build() makes the node. */
    public final class Builders {
        public Object forPermission() { return new Builder(PermissionNode.class, PermissionNode.Builder.class).api; }
        public Object forInheritance() { return new Builder(InheritanceNode.class, InheritanceNode.Builder.class).api; }
        public Object forPrefix() { return new Builder(PrefixNode.class, PrefixNode.Builder.class).api; }
        public Object forSuffix() { return new Builder(SuffixNode.class, SuffixNode.Builder.class).api; }
        public Object forMeta() { return new Builder(MetaNode.class, MetaNode.Builder.class).api; }
        public Object forWeight() { return new Builder(WeightNode.class, WeightNode.Builder.class).api; }
        public Object forKey(String key) {
            // Only keys starting with group. become inheritance builders; any other key, including
            // prefix., suffix., meta. or weight. ones, builds a permission node, while LuckPerms
            // picks the node type by parsing the key.
            Builder b = key.startsWith("group.") ? new Builder(InheritanceNode.class, InheritanceNode.Builder.class) : new Builder(PermissionNode.class, PermissionNode.Builder.class);
            b.key = key; if (key.startsWith("group.")) b.group = key.substring(6);
            return b.api;
        }
    }
    public static final class Builder {
        final Object api; final Class<? extends Node> kind;
        String key, group, metaKey, metaValue; boolean value = true; int number = 100;
        Builder(Class<? extends Node> kind, Class<?> type) { this.kind = kind; this.api = Proxies.make(type, this); }
        public Object permission(String p) { key = p; return api; }
        public Object group(String g) { group = g.toLowerCase(Locale.ROOT); key = "group." + group; return api; }
        public Object group(Group g) { return group(g.getName()); }
        public Object prefix(String p) { metaValue = p; return api; }
        public Object suffix(String s) { metaValue = s; return api; }
        public Object priority(int p) { number = p; return api; }
        public Object key(String k) { metaKey = k; return api; }
        public Object value(String v) { metaValue = v; return api; }
        public Object weight(int w) { number = w; metaValue = String.valueOf(w); return api; }
        public Object value(boolean v) { value = v; return api; }
        public Object negated(boolean n) { value = !n; return api; }
        /**
         * Expiry and context are dropped here and in the next two methods, so every built node is
         * permanent and context-free; the LuckPerms builders keep both on the node.
         */
        public Object expiry(long at) { return api; }
        public Object clearExpiry() { return api; }
        public Object withContext(String k, String v) { return api; }
        public Object build() {
            if (kind == PermissionNode.class) return NodeImpl.permission(key, value);
            if (kind == InheritanceNode.class) return NodeImpl.of(InheritanceNode.class, key, value, group, null, 0);
            if (kind == MetaNode.class) return NodeImpl.of(MetaNode.class, "meta." + metaKey + "." + metaValue, value, metaKey, metaValue, 0);
            String k = kind == PrefixNode.class ? "prefix" : kind == SuffixNode.class ? "suffix" : "weight";
            return NodeImpl.of(kind, k.equals("weight") ? "weight." + number : k + "." + number + "." + metaValue, value, null, metaValue, number);
        }
    }

    /** The action log: submitted entries are printed as (luckperms log) lines. */
    public final class Log {
        public Object actionBuilder() { return new Entry().api; }
        public CompletableFuture<Void> submit(net.luckperms.api.actionlog.Action a) { return print(a); }
        public CompletableFuture<Void> submitToStorage(net.luckperms.api.actionlog.Action a) { return print(a); }
        public CompletableFuture<Void> broadcastAction(net.luckperms.api.actionlog.Action a) { return CompletableFuture.completedFuture(null); }
        private CompletableFuture<Void> print(net.luckperms.api.actionlog.Action a) { server.print("(luckperms log) " + Proxies.target(a)); return CompletableFuture.completedFuture(null); }
    }
    public static final class Entry implements Proxies.Bag {
        final Object api = Proxies.make(net.luckperms.api.actionlog.Action.Builder.class, this);
        private final Map<String, Object> props = new java.util.concurrent.ConcurrentHashMap<>();
        public Map<String, Object> props() { return props; }
        public Object timestamp(Instant t) { props.put("timestamp", t); return api; }
        public Object source(UUID id) { props.put("source", id); return api; }
        public Object sourceName(String n) { props.put("sourceName", n); return api; }
        public Object targetType(Object t) { props.put("targetType", t); return api; }
        public Object target(UUID id) { props.put("target", id); return api; }
        public Object targetName(String n) { props.put("targetName", n); return api; }
        public Object description(String d) { props.put("description", d); return api; }
        /**
         * Builds from whatever was set, so unset fields read null and getTimestamp gives null when
         * no timestamp was given; the LuckPerms action builder fills in the current time and
         * rejects a missing source or target.
         */
        public Object build() { return Proxies.make(net.luckperms.api.actionlog.Action.class, this); }
        public Instant getTimestamp() { return (Instant) props.get("timestamp"); }
        public String getDescription() { return (String) props.get("description"); }
        @Override public String toString() { return props.get("sourceName") + " -> " + String.valueOf(props.get("targetType")).toLowerCase(Locale.ROOT) + " " + props.get("targetName") + ": " + props.get("description"); }
    }
}
