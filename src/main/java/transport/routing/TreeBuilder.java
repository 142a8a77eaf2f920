package transport.routing;

import org.jgrapht.EdgeFactory;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedGraph;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;
import org.jgrapht.traverse.ClosestFirstIterator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a tree from a graph.
 *
 * @param <T> Type of the node objects
 */
public class TreeBuilder<T> {

    /**
     * The graph is reduced to the destinations, pruned to the edges the traversal from root
     * reaches, expanded back into single hops, and then turned into a tree.
     */
    public static <V, E> TreeNode<V> build(SimpleDirectedWeightedGraph<V, E> graph, V root, Set<V> destinations) {

        // build graph with only necessary destination vertices
        SimpleDirectedWeightedGraph<V, PathEdge<V>> minimalGraph = TreeBuilder.buildGraph(graph, destinations);

        // remove edges not reached from the root once the graph is minimized
        Set<PathEdge<V>> keepPathEdges = reachableEdges(minimalGraph, root);
        // The complement is taken against minimalGraph's own edge set, so only edges of that graph
        // are passed to removeAllEdges.
        Set<PathEdge<V>> removePathEdges = remainingEdges(minimalGraph, keepPathEdges);
        minimalGraph.removeAllEdges(removePathEdges);

        // convert to shortest-path graph (no more PathEdges)
        SimpleDirectedGraph<V, DefaultEdge> shortestPathTree = toShortestPathGraph(minimalGraph);

        // transform the SP graph into a tree and return it
        return TreeBuilder.toTree(root, shortestPathTree);
    }

    /**
     * Recursion depth equals tree depth. Children are collected in a HashSet, so equal subtrees
     * under one parent collapse into one entry.
     */
    static <T> TreeNode<T> toTree(T root, SimpleDirectedGraph<T, DefaultEdge> shortestPathGraph) {

        // TODO: technically could throw stackoverflow error
        Set<TreeNode<T>> children = new HashSet<>();

        // An absent root yields null rather than a leaf.
        if (!shortestPathGraph.containsVertex(root)) return null;

        for (DefaultEdge outEdge : shortestPathGraph.outgoingEdgesOf(root)) {
            children.add(toTree(shortestPathGraph.getEdgeTarget(outEdge), shortestPathGraph));
        }

        return new TreeNode<>(root, children);
    }

    /**
     * Build a graph with minimal number of edges preserving the SP-paths and orientation. The edge values are {@link PathEdge}s, encoding the path between adjacent vertices.
     * This allows us to recover the entire path from the nodes and the distance from the edge values.
     *
     * @param necessaryVertices subset of V
     */
    public static <T, E> SimpleDirectedWeightedGraph<T, PathEdge<T>> buildGraph(SimpleDirectedWeightedGraph<T, E> graph, Set<T> necessaryVertices) {

        SimpleDirectedWeightedGraph<T, PathEdge<T>> newGraph = new SimpleDirectedWeightedGraph<>(new EdgeFactory<T, PathEdge<T>>() {
            @Override
            public PathEdge<T> createEdge(T source, T target) {
                // A direct edge starts with no intermediate nodes.
                return new PathEdge<>(new ArrayList<>());
            }
        });

        for (E edge : graph.edgeSet()) {

            T source = graph.getEdgeSource(edge);
            T target = graph.getEdgeTarget(edge);

            newGraph.addVertex(source);
            newGraph.addVertex(target);
            newGraph.setEdgeWeight(newGraph.addEdge(source, target), graph.getEdgeWeight(edge));
        }

        Set<T> redundantVertices = new HashSet<>(graph.vertexSet());
        redundantVertices.removeAll(necessaryVertices);

        // Each redundant vertex is spliced out in turn. For example, A->X (2) and X->B (3) with X
        // redundant become A->B (5) with nodes [X].
        for (T redundantVertex : redundantVertices) {
            eliminateNode(newGraph, redundantVertex);
        }

        return newGraph;
    }

    static <T> void eliminateNode(
            SimpleDirectedWeightedGraph<T, PathEdge<T>> graph,
            T node) {

        // For edges (in,node,d1), (node,out,d2): replace with (in, out, d1+d2)
        // PathEdge internals are also modified to keep track of which node caused this path
        Set<PathEdge<T>> inEdges = new HashSet<>(graph.incomingEdgesOf(node));
        Set<PathEdge<T>> outEdges = new HashSet<>(graph.outgoingEdgesOf(node));

        for (PathEdge<T> inEdge : inEdges) {
            for (PathEdge<T> outEdge : outEdges) {

                // The order is in-edge nodes, the removed node, then out-edge nodes, so the list
                // stays in path order from source to target.
                List<T> intermediate = new ArrayList<>();
                intermediate.addAll(inEdge.nodes);
                intermediate.add(node);
                intermediate.addAll(outEdge.nodes);

                PathEdge<T> newEdge = new PathEdge<>(intermediate);

                T source = graph.getEdgeSource(inEdge);
                T target = graph.getEdgeTarget(outEdge);
                if (source.equals(target)) continue;

                // The new weight is the sum of both legs, so chained eliminations accumulate the
                // full path length.
                double newDist = graph.getEdgeWeight(inEdge) + graph.getEdgeWeight(outEdge);
                PathEdge<T> existing = graph.getEdge(source, target);
                if (existing != null) {
                    if (graph.getEdgeWeight(existing) <= newDist) continue;
                    graph.removeEdge(existing);
                }
                graph.addEdge(source, target, newEdge);
                graph.setEdgeWeight(newEdge, newDist);
            }
        }

        // Remove the node (and all its edges)
        graph.removeVertex(node);
    }

    /**
     * @param <V>           Type of vertex.
     * @param <E>           Type of edge.
     * @return set of edges
     */
    static <V, E> Set<E> remainingEdges(
            SimpleDirectedWeightedGraph<V, E> graph,
            Set<E> unwantedEdges) {

        Set<E> remainingEdges = new HashSet<>(graph.edgeSet());
        remainingEdges.removeAll(unwantedEdges);
        return remainingEdges;
    }

    /**
     * @param <V>   Type of vertex.
     * @param <E>   Type of edge.
     * @return set of edges
     */
    static <V, E> Set<E> reachableEdges(SimpleDirectedWeightedGraph<V, E> graph, V root) {
        ClosestFirstIterator<V, E> djikstra = new ClosestFirstIterator<>(graph, root);
        djikstra.setCrossComponentTraversal(false);
        // The iterator is exhausted before getSpanningTreeEdge(v) is queried for any vertex. Vertices where it
        // returns null contribute no edge.
        while (djikstra.hasNext()) {
            djikstra.next();
        }

        Set<E> reachableEdges = new HashSet<>();
        for (V v : graph.vertexSet()) {
            E eRef = djikstra.getSpanningTreeEdge(v);
            if (eRef == null) {
                continue;
            }
            reachableEdges.add(eRef);
        }
        return reachableEdges;
    }

    /**
     * @return A graph with edges SP edges, and with values undefined
     */
    public static <T> SimpleDirectedGraph<T, DefaultEdge> toShortestPathGraph(SimpleDirectedWeightedGraph<T, PathEdge<T>> graph) {
        // Convert to a graph with empty DirectedEdge values
        SimpleDirectedGraph<T, DefaultEdge> fewerEdgesGraph = new SimpleDirectedGraph<>(DefaultEdge.class);

        // iterate over all PathEdges
        for (PathEdge<T> pathEdge : graph.edgeSet()) {

            // previous walks the path: source, then each intermediate node, then target, giving
            // one single-hop edge per step.
            T previous = graph.getEdgeSource(pathEdge);
            T target = graph.getEdgeTarget(pathEdge);

            fewerEdgesGraph.addVertex(previous);
            fewerEdgesGraph.addVertex(target);

            // iterate over each node reachable on the path
            for (T node : pathEdge.nodes) {

                // The edge into an intermediate node is added only when addVertex(node) returns true, but
                // previous advances either way.
                if (fewerEdgesGraph.addVertex(node)) fewerEdgesGraph.addEdge(previous, node);
                previous = node;
            }

            // add last edge in path
            fewerEdgesGraph.addEdge(previous, target);
        }

        return fewerEdgesGraph;
    }

    /******************************** UTILITY CLASSES ********************************/

    static class PathEdge<T> extends DefaultWeightedEdge {
        /**
         * These are the intermediate nodes between the edge's ends, in path order; the list is
         * empty for a direct edge.
         */
        public final List<T> nodes;

        public PathEdge(List<T> nodes) {
            this.nodes = nodes;
        }

        @Override
        public String toString() {
            return nodes.toString() + " // " + getWeight();
        }
    }
}
