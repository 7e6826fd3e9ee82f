/*
 * Turns the parse tree of an ingredient line into grocery items by acting as a tree-walk listener.
 * As rule and terminal callbacks fire, the current item's product name, package type, count and
 * measure build up in fields. Entering a subingredient outside parentheses saves that item and
 * starts a new one. Call getGroceryItems after the walk to save the last item and get the list.
 * The first saved item, and any that follow an "and" subingredient, are kept as primary items.
 * Every other item hangs as a child at the end of the last primary item's child chain.
 */
package com.tormedor.cheftap.ingredientparser;

import android.content.Context;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.AmountContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.ContainerContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.CutContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.DescriptionContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Fat_modifiersContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Ingredient_count_firstContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Ingredient_count_lastContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Ingredient_descriptionContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Ingredient_no_countContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.Ingredient_no_count_no_amountContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.PreparationContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.RangeContext;
import com.tormedor.cheftap.ingredientparser.IngredientsParser.SubingredientContext;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.Product;

import java.util.ArrayList;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class GroceryParser extends IngredientsBaseListener
{
    private static final String LOG_TAG = "GroceryParser";
    private final Context       m_context;

    /**
     * Primary items in the order they were saved; all non-primary items are reached only through
     * their child links.
     */
    private final ArrayList<GroceryItem> m_primaryItems = new ArrayList<>();
    /**
     * The item now being filled; finishCurrentItem saves it and reset replaces it with a fresh
     * one.
     */
    private GroceryItem m_groceryItem     = new GroceryItem();
    private final ClassResult   m_classResult;
    /**
     * Per-item flags that stop later rules from overwriting values already taken; reset clears
     * them all when an item is saved.
     */
    private boolean             m_countFound    = false;
    private boolean             m_measureFound  = false;
    private boolean             m_packageFound  = false;
    private boolean             m_amountFound   = false;
    private boolean             m_descriptionFound = false;
    /**
     * Set on entering one of the four ingredient rules and set back to unknown on leaving it; only
     * enterPackage_type reads it.
     */
    private INGREDIENT_TYPE     m_ingredientType = INGREDIENT_TYPE.unknown;

    private enum INGREDIENT_TYPE
    {
        unknown,
        ingredient_count_first,
        ingredient_count_last,
        ingredient_no_count,
        ingredient_no_count_no_amount,
    }
    /**
     * A count and a measure can arrive in either order, so each waits here until the other arrives
     * and the pair becomes one Measure.
     */
    private String              m_measure;
    private String              m_amount;
    /**
     * Every part added to this gets a leading space, so a non-empty value always starts with a
     * blank.
     */
    private String              m_packageType   = "";
    private String              m_productName   = "";
    private String              m_preparation   = "";
    /**
     * Last non-separator terminal seen directly under a range; it is added to the product name
     * when the range exits.
     */
    private String              m_rangeSuffix   = "";
    private int                 m_preparationStack = 0;
    private boolean             m_done             = false;
    private boolean             m_subingredientIsPrimary = false;
    private boolean             m_inParenthetical  = false;

    public GroceryParser(Context context, ClassResult classResult)
    {
        m_context = context;
        m_classResult = classResult;
    }

    public ArrayList<GroceryItem> getGroceryItems()
    {
        // Saves the item still being built. A second call is harmless because reset has emptied
        // the product name, so finishCurrentItem returns at once.
        finishCurrentItem();
        return m_primaryItems;
    }

    private void finishCurrentItem()
    {
        // Items with no product text are not saved. Their state is also not reset and carries on
        // into the next item.
        if ( m_groceryItem == null || TextUtils.isEmpty(m_productName) ) {
            return;
        }
        if ( null == m_groceryItem.getProduct() ) {
            // Strips one leading "of " or "garnish:" from the trimmed name; e.g. " of flour,"
            // becomes "flour," and then "flour" once the trailing comma is removed.
            if ( m_productName.trim().toLowerCase().startsWith("of ") ) {
                m_productName = m_productName.trim().substring(3);
            } else if ( m_productName.trim().toLowerCase().startsWith("garnish:") ) {
                m_productName = m_productName.trim().substring(8);
            }
            // Trim whitespace and a trailing comma
            m_productName = m_productName.trim().replaceAll(",$", "");

            if ( TextUtils.isEmpty(m_productName) ) {
                // Filtered out an "of", nothing to save
                reset();
                return;
            }

            m_groceryItem.setProduct(Product.generate(m_context, m_productName, m_packageType, m_classResult.getId()));
            m_groceryItem.getProduct().setDirty(true);
            m_groceryItem.setDirty(true);
        }

        // Keep track of primary grocery items
        if ( m_primaryItems.size() == 0 || m_subingredientIsPrimary) {
            m_groceryItem.getProduct().setPrimary(true);
            m_primaryItems.add(m_groceryItem);
        } else {
            GroceryItem parent = m_primaryItems.get(m_primaryItems.size() - 1);
            while (parent.getChild() != null)
            {
                parent = parent.getChild();
            }
            parent.setChild(m_groceryItem);
        }

        Log.d(LOG_TAG, "Saving: " + m_groceryItem.toString());

        // If no count is set, but a package type is found, set the count to 1--it only makes sense
        if (m_groceryItem.getProduct() != null  &&
                ! TextUtils.isEmpty(m_groceryItem.getProduct().getPackageType()) &&
            m_groceryItem.getCount().doubleValue() == 0.0) {
            m_groceryItem.setCount(1);
        }

        // Clears every per-item field, including the primary flag, so the next item starts with no
        // state from this one.
        reset();
    }

    private void reset() {
        m_groceryItem      = new GroceryItem();
        m_countFound       = false;
        m_measureFound     = false;
        m_packageFound     = false;
        m_amountFound      = false;
        m_descriptionFound = false;
        m_measure        = null;
        m_amount         = null;
        m_packageType    = "";
        m_productName    = "";
        m_preparation    = "";
        m_rangeSuffix    = "";
        m_preparationStack = 0;
        m_done = false;
        m_subingredientIsPrimary = false;
        m_inParenthetical = false;
    }

    @Override
    public void enterIngredient_count_first(Ingredient_count_firstContext ctx) { m_ingredientType = INGREDIENT_TYPE.ingredient_count_first; }
    @Override
    public void exitIngredient_count_first(Ingredient_count_firstContext ctx) { m_ingredientType = INGREDIENT_TYPE.unknown; }

    @Override
    public void enterIngredient_count_last(Ingredient_count_lastContext ctx) { m_ingredientType = INGREDIENT_TYPE.ingredient_count_last; }
    @Override
    public void exitIngredient_count_last(Ingredient_count_lastContext ctx) { m_ingredientType = INGREDIENT_TYPE.unknown; }

    @Override
    public void enterIngredient_no_count(Ingredient_no_countContext ctx) { m_ingredientType = INGREDIENT_TYPE.ingredient_no_count; }
    @Override
    public void exitIngredient_no_count(Ingredient_no_countContext ctx) { m_ingredientType = INGREDIENT_TYPE.unknown; }

    @Override
    public void enterIngredient_no_count_no_amount(Ingredient_no_count_no_amountContext ctx) { m_ingredientType = INGREDIENT_TYPE.ingredient_no_count_no_amount; }
    @Override
    public void exitIngredient_no_count_no_amount(Ingredient_no_count_no_amountContext ctx) { m_ingredientType = INGREDIENT_TYPE.unknown; }


    /**
     * Subingredient boundaries split the line into separate items, except inside a parenthetical.
     */
    @Override
    public void enterSubingredient(IngredientsParser.SubingredientContext ctx)
    {
        // Don't split things easily in the parenthetical
        // TODO: Sort out things like à la carte soup with parentheticals within them
        if ( m_inParenthetical ) {
            return;
        }

        // The previous item must be saved before the primary flag is set, because the reset done
        // while saving clears that flag.
        finishCurrentItem();

        if (ctx.getText().toLowerCase().trim().startsWith("and")) {
            m_subingredientIsPrimary = true;
        }
    }

    @Override
    public void exitDescription(IngredientsParser.DescriptionContext ctx)
    {
        m_descriptionFound = true;
    }

    @Override
    public void enterParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx)
    {
        m_inParenthetical = true;
    }

    @Override
    public void exitParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx)
    {
        m_inParenthetical = false;
    }

    @Override
    public void exitContainer(IngredientsParser.ContainerContext ctx)
    {
        m_packageFound = true;
    }

    /**
     * Where the modifier goes depends on its parent rule: under a container it joins the package
     * type, and under a description or any of the four ingredient rules it joins the product name.
     */
    @Override
    public void enterPackage_modifier(IngredientsParser.Package_modifierContext ctx)
    {
        if ( m_done || m_inParenthetical) {
            return;
        }

        if ( ctx.getParent() instanceof ContainerContext) {
            m_packageType += " " + ctx.getText();
        } else if ( ctx.getParent() instanceof DescriptionContext) {
            appendProduct( ctx.getText() );
        } else if ( ctx.getParent() instanceof Ingredient_count_firstContext ||
                    ctx.getParent() instanceof Ingredient_count_lastContext ||
                    ctx.getParent() instanceof Ingredient_no_countContext ||
                    ctx.getParent() instanceof Ingredient_no_count_no_amountContext ) {
            appendProduct( ctx.getText() );
        }
    }

    /**
     * Records package words such as a unit of sale. They are skipped once a container has
     * finished, because the container's own package types were already taken while inside it.
     */
    @Override
    public void enterPackage_type(IngredientsParser.Package_typeContext ctx)
    {
        if ( m_packageFound || m_done || m_inParenthetical) {
            return; // Getting redundant with Container
        }

        // A pinch is never taken as a package type. If a count was already read, it is set back to
        // 0, so "2 pinches" does not become a count of 2.
        if ( ctx.getText().toLowerCase().contains("pinch") ) {
            if ( m_countFound ) {
                m_groceryItem.setCount( com.tormedor.cheftap.models.numbers.Number.generate(0) );
            }
            return;
        }

        // TODO: There are some band-aids over "2 pinches of " stuff in the grammar...
        if ( ctx.getParent() instanceof AmountContext && m_amountFound) {
            // TODO: If they are both pinches, we concatenate
            return;
        }

        // in a no-count situation, if we have a package type, set the count to 1
        if ( m_ingredientType == INGREDIENT_TYPE.ingredient_no_count ||
             m_ingredientType == INGREDIENT_TYPE.ingredient_no_count_no_amount ) {
            m_groceryItem.setCount(com.tormedor.cheftap.models.numbers.Number.generate(1).fractionValue());
        }

        m_packageType += " " + ctx.getText();
    }

    /**
     * Depth of nested preparation rules; it goes up on entry and down on exit.
     */
    @Override
    public void enterPreparation(IngredientsParser.PreparationContext ctx) {
        ++m_preparationStack;
    }

    @Override
    public void exitPreparation(IngredientsParser.PreparationContext ctx) {
        --m_preparationStack;
    }

    @Override
    public void enterFat_modifiers(IngredientsParser.Fat_modifiersContext ctx)
    {
        if ( m_inParenthetical ) {
            // TODO: Someday I might break down what's INSIDE parentheses
            //
            // We're now treating Parentheticals like SUBINGREDIENTS
            // Amazing how much less code there is, and how much more accurate it is
            //
            return;
        }
        // Parenthetical is parsed as a fat_modifer, and whatever is in the parens is treated as a countable product, like a sub-ingredient
        // So... just leave the parens in, they'll be splitted out on ancestor rule exits
        if ( ctx.getParent() instanceof DescriptionContext ||
             ctx.getParent() instanceof Ingredient_descriptionContext ) {
            // A lone "%" is added with no leading space, so it joins the text added before it
            // instead of standing apart.
            final String prefix = ctx.getText().equals("%") ? "" : " ";
            appendProduct( prefix + ctx.getText() ); // Parens are now part of fat_modifiers and so at least come through here
        }
    }

    @Override
    public void enterMeasure(IngredientsParser.MeasureContext ctx)
    {
        if ( m_done || m_inParenthetical ) {
            return;
        }

        // Only the first measure counts, and none is taken once both a count and a description
        // were found.
        if ( m_measureFound || ( m_countFound && m_descriptionFound )) {
            return; // Getting redundant with Container
        }

        // Something of a band-aid
        // Even 2 oz can of unsweetened coconut milk without a Measure still sets the measureFound. :P
        // But 2 pinch of salt correctly finds Amounts for 2 pinch
        m_measure = ctx.getText();
        // If an amount is waiting, pair it now. E.g. "2 cups": the count "2" was stored as
        // m_amount, so "cups" makes Measure(2, cups), and both waiting values are cleared.
        if (m_amount != null)
        {
            m_groceryItem.setMeasure(Measure.generate(com.tormedor.cheftap.models.numbers.Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
            m_measure   = null;
            m_amount    = null;
            m_amountFound   = true;
        }

        m_measureFound = true;
    }

    /**
     * Adds the range's trailing word to the product name, and only now marks the count as found. A
     * later count outside the range therefore cannot replace it.
     */
    @Override
    public void exitRange(RangeContext ctx) {
        appendProduct( m_rangeSuffix );
        m_rangeSuffix = "";
        m_countFound = true;
    }

    @Override
    public void enterCount(IngredientsParser.CountContext ctx)
    {
        // Where a count goes depends on its parent rule: an amount, a range inside an amount, or a
        // plain item count. Counts under fat modifiers stay part of the name.
        if ( m_done ) { return; }

        // TODO: Fill in numbers dropped like a cup and a half of celery becomes 0.0 + " cup and a half of celery"
        if (ctx.getParent() instanceof Fat_modifiersContext) {
            return; // All item amounts are great, but some are just in the name, especially if it is "<principal item> of ".
        }
        if ( m_inParenthetical) {
            return;
        }

        if ( ctx.getParent() instanceof AmountContext && ! m_amountFound)  {
            // An amount seen after a count and some product text is ignored, so a number later in
            // the line does not replace the measure already built.
            if (m_countFound && ! TextUtils.isEmpty(m_productName) ) {
                // If we have a complete amount already, we don't accept it again.
                // (what if it represents a true amount, and not just the count!?!)
                return;
            }

            // m_amountFound becomes true even while the amount waits for its measure. enterMeasure
            // then still finds m_amount set and builds the pair.
            m_amount = ctx.getText();
            if (m_measure != null)
            {
                m_groceryItem.setMeasure(Measure.generate(com.tormedor.cheftap.models.numbers.Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
                m_measure = null;
                m_amount  = null;
            }
            m_amountFound   = true;
        } else if (ctx.getParent() instanceof RangeContext && ctx.getParent().getParent() instanceof AmountContext && ! m_amountFound)  {
            // Hack for button mushrooms, 6 to 8 per serving

            if (m_countFound && m_descriptionFound )
            {
                return;
            }

            m_amount = ctx.getText();
            if (m_measure != null)
            {
                m_groceryItem.setMeasure(Measure.generate( com.tormedor.cheftap.models.numbers.Number.generate(m_amount), m_measure, Measure.TYPE.UNKNOWN));
                m_measure   = null;
                m_amount    = null;
            }
        } else if ( ! m_countFound && ! (ctx.getParent() instanceof AmountContext) ) {
            m_groceryItem.setCount(com.tormedor.cheftap.models.numbers.Number.generate(ctx.getText()));

            if ( ! (ctx.getParent() instanceof RangeContext) ) {
                m_countFound = true;
            }
        }
    }

    @Override
    public void visitTerminal(TerminalNode node)
    {
        if ( m_done ) {
            return;
        }

        if ( m_inParenthetical ) {
            return;
        }

        if ( node.getParent() instanceof DescriptionContext ||
             node.getParent() instanceof Ingredient_descriptionContext) {
            appendProduct(node.getText());
        }
        else if ( node.getParent() instanceof CutContext) {
            appendProduct(node.getText());
        }
        else if ( node.getParent() instanceof PreparationContext ) {
            m_preparation += " " + node.getText();
        }
        else if ( node.getParent() instanceof RangeContext) {
            String text = node.getText();
            // Range separators (to, or, hyphen, en dash, em dash) are dropped, so only a word such
            // as a unit is kept as the suffix.
            if ( text.toLowerCase().equals("to") || text.toLowerCase().equals("or") ||
                 text.equals("-") || text.equals("\u2013") || text.equals("\u2014") ) {
                return;
            }

            m_rangeSuffix = node.getText();
        }
        else if ( node.getParent() instanceof SubingredientContext) {
            // This runs on the new item, because enterSubingredient has already saved and reset
            // the previous one. "and" or "plus" marks it as an added item, and any other
            // connective marks it as an alternate.
            if (node.getText().toLowerCase().equals("and") || node.getText().toLowerCase().equals("plus") ) {
                m_groceryItem.setIsAlternate(false);
            } else {
                m_groceryItem.setIsAlternate(true);
            }
        }
    }

    /**
     * Empty text is ignored. Preparation text waiting to be used is flushed first, so it keeps its
     * place before the product words that follow it.
     */
    private void appendProduct(String text) {
        if ( TextUtils.isEmpty(text) ) { return; }
        appendPreparation();
        m_productName += " " + text;
    }

    private void appendPreparation()
    {
        // Preparation words are kept only when product text follows them. Any still waiting when
        // the item is saved are dropped by reset.
        if ( ! TextUtils.isEmpty(m_preparation) ) {
            m_productName += m_preparation;
            m_preparation = "";
        }
    }

    /**
     * The generic hooks do nothing, so error nodes add nothing to the item.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) { }
    @Override
    public void exitEveryRule(ParserRuleContext ctx) { }
    @Override
    public void visitErrorNode(ErrorNode errorNode) { }

    /**
     * These rule callbacks do nothing; every field is set by the handlers above.
     */
    @Override public void enterIngredient(IngredientsParser.IngredientContext ctx) { }
    @Override public void exitIngredient(IngredientsParser.IngredientContext ctx) { }

    @Override public void enterQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) { }
    @Override public void exitQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) { }

    @Override public void enterIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) { }
    @Override public void exitIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) { }

    @Override public void enterAmount(IngredientsParser.AmountContext ctx) { }
    @Override public void exitAmount(IngredientsParser.AmountContext ctx) { }

    @Override public void exitMeasure(IngredientsParser.MeasureContext ctx) { }

    @Override public void exitPackage_modifier(IngredientsParser.Package_modifierContext ctx) { }

    @Override public void exitPackage_type(IngredientsParser.Package_typeContext ctx) { }

    @Override public void exitSubingredient(IngredientsParser.SubingredientContext ctx) { }

    @Override public void enterDescription(IngredientsParser.DescriptionContext ctx) { }

    @Override public void exitFat_modifiers(IngredientsParser.Fat_modifiersContext ctx) { }

    @Override public void enterContainer(IngredientsParser.ContainerContext ctx) { }

    @Override public void enterRange(IngredientsParser.RangeContext ctx) { }

    @Override public void exitCount(IngredientsParser.CountContext ctx) { }

    /**
     * Number sub-rules are not handled one by one; enterCount passes the full text of the
     * enclosing count to Number.generate.
     */
    @Override public void enterWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) { }
    @Override public void exitWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) { }

    @Override public void enterDecimal(IngredientsParser.DecimalContext ctx) { }
    @Override public void exitDecimal(IngredientsParser.DecimalContext ctx) { }

    @Override public void enterCut(IngredientsParser.CutContext ctx) { }
    @Override public void exitCut(IngredientsParser.CutContext ctx) { }

    @Override public void enterWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) { }
    @Override public void exitWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) { }

    @Override public void enterFraction(IngredientsParser.FractionContext ctx) { }
    @Override public void exitFraction(IngredientsParser.FractionContext ctx) { }

    @Override public void enterWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) { }
    @Override public void exitWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) { }
}
