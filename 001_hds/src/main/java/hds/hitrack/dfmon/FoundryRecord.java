/*
 * Abstract DataObject base that declares toXml abstract again, leaving the XML form to each
 * subclass.
 */
package hds.hitrack.dfmon;

abstract class FoundryRecord extends DataObject {
    FoundryRecord(char recordId) {
        super(recordId);
    }

    @Override
    abstract String toXml();
}
