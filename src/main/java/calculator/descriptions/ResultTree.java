/*
 * Builds a named tree of result lines: leaves hold a cost or a text content. Adding a costed child
 * adds its cost to this node and to every ancestor through pushUp, so each node's cost is a
 * running subtotal. Children are kept by name, so adding a name that already exists returns the
 * existing child and drops the new value. eval recomputes totals from the leaves, toString prints
 * an indented outline, and toXML builds JDOM elements with rounded total_cost attributes.
 */
package calculator.descriptions;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ResultTree {
	
	public ResultTree parent;
	private Double cost;
	public String name, content;
	/**
	 * Created on first use: the child constructors create a LinkedHashMap, which keeps insertion
	 * order, while add(ResultTree) creates a HashMap, which does not.
	 */
	private Map<String, ResultTree> children;
	
	
	public ResultTree(String name){
		this.name = new String(name);
		
	}
	
	/**
	 * Registers itself under the parent, replacing any child with the same name; only the add
	 * methods check for duplicates first.
	 */
	public ResultTree(ResultTree parent, String name){
		this(name);
		this.parent = parent;
		if(parent.children == null)
			parent.children = new LinkedHashMap<>();
		parent.children.put(name, this);
	}
	
	
	public ResultTree(String name, double cost){
		this.cost = cost;
		this.name = new String(name);
		
	}
	
	/**
	 * The cost is not pushed up to the parent here; only add does that.
	 */
	public ResultTree(ResultTree parent, String name, double cost){
		this(name, cost);
		this.parent = parent;
		if(parent.children == null)
			parent.children = new LinkedHashMap<>();
		parent.children.put(name, this);
	}
	
	public ResultTree(String name, String content){
		this.content = new String(content);
		this.name = new String(name);
	}
	
	public ResultTree(ResultTree parent, String name, String content){
		this(name, content);
		this.parent = parent;
		if(parent.children == null)
			parent.children = new LinkedHashMap<>();
		parent.children.put(name, this);
	}

	
	/**
	 * root.add("a", 1) then root.add("b", 2) leaves root at 3.0; a later add("a", 5) returns the
	 * existing child and root stays at 3.0.
	 */
	public ResultTree add(String name, double cost) {
		if(children != null && children.containsKey(name))
			return children.get(name);
		ResultTree ch = new ResultTree(this, name, cost);
		pushUp(cost);
		return ch;
	}
	
	/**
	 * Content children do not change any cost.
	 */
	public ResultTree add(String name, String content) {
		if(children != null && children.containsKey(name))
			return children.get(name);
		ResultTree ch = new ResultTree(this, name, content);
		return ch;
	}
	
	public ResultTree add(Map<String, Double> map) {
		for(Map.Entry<String, Double> e : map.entrySet()) {
			add(e.getKey(), e.getValue());
		}
		return this;
	}
	
	/**
	 * Attaches the given subtree without copying it, overwriting its parent, and pushes its cost,
	 * already a subtotal if it was built with add, up through this node and its ancestors.
	 */
	public ResultTree add(ResultTree tree) {
		if(children != null && children.containsKey(tree.name))
			return children.get(tree.name);
		if(children == null) {
			children = new HashMap<>();
			
		}
		children.put(tree.name, tree);
		tree.parent = this;
		if(tree.cost != null)
			pushUp(tree.cost);
		return tree;
	}
	
	public ResultTree add(String name) {
		if(children != null && children.containsKey(name))
			return children.get(name);
		ResultTree ch = new ResultTree(this, name);
		return ch;
	}
	
	/**
	 * A node with no cost yet starts from 0.0 before the amount is added.
	 */
	private void pushUp(double cost) {
		if(this.cost == null)
			this.cost = 0.0;
		this.cost += cost;
		if(parent != null)
			parent.pushUp(cost);
	}
	
	/**
	 * Overwrites each inner node's cost with the sum of its children's eval; leaves return
	 * getCost, which is 0.0 for content or uncosted leaves, so any cost set on an inner node at
	 * construction is discarded.
	 */
	public double eval() {
		if(children == null)
			return getCost();
		cost = 0.0;
		for(ResultTree rt : children.values()) {
			cost += rt.eval();
		}
		return cost;
	}
	
	/**
	 * Indents four spaces per level and prints "name: cost", else "name: content", else "name-".
	 */
	private StringBuilder dfsToString(int tabs) {
		StringBuilder res = new StringBuilder("");
		for(int i = 0; i < tabs; ++i)
			res.append("    ");
		if(this.cost != null)
			res.append(name + ": " + cost + "\n");
		else
			if(this.content != null)
				res.append(name + ": " + content + "\n");
			else
				res.append(name + "-\n");
		
		if(children == null) {
			return res;
		}
			
		for(ResultTree t : children.values())
			res.append(t.dfsToString(tabs+1));
		return res;
		
	}
	
	@Override
	public String toString() {
		return dfsToString(0).toString();
	}
	
	public String tabToString(int tabs) {
		return dfsToString(tabs).toString();
	}
	
	
	/**
	 * Element names come from name, so a name that is not a valid XML name makes the JDOM
	 * constructor throw.
	 */
	public Element toXML() {
		Element root = new Element(name);
		
		if(children == null || children.size() == 0) {
			if(cost != null)
				root.setText(round(cost, 2).toString());
			else
				if(this.content != null)
					root.setText(content);
				else
					root.setText("-");
			
			// A leaf copies its text into total_cost; an inner node uses its stored cost below,
			// without recomputing it.
			root.setAttribute("total_cost", root.getText());
			
			return root;
		}
		
		for(ResultTree rt : children.values()) {
			root.addContent(rt.toXML());
		}
		
		root.setAttribute(new Attribute("total_cost", round(getCost(), 2).toString()));
		
		return root;
	}
	
	/**
	 * Moves the other tree's children into this one through add(ResultTree), so names already
	 * present keep the existing child.
	 */
	public ResultTree merge(ResultTree tree) {
		if(tree.children == null)
			return this;
		for(ResultTree t : tree.children.values()) {
			add(t);
		}
		return this;
	}
	
	public Double getCost() {
		if(cost == null)
			return 0.0;
		return cost;
	}
	
	/**
	 * Rounds half up at n decimals: 3.14159 becomes 314.159, then 314, then 3.14.
	 */
	private Double round(double d, int n) {
		double pow = Math.pow(10, n);
		double ans = d * pow;
		ans = Math.round(ans);
		ans = ans / pow;
		return ans;
	}
	
	public static void main(String[] args) {
		Map<String, Double> map = new HashMap<>();
		map.put("a", 1d);
		map.put("b", 2d);
		map.put("c", 3d);
		
		// With a, b and c added, the root's cost is 6.0; the children print in HashMap order.
		ResultTree rt = new ResultTree("root");
		rt.add(map);
		System.out.println(rt);
		XMLOutputter out = new XMLOutputter(org.jdom.output.Format.getPrettyFormat());
		System.out.println(out.outputString(new Document(rt.toXML())));
	}
	
	
	

}
