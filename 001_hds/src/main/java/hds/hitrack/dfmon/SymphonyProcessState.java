package hds.hitrack.dfmon;

/** Steps of one SymphonySys poll: system scalars, MAR table, then discovery and walk of each component kind. */
enum SymphonyProcessState
{
	system, marInfo,
	bladeDiscovery, blade, mgmtDiscovery, mgmt, swDiscovery, sw,
	fanDiscovery, fan, psDiscovery, ps, riserDiscovery, riser,
	endPoll
}
