/*
 * Holds one ingredient line as a tree of ParsedIngredientNode objects and converts it between a
 * database row, JSON, plain text and a hash. The tree arrives whole from a root node, a Cursor row
 * or a JSONObject, or is built step by step with pushTypeChild, pushTextChild and pop, which move
 * the m_current pointer down and up the tree. walkTree drives a ParsedIngredientWalker over the
 * tree and reuses that same m_current field. Cursor reads depend on the static column-index map
 * that initColumns fills once.
 */
package com.tormedor.cheftap.ingredientparser;

import android.database.Cursor;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.io.InvalidObjectException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ParsedIngredient
{
    /**
     * enterNode is called for each node as walkTree reaches it; exitNode is relayed from the
     * ExitNodeListener that findNextNode calls as it leaves nodes.
     */
    public interface ParsedIngredientWalker { void enterNode(ParsedIngredientNode node); void exitNode(ParsedIngredientNode node); }

    private String m_ingredientHash = null;
    private ParsedIngredientNode m_parsedIngredient = null;
    /**
     * Builder position for the push and pop methods; walkTree also moves it and leaves it null
     * when the walk ends.
     */
    private ParsedIngredientNode m_current = null;
    private boolean m_unparsable = false;
    
    // The name of our current class
    private static final String LOG_TAG = "ParsedIngredient";

    public ParsedIngredient() { }
    /**
     * Only the root's type decides the unparsable flag here; child nodes are not inspected.
     */
    public ParsedIngredient(ParsedIngredientNode parsedIngredient)
    {
        m_parsedIngredient = parsedIngredient;
        if (m_parsedIngredient.getType().equals(ParsedIngredientNode.CTPI_UNPARSABLE))
            m_unparsable = true;
    }
    public static ParsedIngredient makeUnparsableIngredient(ClassResult ingredient)
    {
        ParsedIngredientNode node = new ParsedIngredientNode(ParsedIngredientNode.CTPI_UNPARSABLE);
        node.setText(ingredient.getText());
        return new ParsedIngredient(node);
    }
    /**
     * Reads the hash, the unparsable flag and the JSON tree from the current row; the JSON text
     * must parse as an object or JSONException is thrown.
     */
    public ParsedIngredient(Cursor cursor) throws JSONException, InvalidObjectException
    {
        initColumns(cursor);
        // Read the row's values using the cached column indexes.
        m_ingredientHash = cursor.getString(m_sColumns.get("ingredient_hash"));
        m_unparsable = (cursor.getInt(m_sColumns.get("unparsable")) == 1);
        String jsonIngredient = cursor.getString(m_sColumns.get("parsed_ingredient"));
        m_parsedIngredient = new ParsedIngredientNode(new JSONObject(jsonIngredient), null);
    }
    public ParsedIngredient(JSONObject jsonParsedIngredient, String ingredientHash) throws InvalidObjectException, JSONException
    {
        m_ingredientHash = ingredientHash;
        m_parsedIngredient = new ParsedIngredientNode(jsonParsedIngredient, null);
    }
    
    /**
     * Adds a typed child under m_current and descends into it. With no m_current the child goes
     * under the root, and with no root the value becomes the root.
     */
    public void pushTypeChild(String val)
    {
        if (m_current != null)
            m_current = m_current.addTypeChild(val);
        else if (m_parsedIngredient != null)
            m_current = m_parsedIngredient.addTypeChild(val);
        else
        {
            m_parsedIngredient = new ParsedIngredientNode(val);
            m_current = m_parsedIngredient;
        }
    }
    
    /**
     * Text is added to the current node without descending, so the next push or pop still works
     * from that node.
     */
    public void pushTextChild(String val) throws IllegalStateException
    {
        if (m_parsedIngredient == null)
            throw new IllegalStateException("A parsed ingredient can't be text-only");
        if (m_current != null)
            m_current.addTextChild(val);
        else
        {
            m_parsedIngredient.addTextChild(val);
            m_current = m_parsedIngredient;
        }
    }

    /**
     * Replaces the whole tree with one unparsable node holding the text; m_unparsable is not
     * changed, but unparsable() reads the root type and so reports true.
     */
    public void setUnparsableText(String val)
    {
        m_parsedIngredient = new ParsedIngredientNode(ParsedIngredientNode.CTPI_UNPARSABLE);
        m_parsedIngredient.setText(val);
    }
    
    /**
     * Climbs one level and returns the new current node; at the root it stays put and returns the
     * root, and with no tree or no current node it returns null.
     */
    public ParsedIngredientNode pop()
    {
        if (m_parsedIngredient == null || m_current == null)
            return null;
        
        if (m_current == m_parsedIngredient)
            return m_parsedIngredient;
        
        m_current = m_current.getParent();
        return m_current;
    }

    /**
     * Enters the root, then lets findNextNode pick each following node and fire exit callbacks,
     * until it returns null.
     */
    public void walkTree(final ParsedIngredientWalker walker) throws NullPointerException
    {
        if (walker == null)
            throw new NullPointerException("The parsed ingredient walker cannot be null.");

        m_current = m_parsedIngredient;
        while (m_current != null)
        {
            walker.enterNode(m_current);
            m_current = m_current.findNextNode(m_current, false, new ParsedIngredientNode.ExitNodeListener() {
                @Override
                public void exitNode(ParsedIngredientNode node) {
                    walker.exitNode(node);
                }
            });
        }
    }
    
    @Override
    public String toString()
    {
        if (m_parsedIngredient != null)
            return m_parsedIngredient.toString();
        else
            return "";
    }
    
    public boolean isEmpty()
    {
        // True when there is no tree or the tree's text is empty.
        return TextUtils.isEmpty(toString());
    }
    
    public boolean unparsable()
    {
        // Decided from the root node's type, not from the m_unparsable field set by the
        // constructors.
        return (m_parsedIngredient != null && m_parsedIngredient.getType().equals(ParsedIngredientNode.CTPI_UNPARSABLE));
    }

    /**
     * Returns null both when there is no tree and when JSON generation fails; the failure is
     * logged.
     */
    public JSONObject toJson()
    {
        if (m_parsedIngredient != null)
        {
            try
            {
                return m_parsedIngredient.toJson();
            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "Unable to generate parsed ingredient JSON.", e);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Computed on first request from the tree text and kept, so later changes to the tree do not
     * change it.
     */
    public String getIngredientHash()
    {
        if (m_ingredientHash == null && m_parsedIngredient != null)
            m_ingredientHash = ParsedIngredient.toHash(this.m_parsedIngredient.toString());
        return m_ingredientHash;
    }

    public static String toHash(String text)
    {
        // All whitespace is removed before hashing, so "2 cups flour" and "2cups  flour" give the
        // same hash.
        return RecipeTextUtils.toHash(text.replaceAll("\\s+", ""));
    }

    // make map of columns
    public static HashMap<String, Integer> m_sColumns = null;
    /**
     * Runs only for the first cursor in the process; later cursors reuse its indexes, so every
     * cursor passed here needs the same column layout.
     */
    public static void initColumns(Cursor cursor)
    {
        if (m_sColumns != null) return;
        m_sColumns = new HashMap<String, Integer>();
        m_sColumns.put("ingredient_hash", cursor.getColumnIndex("ingredient_hash"));
        m_sColumns.put("parsed_ingredient", cursor.getColumnIndex("parsed_ingredient"));
        m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
        m_sColumns.put("date_last_requested", cursor.getColumnIndex("date_last_requested"));
        m_sColumns.put("unparsable", cursor.getColumnIndex("unparsable"));
    }
}
