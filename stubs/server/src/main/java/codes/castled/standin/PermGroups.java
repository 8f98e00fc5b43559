// Stand-in for the Paper server's permission groups (what a permissions plug-in keeps): groups with nodes, parents and meta, members, users' own nodes and meta. Vault and LuckPerms stand-ins read and write it; a player's hasPermission includes it.
package codes.castled.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class PermGroups {
    /** A group: its own nodes, parents and meta (prefix, suffix, weight, other keys). */
    static final class Group {
        final String name;
        final Map<String, Boolean> nodes = new LinkedHashMap<>();
        final Set<String> parents = new LinkedHashSet<>();
        final Map<String, String> meta = new LinkedHashMap<>();
        Group(String name) { this.name = name; }
        int weight() { try { return Integer.parseInt(meta.getOrDefault("weight", "0")); } catch (NumberFormatException e) { return 0; } }
    }

    private final StandInServer server;
    final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> members = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Boolean>> ownNodes = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, String>> userMeta = new ConcurrentHashMap<>();
    private volatile int version;

    PermGroups(StandInServer server) { this.server = server; groups.put("default", new Group("default")); }

    int version() { return version; }
    synchronized void changed() { version++; }

    Group group(String name) { return name == null ? null : groups.get(name.toLowerCase(Locale.ROOT)); }
    Group create(String name) { Group g = groups.computeIfAbsent(name.toLowerCase(Locale.ROOT), Group::new); changed(); return g; }
    void delete(String name) { if (!"default".equalsIgnoreCase(name)) { groups.remove(name.toLowerCase(Locale.ROOT)); for (Set<String> s : members.values()) s.remove(name.toLowerCase(Locale.ROOT)); changed(); } }

    /** The groups a user is directly in ("default" always). */
    Set<String> groupsOf(UUID user) { return members.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet()); }
    Set<String> directGroups(UUID user) { Set<String> s = new LinkedHashSet<>(); s.add("default"); s.addAll(groupsOf(user)); s.removeIf(g -> group(g) == null); return s; }
    boolean join(UUID user, String g) { create(g); boolean added = groupsOf(user).add(g.toLowerCase(Locale.ROOT)); changed(); return added; }
    boolean leave(UUID user, String g) { boolean gone = groupsOf(user).remove(g.toLowerCase(Locale.ROOT)); changed(); return gone; }

    /** The groups reached from these through parents, nearest first. */
    List<Group> closure(Set<String> start) {
        List<Group> out = new ArrayList<>();
        List<String> todo = new ArrayList<>(start);
        Set<String> seen = new LinkedHashSet<>();
        while (!todo.isEmpty()) {
            String n = todo.remove(0).toLowerCase(Locale.ROOT);
            Group g = group(n);
            if (g == null || !seen.add(n)) continue;
            out.add(g);
            todo.addAll(g.parents);
        }
        return out;
    }
    List<Group> inherited(UUID user) { return closure(directGroups(user)); }

    /** A user's own nodes: the online or known player's permissions on the host, else kept here. */
    Map<String, Boolean> own(UUID user) { ServerPlayer p = server.known.get(user); return p != null ? p.perms : ownNodes.computeIfAbsent(user, k -> new LinkedHashMap<>()); }
    void setOwn(UUID user, String node, Boolean value) {
        ServerPlayer p = server.known.get(user);
        if (p != null) server.call(() -> p.setPermission(node, value));
        else if (value == null) own(user).remove(node.toLowerCase(Locale.ROOT)); else own(user).put(node.toLowerCase(Locale.ROOT), value);
        changed();
    }
    Map<String, String> meta(UUID user) { return userMeta.computeIfAbsent(user, k -> new LinkedHashMap<>()); }

    /** Nodes from a group list (nearest wins), plus group.NAME for each: what membership grants. */
    static Map<String, Boolean> nodesOf(List<Group> gs) {
        Map<String, Boolean> m = new LinkedHashMap<>();
        for (Group g : gs) { m.putIfAbsent("group." + g.name, true); g.nodes.forEach(m::putIfAbsent); }
        return m;
    }
    /** A user's whole node map: own nodes over inherited ones. */
    Map<String, Boolean> userNodes(UUID user) { Map<String, Boolean> m = nodesOf(inherited(user)); m.putAll(own(user)); return m; }

    /** The value a node map gives, with wildcards (a.b.* and *), or null. */
    static String decide(Map<String, Boolean> m, String node) {
        String n = node.toLowerCase(Locale.ROOT);
        if (m.containsKey(n)) return n;
        for (int dot = n.lastIndexOf('.'); dot > 0; dot = n.lastIndexOf('.', dot - 1)) if (m.containsKey(n.substring(0, dot) + ".*")) return n.substring(0, dot) + ".*";
        return m.containsKey("*") ? "*" : null;
    }

    /** A meta value of a user: their own, else the heaviest group's that has it. */
    String metaOf(UUID user, String key) {
        String own = meta(user).get(key);
        if (own != null) return own;
        return inherited(user).stream().filter(g -> g.meta.containsKey(key)).max((a, b) -> Integer.compare(a.weight(), b.weight())).map(g -> g.meta.get(key)).orElse(null);
    }
    String primary(UUID user) { return directGroups(user).stream().map(this::group).max((a, b) -> a.weight() != b.weight() ? Integer.compare(a.weight(), b.weight()) : "default".equals(a.name) ? -1 : 1).map(g -> g.name).orElse("default"); }
}
