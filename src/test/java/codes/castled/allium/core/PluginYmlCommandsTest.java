/*
 * Checks that the plugin.yml built with the plugin agrees with the commands the code registers at
 * startup. It walks CommandManager.allStartupSpecs() against the file's commands map and then
 * flags declared names that no spec uses. Every disagreement goes into one list, so a single run
 * reports all of them.
 */
package codes.castled.allium.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import codes.castled.allium.command.CommandManager;
import codes.castled.allium.command.spec.CommandSpec;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml declares every command the code registers, with its aliases and permission, and nothing else. */
class PluginYmlCommandsTest {

    @Test
    @SuppressWarnings("unchecked")
    void pluginYmlMatchesTheCommandSpecs() throws Exception {
        Map<String, Map<String, Object>> declared;
        // Reads the copy under target/classes, relative to the working directory, so resources
        // must already be processed when this runs.
        try (InputStream in = Files.newInputStream(Path.of("target/classes/plugin.yml"))) {
            declared = (Map<String, Map<String, Object>>) new Yaml().<Map<String, Object>>load(in).get("commands");
        }
        List<String> faults = new ArrayList<>();
        TreeSet<String> names = new TreeSet<>();
        for (CommandSpec spec : CommandManager.allStartupSpecs()) {
            names.add(spec.canonicalName());
            Map<String, Object> entry = declared.get(spec.canonicalName());
            if (entry == null) {
                faults.add("missing " + spec.canonicalName());
                continue;
            }
            // A missing or non-list aliases entry counts as none; extra declared aliases pass, and
            // only spec aliases absent from the file are faults.
            List<String> aliases = entry.get("aliases") instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
            if (!aliases.containsAll(spec.aliases())) faults.add(spec.canonicalName() + " aliases " + aliases + " lack some of " + spec.aliases());
            // String.valueOf on both sides lets a null spec permission match an absent key, since
            // both become "null".
            if (!String.valueOf(spec.basePermission()).equals(String.valueOf(entry.get("permission")))) {
                faults.add(spec.canonicalName() + " permission " + entry.get("permission") + " instead of " + spec.basePermission());
            }
        }
        TreeSet<String> extra = new TreeSet<>(declared.keySet());
        extra.removeAll(names);
        if (!extra.isEmpty()) faults.add("not registered by the code: " + extra);
        // Comparing with an empty list makes a failure print every collected fault.
        assertEquals(List.of(), faults);
    }
}
