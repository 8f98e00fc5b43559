/*
 * Produces a filtered copy of a command node graph. Top-level literal commands are kept only when
 * the predicate allows them, some have their arguments collapsed to one placeholder argument, and
 * unreachable nodes are then dropped and renumbered. All work is done on copies, so the source
 * list's nodes are not changed. Restricting a command rewires its owner node, and the reachability
 * pass afterwards removes the orphaned subtree. The returned root index is always 0, because the
 * root is visited first and is therefore renumbered first.
 */
package codes.castled.allium.hide;

import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.chat.Parsers;
import com.github.retrooper.packetevents.resources.ResourceLocation;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Pure command graph projection: filters the root's commands and compacts the result. */
public final class CommandTreeFilter {
  public record Tree(List<Node> nodes, int root) {}

  private CommandTreeFilter() {}

  /** Form without exposure names. */
  public static Tree filter(
      final List<Node> source,
      final int rootIndex,
      final Predicate<String> allowed,
      final Set<String> denyStructureRoots) {
    return filter(source, rootIndex, allowed, denyStructureRoots, Set.of());
  }

  /**
   * @param allowed test for a top-level literal command; rejected ones are dropped.
   * @param denyStructureRoots command roots whose arguments are replaced by a single
   *     server-suggested argument; redirecting commands are treated the same way.
   * @param denyExposureNames lower-case names whose arguments are replaced by a single plain
   *     argument; names missing from the tree are added as literals.
   * @return compacted copy, or a named invariant failure for malformed graphs
   */
  public static Tree filter(
      final List<Node> source,
      final int rootIndex,
      final Predicate<String> allowed,
      final Set<String> denyStructureRoots,
      final Set<String> denyExposureNames) {
    // Empty input, more than 100,000 nodes or an out-of-range root index is rejected before any
    // copying.
    if (source == null || source.isEmpty() || source.size() > 100_000
        || rootIndex < 0 || rootIndex >= source.size()) {
      throw new IllegalArgumentException("invalid command graph");
    }
    final List<Node> nodes = new ArrayList<>();
    for (final Node node : source) {
      if (node == null) throw new IllegalArgumentException("null command node");
      nodes.add(copy(node));
    }
    final Node root = nodes.get(rootIndex);
    final List<Integer> children = new ArrayList<>();
    // Tracks which exposure names still need a synthetic literal. A name is removed once a
    // matching allowed literal is found.
    final LinkedHashSet<String> remainingExposures = new LinkedHashSet<>(denyExposureNames);
    for (final int childIndex : root.getChildren()) {
      if (childIndex < 0 || childIndex >= nodes.size()) {
        throw new IllegalArgumentException("invalid command child");
      }
      final Node child = nodes.get(childIndex);
      final String name = child.getName().orElse("");
      // Only literal nodes (node type 1) are kept as commands.
      if ((child.getFlags() & 0x3) == 1 && !name.isEmpty() && allowed.test(name)) {
        children.add(childIndex);
        final String key = name.toLowerCase(Locale.ROOT);
        // Exposure names take precedence over structure roots and redirects for the same command.
        if (denyExposureNames.contains(key)) {
          remainingExposures.remove(key);
          restrictArguments(nodes, child, false);
        } else if (denyStructureRoots.contains(HidePolicy.rootOfPath(name))
                   || denyStructureRoots.contains(
                       HidePolicy.plainOfPath(HidePolicy.rootOfPath(name)))
                   || hasRedirect(nodes, childIndex)) {
          // A command whose subtree reaches any redirect is restricted the same way as a listed
          // structure root.
          restrictArguments(nodes, child, true);
        }
      }
    }
    // Exposure names absent from the tree become executable literals with a restricted argument.
    for (final String name : remainingExposures) {
      if (!allowed.test(name)) continue;
      // Flags 5 combine literal node type 1 with bit 4, the executable mark that restrictArguments
      // gives plain owners. No redirect bit is set.
      final Node synthetic = new Node((byte) 5, new ArrayList<>(), 0, name, (Integer) null, null, null);
      // The synthetic node's index is the list size before it is appended.
      children.add(nodes.size());
      nodes.add(synthetic);
      restrictArguments(nodes, synthetic, false);
    }
    root.setChildren(children);

    // Keep only nodes reachable from the root through children or redirects.
    final Set<Integer> retained = new LinkedHashSet<>();
    final ArrayDeque<Integer> pending = new ArrayDeque<>();
    pending.add(rootIndex);
    while (!pending.isEmpty()) {
      final int index = pending.remove();
      if (index < 0 || index >= nodes.size()) {
        throw new IllegalArgumentException("invalid command reference");
      }
      // Nodes already retained are skipped, so cycles through redirects terminate.
      if (!retained.add(index)) continue;
      final Node node = nodes.get(index);
      pending.addAll(node.getChildren());
      if ((node.getFlags() & 8) != 0) {
        pending.add(node.getRedirectNodeIndex());
      }
    }

    final Map<Integer, Integer> remap = new HashMap<>();
    // Nodes are renumbered in visit order. For example, retained nodes 3, 0 and 7 with root 3
    // become 0, 1 and 2.
    for (final int old : retained) remap.put(old, remap.size());
    final List<Node> compacted = new ArrayList<>();
    for (final int old : retained) {
      final Node node = nodes.get(old);
      // Every child and redirect target of a retained node was queued and retained during the
      // walk, so these lookups do not return null.
      node.setChildren(node.getChildren().stream().map(remap::get).toList());
      if ((node.getFlags() & 8) != 0) {
        node.setRedirectNodeIndex(remap.get(node.getRedirectNodeIndex()));
      }
      compacted.add(node);
    }
    return new Tree(List.copyOf(compacted), remap.get(rootIndex));
  }

  /**
   * Replaces the owner's subtree with one executable string argument and drops its redirect.
   * Server-authoritative arguments ask the server for suggestions; otherwise the owner itself is
   * marked executable.
   */
  private static void restrictArguments(
      final List<Node> nodes, final Node owner, final boolean serverAuthoritative) {
    // The placeholder's flags are 6, plus 16 in the server-suggested form, which also gets the
    // ask_server suggestion type below.
    final byte flags = (byte) (6 | (serverAuthoritative ? 16 : 0));
    // The placeholder is appended at the end, so its index is the current size.
    final int authority = nodes.size();
    nodes.add(new Node(
        flags, new ArrayList<>(), 0, "args", Parsers.BRIGADIER_STRING, List.of(2),
        serverAuthoritative ? new ResourceLocation("minecraft:ask_server") : null));
    // Replacing the children list detaches the old subtree, whose nodes are dropped later unless
    // they are reachable some other way.
    owner.setChildren(new ArrayList<>(List.of(authority)));
    // Bit 8, the redirect flag tested throughout this class, is cleared. The owner gains bit 4
    // only in the plain form.
    owner.setFlags((byte) ((owner.getFlags() & ~8)
        | (serverAuthoritative ? 0 : 4)));
    // The index is reset to 0 once the flag is off, so the compaction pass neither follows nor
    // remaps it.
    owner.setRedirectNodeIndex(0);
  }

  /** Detects any redirect reachable from the given node. */
  private static boolean hasRedirect(final List<Node> nodes, final int rootIndex) {
    final Set<Integer> visited = new HashSet<>();
    final ArrayDeque<Integer> pending = new ArrayDeque<>();
    pending.add(rootIndex);
    while (!pending.isEmpty()) {
      final int index = pending.remove();
      if (index < 0 || index >= nodes.size()) {
        throw new IllegalArgumentException("invalid command reference");
      }
      if (!visited.add(index)) continue;
      final Node node = nodes.get(index);
      // The search returns as soon as any visited node has bit 8 set. Out-of-range children raise
      // the same error as the main walk.
      if ((node.getFlags() & 8) != 0) return true;
      pending.addAll(node.getChildren());
    }
    return false;
  }

  private static Node copy(final Node source) {
    // The children and properties lists are copied into new lists, so setChildren and later edits
    // do not reach the source node.
    return new Node(
        source.getFlags(),
        new ArrayList<>(source.getChildren()),
        source.getRedirectNodeIndex(),
        source.getName().orElse(null),
        source.getParser().orElse(null),
        source.getProperties().map(ArrayList::new).orElse(null),
        source.getSuggestionsType().orElse(null));
  }
}
