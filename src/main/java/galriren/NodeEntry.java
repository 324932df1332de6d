/*
 * A program-header entry that also lists the section nodes it covers, and adds that node array to
 * BaseEntry equality and hashing.
 */
package galriren;

public final class NodeEntry extends BaseEntry implements NodeEntryInfo {

    public BaseNode[] nodes;

    public NodeEntry(ProgramHeader builder, BaseNode[] nodes) {
        super(builder);
        this.nodes = nodes;
    }

    /**
     * Mixes each node's BaseNode.computeHash, so only base node fields count, matching sameAs in
     * equals; nodes and every element must be non-null.
     */
    @Override
    public final int hashCode() {
        int result = computeHash();
        for (BaseNode node : nodes) {
            result = result * 31 + node.computeHash();
        }
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        boolean eq = super.equals(obj);
        if (!eq) {
            return false;
        }

        eq = obj instanceof NodeEntry;
        if (!eq) {
            return false;
        }

        NodeEntry found = (NodeEntry) obj;
        BaseNode[] nodes1 = this.nodes;
        BaseNode[] nodes2 = found.nodes;
        
        int len1 = nodes1.length;
        if (len1 != nodes2.length) {
            return false;
        }

        // Nodes are compared pairwise in order, so the same nodes in a different order are
        // unequal.
        for (int i = 0; i < len1; i++) {
            if (!nodes1[i].sameAs(nodes2[i])) {
                return false;
            }
        }

        return true;
    }

    @Override
    public final void accept(Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public final NodeInfo[] getSections() {
        return nodes;
    }
}
