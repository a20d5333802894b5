package hds.hitrack.dfmon;

/**
 * Poll states of a connection unit.
 **/
enum ConnUnitPollState{identifyWWN,getNextSystem,nextRevs,revs,nextSensors,sensors};
