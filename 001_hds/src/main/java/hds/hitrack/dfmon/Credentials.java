package hds.hitrack.dfmon;

/** The name under which the registry hands out its security objects; every Security* class is one. */
interface Credentials extends SecurityInterface {
}
