/*
 * Names seventeen sensor kinds: system first, then each kind right after its own discovery kind;
 * declaration order fixes each ordinal.
 */
package hds.hitrack.dfmon;

enum SensorKind
{
	system,
	procDiscovery,
	proc,
	memoryDiscovery,
	memory,
	fanDiscovery,
	fan,
	tempDiscovery,
	temp,
	voltageDiscovery,
	voltage,
	fruDiscovery,
	fru,
	selDiscovery,
	sel,
	hddDiscovery,
	hdd
	
}
