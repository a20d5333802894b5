package LanneDor;

/**
 * Base of the LanneDor records: they can be copied with clone.
 */
abstract class DataObject implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
