/*
 * Holds one decoded cache sample as strings and defines the row order and the all-zero test used
 * when writing rows.
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class CacheRecord implements Comparable
{
	Date date;
	String unit;
	String bank;
	String useRate;
	String writePendingRate;
	String sideFileRate;
	String cl1Used;
	String cl2Used;

	private int parseUnit()
	{
		// "ALL" maps to -1. Any other text must be an integer, or parseInt throws
		// NumberFormatException.
		return unit.equals("ALL") ? -1 : Integer.parseInt(unit);
	}

	private int parseBank()
	{
		return bank.equals("ALL") ? -1 : Integer.parseInt(bank);
	}

	@Override
	public final int compareTo(Object obj)
	{
		CacheRecord rhs = (CacheRecord)obj;

		// Sorts by date, then "ALL" units before numbered units, then units numerically, then
		// banks the same way. So unit 2 precedes unit 10, although "10" sorts first as text.
		if (date.compareTo(rhs.date) != 0)
			return date.compareTo(rhs.date);
		else if (unit.equals("ALL") && !(rhs.unit.equals("ALL")))
			return -1;
		else if (!unit.equals("ALL") && rhs.unit.equals("ALL"))
			return 1;
		else if (unit.compareTo(rhs.unit) != 0)
			return (parseUnit() - rhs.parseUnit());
		else if (bank.equals("ALL") && !(rhs.bank.equals("ALL")))
			return -1;
		else if (!bank.equals("ALL") && rhs.bank.equals("ALL"))
			return 1;
		else
			return (parseBank() - rhs.parseBank());
	}

	public final boolean isAllZero()
	{
		return useRate.equals("0")
				&& writePendingRate.equals("0")
				&& sideFileRate.equals("0")
				&& (cl1Used.equals("0") || cl1Used.equals(""))
				&& (cl2Used.equals("0") || cl2Used.equals(""));
	}
}
