/*
 * Flattens a tree of ListNode objects into a chain of its leaves. advance replaces redirects with
 * their targets, descends into group children through attachAll, and links each leaf after last
 * with setNext, so getFirst gives the head.
 */
package hds.hitrack.dfmon;

import java.util.Iterator;
import java.util.List;

final class NodeWalker {
	ListNode first=null;
	ListNode last=null;
	ListNode current;

	private NodeWalker(ListNode c) {
		this.current=c;
		advance();
	}

	final void attachAll(List list,ListNode parent) {
		Iterator it=list.iterator();
		while (it.hasNext()) {
			current=(ListNode) it.next();
			current.setParent(parent);
			advance();
		}
	}

	final void advance() {
		if (current.isRedirect()) {
			ListNode oldNode=current;
			current=current.getTarget();
			current.setParent(oldNode);
			advance();
		} else if (current.isGroup()) {
			attachAll(current.getChildren(),current);
		} else if (current.isLeaf()) {
			if (last == null) {
				first=current;
			} else {
				last.setNext(current);
			}
			last=current;
		}
	}

	public final ListNode getFirst() {
		return first;
	}
}
