/*
 * A generic formula tree node. It links to its parent through attach and keeps its children in an
 * array that attachChildren grows on demand. Visitors walk the tree through accept and
 * acceptChildren. Parent and child links are set by separate calls, so a builder must call attach
 * on the child and attachChildren on the parent for each edge. toString and dump render each node
 * by its kind, and dump recurses through the whole subtree.
 */
package com.tf.calc.doc.formula;

/**
 * Base formula tree node. kind indexes FormulaTokens.NAMES in toString(), so it must be a valid
 * index there; subclasses reuse kind as their id.
 */
public class BaseFormulaNode implements FormulaNode {
	
    /**
     * Set only by the two-argument constructor; it stays null when a node is built from its kind
     * alone.
     */
    protected FormulaContext context;	
	protected FormulaNode parent;
	protected FormulaNode[] children;
	protected int kind;
	
    public BaseFormulaNode(int kind) {
    	this.kind = kind;
    }
    
	public BaseFormulaNode(FormulaContext context, int kind) {
		this(kind);
		this.context = context;
	}
		
	/**
	 * When the control flow is passed to this node during the tree traversal.
	 */
	public void enter() {
		
	}
	
	/**
	 * When the control flow leaves this node during the tree traversal.
	 */
	public void exit() {
		
	}
	    
	/**
	 * Sets the parent node.
	 */
	public void attach(FormulaNode parent) {
		// Only the child's side of the link is set here; the parent's children array changes only
		// through its own attachChildren call.
		this.parent = parent;
	}		

	/**
	 * Returns the parent node.
	 */
	public FormulaNode parent() {
		return parent;
	}
		
	/**
	 * Sets the child node at the given index, growing the array if needed.
	 */
    public void attachChildren(FormulaNode node, int index) {
        // The array is sized to exactly index + 1. Lower slots stay null until attached, e.g.
        // attaching at 2 first gives length 3 with slots 0 and 1 null.
        if (children == null) {
            children = new FormulaNode[index + 1];
        } else if (index >= children.length) {
            FormulaNode[] arr = new FormulaNode[index + 1];
            System.arraycopy(children, 0, arr, 0, children.length);
            children = arr;
        }
        children[index] = node;
    }

    /**
     * Returns the desired children node.
     */
    public FormulaNode childAt(int index) {
        // Throws when no child was ever attached or when index is at or past childCount; a slot
        // below the highest attached index that was never filled returns null.
        return children[index];
    }

    /**
     * Returns the number of children this node has.
     */
    public int childCount() {
        // This counts array slots, null ones included, not attached nodes.
        return ((children == null) ? 0 : children.length);
    }
        
    /**
     * Accepts the vistor to this node.
     */
    public Object accept(FormulaVisitor visitor, Object status) {
        // Every node of this class reaches the visitor as a term, and the visitor's result is
        // returned as it is.
        return visitor.visitTerm(this, status);
    }

    /**
     * Accepts the visitor to all children nodes.
     */
    public Object acceptChildren(FormulaVisitor visitor, Object status) {
        if (children != null) {
            // Every slot is visited, so all slots must be filled before traversal. Child results
            // are discarded and status is returned unchanged.
            for (int i = 0; i < children.length; i++) {
                children[i].accept(visitor, status);
            }
        }
        return status;
    }
    
	/**
	 * Returns the string representation of this node.
	 */
	public String toString() {
		return com.tf.calc.base.formula.FormulaTokens.NAMES[kind];
	}

    public String withPrefix(String prefix) {
        return (new StringBuffer()).append(prefix).append(toString()).toString();
    }
	
    /**
     * Prints the subtree depth-first to standard output, each parent before its children; with
     * prefix "" the root starts at column 0 and its grandchildren are indented by two spaces.
     */
    public void dump(String prefix) {
        System.out.println(withPrefix(prefix));
        if (children != null) {
        	for (int i = 0; i < children.length; i++) {
                // Children are assumed to be BaseFormulaNode. Null slots are skipped, and each level
                // indents by one more space.
                BaseFormulaNode node = (BaseFormulaNode) children[i];
                if (node != null) {
                	node.dump(new StringBuffer().append(prefix).append(" ").toString());
                }
            }
        }
    }
}
