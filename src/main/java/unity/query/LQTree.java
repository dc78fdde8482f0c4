package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

import unity.util.StringFunc;

/**
 * representation of the local query tree.  This class provides a bit of
 * additional functionality beyond just storing what the root node is.
 */
public class LQTree implements LQTreeConstants, Serializable {

    private static final long serialVersionUID = 1;
    private LQNode lqtroot;

    /**
     * the join nodes of this tree
     */
    private ArrayList<LQJoinNode> joinList;

    /**
     * instantiate a LQTree with its root node.
     */
    public LQTree(LQNode _root)
    {
        lqtroot = _root;
        // The join list starts empty. setJoinList stores the given list itself.
        joinList = new ArrayList<>();
    }
  
    /**
     * get the root node of this tree
     */
    public LQNode getRoot() { return lqtroot; }

    /**
     * get the list of LQJoinNode objects in this tree
     */
    public ArrayList<LQJoinNode> getJoinList() { return joinList; }

    /**
     * set the list of join nodes in this tree
     */
    public void setJoinList(ArrayList<LQJoinNode> list) { joinList = list; }

    /**
     * set what the root of this tree is
     */
    public void setRoot(LQNode node) { lqtroot = node; }

    /**
     * print out an LQNode and all its children nodes with the progress
     * of their operators.
     */
    public static void printProgressTree(LQNode _n)
    {
        printPTree(_n, 1);
    }

    public static void printPTree(LQNode _n, int spaces)
    {
        // A node with no operator is skipped together with its whole subtree.
        if (_n.getOperator() == null) return;

        int ptotal = _n.numTuples();
        long curr = _n.getOperator().getRowsOutput();
        int percent = 0;
        if (ptotal > 0) {
            // The percentage is computed in long before dividing, e.g. 250 of 1000 gives 25. When
            // ptotal is zero, percent stays 0 and no division happens.
            percent = (int)((curr * 100) / ptotal);
        }
        System.out.println(StringFunc.spaces(spaces * 4) + _n.toString() +
                " Progress: " + curr + " / " + ptotal + " (" + percent + "%)");

        // Indentation grows only below nodes with more than one child, so a chain of single-child
        // nodes prints at one depth.
        if (_n.getNumChildren() > 1) spaces++;

        for (int i = 0; i < _n.getNumChildren(); i++) {
            printPTree(_n.getChild(i), spaces);
        }
    }

    /**
     * print out this local query tree starting from the root node
     */
    public void print()
    {
       printTree(lqtroot, 0);
    }

    /**
     * print out an LQNode and all its children nodes in a source tree.
     */
    public static void printTree(LQNode _n, int spaces)
    {
        System.out.println(StringFunc.spaces(spaces * 4) + _n.toString());
        // Every level down in printTree indents by four more spaces.
        spaces++;
        for (int i = 0; i < _n.getNumChildren(); i++) {
            printTree(_n.getChild(i), spaces);
        }
    }

    /**
     * print out an LQNode and all its children nodes in a source tree
     * appends output to an existing stringbuilder.
     */
    public static void printTree(LQNode _n, int spaces, StringBuilder sb)
    {
        sb.append(StringFunc.spaces(spaces * 4) + _n.toString());
        sb.append('\n');
        spaces++;
        for (int i = 0; i < _n.getNumChildren(); i++) {
            printTree(_n.getChild(i), spaces, sb);
        }
    }
 
    public String toString()
    {
       StringBuilder sb = new StringBuilder(100);
       printTree(lqtroot, 0, sb);
       return sb.toString();
    }

    /**
     * make sure that the nodes in this tree are all properly inter-linked 
     * parent to child and child to parent.
     */
    public static void validateTree(LQNode _n)
    {
        if (_n == null) return;

        for (int i = 0; i < _n.getNumChildren(); i++) {
            LQNode kid = _n.getChild(i);
            // Each child's parent pointer is overwritten with the node that holds it; call this
            // after restructuring the tree. A null node is ignored.
            kid.parent = _n;
            validateTree(kid);
        }
    }
} // end of class LQTree
