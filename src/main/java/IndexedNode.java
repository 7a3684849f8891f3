/**
 * Abstract node with named entries that are addressed by index.
 */
public abstract class IndexedNode extends MenuItem {
    public String[] names;

    MenuItem target;

    IndexedNode(SyncSession session) {
        super(1, session);
    }

    public abstract MenuItem getChild(int i);

    /**
     * Final, so every subclass resolves through the session's swap operation with target.
     */
    public final MenuItem resolve() {
        return super.session.swapOperation(this, this.target);
    }

}
