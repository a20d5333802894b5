/*
 * An empty final class: it declares no fields, constructors or methods.
 */
package hds.hitrack.dfmon;

final class TransferStateSwitchMap
{
	
}
