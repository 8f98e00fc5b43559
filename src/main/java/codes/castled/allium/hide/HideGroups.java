/*
 * Works out which configured permission groups a player belongs to, and which configured groups
 * each group inherits from. memberships combines three sources in order: the group.<name>
 * permission node, then Vault's permission service when that plugin is enabled, and finally
 * BukkitAltCommandGroup, which can force the source group in or out. parents reaches LuckPerms
 * only through reflection on that plugin's class loader, and filters each inheritance chain by
 * Vault chat weight through weight. Failures from absent or broken integrations are swallowed and
 * give smaller or empty results rather than errors.
 */
package codes.castled.allium.hide;

import codes.castled.allium.PluginStart;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class HideGroups
{
    private final PluginStart plugin;

    HideGroups(final PluginStart plugin)
    {
        this.plugin = plugin;
    }

    /**
     * The result keeps the order of configured and is returned immutable; every step only adds
     * groups except the last, which may also remove source.
     */
    Set<String> memberships(final Player player, final Collection<String> configured, final String source)
    {
        final Set<String> result = new LinkedHashSet<>();
        for (final String group : configured)
            if (player.hasPermission("group." + group)) result.add(group);
        try
        {
            if (plugin.getServer().getPluginManager().isPluginEnabled("Vault"))
                result.addAll(Vault.groups(plugin, player, configured));
        }
        catch (final LinkageError | RuntimeException ignored)
        {
        }
        // Only when source is a configured group does BukkitAltCommandGroup decide its membership,
        // given whether the earlier sources already found it, and its answer overrides them in
        // both directions.
        if (source != null && configured.contains(source))
            if (BukkitAltCommandGroup.isMember(player, source, result.contains(source)))
                result.add(source);
            else result.remove(source);
        final Set<String> ordered = new LinkedHashSet<>(configured);
        ordered.retainAll(result);
        return Collections.unmodifiableSet(ordered);
    }

    /**
     * Maps each configured group to its configured ancestors whose weight is not above its own;
     * LuckPerms being absent or disabled, or any failure at all, yields an empty map rather than a
     * partial one.
     */
    Map<String, Set<String>> parents(final Collection<String> configured)
    {
        final Map<String, Set<String>> inherited = new LinkedHashMap<>();
        final Plugin provider = plugin.getServer().getPluginManager().getPlugin("LuckPerms");
        if (provider == null || !provider.isEnabled()) return Map.of();
        try
        {
            final ClassLoader providerLoader = provider.getClass().getClassLoader();
            // Classes are looked up through the provider's loader without initialising them, so
            // this class needs no LuckPerms types of its own.
            final Class<?> api = Class.forName("net.luckperms.api.LuckPerms", false, providerLoader);
            final Class<?> apiProvider = Class.forName("net.luckperms.api.LuckPermsProvider", false, providerLoader);
            final Object instance = apiProvider.getMethod("get").invoke(null);
            final var manager = api.getMethod("getGroupManager").invoke(instance);
            final Class<?> groupManager = Class.forName("net.luckperms.api.model.group.GroupManager", false, providerLoader);
            final Class<?> type = Class.forName("net.luckperms.api.node.NodeType", false, providerLoader);
            final Class<?> holder = Class.forName("net.luckperms.api.model.PermissionHolder", false, providerLoader);
            final Class<?> inheritance = Class.forName("net.luckperms.api.node.types.InheritanceNode", false, providerLoader);
            // The INHERITANCE constant limits getNodes to parent links.
            final Object parentType = type.getField("INHERITANCE").get(null);
            for (final String group : configured)
            {
                final Set<String> chain = new LinkedHashSet<>();
                final ArrayDeque<String> pending = new ArrayDeque<>();
                pending.add(group);
                // Breadth-first walk over inheritance nodes, bounded to 256 parents
                while (!pending.isEmpty() && chain.size() < 256)
                {
                    final String current = pending.remove();
                    final Object model = groupManager.getMethod("getGroup", String.class).invoke(manager, current);
                    // A group that LuckPerms does not know is skipped, but its name stays in
                    // chain.
                    if (model == null || !(holder.getMethod("getNodes", type).invoke(model, parentType) instanceof Collection<?> nodes)) continue;
                    for (final Object node : nodes)
                    {
                        // Nodes whose value is not true are ignored, so negated inheritance adds
                        // no parent.
                        if (!Boolean.TRUE.equals(Class.forName("net.luckperms.api.node.Node", false, providerLoader).getMethod("getValue").invoke(node))) continue;
                        final String parent = ((String) inheritance.getMethod("getGroupName").invoke(node)).toLowerCase(Locale.ROOT);
                        // chain.add doubles as the visited check, so a cycle or shared ancestor is
                        // queued only once, and the starting group is never recorded as its own
                        // parent.
                        if (parent.equals(group) || !chain.add(parent)) continue;
                        pending.add(parent);
                    }
                }
                final int weight = weight(group);
                // Example: mod with weight 10 inheriting admin (100) and helper (5) keeps only
                // helper; ancestors that are not configured are dropped here too, though the walk
                // still passed through them.
                chain.removeIf(parent -> !configured.contains(parent) || weight(parent) > weight);
                inherited.put(group, Set.copyOf(chain));
            }
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ignored)
        {
            return Map.of();
        }
        return Map.copyOf(inherited);
    }

    /**
     * Any failure, including missing Vault classes, counts as weight 0, so with no weights
     * available every configured ancestor passes the filter.
     */
    private int weight(final String group)
    {
        try
        {
            return Vault.weight(plugin, group);
        }
        catch (final LinkageError | RuntimeException ignored)
        {
            return 0;
        }
    }

    private static final class Vault
    {
        static Set<String> groups(final PluginStart plugin, final Player player, final Collection<String> configured)
        {
            final Permission registration = plugin.getServer().getServicesManager().load(Permission.class);
            // No registered service, or one without group support, counts as no memberships.
            if (registration == null || !registration.hasGroupSupport()) return Set.of();
            final Set<String> result = new LinkedHashSet<>();
            for (final String group : configured)
                if (registration.playerInGroup((String) null, player.getName(), group)) result.add(group);
            return result;
        }

        static int weight(final PluginStart plugin, final String group)
        {
            final Chat registration = plugin.getServer().getServicesManager().load(Chat.class);
            if (registration == null) return 0;
            try
            {
                // Reads the group's weight info string with 0 as default; a non-numeric value also
                // gives 0.
                return Integer.parseInt(registration.getGroupInfoString((String) null, group, "weight", "0"));
            }
            catch (final NumberFormatException e)
            {
                return 0;
            }
        }
    }
}
