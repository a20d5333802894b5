package hds.hitrack.dfmon;

/**
 * Poll states of a connection unit.
 **/
enum PollState3{identifyWWN,getNextSystem,nextRevs,revs,nextSensors,sensors};
