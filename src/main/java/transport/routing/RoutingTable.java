package transport.routing;

import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleDirectedWeightedGraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around a {@link SimpleDirectedWeightedGraph} object, which provides additional functionality for computing a routing table and the "diffs" for explaining updates.
 *
 * @param <T> Type of the node objects
 */
public class RoutingTable<T> {

    private final SimpleDirectedWeightedGraph<T, DefaultWeightedEdge> graph = new SimpleDirectedWeightedGraph<>(DefaultWeightedEdge.class);
    /**
     * Fixed for the table's lifetime; every route, diff and tree is computed from this node.
     */
    private final T root;

    /**
     * Create a routing table with a given node as root.
     *
     * @param root Root node
     */
    public RoutingTable(T root) {
        this.root = root;
        this.graph.addVertex(root);
    }

    private void linkTo(T node) {
        graph.addVertex(node);
        graph.addEdge(this.root, node);
    }

    /**
     * Execute the given update, and compute the diff associated with that update.
     */
    private RoutingDiff<T> computeDiff(Runnable runnable) {

        // Only sources whose DijkstraShortestPath result has a non-null getPath() are kept, so a node without one counts
        // as absent in the diff.
        Map<T, DijkstraShortestPath<T, DefaultWeightedEdge>> before = new HashMap<>();
        for (T source : graph.vertexSet()) {
            DijkstraShortestPath<T, DefaultWeightedEdge> route = new DijkstraShortestPath<>(graph, root, source);
            if (route.getPath() != null) {
                before.put(source, route);
            }
        }

        // Exactly one mutation runs between the two snapshots, so the diff covers only that
        // update.
        runnable.run();

        Map<T, DijkstraShortestPath<T, DefaultWeightedEdge>> after = new HashMap<>();
        for (T source : graph.vertexSet()) {
            DijkstraShortestPath<T, DefaultWeightedEdge> route = new DijkstraShortestPath<>(graph, root, source);
            if (route.getPath() != null) {
                after.put(source, route);
            }
        }

        // Sources that only have a route after the update are additions; each records the head of
        // the first getPathEdgeList() entry as the next hop and getPathLength() as the cost.
        List<RoutingDiff.RouteAddition<T>> added = new ArrayList<>();
        Set<T> addedNodes = new HashSet<>(after.keySet());
        addedNodes.removeAll(before.keySet());
        for (T source : addedNodes) {
            DijkstraShortestPath<T, DefaultWeightedEdge> route = after.get(source);
            DefaultWeightedEdge nextEntry = route.getPathEdgeList().get(0);
            added.add(new RoutingDiff.RouteAddition<>(source, graph.getEdgeTarget(nextEntry), route.getPathLength()));
        }

        // Sources that lost their route are reported by node only, with no hop or cost.
        Set<T> removedNodes = new HashSet<>(before.keySet());
        removedNodes.removeAll(after.keySet());
        List<T> removed = new ArrayList<>(removedNodes);

        // Sources with a route on both sides are compared for a cost or next-hop change.
        Set<T> remainingNodes = new HashSet<>(before.keySet());
        remainingNodes.retainAll(after.keySet());
        List<RoutingDiff.CostChange<T>> changed = new ArrayList<>();
        for (T source : remainingNodes) {
            // The root is never reported as changed, and its getPathEdgeList() list is never indexed here.
            if (source == this.root) {
                continue;
            }

            DijkstraShortestPath<T, DefaultWeightedEdge> routeBefore = before.get(source);
            DijkstraShortestPath<T, DefaultWeightedEdge> routeAfter = after.get(source);

            // Costs are compared exactly, so any difference counts as a change. Next hops are
            // compared by reference, so equal but distinct T objects count as different.
            boolean costChanged = routeBefore.getPathLength() != routeAfter.getPathLength();
            boolean nextNodeChanged = graph.getEdgeTarget(routeBefore.getPathEdgeList().get(0)) != graph.getEdgeTarget(routeAfter.getPathEdgeList().get(0));
            if (costChanged || nextNodeChanged) {
                // Only the new next hop is recorded; the old one is not kept.
                changed.add(new RoutingDiff.CostChange<>(
                        source,
                        graph.getEdgeTarget(routeAfter.getPathEdgeList().get(0)),
                        routeBefore.getPathLength(),
                        routeAfter.getPathLength()));
            }
        }

        // Example: before {root, A, B} and after {root, B, C} gives added C and removed A. B
        // appears in changed only if its cost or first hop differs.
        return new RoutingDiff<>(added, removed, changed);
    }

    private void setRoutes(T source, List<RouteEntry<T>> routes) {
        if (graph.vertexSet().contains(source)) {
            // The out-edge collection is copied before it goes to graph.x, so that call never
            // receives graph.b's live result.
            Set<DefaultWeightedEdge> outEdges = new HashSet<>(graph.outgoingEdgesOf(source));
            graph.removeAllEdges(outEdges);
        } else {
            graph.addVertex(source);
        }

        // Each destination is passed to graph.a before an edge is created to it, so destinations
        // not yet in the table need no separate step.
        for (RouteEntry<T> e : routes) {
            graph.addVertex(e.destination);
            DefaultWeightedEdge edge = graph.addEdge(source, e.destination);
            graph.setEdgeWeight(edge, e.cost);
        }
    }

    /**
     * Unlike setRoutes, this only touches the edge from root to source; the out-edges of source
     * are not read.
     */
    private void setCost(T source, double cost) {
        if (graph.vertexSet().contains(source)) {
            graph.removeEdge(root, source);
        }
        graph.addVertex(source);

        DefaultWeightedEdge edge = graph.addEdge(root, source);
        graph.setEdgeWeight(edge, cost);
    }

    /**
     * Get a list of all possible next-hop destinations from the root node.
     */
    public List<RouteEntry<T>> getRoutes() {
        // One entry per edge leaving the root, holding its target and graph.n value. The list is
        // empty when the root has no such edge.
        List<RouteEntry<T>> routeList = new ArrayList<>();
        for (DefaultWeightedEdge edge : graph.outgoingEdgesOf(root)) {
            routeList.add(new RouteEntry<T>(graph.getEdgeTarget(edge), graph.getEdgeWeight(edge)));
        }
        return routeList;
    }

    /**
     * Build a routing tree for the subset of destinations provided.
     */
    public TreeNode<T> buildTree(Set<T> destinations) {

        // only attempt to build a tree if we already have information on all destinations
        for (T destination : destinations) {
            // A single unknown destination makes the whole call return null, so callers must
            // handle null rather than expect a partial tree.
            if (!graph.containsVertex(destination)) {
                System.err.println("You have attempted to connect to a destination that has not yet been added to the routing table." +
                        " Most likely, it will be discovered soon.");
                return null;
            }
        }

        // always build trees with respect to the root node, so add it to the set
        Set<T> destinationsPlusRoot = new HashSet<>(destinations);
        destinationsPlusRoot.add(this.root);

        // The set passed on is a copy, so the caller's destinations set is never modified.
        return TreeBuilder.build(graph, root, destinationsPlusRoot);
    }

    /**
     * Update the routing table based on the messages received from a neighbor.
     *
     * @param fromNeighbor Node from which the route updates message was received
     * @param routes       List of route entries
     * @return Diff of the routing table which is computed as a result of this update
     */
    public RoutingDiff<T> updateRoutes(T fromNeighbor, List<RouteEntry<T>> routes) {
        // Every public update goes through computeDiff, so each mutation returns the diff it
        // caused.
        return computeDiff(new Runnable() {
            @Override
            public void run() {
                setRoutes(fromNeighbor, routes);
            }
        });
    }

    /**
     * Add the given node with a direct edge from the root to it.
     *
     * @param node Node to link to the root
     * @return Diff of the routing table which is computed as a result of this update
     */
    public RoutingDiff<T> addNode(T node) {
        return computeDiff(new Runnable() {
            @Override
            public void run() {
                linkTo(node);
            }
        });
    }

    /**
     * Update the cost of going to a given neighbor.
     *
     * @param node Neighbor to change
     * @param cost New routing cost to that neighbor
     * @return Diff of the routing table which is computed as a result of this update
     */
    public RoutingDiff<T> updateCost(T node, double cost) {
        return computeDiff(new Runnable() {
            @Override
            public void run() {
                setCost(node, cost);
            }
        });
    }

    /******************************** UTILITY CLASSES ********************************/

    /**
     * Represents an entry in a routing table ({@link RoutingTable})
     *
     * @param <T> Type of the node objects
     */
    public static class RouteEntry<T> {

        public final T destination;
        /**
         * setRoutes passes this cost to graph.I for the edge from the sending neighbor to
         * destination.
         */
        public final double cost;

        public RouteEntry(T destination, double cost) {
            this.destination = destination;
            this.cost = cost;
        }
    }

    /**
     * Holds the diff of a routing table ({@link RoutingTable}) between two versions.
     *
     * @param <T> Type of the node objects
     */
    public static class RoutingDiff<T> {
        public final List<RouteAddition<T>> added;
        public final List<T> removed;
        public final List<CostChange<T>> changed;

        public RoutingDiff(List<RouteAddition<T>> added, List<T> removed, List<CostChange<T>> changed) {
            // The lists are stored as given, not copied.
            this.added = added;
            this.removed = removed;
            this.changed = changed;
        }

        public boolean isEmpty() {
            // True only when no node gained, lost or changed a route.
            return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
        }

        /**
         * Represents the addition of a new destination to a routing table ({@link RoutingTable}).
         *
         * @param <T> Type of the node objects
         */
        public static class RouteAddition<T> {

            public final T node;
            /**
             * next is the first hop from root toward node, and cost is the route's getPathLength() value.
             */
            public final T next;
            public final double cost;

            public RouteAddition(T node, T next, double cost) {
                this.node = node;
                this.next = next;
                this.cost = cost;
            }
        }

        /**
         * Represents the change of the next-hop and/or cost for an existing destination in the routing table ({@link RoutingTable}).
         *
         * @param <T> Type of the node objects
         */
        public static class CostChange<T> {

            public final T node;
            /**
             * Only the new next hop is kept. oldCost and newCost can be equal when only the hop
             * changed.
             */
            public final T newNext;
            public final double oldCost;
            public final double newCost;

            public CostChange(T dest, T newNext, double oldCost, double newCost) {
                this.node = dest;
                this.newNext = newNext;
                this.oldCost = oldCost;
                this.newCost = newCost;
            }
        }
    }
}
