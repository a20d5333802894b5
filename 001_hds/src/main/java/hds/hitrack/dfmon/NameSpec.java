/*
 * The first space-separated token is the name, minus a trailing "..." that sets dotsCount to 1; a
 * second token replaces the separator "/".
 */
package hds.hitrack.dfmon;

final class NameSpec
{
	String name;
	
	String separator;
	
	int dotsCount = 0;
	
	private NameSpec(String line)
	{
		separator = "/";
		String[] tokens;
		if( (tokens = line.split(" "))[0].endsWith("...") )
		{
			dotsCount = 1;
			name = tokens[0].substring(0, tokens[0].length() - 3);
		}
		else name = tokens[0];
		if(tokens.length > 1) separator = tokens[1];
	}

}
