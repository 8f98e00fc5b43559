// Stand-in for org.bukkit.Registry (Bukkit API), written from the plug-in's calls.
package org.bukkit;

import java.util.Iterator;
import org.bukkit.attribute.Attribute;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;

public interface Registry<T> extends Iterable<T> {
    Registry<Attribute> ATTRIBUTE = new ServerRegistry<>(Attribute.class);
    Registry<Enchantment> ENCHANTMENT = new ServerRegistry<>(Enchantment.class);
    Registry<EntityType> ENTITY_TYPE = new ServerRegistry<>(EntityType.class);
    // Biomes: the plug-in only reads them as Keyed (org.bukkit.block.Biome is not part of the stand-in),
    // so the server answers the Keyed.class request with its biome registry.
    Registry<Keyed> BIOME = new ServerRegistry<>(Keyed.class);

    T get(NamespacedKey key);

    // The constants above: each call goes to the running server's registry for that type.
    final class ServerRegistry<T> implements Registry<T> {
        private final Class<T> type;

        ServerRegistry(Class<T> type) { this.type = type; }

        private Registry<T> target() {
            Registry<T> registry = Bukkit.getServer().getRegistry(type);
            if (registry == null) throw new IllegalStateException("the server has no registry for " + type.getName());
            return registry;
        }

        @Override public T get(NamespacedKey key) { return target().get(key); }
        @Override public Iterator<T> iterator() { return target().iterator(); }
    }
}
