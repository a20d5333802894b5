/*
 * Holds several independent sets of state, each filled by its own private constructor. These are a
 * prompt pattern with its responses, a flattened chain of list nodes, an index and exists flag
 * read from an XML node, and a name and separator parsed from a pattern string. Only the
 * no-argument constructor and getFirstNode are reachable from outside the class.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

class Prompt
{
	private boolean caseSensitive;

	private String label;

	private String promptText;
	private boolean fixed;
	private boolean prefixMatch;
	private String response;
	private Vector rules;
	private static final int TIMEOUT = 90000;

	private ListNode firstNode;
	private ListNode lastNode;
	private ListNode currentNode;

	private int index;
	private boolean exists;

	private String name;
	private String separator;
	private int wildcard;

	private Prompt(boolean caseSensitive, String promptLabel)
	{
		promptText = "";
		response = "";
		label = promptLabel;

		this.caseSensitive = caseSensitive;
		fixed = false;
		prefixMatch = false;
		rules = null;
	}

	private String getLabel()
	{
		return label;
	}

	private boolean isFixed()
	{
		return fixed;
	}

	/**
	 * Rules are tried in the order they were added, and the first whose substitute is a prefix of
	 * input wins; otherwise the default response is returned. After addRule("yes", "Y"), input
	 * "Yes" returns "yes". This prefix test does not fold case.
	 */
	private String getResponse(String input)
	{
		if(rules == null) return response;

		for(String[] element : (Vector<String[]>) rules)
		{
			if(input.startsWith(element[0])) return element[1];
		}
		return response;
	}

	private boolean matches(String input)
	{
		// setPattern already lower-cased promptText, so lowering the input here makes the
		// comparison ignore case.
		if(!caseSensitive)
		{
			input = input.toLowerCase();
		}

		if(prefixMatch) return input.startsWith(promptText);
		else return input.equals(promptText);
	}

	/**
	 * A trailing '*' turns on prefix matching: "Login:*" stores "Login:", or "login:" when
	 * caseSensitive is false.
	 */
	private void setPattern(String newPattern)
	{
		if(newPattern.endsWith("*"))
		{
			promptText = newPattern.substring(0, newPattern.length() - 1);
			prefixMatch = true;
		}
		else
		{
			promptText = newPattern;
		}

		if(!caseSensitive) promptText = promptText.toLowerCase();
	}

	private void setFixed(boolean isFixed)
	{
		fixed = isFixed;
	}

	/**
	 * A null substitute replaces the default response; otherwise a {substitute, response} pair is
	 * appended for getResponse to scan.
	 */
	private void addRule(String response, String substitute)
	{
		String[] element;

		if(substitute == null)
		{
			this.response = response;
			return;
		}

		if(rules == null)
		{
			rules = new Vector(10, 10);
		}

		int j = 0;
		(element = new String[2])[j++] = substitute;
		element[j++] = response;
		rules.add(element);
	}

	@Override
	public final String toString()
	{
		return "Prompt("
		        + promptText
		        + " ["
		        + (fixed ? 'F' : '*')
		        + (caseSensitive ? 'C' : 'c')
		        + "] )="
		        + response;
	}

	Prompt()
	{
	}

	/**
	 * Flattens the tree under baseNode into a chain of leaves that starts at getFirstNode.
	 */
	private Prompt(ListNode baseNode)
	{
		firstNode = null;
		lastNode = null;

		currentNode = baseNode;

		processNode();
	}

	/**
	 * Sets each child's parent before processing it, and overwrites currentNode as it goes.
	 */
	private void attachAll(List nodes, ListNode parent)
	{
		Iterator i;

		i = nodes.iterator();

		while(i.hasNext())
		{
			currentNode = (ListNode)i.next();

			currentNode.setParent(parent);
			processNode();
		}
	}

	/**
	 * A redirect is followed to its target, which gets the redirect as its parent; a group
	 * recurses into its children; a leaf is appended with setNext, giving depth-first order. For a
	 * group holding leaves A then B, A becomes the first node and B follows it.
	 */
	private void processNode()
	{
		if(currentNode.isRedirect())
		{
			ListNode oldNode;

			oldNode = currentNode;
			currentNode = oldNode.getTarget();
			currentNode.setParent(oldNode);
			processNode();
			return;
		}

		if(currentNode.isGroup())
		{
			attachAll(currentNode.getChildren(), currentNode);
		}
		else if(currentNode.isLeaf())
		{
			if(lastNode == null) firstNode = currentNode;
			else lastNode.setNext(currentNode);

			lastNode = currentNode;
		}
	}

	public ListNode getFirstNode()
	{
		return firstNode;
	}

	/**
	 * A null node leaves index 0 and exists false; exists is true only when the "exist" attribute
	 * equals "true", ignoring case.
	 */
	private Prompt(XmlNode top, String type)
	{
		if(top == null) return;

		index = top.getIntValue(type);
		exists = "true".equalsIgnoreCase(top.getAttribute("exist"));
	}

	/**
	 * Splits on single spaces. The first token is the name, with a trailing "..." stripped and
	 * wildcard set to 1; the second, if present, is the separator, which defaults to "/". For
	 * example, "logs... :" gives name "logs", wildcard 1 and separator ":".
	 */
	private Prompt(String patternList)
	{
		wildcard = 0;
		separator = "/";

		String[] values;

		values = patternList.split(" ");
		if(values[0].endsWith("..."))
		{
			wildcard = 1;
			name = values[0].substring(0, values[0].length() - 3);
		}
		else
		{
			name = values[0];
		}

		if(values.length > 1)
		{
			separator = values[1];
		}
	}
}
