package hds.hitrack.dfmon;

/**
 * Steps of the SNMP poll of a Brocade, Cisco or CB2000 IOEU system record. Each record walks its
 * own steps; a walk ends in endPoll.
 */
enum PollState {
	findFCMib, system, deviceTypeDiscovery, sensorDiscovery, sensor, portDiscovery, port,
	fruDiscovery, fru, iFaceDiscovery, iFace,
	entityMibDiscovery, entityMib, sensorThresholdDiscovery, sensorThreshold, fruStart,
	ioChassisStatic, ioChassisDynamic, ioMar, ioPsmDiscovery, ioPsm, ioFanDiscovery, ioFan,
	ioPcieDiscovery, ioPcie, ioUpPortDiscovery, ioUpPort, endPoll
}
