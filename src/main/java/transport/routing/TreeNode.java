package transport.routing;

import java.util.Set;

/**
 * A tree with a value (placed on the current node), and children trees.
 *
 * @param <T> Type of the tree values
 */
public class TreeNode<T> {

    public final T value;
    public final Set<TreeNode<T>> children;

    public TreeNode(T value, Set<TreeNode<T>> children) {
        this.value = value;
        // The set is stored as passed in, so equals and hashCode follow any later changes to it.
        this.children = children;
    }

    /**
     * @return If the node has no children
     */
    public boolean isLeaf() {
        return children.size() == 0;
    }

    /**
     * @return Count of the tree's nodes
     */
    public int countNodes() {

        if (children == null) {
            return 1;
        }

        int n = 1;
        for (TreeNode<T> child : children) {
            n += child.countNodes();
        }
        return n;
    }

    @Override
    public boolean equals(Object other) {

        // The class must match exactly, so instances of a subclass never equal a TreeNode.
        if (!other.getClass().equals(TreeNode.class)) {
            return false;
        }

        TreeNode otherTree = (TreeNode) other;

        if (!this.value.equals(otherTree.value)) {
            return false;
        }

        return this.children.equals(otherTree.children);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal trees get equal hashes.
        return this.value.hashCode() ^ this.children.hashCode();
    }

    @Override
    public String toString() {
        return "{value: " + this.value + "; children: " + this.children + "}";
    }
}
