package hds.hitrack.dfmon;

/** Text field sized for an IPv6 address in its longest text form (46 characters, as INET6_ADDRSTRLEN). */
final class IPv6Property extends TextField
{
	IPv6Property(String name)
	{
		super(name, 46, 2);
	}
}
