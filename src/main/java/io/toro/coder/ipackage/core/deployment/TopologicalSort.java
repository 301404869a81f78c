/*
 * Kahn's algorithm. It repeatedly removes the first node, in insertion order, that no remaining
 * node points to, then lowers the counts of that node's targets. When none is left at zero, a
 * cycle remains and nodeOnCycle names one of its nodes. Each pick scans all remaining nodes, so
 * the cost grows with the square of the node count.
 */
package io.toro.coder.ipackage.core.deployment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TopologicalSort {

  /**
   * Orders the nodes so that the source of each edge stands before its target. Nodes with no order
   * between them keep the order they were added.
   *
   * @throws IllegalArgumentException if the graph has a cycle
   */
  public static <T> List<T> sort(DirectedGraph<T> graph) {
    Map<T, Integer> inDegrees = new LinkedHashMap<>();
    graph.edges.keySet().forEach(node -> inDegrees.put(node, 0));
    // Example: nodes a then b with edge b to a give a=1 and b=0, so b is taken first, a drops to
    // 0, and the result is [b, a].
    graph.edges.values().forEach(targets -> targets.forEach(target -> inDegrees.merge(target, 1, Integer::sum)));

    List<T> sorted = new ArrayList<>();
    while (!inDegrees.isEmpty()) {
      // Taking the first zero-count node in insertion order keeps unrelated nodes in the order
      // they were added.
      T next = inDegrees.keySet().stream().filter(node -> inDegrees.get(node) == 0).findFirst()
          .orElseThrow(() -> new IllegalArgumentException(
              String.format("Packages depend on each other in a cycle through '%s'", nodeOnCycle(graph, inDegrees.keySet()))));
      inDegrees.remove(next);
      graph.edges.get(next).forEach(target -> inDegrees.merge(target, -1, Integer::sum));
      sorted.add(next);
    }
    return sorted;
  }

  // Every remaining node has a remaining predecessor, so walking back from one reaches a cycle.
  private static <T> T nodeOnCycle(DirectedGraph<T> graph, Set<T> remaining) {
    T node = remaining.iterator().next();
    Set<T> visited = new HashSet<>();
    // Trace for nodes app, api and core with edges app to api, api to core and core to api. app is
    // removed first, and the walk goes api, core, api, so the repeat returns 'api'.
    while (visited.add(node)) {
      T current = node;
      node = remaining.stream().filter(other -> graph.edges.get(other).contains(current)).findFirst().get();
    }
    return node;
  }
}
