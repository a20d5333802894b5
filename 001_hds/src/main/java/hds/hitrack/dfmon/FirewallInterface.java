package hds.hitrack.dfmon;

import ipworks.Firewall;

/** A security object that configures a SOCKS/tunnel firewall for a connection. */
interface FirewallInterface {
    Firewall toFirewall();

    default Firewall getFirewall() { return toFirewall(); }
}
