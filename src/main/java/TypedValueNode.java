/**
 * Node carrying a type id and a label.
 */
public final class TypedValueNode extends MenuItem {
    public int typeId;

    public String label;

    MenuItem target;

    TypedValueNode(SyncSession session) {
        super(3, session);
    }

    /**
     * Like IndexedNode, resolution goes through the session's swap with target.
     */
    public final MenuItem resolve() {
        return super.session.swapOperation(this, this.target);
    }
}
