package hds.hitrack.dfmon;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a prompt tree as Prompt walks it: a group of child nodes, a redirect to another node,
 * or a leaf. Prompt chains the leaves in visiting order through setNext.
 */
class ListNode
{
	private ListNode parent;
	private ListNode target;
	private ListNode next;
	private final List<ListNode> children = new ArrayList<ListNode>();

	final boolean isRedirect()
	{
		return target != null;
	}

	final ListNode getTarget()
	{
		return target;
	}

	final boolean isGroup()
	{
		return !children.isEmpty();
	}

	final boolean isLeaf()
	{
		return target == null && children.isEmpty();
	}

	final List<ListNode> getChildren()
	{
		return children;
	}

	final void setParent(ListNode node)
	{
		parent = node;
	}

	final void setNext(ListNode node)
	{
		next = node;
	}
}
