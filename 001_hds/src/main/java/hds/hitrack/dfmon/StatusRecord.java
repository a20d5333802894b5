/*
 * Holds one timestamped row of six string values, ordered by date and then index, with a test for
 * all six being "0".
 */
package hds.hitrack.dfmon;

import java.util.Date;

final class StatusRecord implements Comparable
{
	Date date;
	int index;
	String value1;
	String value2;
	String value3;
	String value4;
	String value5;
	String value6;

	@Override
	public final int compareTo	(Object obj)
	{		StatusRecord rhs = (StatusRecord)obj;		if (date.compareTo(rhs.date) != 0)
			return date.compareTo(rhs.date);
		else
			return index - rhs.index;
	}		
	public final boolean isAllZero()	{
		return value1.equals("0")
			&& value2.equals("0")
			&& value3.equals("0")
			&& value4.equals("0")
			&& value5.equals("0")
			&& value6.equals("0");
	}
}
