/*
 * Builds hide policies from group definitions and checks which commands a selection of groups
 * allows, both for running a command and for completions. A fixed four-group policy covers
 * whitelists, blacklists, inheritance from the default group and combinations of groups. Separate
 * policies cover blacklist parents. The last test checks that invalid definitions are refused,
 * some when the Definition is built and some when the HidePolicy is built.
 */
package codes.castled.allium.hide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.hide.HidePolicy.Definition;
import codes.castled.allium.hide.HidePolicy.Group;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Hide groups: whitelists and blacklists, inheritance, completions, the default group and bad definitions. */
class HidePolicyTest {

    /**
     * Passes the same parent list as both of the last two Definition arguments, so each test group
     * inherits from the same groups in both.
     */
    private static Definition group(String name, boolean whitelist, List<String> commands, List<String> tabs, List<String> parents) {
        return new Definition(name, whitelist, commands, tabs, parents, parents);
    }

    /**
     * default whitelists a slash-prefixed name, a plain name, a two-word branch and a namespace
     * wildcard, and lists "^" as its completions; helper and muted extend it, and banned stands
     * alone.
     */
    private static final HidePolicy POLICY = new HidePolicy(List.of(
            group("default", true, List.of("/spawn", "msg", "gamemode creative", "worldedit:*"), List.of("^"), List.of()),
            group("helper", true, List.of("kick"), List.of("kick"), List.of("default")),
            group("muted", false, List.of("msg"), List.of("msg"), List.of("default")),
            group("banned", false, List.of("spawn"), List.of(), List.of())));

    @Test
    void whitelistsAllowTheirBranchesOnly() {
        // A group name that matches no group still selects default, placed first.
        List<Group> groups = POLICY.select(List.of("nobody"));
        assertEquals("default", groups.get(0).name());
        // "/Spawn" matches the "/spawn" entry, so both the leading slash and the letter case are
        // ignored.
        assertTrue(HidePolicy.allows(groups, "/Spawn", false));
        // The "gamemode creative" entry allows that branch with any further arguments; "gamemode
        // survival" and bare "gamemode" are refused when run.
        assertTrue(HidePolicy.allows(groups, "/gamemode creative Steve", false));
        assertFalse(HidePolicy.allows(groups, "/gamemode survival", false));
        assertFalse(HidePolicy.allows(groups, "/gamemode", false));
        // The last argument true asks about completions, where the root of an allowed branch stays
        // visible.
        assertTrue(HidePolicy.allows(groups, "/gamemode", true), "a whitelisted branch keeps its root in completions");
        assertTrue(HidePolicy.allows(groups, "worldedit:wand", false));
        assertFalse(HidePolicy.allows(groups, "/kick Steve", false));
        // A bare slash names no command and is refused.
        assertFalse(HidePolicy.allows(groups, "/", false));
        // An empty group list hides nothing.
        assertTrue(HidePolicy.allows(List.of(), "/anything", false));
    }

    @Test
    void inheritanceAndBlacklistsCombine() {
        // Selection matches group names regardless of case.
        List<Group> helper = POLICY.select(List.of("HELPER"));
        assertTrue(HidePolicy.allows(helper, "kick Steve", false));
        // msg is allowed only through helper's inheritance from default.
        assertTrue(HidePolicy.allows(helper, "msg Steve hi", false));
        assertTrue(HidePolicy.allows(helper, "kick", true));
        assertTrue(HidePolicy.allows(helper, "spawn", true), "^ gives the parent's commands as completions");

        List<Group> muted = POLICY.select(List.of("muted"));
        assertFalse(HidePolicy.allows(muted, "msg Steve", false));
        // muted hides only msg; spawn still comes from the default parent, and kick is allowed by
        // neither group.
        assertTrue(HidePolicy.allows(muted, "spawn", false));
        assertFalse(HidePolicy.allows(muted, "kick Steve", false), "a blacklist under a whitelist parent allows only the parent's commands");

        List<Group> both = POLICY.select(List.of("helper", "banned"));
        // helper allows spawn through default, but banned hides it, and the hiding wins.
        assertFalse(HidePolicy.allows(both, "spawn", false), "one hiding blacklist wins over any whitelist");
        // kick is not on banned's list, so helper's whitelist still allows it.
        assertTrue(HidePolicy.allows(both, "kick", false));
    }

    @Test
    void childrenKeepTheHiddenCommandsOfBlacklistParents() {
        // One blacklist parent with a blacklist child and a whitelist child, to show how each kind
        // of child treats what the parent hides.
        HidePolicy policy = new HidePolicy(List.of(group("banned", false, List.of("spawn"), List.of(), List.of()),
                group("jailed", false, List.of("home"), List.of(), List.of("banned")),
                group("guest", true, List.of("help"), List.of(), List.of("banned"))));
        assertFalse(HidePolicy.allows(policy.select(List.of("jailed")), "spawn", false), "a blacklist child hides its parent's commands");
        assertFalse(HidePolicy.allows(policy.select(List.of("guest")), "spawn", false), "a whitelist child does not allow a blacklist parent's commands");
    }

    @Test
    void badDefinitionsAreRefused() {
        // The definitions a→b and b→a form an inheritance cycle.
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(
                group("a", true, List.of(), List.of(), List.of("b")), group("b", true, List.of(), List.of(), List.of("a")))));
        // A parent name that has no definition is refused.
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(group("a", true, List.of(), List.of(), List.of("missing")))));
        // "A" and "a" count as the same group name because names are compared without case.
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(group("A", true, List.of(), List.of(), List.of()),
                group("a", false, List.of(), List.of(), List.of()))));
        // The name check runs in the Definition constructor, so no HidePolicy is needed to reach
        // it.
        assertThrows(IllegalArgumentException.class, () -> group("bad name", true, List.of(), List.of(), List.of()));
        // "^" is accepted among completions but refused in the command list.
        assertThrows(IllegalArgumentException.class, () -> new HidePolicy(List.of(group("a", true, List.of("^"), List.of(), List.of()))));
        assertThrows(IllegalArgumentException.class, () -> group("a", true, List.of("/"), List.of(), List.of()));
    }
}
