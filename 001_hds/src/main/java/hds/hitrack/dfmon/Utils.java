package hds.hitrack.dfmon;

/** StringUtil under the name that HcpCsCollector uses. */
final class Utils extends StringUtil {
}
