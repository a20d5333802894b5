/*
 * Declares two private fields, a label and an index, and no methods.
 */
package hds.hitrack.dfmon;

final class FileEntry3
{
	private String label;
	private int index;

}
