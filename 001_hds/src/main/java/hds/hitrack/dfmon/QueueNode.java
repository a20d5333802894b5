package hds.hitrack.dfmon;

final class QueueNode {
    private int flags;
    private Object value;
    private DataStoreEntry item;
    private QueueNode next;

    /** constructor for new queuing node
     */
    QueueNode (DataStoreEntry ditem) {
        item = ditem;
        flags = item.getEntryTypeChar();
        item.setParentStore(this);
        value = null;
        // entries of kind 5 carry an int value
        if (flags == 5) {
            value = new Integer(((DataBlock)ditem).readInt());
        }
    }

    /** break circular references to allow queue to be disposed properly to GC
     */
    final void clear() {
        value = null;
        item = null;
        next = null;
    }

    /** get the type of data wrapped by this node
     */
    final int getKind () {
        return flags & 0x3fff;
    }
    /** get the value of this item as an object reference
     */
    private Object getValue () {
        return value;
    }

    /** get the queued item wrapped by this node
     */
    final DataStoreEntry getItem () {
        return item;
    }

    /** get the next queue node
     */
    final QueueNode getNext () {
        return next;
    }

    /** get the value as an int - if no value, return (-1); if the wrong type, return (-2)
     */
    final int getIntValue () {
        if (value == null) {
            return -1;
        }
        if (!value.getClass().getName().endsWith("Integer")) {
            return -2;
        }
        return ((Integer) value).intValue();
    }

    /** test marked status
     */
    final boolean isMarked() {
        if ((flags & 0x4000) != 0)
            return true;
        else
            return false;
    }

    /** set the marked flag
     */
    final void mark () {
        flags = (flags | 0x4000);
    }

    /** reset the item reference
     */
    final void setItem (DataStoreEntry itm) {
        item = itm;
    }

    /** reattach the node to a different item
     */
    final void attach (DataStoreEntry itm) {
        item = itm;
        flags = item.getEntryTypeChar();
        item.setParentStore(this);
        value = null;
        if (flags == 5) {
            value = new Integer(((DataBlock)item).readInt());
        }
    }

    /** set the next node
     */
    final void setNext (QueueNode ditem) {
        next = ditem;
    }

    /** remove the marked flag and clear item deleted flag
     */
    final void unmarkAndRelease() {
        flags &= ~0x4000;
        item.clearDeleted();
    }
}
