/*
 * Holds an integer index together with a name and a count, all set by the constructor.
 */
package hds.hitrack.dfmon;

//==============================================================
final class NamedIndex {
	int index;
	String name;
	int count;
	NamedIndex(int index, String name, int count) {
		this.index = index;
		this.name = name;
		this.count = count;
	}
}
