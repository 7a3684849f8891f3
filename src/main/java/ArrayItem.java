public final class ArrayItem extends Element {

    public final int index;
    
    public ArrayItem(Connection2 connection, int offset) {
        super(connection);
        this.index = connection.table.buttonValues[offset];
    }

}
