/**
 * Element that stores the value the connection's button table holds for the given button.
 */
public final class ArrayItem extends Element {

    public final int value;
    
    public ArrayItem(Connection2 connection, int button) {
        super(connection);
        this.value = connection.table.buttonValues[button];
    }

}
