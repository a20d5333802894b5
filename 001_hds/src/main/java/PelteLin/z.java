/*
 * Unchecked exception whose message reports that a named parameter was null.
 */
package PelteLin;

public class z extends IllegalArgumentException
{
	public z(String parameter)
	{
		super("Parameter " + parameter + " cannot be null.");
	}
}
