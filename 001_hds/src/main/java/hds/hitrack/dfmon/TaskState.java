/*
 * Declares five enum constants: idle, pending, active, complete and failed.
 */
package hds.hitrack.dfmon;

public enum TaskState
{
	idle,

	pending,

	active,

	complete,

	failed,
}
