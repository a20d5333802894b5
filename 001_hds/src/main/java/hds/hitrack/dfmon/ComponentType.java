/*
 * Lists the component kinds. Most come as a discovery constant followed by its plain constant,
 * while system, systemAdd and nodeResources stand alone.
 */
package hds.hitrack.dfmon;

/**
 * Component Types
 */
enum ComponentType
{
  system, systemAdd, nodeDiscovery, node, nodeSsdDiscovery, nodeSsd,
    ipmiDiscovery, ipmi,
    storageDiscovery, storage,
    storageComponentDiscovery, storageComponent,
    storagePoolDiscovery, storagePool,
    tenantDiscovery, tenant,
    replicationDiscovery, replication,
    backendDiscovery, backend,
    nodeResources,
    erasureCodingDiscovery, erasureCoding;
}
