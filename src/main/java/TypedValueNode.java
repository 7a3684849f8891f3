/**
 * Node carrying a type id and a label.
 */
public final class TypedValueNode extends MenuItem {
    public int typeId;

    public String label;

    MenuItem target;

    TypedValueNode(SyncSession le) {
        super((byte) 3, le);
    }

    public final MenuItem resolve() {
        return super.session.swapOperation(this, this.target);
    }
}
