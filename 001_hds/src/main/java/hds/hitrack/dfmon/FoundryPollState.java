/*
 * Poll stages of the switch record, advanced by its fetch and response handling.
 */
package hds.hitrack.dfmon;

enum FoundryPollState {
		system,
		fanPsStart,
		fanPsWalk,
		stackingChassisDiscovery,
		stackingChassis,
		getModel;
}
