package f.a.a.a.a.routing;

import j.b.f.a_2;
import j.b.h.e_2;
import j.b.h.h_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper around a {@link h_2} object, which provides additional functionality for computing a routing table and the "diffs" for explaining updates.
 *
 * @param <T> Type of the node objects
 */
public class RoutingTable<T> {

    private final h_2<T, e_2> graph = new h_2<>(e_2.class);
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
        this.graph.a(root);
    }

    private void linkTo(T node) {
        graph.v(this.root, node);
    }

    /**
     * Execute the given update, and compute the diff associated with that update.
     */
    private RoutingDiff<T> computeDiff(Runnable runnable) {

        // Only sources whose a_2 result has a non-null b() are kept, so a node without one counts
        // as absent in the diff.
        Map<T, a_2<T, e_2>> before = new HashMap<>();
        for (T source : graph.g()) {
            a_2<T, e_2> route = new a_2<>(graph, root, source);
            if (route.b() != null) {
                before.put(source, route);
            }
        }

        // Exactly one mutation runs between the two snapshots, so the diff covers only that
        // update.
        runnable.run();

        Map<T, a_2<T, e_2>> after = new HashMap<>();
        for (T source : graph.g()) {
            a_2<T, e_2> route = new a_2<>(graph, root, source);
            if (route.b() != null) {
                after.put(source, route);
            }
        }

        // Sources that only have a route after the update are additions; each records the head of
        // the first c() entry as the next hop and d() as the cost.
        List<RoutingDiff.RouteAddition<T>> added = new ArrayList<>();
        Set<T> addedNodes = new HashSet<>(after.keySet());
        addedNodes.removeAll(before.keySet());
        for (T source : addedNodes) {
            a_2<T, e_2> route = after.get(source);
            e_2 nextEntry = route.c().get(0);
            added.add(new RoutingDiff.RouteAddition<>(source, graph.h(nextEntry), route.d()));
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
            // The root is never reported as changed, and its c() list is never indexed here.
            if (source == this.root) {
                continue;
            }

            a_2<T, e_2> routeBefore = before.get(source);
            a_2<T, e_2> routeAfter = after.get(source);

            // Costs are compared exactly, so any difference counts as a change. Next hops are
            // compared by reference, so equal but distinct T objects count as different.
            boolean costChanged = routeBefore.d() != routeAfter.d();
            boolean nextNodeChanged = graph.h(routeBefore.c().get(0)) != graph.h(routeAfter.c().get(0));
            if (costChanged || nextNodeChanged) {
                // Only the new next hop is recorded; the old one is not kept.
                changed.add(new RoutingDiff.CostChange<>(
                        source,
                        graph.h(routeAfter.c().get(0)),
                        routeBefore.d(),
                        routeAfter.d()));
            }
        }

        // Example: before {root, A, B} and after {root, B, C} gives added C and removed A. B
        // appears in changed only if its cost or first hop differs.
        return new RoutingDiff<>(added, removed, changed);
    }

    private void setRoutes(T source, List<RouteEntry<T>> routes) {
        if (graph.g().contains(source)) {
            // The out-edge collection is copied before it goes to graph.x, so that call never
            // receives graph.b's live result.
            Set<e_2> outEdges = new HashSet<>(graph.b(source));
            graph.x(outEdges);
        } else {
            graph.a(source);
        }

        // Each destination is passed to graph.a before an edge is created to it, so destinations
        // not yet in the table need no separate step.
        for (RouteEntry<T> e : routes) {
            graph.a(e.destination);
            e_2 edge = graph.B(source, e.destination);
            graph.I(edge, e.cost);
        }
    }

    /**
     * Unlike setRoutes, this only touches the edge from root to source; the out-edges of source
     * are not read.
     */
    private void setCost(T source, double cost) {
        if (graph.g().contains(source)) {
            graph.v(root, source);
        }
        graph.a(source);

        e_2 edge = graph.B(root, source);
        graph.I(edge, cost);
    }

    /**
     * Get a list of all possible next-hop destinations from the root node.
     */
    public List<RouteEntry<T>> getRoutes() {
        // One entry per edge leaving the root, holding its target and graph.n value. The list is
        // empty when the root has no such edge.
        List<RouteEntry<T>> routeList = new ArrayList<>();
        for (e_2 edge : graph.b(root)) {
            routeList.add(new RouteEntry<T>(graph.h(edge), graph.n(edge)));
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
            if (!graph.q(destination)) {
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
     * Remove the direct edge from the root to the given node.
     *
     * @param node Node to unlink from the root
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
             * next is the first hop from root toward node, and cost is the route's d() value.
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
