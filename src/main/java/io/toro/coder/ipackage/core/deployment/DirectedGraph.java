/*
 * Adjacency-set graph that TopologicalSort consumes. Insertion-ordered collections keep both node
 * order and edge order stable.
 */
package io.toro.coder.ipackage.core.deployment;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Nodes, in the order they were added, each with the targets of its edges.
 */
public class DirectedGraph<T> {
  /**
   * Package-private so TopologicalSort can read it. Every edge target is also a key here.
   */
  final Map<T, Set<T>> edges = new LinkedHashMap<>();

  public void addNodes(Collection<T> nodes) {
    // putIfAbsent keeps the edges of a node that is added again.
    nodes.forEach(node -> edges.putIfAbsent(node, new LinkedHashSet<>()));
  }

  public void addEdge(T from, T to) {
    // Both ends are registered first, so the get below never returns null and every target later
    // has its own entry.
    addNodes(List.of(from, to));
    edges.get(from).add(to);
  }
}
