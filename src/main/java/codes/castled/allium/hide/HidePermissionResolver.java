/*
 * Decides whether a player may use a command by trying a fixed chain of permission sources in
 * order, and reports which source answered in a Decision. Callers build a Batch per player, which
 * lazily caches the player's effective permissions and LuckPerms data and carries alt-group
 * denials, then call resolve for each label against a command map and a map of override
 * permissions. Reflection reaches Paper basic commands, getRoot-style command trees, Brigadier
 * nodes and LuckPerms without compile-time dependencies, and each per-class probe is cached in a
 * ClassValue. A snapshot of plugin-registered permissions is shared across calls and rebuilt at
 * most once per second, while decisionKey picks the key under which labels share one answer.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;

public final class HidePermissionResolver {
    /**
     * Used only to reach the server's plugin manager, both for the registered permission snapshot
     * and for the LuckPerms plugin lookup.
     */
    private final PluginStart plugin;

    public HidePermissionResolver(PluginStart plugin) {
        this.plugin = plugin;
    }

    /** Result of one permission decision. */
    public record Decision(boolean allowed, Source source, String permission, String label) {}

    /** Where the allow/deny decision came from. */
    public enum Source {
        /**
         * UNKNOWN covers two opposite outcomes: a label with no matching command is denied, while
         * a known command that no source names a permission for is allowed.
         */
        BUKKIT, PAPER_BASIC, BRIGADIER, NIGHTCORE, LUCKPERMS, REGISTERED, EFFECTIVE, OVERRIDE, HIDE_GROUP, ALT_GROUP, UNKNOWN
    }

    /**
     * Starts as the empty snapshot with registeredAt at zero, which registered() treats as never
     * loaded, so the first call always builds a real snapshot.
     */
    private Registered registeredCache = Registered.EMPTY;
    private long registeredAt;

    /**
     * Immutable snapshot of the permissions registered by plugins. {@code commandKeysByOwner} groups the
     * {@code .command.} keys by their first segment, so an owner lookup does not scan every permission.
     */
    record Registered(Set<String> all, Map<String, List<String>> commandKeysByOwner) {
        static final Registered EMPTY = new Registered(Set.of(), Map.of());

        /**
         * Names are lowercased before grouping; for example "Eco.Command.Pay" is stored in all as
         * "eco.command.pay" and listed under owner "eco".
         */
        static Registered of(Collection<? extends Permission> permissions) {
            Set<String> all = new HashSet<>();
            Map<String, List<String>> byOwner = new HashMap<>();
            for (Permission permission : permissions) {
                String name = permission.getName().toLowerCase(Locale.ROOT);
                all.add(name);
                int dot = name.indexOf('.');
                // dot <= 0 skips names with no dot or a leading dot, and only keys containing
                // ".command." enter the owner index, although every name still goes into all.
                if (dot <= 0 || !name.contains(".command.")) continue;
                byOwner.computeIfAbsent(name.substring(0, dot), key -> new ArrayList<>()).add(name);
            }
            // Lists are made immutable before the map is copied, so the finished snapshot cannot
            // change after it is shared.
            byOwner.replaceAll((owner, list) -> List.copyOf(list));
            return new Registered(Set.copyOf(all), Map.copyOf(byOwner));
        }

        /**
         * An owner with no command keys gets an empty list rather than null, so callers can
         * iterate without a check.
         */
        List<String> commandKeys(String owner) {
            return commandKeysByOwner.getOrDefault(owner, List.of());
        }
    }

    /**
     * Per-sender resolution context. The effective permission set is calculated once and reused; LuckPerms is read
     * only when another source cannot answer, and then once per batch.
     */
    public static final class Batch {
        final Player player;
        private Set<String> effective;
        private LuckPermsView luckPerms;
        /**
         * Kept separate from luckPerms being null so that an absent LuckPerms or a failed read is
         * not retried for the rest of the batch.
         */
        private boolean luckPermsRead;
        /**
         * Computed once when the batch is created, from the player and the optional subject, and
         * reused for every altDenies check.
         */
        private final Predicate<String> altDenials;

        Batch(Player player, String subject) {
            this.player = player;
            altDenials = BukkitAltCommandGroup.permissionDenials(player, subject);
        }

        /**
         * The permission is passed through exactly as the decision carries it, which may be null
         * for Brigadier, native and some framework decisions.
         */
        boolean altDenies(String permission) { return BukkitAltCommandGroup.blocksPermission(player, permission, altDenials); }
        /**
         * Built on first use and lowercased so that contains() matches the lowercase candidate
         * keys; later changes to the player's permissions are not seen by this batch.
         */
        Set<String> effective() {
            if (effective == null) {
                Set<String> result = new HashSet<>();
                for (var info : player.getEffectivePermissions()) {
                    result.add(info.getPermission().toLowerCase(Locale.ROOT));
                }
                effective = result;
            }
            return effective;
        }
    }

    /**
     * The public form has no subject; the package-private overload lets callers narrow the
     * alt-group denials.
     */
    public Batch batch(Player player) { return batch(player, null); }

    Batch batch(Player player, String subject) { return new Batch(player, subject); }

    private record Shape(boolean paperBasic, boolean framework, boolean brigadier) {}

    /** Probes a command class once per class instead of walking every field and superclass on each request. */
    private static final ClassValue<Shape> SHAPES = new ClassValue<>() {
        @Override protected Shape computeValue(Class<?> type) {
            boolean paperBasic = false, brigadier = false;
            try {
                // Loaded through the command's own class loader without initialising it; when
                // Paper's class is absent the catch leaves paperBasic false.
                Class<?> basic = Class.forName("io.papermc.paper.command.brigadier.BasicCommand",
                        false, type.getClassLoader());
                for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
                    for (Field field : cur.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) && basic.isAssignableFrom(field.getType())) {
                            paperBasic = true;
                        }
                    }
                }
            } catch (ClassNotFoundException | LinkageError | RuntimeException ignored) {}
            // hasSuper compares class names along the superclass chain, so this probe never needs
            // Brigadier classes to be loadable.
            for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
                for (Field field : cur.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())
                            && hasSuper(field.getType(), "com.mojang.brigadier.tree.CommandNode")) {
                        brigadier = true;
                    }
                }
            }
            boolean framework;
            // A command counts as a framework command purely because it exposes a public
            // no-argument getRoot method.
            try { type.getMethod("getRoot"); framework = true; }
            catch (NoSuchMethodException | LinkageError | RuntimeException ignored) { framework = false; }
            return new Shape(paperBasic, framework, brigadier);
        }
    };

    /**
     * Key under which a command's decision is shared. Roots are used where the permission is per root; paths are
     * kept where a source can gate children independently.
     */
    public String decisionKey(Command command, String path) {
        String normalizedPath = HidePolicy.normalizePath(path);
        String normalizedRoot = HidePolicy.rootOfPath(normalizedPath);
        // Paths keep their original form when the normalized root names this command, or when both
        // the root and the command name start with a slash; otherwise the plain normalized label
        // is used.
        boolean sameRoot = command != null
                && (normalizedRoot.equalsIgnoreCase(command.getName())
                || normalizedRoot.startsWith("/") && command.getName() != null && command.getName().startsWith("/"));
        String subject = sameRoot ? normalizedPath : HidePolicy.normalize(path);

        String root = HidePolicy.rootOfPath(subject);
        // Without a command nothing can gate children, so all labels under one root share a key.
        if (command == null) return root;
        Shape shape = SHAPES.get(command.getClass());
        // Paper basic and declared Bukkit permissions are checked once per root, so their key
        // drops the arguments.
        if (shape.paperBasic()) return root;
        // Framework commands walk their tree argument by argument, so the full subject is kept as
        // the key.
        if (shape.framework()) return subject;
        String permission = command.getPermission();
        if (permission != null && !permission.isBlank()) return root;
        // A root permission may deliberately shroud child suggestions. Only when the root is public do we ask
        // whether an encoded child node has an independent permission.
        if (shape.brigadier()) return subject;
        // The fallback keeps one argument level: a subject "eco pay bob" yields "eco pay", and a
        // bare "eco" yields "eco".
        String[] parts = subject.split(" ", 3);
        return parts.length > 1 ? root + ' ' + parts[1] : root;
    }

    /** Resolves with a fresh single-use batch for the player. */
    public Decision resolve(Player player, String label, Map<String, Command> commands, Map<String, String> overrides) {
        return resolve(batch(player), label, commands, overrides);
    }

    public Decision resolve(Batch batch, String label, Map<String, Command> commands, Map<String, String> overrides) {
        // Resolution happens first; the alt-group check is applied only to allowed answers, so a
        // denial is never turned into a different denial.
        Decision native_ = resolveCommand(batch, label, commands, overrides);
        // The alt-command group's denial wins regardless of which source -- permissions plugin included -- would
        // have allowed. When it doesn't apply it falls straight through to the original answer.
        if (native_.allowed() && batch.altDenies(native_.permission())) {
            return new Decision(false, Source.ALT_GROUP, native_.permission(), native_.label());
        }
        return native_;
    }

    private Decision resolveCommand(Batch batch, String label, Map<String, Command> commands, Map<String, String> overrides) {
        Player player = batch.player;
        String normalizedPath = HidePolicy.normalizePath(label);
        String normalizedRoot = HidePolicy.rootOfPath(normalizedPath);
        String subject;
        String root;
        // If the normalized path's root is a known command the path form is used, otherwise the
        // label is normalized the plain way before looking the command up.
        if (commands.containsKey(normalizedRoot)) {
            subject = normalizedPath;
            root = normalizedRoot;
        } else {
            subject = HidePolicy.normalize(label);
            root = HidePolicy.rootOfPath(subject);
        }
        Command command = commands.get(root);
        // An unmatched root is denied and reported as UNKNOWN with the root as label.
        if (command == null) return new Decision(false, Source.UNKNOWN, null, root);
        // The limit of 256 caps how many arguments are split off; args excludes the root token and
        // is a view over the parts array.
        String[] parts = subject.split(" ", 256);
        List<String> args = Arrays.asList(parts).subList(1, parts.length);

        // Sources run from most specific to least: Paper basic, framework tree, declared Bukkit
        // permission, native test, Brigadier, LuckPerms, registered or effective keys, overrides,
        // and finally allow.
        Decision paper = paperBasic(player, command, root);
        if (paper != null) return paper;
        Decision nightcore = framework(batch, command, root, args);
        if (nightcore != null) return nightcore;

        String declared = command.getPermission();
        if (declared != null && !declared.isBlank()) {
            // A declared permission answers for the whole root through Bukkit's silent test, so
            // children are never inspected for such commands.
            return new Decision(command.testPermissionSilent(player), Source.BUKKIT, declared, root);
        }
        // Only a denial from the native test is final; when it does not deny, resolution continues
        // to Brigadier and the permission keys.
        if (BukkitCommandPermissions.nativeTestDenies(command, player)) {
            return new Decision(false, Source.BUKKIT, null, root);
        }
        Decision brigadier = brigadier(player, command, root, args);
        if (brigadier != null) return brigadier;

        String owner = BukkitCommandOwners.ownerOf(command, root, commands);
        Registered registered = registered();
        Set<String> plugins = registered.all();
        Set<String> effective = batch.effective();
        // Candidates come from the owner's registered keys, ordered with specific keys first and
        // wildcards last, so the first match below decides.
        List<String> candidates = candidates(owner, command, root, args, ownerKeys(registered, owner));
        // LuckPerms is asked before the registered and effective sets so an explicit LuckPerms
        // value wins over Bukkit's default for the same key.
        Decision luckPerms = luckPerms(batch, root, candidates, plugins);
        if (luckPerms != null) return luckPerms;
        for (String candidate : candidates) {
            // A wildcard candidate is only considered when the player actually holds it; a held
            // wildcard that is registered or effective then allows.
            if (candidate.endsWith(".*") && !player.hasPermission(candidate)) continue;
            if (plugins.contains(candidate) || effective.contains(candidate)) {
                boolean allowed = player.hasPermission(candidate);
                // REGISTERED is reported whenever a plugin registered the key, even if it is also
                // in the player's effective set.
                return new Decision(allowed, plugins.contains(candidate) ? Source.REGISTERED : Source.EFFECTIVE, candidate, root);
            }
        }
        // Overrides are looked up by the resolved root first, then by the command's real name
        // lowercased, so aliases can fall back to the main name's entry.
        String hidePermission = overrides.get(root);
        if (hidePermission == null) hidePermission = overrides.get(command.getName().toLowerCase(Locale.ROOT));
        if (hidePermission != null) {
            return new Decision(player.hasPermission(hidePermission), Source.OVERRIDE, hidePermission, root);
        }
        // No source names a permission for this command.
        return new Decision(true, Source.UNKNOWN, null, root);
    }

    /**
     * A dotless owner uses the prebuilt .command. index; a dotted owner is scanned over all
     * registered names by prefix, which also returns keys without .command. in them.
     */
    private static Collection<String> ownerKeys(Registered registered, String owner) {
        if (owner == null) return List.of();
        if (owner.indexOf('.') < 0) return registered.commandKeys(owner);
        String prefix = owner + '.';
        List<String> keys = new ArrayList<>();
        for (String permission : registered.all()) {
            if (permission.startsWith(prefix)) keys.add(permission);
        }
        return keys;
    }

    private Registered registered() {
        long now = System.nanoTime();
        // registeredAt zero means never loaded; otherwise the snapshot is rebuilt when more than
        // one second (1,000,000,000 ns) has passed, and all callers in between share it.
        if (registeredAt == 0L || now - registeredAt > 1_000_000_000L) {
            registeredCache = Registered.of(plugin.getServer().getPluginManager().getPermissions());
            registeredAt = now;
        }
        return registeredCache;
    }

    /**
     * Holds the BasicCommand field of the command class and BasicCommand's canUse(CommandSender)
     * and permission() methods; NONE marks classes where the lookup failed.
     */
    private record PaperAccess(Field field, Method canUse, Method permission) {
        static final PaperAccess NONE = new PaperAccess(null, null, null);
    }

    private static final ClassValue<PaperAccess> PAPER_ACCESS = new ClassValue<>() {
        @Override protected PaperAccess computeValue(Class<?> type) {
            try {
                Class<?> basic = Class.forName("io.papermc.paper.command.brigadier.BasicCommand",
                        false, type.getClassLoader());
                for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
                    for (Field field : cur.getDeclaredFields()) {
                        if (!Modifier.isStatic(field.getModifiers()) && basic.isAssignableFrom(field.getType())) {
                            // The field is opened once here and the accessor is cached per class,
                            // so later reads skip the access check setup.
                            field.setAccessible(true);
                            return new PaperAccess(field, basic.getMethod("canUse", CommandSender.class),
                                    basic.getMethod("permission"));
                        }
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
            return PaperAccess.NONE;
        }
    };

    /**
     * Returns null to mean this source cannot answer, so resolveCommand moves on to the next
     * source.
     */
    private Decision paperBasic(Player player, Command command, String root) {
        if (!SHAPES.get(command.getClass()).paperBasic()) return null;
        PaperAccess access = PAPER_ACCESS.get(command.getClass());
        if (access.field() == null) return null;
        try {
            Object basic = access.field().get(command);
            if (basic == null) return null;
            // Any canUse result other than Boolean.TRUE, including null, counts as denied; the
            // reported permission is whatever permission() returns, possibly null.
            boolean allowed = Boolean.TRUE.equals(access.canUse().invoke(basic, player));
            return new Decision(allowed, Source.PAPER_BASIC, (String) access.permission().invoke(basic), root);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks the command's getRoot tree node by node along the arguments, denying at the first node
     * whose permission, hasPermission or canUse check fails.
     */
    private Decision framework(Batch batch, Command command, String root, List<String> args) {
        if (!SHAPES.get(command.getClass()).framework()) return null;
        Player player = batch.player;
        try {
            Object node = call(command, "getRoot");
            String first = null;
            boolean sawPermission = false;
            int index = -1;
            // index -1 stands for the root node, so the loop visits the root plus at most one node
            // per argument; with args ["pay","bob"] it can visit three nodes.
            while (node != null && index < args.size()) {
                Object value = call(node, "getPermission");
                // Only a non-blank string permission is tested directly; first records the most
                // recently seen one so later denials and the final allow can name it.
                if (value instanceof String permission && !permission.isBlank()) {
                    sawPermission = true;
                    first = permission;
                    if (!player.hasPermission(permission)) {
                        return new Decision(false, Source.NIGHTCORE, permission, root);
                    }
                    // The alt-group check runs for each node permission here, because later nodes
                    // may carry different permissions than the one resolve() checks afterwards.
                    if (batch.altDenies(permission)) {
                        return new Decision(false, Source.ALT_GROUP, permission, root);
                    }
                }
                // Both hasPermission and canUse must return Boolean.TRUE; a missing method throws
                // and the catch turns the whole walk into null.
                if (!Boolean.TRUE.equals(invoke(node, "hasPermission", new Class[]{CommandSender.class}, player))
                        || !Boolean.TRUE.equals(invoke(node, "canUse", new Class[]{CommandSender.class}, player))) {
                    return new Decision(false, Source.NIGHTCORE, first, root);
                }
                String next = index + 1 < args.size() ? args.get(index + 1) : null;
                if (next != null) {
                    Object child = invoke(node, "getChild", new Class[]{String.class}, next);
                    // When no child matches the argument by name but the node has exactly one
                    // child, that child is followed instead.
                    if (child == null && optional(node, "getChildren") instanceof Collection<?> children && children.size() == 1) {
                        child = children.iterator().next();
                    }
                    node = child;
                    index++;
                } else if (args.isEmpty() && optional(node, "getExecutor") != null) {
                    Object open = invoke(node, "getChild", new Class[]{String.class}, "open");
                    if (open != null && call(open, "getPermission") instanceof String permission && !permission.isBlank()) {
                        boolean allowed = player.hasPermission(permission)
                                && Boolean.TRUE.equals(invoke(open, "canUse", new Class[]{CommandSender.class}, player));
                        return new Decision(allowed, Source.NIGHTCORE, permission, root);
                    }
                    break;
                } else {
                    break;
                }
            }
            // A walk that met no permission string returns null so other sources can still answer,
            // even though every node's checks passed.
            return sawPermission ? new Decision(true, Source.NIGHTCORE, first, root) : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Holds the first instance CommandNode field and the static getListener(CommandSender) method
     * that produces the requirement's source object.
     */
    private record BrigadierAccess(Field field, Method listener) {
        static final BrigadierAccess NONE = new BrigadierAccess(null, null);
    }

    private static final ClassValue<BrigadierAccess> BRIGADIER_ACCESS = new ClassValue<>() {
        @Override protected BrigadierAccess computeValue(Class<?> type) {
            Field field = null;
            Method listener = null;
            try {
                for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
                    for (Field candidate : cur.getDeclaredFields()) {
                        if (!Modifier.isStatic(candidate.getModifiers())
                                && hasSuper(candidate.getType(), "com.mojang.brigadier.tree.CommandNode")) {
                            candidate.setAccessible(true);
                            field = candidate;
                            break;
                        }
                    }
                    for (Method method : cur.getDeclaredMethods()) {
                        // The listener must be static with exactly one CommandSender parameter;
                        // both it and the node field are required, otherwise NONE disables this
                        // source.
                        if (method.getName().equals("getListener")
                                && Modifier.isStatic(method.getModifiers())
                                && Arrays.equals(method.getParameterTypes(), new Class<?>[]{CommandSender.class})) {
                            method.setAccessible(true);
                            listener = method;
                        }
                    }
                }
            } catch (LinkageError | RuntimeException ignored) {
                return BrigadierAccess.NONE;
            }
            return field != null && listener != null ? new BrigadierAccess(field, listener) : BrigadierAccess.NONE;
        }
    };

    /**
     * Walks the Brigadier requirement path along the given arguments, following redirects, without invoking
     * suggestion providers.
     */
    private Decision brigadier(Player player, Command command, String root, List<String> args) {
        if (!SHAPES.get(command.getClass()).brigadier()) return null;
        BrigadierAccess access = BRIGADIER_ACCESS.get(command.getClass());
        if (access.field() == null) return null;
        try {
            Object node = access.field().get(command);
            // Invoked with a null receiver because the method is static; its result is what each
            // node's requirement predicate is tested against.
            Object source = access.listener().invoke(null, player);
            if (node == null || source == null) return null;
            // A malformed third-party tree may contain a redirect cycle. Confine traversal to this command
            // rather than allowing it to affect other commands or wedge the suggestion thread.
            Set<Object> activeNodes = Collections.newSetFromMap(new IdentityHashMap<>());
            // As in the framework walk, -1 is the command's own node and each step consumes one
            // argument.
            int index = -1;
            while (node != null && index < args.size()) {
                // A cycle is outside the command's permission contract; denial neither wedges the thread nor
                // permits a descendant behind the cycle.
                while (true) {
                    // An identity set is used so nodes are compared by reference, not by any
                    // equals they may define.
                    if (!activeNodes.add(node)) return new Decision(false, Source.BRIGADIER, null, root);
                    // The raw Predicate cast means a requirement of an unexpected type surfaces as
                    // a runtime exception, which the catch turns into null.
                    if (!((Predicate<Object>) call(node, "getRequirement")).test(source)) {
                        return new Decision(false, Source.BRIGADIER, null, root);
                    }
                    Object redirect = call(node, "getRedirect");
                    if (redirect == null) break;
                    node = redirect;
                }
                // Stops after the node for the last argument; with no arguments only the root and
                // its redirects are tested.
                if (index + 1 >= args.size()) break;
                // An argument with no matching child leaves node null, which ends the loop and
                // allows based on the requirements already passed.
                node = invoke(node, "getChild", new Class[]{String.class}, args.get(index + 1));
                index++;
            }
            return new Decision(true, Source.BRIGADIER, null, root);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * LuckPerms's API is reached by reflection so this jar still loads and runs without LuckPerms installed.
     * The method handles are cached per LuckPerms class loader.
     */
    private record LuckPermsApi(ClassLoader loader, Object api, Method adapter, Method permissionData,
                                Method map, Method query, Method result) {
        /**
         * Shared across all instances; a LuckPerms reload with a new class loader fails the loader
         * check and rebuilds the handles.
         */
        static volatile LuckPermsApi current;
        static LuckPermsApi of(Plugin owner) throws ReflectiveOperationException {
            ClassLoader loader = owner.getClass().getClassLoader();
            LuckPermsApi cached = current;
            if (cached != null && cached.loader == loader) return cached;
            Class<?> provider = Class.forName("net.luckperms.api.LuckPermsProvider", false, loader);
            Object api = provider.getMethod("get").invoke(null);
            Class<?> luckPermsApi = Class.forName("net.luckperms.api.LuckPerms", false, loader);
            Class<?> playerAdapterType = Class.forName("net.luckperms.api.platform.PlayerAdapter", false, loader);
            Class<?> cachedData = Class.forName("net.luckperms.api.cacheddata.CachedPermissionData", false, loader);
            Class<?> result = Class.forName("net.luckperms.api.cacheddata.Result", false, loader);
            Object adapter = luckPermsApi.getMethod("getPlayerAdapter", Class.class).invoke(api, Player.class);
            // The api slot holds the PlayerAdapter instance and the adapter slot holds its
            // getPermissionData method, which is how luckPermsView invokes them.
            LuckPermsApi value = new LuckPermsApi(loader, adapter,
                    playerAdapterType.getMethod("getPermissionData", Object.class), null,
                    cachedData.getMethod("getPermissionMap"),
                    cachedData.getMethod("queryPermission", String.class),
                    result.getMethod("result"));
            current = value;
            return value;
        }
    }

    private record LuckPermsView(LuckPermsApi api, Object data, Map<?, ?> nodes) {}

    /** Reads the player's LuckPerms permission data at most once per batch. */
    private LuckPermsView luckPermsView(Batch batch) {
        // Returns the cached view, possibly null, once the read has been attempted, whether it
        // succeeded or not.
        if (batch.luckPermsRead) return batch.luckPerms;
        batch.luckPermsRead = true;
        try {
            Plugin luckPerms = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
            if (luckPerms == null || !luckPerms.isEnabled()) return null;
            LuckPermsApi api = LuckPermsApi.of(luckPerms);
            Object data = api.adapter().invoke(api.api(), batch.player);
            Object map = api.map().invoke(data);
            // A permission map that is not a Map becomes an empty map, so only registered keys can
            // then be queried.
            batch.luckPerms = new LuckPermsView(api, data, map instanceof Map<?, ?> value ? value : Map.of());
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            batch.luckPerms = null;
        }
        return batch.luckPerms;
    }

    private Decision luckPerms(Batch batch, String root, List<String> candidates, Set<String> plugins) {
        LuckPermsView view = luckPermsView(batch);
        if (view == null) return null;
        try {
            for (String candidate : candidates) {
                // Wildcards are skipped, and a key is queried only when a plugin registered it or
                // the player's LuckPerms map contains it.
                if (candidate.endsWith(".*") || !plugins.contains(candidate) && !view.nodes().containsKey(candidate)) continue;
                Object queried = view.api().query().invoke(view.data(), candidate);
                String value = Objects.toString(view.api().result().invoke(queried));
                // The string form of the query's result() decides: "UNDEFINED" moves on to the
                // next candidate, "TRUE" allows, and any other value denies.
                if (!value.equals("UNDEFINED")) {
                    return new Decision(value.equals("TRUE"), Source.LUCKPERMS, candidate, root);
                }
            }
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Walks only superclasses, not interfaces, matching by fully qualified name.
     */
    private static boolean hasSuper(Class<?> type, String name) {
        for (Class<?> cur = type; cur != null; cur = cur.getSuperclass()) {
            if (cur.getName().equals(name)) return true;
        }
        return false;
    }

    /**
     * Derives the keys that could govern {@code label} from the registered keys under {@code space}.
     */
    static List<String> candidates(String space, Command command, String label, List<String> args, Set<String> registered) {
        // Filters the registered set down to keys under the space prefix and delegates to the
        // collection overload, which repeats the prefix check.
        if (space == null) return List.of();
        String prefix = space + ".";
        List<String> keys = new ArrayList<>();
        for (String key : registered) {
            if (key.startsWith(prefix)) keys.add(key);
        }
        return candidates(space, command, label, args, keys);
    }

    static List<String> candidates(String space, Command command, String label, List<String> args, Collection<String> keys) {
        if (space == null) return List.of();
        // The names include the label's plain form, every alias and the command's own name, all
        // lowercased except the label form and without a leading slash.
        String commandName = stripLeadingSlash(HidePolicy.plainOfPath(label));
        Set<String> names = new LinkedHashSet<>();
        for (String alias : command.getAliases()) names.add(stripLeadingSlash(alias.toLowerCase(Locale.ROOT)));
        names.add(commandName);
        names.add(stripLeadingSlash(command.getName().toLowerCase(Locale.ROOT)));
        // An empty name, such as from a null label form or a bare "/", would otherwise produce
        // keys like "eco." and is removed.
        names.remove("");

        // Same-name owned children, plus same-owner encodings like owner.<prefix>.<name>.
        Set<String> subs = new TreeSet<>();
        String prefix = space + ".";
        Set<String> siblings = new HashSet<>();
        for (String owned : keys) {
            if (!owned.startsWith(prefix)) continue;
            siblings.add(owned);
            // The search starts at the dot that ends the prefix: for space "eco",
            // "eco.bal.command.pay" gives at 7 and sub "bal", while "eco.command.pay" gives at 3,
            // below 4, so it is skipped.
            int at = owned.indexOf(".command.", prefix.length() - 1);
            if (at < prefix.length()) continue;
            String pathPrefix = owned.substring(prefix.length(), at);
            // A path prefix counts when it equals a command name or ends with "." plus one, so
            // "eco.wallet.bal.command.x" contributes "wallet.bal" for a command named bal.
            if (names.stream().anyMatch(name -> pathPrefix.equals(name) || pathPrefix.endsWith("." + name))) {
                subs.add(pathPrefix);
            }
        }

        // With an argument, only that argument is used as the tail. Bare `/parent` also tries the nested `open`
        // executable when one is registered, followed by the command's own names.
        Set<String> tails = new LinkedHashSet<>();
        if (!args.isEmpty()) {
            tails.add(args.get(0));
        } else {
            // The "open" tail is added only when some sub actually has a registered
            // ".command.open" key, and it goes before the names.
            boolean nestedOpen = subs.stream()
                    .anyMatch(sub -> siblings.contains(prefix + sub + ".command.open"));
            if (nestedOpen) tails.add("open");
            tails.addAll(names);
        }

        // For space eco, sub bal and argument pay the order starts eco.bal.command.pay,
        // eco.command.pay, eco.bal.pay, eco.pay, then the bare names, then eco.bal.command.*,
        // eco.command.*, eco.bal.*, eco.*.
        Set<String> ordered = new LinkedHashSet<>();
        for (String tail : tails) {
            for (String sub : subs) ordered.add(prefix + sub + ".command." + tail);
            ordered.add(prefix + "command." + tail);
            for (String sub : subs) ordered.add(prefix + sub + "." + tail);
            ordered.add(prefix + tail);
        }

        // Wildcards always trail the specifics, so an explicit `false` claim can't be out-granted by a bare wildcard.
        for (String name : names) ordered.add(prefix + name);
        for (String sub : subs) ordered.add(prefix + sub + ".command.*");
        ordered.add(prefix + "command.*");
        for (String sub : subs) ordered.add(prefix + sub + ".*");
        ordered.add(prefix + "*");
        return List.copyOf(ordered);
    }

    private static String stripLeadingSlash(String value) {
        // Null becomes an empty string so the caller can drop it together with other empty names.
        return value == null ? "" : value.startsWith("/") ? value.substring(1) : value;
    }

    private static Object optional(Object target, String method) throws ReflectiveOperationException {
        // Only a missing method becomes null; failures inside an existing method still propagate
        // as ReflectiveOperationException.
        try { return call(target, method); } catch (NoSuchMethodException missing) { return null; }
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return invoke(target, method, new Class<?>[0]);
    }

    private static Object invoke(Object target, String method, Class<?>[] types, Object... args) throws ReflectiveOperationException {
        // getMethod finds public methods, including inherited ones, on the runtime class, and
        // setAccessible lets them be called when that class itself is not public.
        Method invoke = target.getClass().getMethod(method, types);
        invoke.setAccessible(true);
        return invoke.invoke(target, args);
    }
}
