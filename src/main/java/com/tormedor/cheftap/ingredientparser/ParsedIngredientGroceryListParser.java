/*
 * Turns a parsed ingredient tree into grocery items by acting as a ParsedIngredientWalker:
 * enterNode and exitNode dispatch on node type and gather a count, an amount with its measure, a
 * package type and product-name text into per-item fields. Each time a subingredient node starts,
 * and once more after the walk, finishCurrentItem builds a Product from the gathered name, files
 * the item as primary or at the tail of the last primary's child chain, and reset clears the
 * per-item state. The handlers for text, counts, measures, package nodes and subingredients skip
 * anything inside a parenthetical description.
 */
package com.tormedor.cheftap.ingredientparser;

import android.content.Context;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.ArrayList;

public class ParsedIngredientGroceryListParser implements ParsedIngredient.ParsedIngredientWalker
{
    /**
     * The primary items represent the possible items for shopping. They may also simply be language constructs with no shoppable alternatives.
     * These items in turn may also have child items.
     */
    private final ArrayList<GroceryItem> m_primaryItems = new ArrayList<GroceryItem>();

    /**
     * Item under construction; the flags and strings below record what has been seen for it, and
     * reset clears them together.
     */
    private GroceryItem m_groceryItem = new GroceryItem();
    private boolean m_countFound = false;
    private boolean m_measureFound = false;
    private boolean m_packageFound = false;
    private boolean m_amountFound = false;
    private boolean m_descriptionFound = false;
    /**
     * Set on entering a top-level ingredient node and set back to unknown on leaving it; only
     * enterPackageType reads it.
     */
    private INGREDIENT_TYPE m_ingredientType = INGREDIENT_TYPE.unknown;
    /**
     * Together with m_amount, holds whichever half of a measure arrives first until the other half
     * arrives, e.g. amount "2" waits here for "cups".
     */
    private String m_measure;
    private String m_packageType = "";
    private String m_amount;
    private String m_productName = "";
    private String m_preparation = "";
    /**
     * Non-connector text from inside a range, added to the product name when the range node exits.
     */
    private String m_rangeSuffix = "";
    private int m_preparationStack = 0;

    private final Context m_context;
    private final ParsedIngredient m_parsedIngredient;
    private final ClassResult m_classResult;

    private boolean m_done = false;
    /**
     * Set when a subingredient starts with "and", so the next finished item is filed as primary
     * instead of as a child.
     */
    private boolean m_subingredientIsPrimary = false;
    private boolean m_inParenthetical = false;

    public ParsedIngredientGroceryListParser(Context context, ParsedIngredient parsedIngredient, ClassResult classResult)
    {
        this.m_context = context;
        this.m_parsedIngredient = parsedIngredient;
        this.m_classResult = classResult;
    }

    private static final String LOG_TAG = "ParsedIngredientGroceryListParser";

    /**
     * Items are filed only when the next subingredient starts, so the last one needs the final
     * finishCurrentItem call. Each call walks again and appends to the same list.
     */
    public ArrayList<GroceryItem> getGroceryItems()
    {
        m_parsedIngredient.walkTree(this);
        finishCurrentItem();
        return m_primaryItems;
    }

    private void finishCurrentItem()
    {
        // With no product text the item is neither filed nor reset, so its gathered state carries
        // into the next item.
        if (m_groceryItem == null || TextUtils.isEmpty(m_productName))
            return;
        if (m_groceryItem.getProduct() == null)
        {
            // Example: " of flour, " trims to "of flour,", loses its first three characters to
            // become "flour,", and then loses the trailing comma to give "flour".
            if (m_productName.trim().toLowerCase().startsWith("of "))
                m_productName = m_productName.trim().substring(3);
            else if (m_productName.trim().toLowerCase().startsWith("garnish:"))
                m_productName = m_productName.trim().substring(8);
            m_productName = m_productName.trim().replaceAll(",$", "");
            // A name made only of "garnish:" strips to empty; the item is dropped and the state
            // cleared.
            if (TextUtils.isEmpty(m_productName))
            {
                reset();
                return;
            }
            // The ClassResult id and the gathered package type go into the generated product.
            m_groceryItem.setProduct(Product.generate(m_context, m_productName, m_packageType, m_classResult.getId()));
            m_groceryItem.getProduct().setDirty(true);
            m_groceryItem.setDirty(true);
        }

        // Put the newly-finished grocery item into the list of primary groceries when it is the first one
        // or came after an "and". Otherwise, add it as a child of the most recent primary grocery item.
        if (m_primaryItems.size() == 0 || m_subingredientIsPrimary)
        {
            m_groceryItem.getProduct().setPrimary(true);
            m_primaryItems.add(m_groceryItem);
        }
        else
        {
            // Run to the end of the child list and add this item there.
            GroceryItem end = m_primaryItems.get(m_primaryItems.size() - 1);
            while (end.getChild() != null)
                end = end.getChild();
            end.setChild(m_groceryItem);
        }
        Log.d(LOG_TAG, "Saving: " + m_groceryItem.toString());
        // Package pieces are stored with a leading space, so any package node makes this test
        // pass; a pinch leaves the package type empty and the count at zero.
        if (m_groceryItem.getProduct() != null &&
                !TextUtils.isEmpty(m_groceryItem.getProduct().getPackageType()) &&
                m_groceryItem.getCount().doubleValue() == 0.0)
            m_groceryItem.setCount(1);
        reset();
    }

    /**
     * m_ingredientType and m_primaryItems are not cleared, so the ingredient type carries across
     * subingredient boundaries.
     */
    private void reset()
    {
        m_groceryItem = new GroceryItem();
        m_countFound = false;
        m_measureFound = false;
        m_packageFound = false;
        m_amountFound = false;
        m_descriptionFound = false;
        m_measure = null;
        m_amount = null;
        m_packageType = "";
        m_productName = "";
        m_preparation = "";
        m_rangeSuffix = "";
        m_preparationStack = 0;

        m_done = false;
        m_subingredientIsPrimary = false;
        m_inParenthetical = false;
    }

    /**
     * Only node types listed here have enter behaviour; the ingredient types only record which
     * kind of line is being walked.
     */
    @Override
    public void enterNode(ParsedIngredientNode node)
    {
        String type = node.getType();
        if (type.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST))
            m_ingredientType = INGREDIENT_TYPE.ingredient_count_first;
        else if (type.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST))
            m_ingredientType = INGREDIENT_TYPE.ingredient_count_last;
        else if (type.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT))
            m_ingredientType = INGREDIENT_TYPE.ingredient_no_count;
        else if (type.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT))
            m_ingredientType = INGREDIENT_TYPE.ingredient_no_count_no_amount;
        else if (type.equals(ParsedIngredientNode.CTPI_SUBINGREDIENT))
            enterSubingredient(node);
        else if (type.equals(ParsedIngredientNode.CTPI_PARENTHETICAL_DESCRIPTION))
            m_inParenthetical = true;
        else if (type.equals(ParsedIngredientNode.CTPI_PACKAGE_MODIFIER))
            enterPackageModifier(node);
        else if (type.equals(ParsedIngredientNode.CTPI_PACKAGE_TYPE))
            enterPackageType(node);
        else if (type.equals(ParsedIngredientNode.CTPI_PREPARATION))
            m_preparationStack++;
        else if (type.equals(ParsedIngredientNode.CTPI_FAT_MODIFIERS))
            enterFatModifiers(node);
        else if (type.equals(ParsedIngredientNode.CTPI_MEASURE))
            enterMeasure(node);
        else if (type.equals(ParsedIngredientNode.CTPI_COUNT))
            enterCount(node);
        else if (type.equals(ParsedIngredientNode.CTPI_TEXT))
            enterTextNode(node);
    }

    /**
     * Leaving a description or a container marks that part as found, which later stops measures
     * and package types from being taken.
     */
    @Override
    public void exitNode(ParsedIngredientNode node)
    {
        String type = node.getType();
        if (type.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST) ||
                type.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST) ||
                type.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT) ||
                type.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT))
            m_ingredientType = INGREDIENT_TYPE.unknown;
        else if (type.equals(ParsedIngredientNode.CTPI_DESCRIPTION))
            m_descriptionFound = true;
        else if (type.equals(ParsedIngredientNode.CTPI_PARENTHETICAL_DESCRIPTION))
            m_inParenthetical = false;
        else if (type.equals(ParsedIngredientNode.CTPI_CONTAINER))
            m_packageFound = true;
        else if (type.equals(ParsedIngredientNode.CTPI_PREPARATION))
            m_preparationStack--;
        else if (type.equals(ParsedIngredientNode.CTPI_RANGE))
        {
            // Once the range is left, its suffix joins the product name and countFound blocks any
            // further plain counts for this item.
            appendProduct(m_rangeSuffix);
            m_rangeSuffix = "";
            m_countFound = true;
        }
    }

    private void enterTextNode(ParsedIngredientNode node)
    {
        // Text under a parenthetical description is skipped, as are nodes under the types not
        // listed below.
        if (m_done) return;
        if (m_inParenthetical) return;
        // Description and cut text go straight into the product name; preparation text waits in
        // m_preparation until appendProduct places it before the next product text.
        if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_DESCRIPTION) ||
                node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_DESCRIPTION))
            appendProduct(node.toString());
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_CUT))
            appendProduct(node.toString());
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_PREPARATION))
            m_preparation = m_preparation + node.toString();
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_RANGE))
        {
            String suffix = node.toString().trim();
            // Connectors such as "to", "or", a hyphen, an en dash and an em dash are not kept; any
            // other range text replaces the suffix.
            if (suffix.toLowerCase().equals("to") || suffix.toLowerCase().equals("or") || suffix.equals("-") || suffix.equals("\u2013") || suffix.equals("\u2014"))
                return;
            m_rangeSuffix = node.toString();
        }
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_SUBINGREDIENT))
        {
            // "and" or "plus" marks the item as a non-alternate and any other connector marks it
            // as an alternate; it applies to m_groceryItem as it stands after enterSubingredient
            // has run.
            if (node.toString().toLowerCase().trim().equals("and") || node.toString().toLowerCase().trim().equals("plus"))
                m_groceryItem.setIsAlternate(false);
            else
                m_groceryItem.setIsAlternate(true);
            return;
        }
    }

    /**
     * A number is used in one of three ways: as a standalone amount, as a number within an amount
     * range, or as the item count. Numbers under a fat modifier or in a parenthetical are ignored.
     */
    private void enterCount(ParsedIngredientNode node)
    {
        if (m_done)
            return;
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_FAT_MODIFIERS))
            return;
        if (m_inParenthetical)
            return;
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_AMOUNT) && !m_amountFound)
        {
            // We found the count that designates the amount of the item (e.g. 2 apples),
            // or the first of two numbers in a range as the amount of an item. (e.g. 2 to 3 apples)
            if (m_countFound && !TextUtils.isEmpty(m_productName))
                return;
            // Once amountFound is set, later direct amount numbers for this item are ignored.
            m_amount = node.toString();
            if (m_measure != null)
            {
                // We found our measure and our amount. Generate the measure and clear the amount and measure fields.
                m_groceryItem.setMeasure(Measure.generate(Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
                m_measure = null;
                m_amount = null;
            }
            m_amountFound = true;
        }
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_RANGE) &&
                node.getParent().getParent().getType().equals(ParsedIngredientNode.CTPI_AMOUNT) && !m_amountFound)
        {
            // We found the second of two numbers in a range as the amount of an item. (e.g. 2 to 3 apples)
            // This code causes the measure to grab the higher number.
            if (m_countFound && m_descriptionFound)
                return;
            // amountFound is not set here, so each number in the range overwrites m_amount. With
            // 2, 3 and then "cups", enterMeasure builds a measure of 3 cups.
            m_amount = node.toString();
            if (m_measure != null)
            {
                // We found our measure and our amount. Generate the measure and clear the amount and measure fields.
                m_groceryItem.setMeasure(Measure.generate(Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
                m_measure = null;
                m_amount = null;
            }
        }
        else if (!m_countFound && !node.getParent().getType().equals(ParsedIngredientNode.CTPI_AMOUNT))
        {
            // We found the count, designating the quantity of product being purchased and used. (e.g. 2 apples)
            // This code causes the measure to grab the first number in a range.
            m_groceryItem.setCount(Number.generate(node.toString()));
            // Inside a range not under an amount, countFound stays false until the range exits, so
            // each number overwrites the count; 2 then 3 leaves a count of 3.
            if (!node.getParent().getType().equals(ParsedIngredientNode.CTPI_RANGE))
                m_countFound = true;
        }
    }

    private void enterMeasure(ParsedIngredientNode node)
    {
        // We found the measure that designates the kind of amount for the item (e.g. 2 cups of flour). (or simply 2 flour)
        if (m_done || m_inParenthetical || m_measureFound)
            return;
        // Only the first measure per item is taken, and none once both a count and a description
        // have been seen.
        if (m_countFound && m_descriptionFound)
            return;
        // If no amount is known yet, the measure waits in m_measure until enterCount supplies one.
        m_measure = node.toString();
        if (m_amount != null)
        {
            // We found our measure and our amount. Generate the measure and clear the amount and measure fields.
            m_groceryItem.setMeasure(Measure.generate(Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
            m_measure = null;
            m_amount = null;
            m_amountFound = true;
        }
        m_measureFound = true;
    }

    /**
     * Only fat modifiers inside a description reach the product name, with " %" closed up so "2 %"
     * becomes "2%".
     */
    private void enterFatModifiers(ParsedIngredientNode node)
    {
        if (m_inParenthetical) return;
        if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_DESCRIPTION) ||
                node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_DESCRIPTION))
            appendProduct(node.toString().replace(" %", "%"));
    }

    /**
     * Package pieces gather into m_packageType until a container node has been exited.
     */
    private void enterPackageType(ParsedIngredientNode node)
    {
        if (m_packageFound || m_done || m_inParenthetical)
            return;
        // A pinch is never stored as a package type; it zeroes an existing count, and
        // finishCurrentItem leaves that zero in place when no other package type is present.
        if (node.toString().toLowerCase().contains("pinch"))
        {
            if (m_countFound)
                m_groceryItem.setCount(Number.generate(0));
            return;
        }
        // A package type inside an amount is dropped once the amount has been found.
        if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_AMOUNT) && m_amountFound)
            return;
        // Lines without a count get a count of one package.
        if (m_ingredientType == INGREDIENT_TYPE.ingredient_no_count ||
                m_ingredientType == INGREDIENT_TYPE.ingredient_no_count_no_amount)
            m_groceryItem.setCount(Number.generate(1).fractionValue());

        // Each piece is prefixed with a space, so a first piece "can" is stored as " can".
        m_packageType = m_packageType + " " + node.toString().trim();
        return;
    }

    private void enterPackageModifier(ParsedIngredientNode node)
    {
        if (m_done || m_inParenthetical)
            return;
        // The modifier goes to the package type inside a container, or to the product name under a
        // description or a top-level ingredient node; under any other parent it is dropped.
        if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_CONTAINER))
            m_packageType = m_packageType + " " + node.toString().trim();
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_DESCRIPTION))
            appendProduct(node.toString());
        else if (node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST) ||
                node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST) ||
                node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT) ||
                node.getParent().getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT))
            appendProduct(node.toString());

    }

    private void enterSubingredient(ParsedIngredientNode node)
    {
        if (m_inParenthetical)
            return;
        // The previous item must be finished first because reset clears m_subingredientIsPrimary;
        // setting the flag before this call would lose it.
        finishCurrentItem();
        if (node.toString().toLowerCase().trim().startsWith("and"))
            m_subingredientIsPrimary = true;
    }

    private void appendProduct(String text)
    {
        // Empty text is skipped so no stray spaces build up. Node text already ends with a space;
        // the last one is trimmed in finishCurrentItem.
        if (TextUtils.isEmpty(text))
            return;
        // Preparation text goes ahead of the new product text, e.g. "chopped " then "onion " gives
        // "chopped onion ". Preparation seen after the last product text, as in "onion, chopped",
        // is never added.
        appendPreparation();
        m_productName = m_productName + text;
    }

    private void appendPreparation()
    {
        if (TextUtils.isEmpty(m_preparation))
            return;
        m_productName = m_productName + m_preparation;
        m_preparation = "";
    }

    /**
     * Kind of top-level ingredient node being walked; enterPackageType reads only the two no-count
     * kinds.
     */
    private enum INGREDIENT_TYPE
    {
        unknown, ingredient_count_first, ingredient_count_last, ingredient_no_count, ingredient_no_count_no_amount
    }
}
