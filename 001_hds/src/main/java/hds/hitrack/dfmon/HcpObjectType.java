/*
 * Enumerates system, discovery, storage, client and node IPMI object kinds.
 */
package hds.hitrack.dfmon;

enum HcpObjectType {
    system, systemAdd, errorText,
    nodeDiscovery, node, localStorageDiscovery, localStorage, 
    dataStorageDiscovery, dataStorage, 
    clientsDiscovery, clients,
    nodeIpmi
}
