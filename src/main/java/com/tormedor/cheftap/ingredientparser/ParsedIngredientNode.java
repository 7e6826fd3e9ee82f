package com.tormedor.cheftap.ingredientparser;

import android.text.TextUtils;

import java.io.InvalidObjectException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of a parsed ingredient tree. The type is one of the CTPI_ strings below. Only "text" and
 * "unparsable" nodes may hold text, and every other node's text comes from its children.
 */
public class ParsedIngredientNode {

	private static final String LOG_TAG = "ParsedIngredientNode";

	// branch types
	public static String CTPI_INGREDIENT_NO_COUNT = "ingredient_no_count";
	public static String CTPI_INGREDIENT_COUNT_FIRST = "ingredient_count_first";
	public static String CTPI_INGREDIENT_COUNT_LAST = "ingredient_count_last";
	public static String CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT = "ingredient_no_count_no_amount";
	public static String CTPI_SUBINGREDIENT = "subingredient";
	public static String CTPI_QUANTIFIED_INGREDIENT = "quantified_ingredient";
	public static String CTPI_PARENTHETICAL_COUNT = "parenthetical_count";
	public static String CTPI_PARANTHETICAL_AMOUNT = "parenthetical_amount";
	public static String CTPI_PARENTHETICAL_DESCRIPTION = "parenthetical_description";
	public static String CTPI_AMOUNT = "amount";
	public static String CTPI_MEASURE = "measure";
	public static String CTPI_COUNT = "count";
	public static String CTPI_INGREDIENT = "ingredient";
	public static String CTPI_INGREDIENT_DESCRIPTION = "ingredient_description";
	public static String CTPI_DESCRIPTION = "description";
	public static String CTPI_FAT_MODIFIERS = "fat_modifiers";
	public static String CTPI_PACKAGE_TYPE = "package_type";
	public static String CTPI_PACKAGE_MODIFIER = "package_modifier";

	// number classes
	public static String CTPI_RANGE = "range";
	public static String CTPI_WRITTEN_FRACTIONS = "written_fractions";
	public static String CTPI_WRITTEN_DIGITS = "written_digits";
	public static String CTPI_WHOLE_WITH_FRACTION = "whole_with_fraction";
	public static String CTPI_FRACTION = "fraction";
	public static String CTPI_DECIMAL = "decimal";

	// marginalia classes
	public static String CTPI_PREPARATION = "preparation";
	public static String CTPI_CUT = "cut";
	public static String CTPI_CONTAINER = "container";

	// leaf classes
	public static String CTPI_TEXT = "text";
	public static String CTPI_UNPARSABLE = "unparsable";

	/**
	 * The parent node of this node.
	 */
	private ParsedIngredientNode m_parent;
	/**
	 * The type of this node.
	 */
	private String m_type = null;
	/**
	 * The children of this node.
	 */
	private ArrayList<ParsedIngredientNode> m_children;
	/**
	 * The text of this node, if it is a leaf node.
	 */
	private String m_text;

	/**
	 * Construct a ParsedIngredientNode of a given type with no parent, no
	 * children and no text.
	 * 
	 * @param type - The type of the node.
	 */
	public ParsedIngredientNode(String type) {
		m_parent = null;
		m_type = type;
		m_children = new ArrayList<ParsedIngredientNode>();
		m_text = null;
	}

	/**
	 * Construct a parsed ingredient node from the given JSON representation.
	 * 
	 * @param object - The JSON representation.
	 * @param parent - The parent node.
	 * @throws JSONException 
	 * @throws InvalidObjectException 
	 */
	public ParsedIngredientNode(JSONObject object, ParsedIngredientNode parent) throws JSONException, InvalidObjectException {
		m_parent = parent;
		// A missing or empty "type" is rejected, so every node read from JSON has a non-empty
		// type. An empty "text" counts as absent, which matches toJson leaving empty text out.
		if (object.has("type") && !object.getString("type").isEmpty()) {
			m_type = object.getString("type");

			if (object.has("text") && !object.getString("text").isEmpty()) {
				if (!m_type.equals(ParsedIngredientNode.CTPI_TEXT) && !m_type.equals(ParsedIngredientNode.CTPI_UNPARSABLE)) {
					// this node cannot hold text.
					throw new InvalidObjectException("Only text or unparsable nodes can contain text!");
				} else {
					m_text = object.getString("text");
				}
			}

			m_children = new ArrayList<ParsedIngredientNode>();
			if (object.has("children")) {
				JSONArray children = object.getJSONArray("children");
				for (int i = 0; i < children.length(); i++) {
					// Each child is built with this node as its parent, so parent links are
					// restored for the whole tree read from JSON.
					m_children.add(new ParsedIngredientNode(children.getJSONObject(i), this));
				}
			}
		} else {
			// not valid!
			throw new InvalidObjectException("A parsed ingredient node must have a type!");
		}
	}

	/**
	 * Make a node with text and the text type.
	 * 
	 * @param text - The text.
	 * @return The new node.
	 */
	public static ParsedIngredientNode makeTextNode(String text) {
		return new ParsedIngredientNode(ParsedIngredientNode.CTPI_TEXT).setText(text);
	}

	/**
	 * Make a node with text and the unparsable type.
	 * 
	 * @param text - The text.
	 * @return The new node.
	 */
	public static ParsedIngredientNode makeUnparsableNode(String text) {
		return new ParsedIngredientNode(ParsedIngredientNode.CTPI_UNPARSABLE).setText(text);
	}

	/**
	 * Get the text of this node
	 * 
	 * @return The text of this node or null.
	 */
	public String getText() {
		return m_text;
	}

	/**
	 * Get the type of this node
	 * 
	 * @return The type of this node.
	 */
	public String getType() {
		return m_type;
	}

	/**
	 * Set the text of this node. Only valid for "text" and "unparsable" nodes.
	 * 
	 * @param text - The text of this node.
	 * @return This node.
	 */
	public ParsedIngredientNode setText(String text) {
		// A null type can only come from the single-argument constructor. Setting text then makes
		// the node a text node instead of throwing.
		if (m_type == null) {
			m_type = ParsedIngredientNode.CTPI_TEXT;
		} else if (!m_type.equals(ParsedIngredientNode.CTPI_TEXT) && !m_type.equals(ParsedIngredientNode.CTPI_UNPARSABLE)) {
			throw new IllegalStateException("Text cannot be set for a non-text node type!");
		}

		m_text = text;
		return this;
	}

	/**
	 * Set the parent node.
	 * 
	 * @param parent - The parent.
	 * @return This node.
	 */
	public ParsedIngredientNode setParent(ParsedIngredientNode parent) {
		m_parent = parent;
		return this;
	}

	/**
	 * Get the parent node.
	 * 
	 * @return The parent node.
	 */
	public ParsedIngredientNode getParent() {
		return m_parent;
	}

	/**
	 * Add the given node as a child of this node.
	 * 
	 * @param node - The child node.
	 * @return The child node.
	 */
	public ParsedIngredientNode addChild(ParsedIngredientNode node) {
		// The child's parent is reset to this node. Nothing removes it from an earlier parent's
		// list, so a node added twice appears in both lists.
		m_children.add(node.setParent(this));
		return node;
	}

	/**
	 * Construct a type node and add it as a child to this node.
	 * 
	 * @param type - The type of the child.
	 * @return The new node.
	 */
	public ParsedIngredientNode addTypeChild(String type) {
		ParsedIngredientNode childNode = new ParsedIngredientNode(type).setParent(this);
		m_children.add(childNode);
		return childNode;
	}

	/**
	 * Construct a text node with text and add it as a child of this node.
	 * 
	 * @param text - The text of the child.
	 * @return The new node.
	 */
	public ParsedIngredientNode addTextChild(String text) {
		ParsedIngredientNode childNode = new ParsedIngredientNode(ParsedIngredientNode.CTPI_TEXT).setText(text).setParent(this);
		m_children.add(childNode);
		return childNode;
	}

	/**
	 * Construct an unparsable node with text and add it as a child of this node.
	 * 
	 * @param text - The text of the child.
	 * @return The new node.
	 */
	public ParsedIngredientNode addUnparsableChild(String text) {
		ParsedIngredientNode childNode = new ParsedIngredientNode(ParsedIngredientNode.CTPI_UNPARSABLE).setText(text).setParent(this);
		m_children.add(childNode);
		return childNode;
	}

	/**
	 * Get the children of this node.
	 * 
	 * @return An array list of the children.
	 */
	public ArrayList<ParsedIngredientNode> getChildren() {
		return m_children;
	}

	/**
	 * Get the next node of parsed ingredient. Walk to the next node of the
	 * tree from the given node. This method tries to identify the current
	 * location in the tree based on the given node and whether or not we just
	 * returned from a child node.  It will call exitNode for each parent left.
	 * 
	 * @param current - The current location in the tree.
	 * @param fromChild - Whether or not we know that we have traversed from a child node.
	 * @param listener - The exit node listener.
	 * @return The next node in the tree.
	 */
	public ParsedIngredientNode findNextNode(ParsedIngredientNode current, boolean fromChild, ExitNodeListener listener) {
		// When fromChild is true, current's children have already been walked, so the walk moves
		// sideways or up instead of back down.
		if (current.getChildren().size() > 0 && !fromChild) {
			// if current has children, return its first child
			return current.getChildren().get(0);
		} else {
			// An index of -1 means current is not a child of this node. It is then treated like
			// the last child, and the walk climbs.
			int index = m_children.indexOf(current);
			if (index == -1 || (m_children.size() - 1) == index) {
				// this is the last child - return our next node
				listener.exitNode(this);
				if (m_parent != null) {
					return m_parent.findNextNode(this, true, listener);
				} else {
					// A null return means the root has been exited and the walk is over.
					return null;
				}
			} else {
				// return the next child
				return m_children.get(index + 1);
			}
		}
	}
	
	/**
	 * Convert this node to JSON.
	 * 
	 * @return The JSONObject representation.
	 * @throws JSONException 
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject retVal = new JSONObject();
		retVal.put("type", m_type);
		// Null or empty text is left out, and the JSON constructor treats a missing "text" the
		// same way.
		if(!TextUtils.isEmpty(m_text)) {
			retVal.put("text",m_text);
		}
		JSONArray childList = new JSONArray();
		for(ParsedIngredientNode child: m_children) {
			childList.put(child.toJson());
		}
		// "children" is always written, even as an empty array, so the JSON constructor can
		// rebuild the same shape.
		retVal.put("children", childList);
		return retVal;
	}
	
	/**
	 * Recursively build a string of this node's text and its children.
	 * 
	 * @return The string representation of this node.
	 */
	@Override
	public String toString() {
		if (m_type.equals(ParsedIngredientNode.CTPI_UNPARSABLE) || m_type.equals(ParsedIngredientNode.CTPI_TEXT)) {
			if (TextUtils.isEmpty(m_text)) {
				return "";
			} else {
				// Each leaf ends with a space, so concatenated leaves stay separated. For example
				// "1", "cup" and "flour" give "1 cup flour " with a trailing space.
				return m_text + " ";
			}
		} else {
			StringBuilder retVal = new StringBuilder();
			// recursively append text of children
			for (ParsedIngredientNode child : m_children) {
				retVal.append(child.toString());
			}

			return retVal.toString();
		}
	}

	/**
	 * Does this node and its children have no text?
	 * 
	 * @return true if this node's string representation is empty.
	 */
	public boolean isEmpty() {
		// This is true only when every text and unparsable leaf below this node has null or empty
		// text.
		return TextUtils.isEmpty(toString());
	}

	/**
	 * A class to help with walking the parsed ingredient structure.
	 */
	abstract public static class ExitNodeListener {
		/**
		 * This is called once for each node the walk leaves.
		 */
		abstract public void exitNode(ParsedIngredientNode node);
	}
}
