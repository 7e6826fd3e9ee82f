/*
 * IngredientScaler rebuilds one ingredient line as an ANTLR walker visits its parse tree,
 * multiplying the count by a scale factor and copying the other tokens. When the walker enters an
 * ingredient variant, m_type is set; the enter and exit callbacks for amount, description,
 * measure, range and count toggle flags. enterCount and visitTerminal read those flags to decide,
 * for each count and token, whether to append scaled text, unchanged text or nothing. The walker
 * calls enterCount before the count's tokens, so a count's text is appended once there and its
 * tokens are then skipped. exitIngredient hands the finished buffer to the ClassResult; no shown
 * method clears m_out, so each instance builds one line.
 */
package com.tormedor.cheftap.ingredientparser;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Fraction;
import com.tormedor.cheftap.models.numbers.Number;

import java.util.Objects;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class IngredientScaler extends IngredientsBaseListener {

    private static final String LOG_TAG = "IngredientScaler";
    /**
     * Every appended piece is followed by a space, so the finished text ends with a trailing
     * space.
     */
    private StringBuilder m_out = new StringBuilder();
    /**
     * Each flag is a plain boolean set on enter and cleared on exit of its rule, not a depth
     * counter. For countFirst, m_scaled records that the main count has been handled, so later
     * counts are skipped.
     */
    private boolean m_inCount = false,
            m_inRange = false,
            m_inAmount = false,
            m_inMeasure = false,
            m_inDescription = false,
            m_scaled = false;
    /**
     * Receives the rebuilt text in exitIngredient.
     */
    private ClassResult m_ingredientLine;
    /**
     * Multiplies each scaled count and is also written out as the amount for no_count_no_amount
     * lines in enterMeasure.
     */
    private float m_scaleFactor;
    private enum ingredientType {
        countFirst,
        countLast,
        no_count,
        no_count_no_amount
    }
    /**
     * Set by the enter callback of the ingredient variant, which the walker reaches before any
     * nested count, so enterCount and visitTerminal can branch on it.
     */
    private ingredientType m_type; //ingredient types

    public IngredientScaler(final ClassResult ingredientLine,
                            final float scaleFactor) {
        m_ingredientLine = ingredientLine;
        m_scaleFactor = scaleFactor;
    }
    @Override
    public void enterIngredient(IngredientsParser.IngredientContext ctx)  {
        Log.d(LOG_TAG,"enterIngredient " + ctx.getText());
    }
    @Override
    public void exitIngredient(IngredientsParser.IngredientContext ctx) {
        Log.d(LOG_TAG,"exitIngredient " + ctx.getText());
        Log.d(LOG_TAG,"Scaled ingredeint is: " + m_out.toString());
        // Whatever text m_out holds when the ingredient rule exits is written out, including the
        // trailing space.
        m_ingredientLine.setText(m_out.toString());
    }
    @Override
    public void enterIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx) {
        Log.d(LOG_TAG,"enterIngredient_count_first " + ctx.getText());
        // Cleared so a new countFirst ingredient can scale one count again.
        m_type = ingredientType.countFirst;
        m_scaled = false;
    }
    @Override
    public void exitIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx) {
        Log.d(LOG_TAG,"exitIngredient_count_first " + ctx.getText());
    }
    @Override
    public void enterIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx) {
        Log.d(LOG_TAG,"enterIngredient_count_last " + ctx.getText());
        m_type = ingredientType.countLast;
        m_scaled = false;
    }
    @Override
    public void exitIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx) {
        Log.d(LOG_TAG,"exitIngredient_count_last " + ctx.getText());
    }
    @Override
    public void enterIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx) {
        Log.d(LOG_TAG,"enterIngredient_no_count " + ctx.getText());
        m_type = ingredientType.no_count;
        m_scaled = false;
    }
    @Override
    public void exitIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx) {
        Log.d(LOG_TAG,"exitIngredient_no_count " + ctx.getText());
    }
    @Override
    public void enterDescription(IngredientsParser.DescriptionContext ctx) {
        Log.d(LOG_TAG,"enterDescription " + ctx.getText());
        // Read by visitTerminal and enterCount to keep description tokens and description counts
        // unchanged.
        m_inDescription = true;
    }
    @Override
    public void exitDescription(IngredientsParser.DescriptionContext ctx) {
        Log.d(LOG_TAG,"exitDescription " + ctx.getText());
        m_inDescription = false;
    }
    @Override
    public void enterContainer(IngredientsParser.ContainerContext ctx) {
        Log.d(LOG_TAG,"enterContainer " + ctx.getText());
    }
    @Override
    public void exitContainer(IngredientsParser.ContainerContext ctx) {
        Log.d(LOG_TAG,"exitContainer " + ctx.getText());
    }
    @Override
    public void enterAmount(IngredientsParser.AmountContext ctx) {
        Log.d(LOG_TAG,"enterAmount " + ctx.getText());
        // Marks counts inside the amount, which no_count scales and countFirst copies unchanged.
        m_inAmount = true;
    }
    @Override
    public void exitAmount(IngredientsParser.AmountContext ctx) {
        Log.d(LOG_TAG,"exitAmount " + ctx.getText());
        m_inAmount = false;
    }
    @Override
    public void enterPackage_modifier(IngredientsParser.Package_modifierContext ctx) {
        Log.d(LOG_TAG,"enterPackage_modifier " + ctx.getText());
    }
    @Override
    public void exitPackage_modifier(IngredientsParser.Package_modifierContext ctx) {
        Log.d(LOG_TAG,"exitPackage_modifier " + ctx.getText());
    }
    @Override
    public void enterPackage_type(IngredientsParser.Package_typeContext ctx) {
        Log.d(LOG_TAG,"enterPackage_type " + ctx.getText());
    }
    @Override
    public void exitPackage_type(IngredientsParser.Package_typeContext ctx) {
        Log.d(LOG_TAG,"exitPackage_type " + ctx.getText());
    }
    @Override
    public void enterPreparation(IngredientsParser.PreparationContext ctx) {
        Log.d(LOG_TAG,"enterPreparation " + ctx.getText());
    }
    @Override
    public void exitPreparation(IngredientsParser.PreparationContext ctx) {
        Log.d(LOG_TAG,"exitPreparation " + ctx.getText());
    }
    @Override
    public void enterMeasure(IngredientsParser.MeasureContext ctx) {
        Log.d(LOG_TAG,"enterMeasure " + ctx.getText());
        // While m_out is still empty, the float factor is written in front of the measure. For
        // example, a factor of 2 gives "2.0 " before the measure's tokens, because StringBuilder
        // renders the float that way.
        m_inMeasure = true;
        // insert an amount in front of "no amount" measures
        if (m_type == ingredientType.no_count_no_amount && m_out.length() == 0) {
            m_out.append(m_scaleFactor).append(" ");
        }
    }
    @Override
    public void exitMeasure(IngredientsParser.MeasureContext ctx) {
        Log.d(LOG_TAG,"exitMeasure " + ctx.getText());
        m_inMeasure = false;
    }
    @Override
    public void enterRange(IngredientsParser.RangeContext ctx) {
        Log.d(LOG_TAG,"enterRange " + ctx.getText());
        m_inRange = true;
    }
    @Override
    public void exitRange(IngredientsParser.RangeContext ctx) {
        Log.d(LOG_TAG,"exitRange " + ctx.getText());
        m_inRange = false;
        // Both bounds of a countFirst range are scaled while m_inRange is true. Setting m_scaled
        // only on leaving the range stops any later count from being scaled.
        switch (m_type){
            case no_count: break;
            case countFirst: m_scaled = true; break;
            case countLast: break;
            case no_count_no_amount: break;
        } // end switch (m_type)
    }
    @Override
    public void enterWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) {
        Log.d(LOG_TAG,"enterWrittenDigits " + ctx.getText());
    }
    @Override
    public void exitWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) {
        Log.d(LOG_TAG,"exitWrittenDigits " + ctx.getText());
    }
    @Override
    public void enterWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) {
        Log.d(LOG_TAG,"enterWholeWithFraction " + ctx.getText());
    }
    @Override
    public void exitWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) {
        Log.d(LOG_TAG,"exitWholeWithFraction " + ctx.getText());
    }
    @Override
    public void enterFraction(IngredientsParser.FractionContext ctx) {
        Log.d(LOG_TAG,"enterFraction " + ctx.getText());
    }
    @Override
    public void exitFraction(IngredientsParser.FractionContext ctx) {
        Log.d(LOG_TAG,"exitFraction " + ctx.getText());
    }
    @Override
    public void enterDecimal(IngredientsParser.DecimalContext ctx) {
        Log.d(LOG_TAG,"enterDecimal " + ctx.getText());
    }
    @Override
    public void exitDecimal(IngredientsParser.DecimalContext ctx) {
        Log.d(LOG_TAG,"exitDecimal " + ctx.getText());
    }
    @Override
    public void enterWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) {
        Log.d(LOG_TAG,"enterWrittenFractions " + ctx.getText());
    }
    @Override
    public void exitWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) {
        Log.d(LOG_TAG,"exitWrittenFractions " + ctx.getText());
    }
    @Override
    public void visitTerminal(TerminalNode node) {
        Log.d(LOG_TAG,"visitTerminal " + node.getText());
        // enterCount already wrote the count's text or its scaled value, so the count's own tokens
        // are dropped here, and tokens outside a count are copied. For no_count and countFirst, a
        // count inside an amount is dropped even within a description. For countFirst, a count
        // within a description is dropped as well.
        if ( ((m_type == ingredientType.no_count || m_type == ingredientType.countFirst) && m_inAmount && m_inCount)
                || (m_type == ingredientType.countFirst && m_inDescription && m_inCount) ) {
            // we are in an amount and in a connected count. Do not pass on anything.
        } else if ( !m_inCount || m_inDescription ) {
            // also when in a description, but do not pass the amount etc.
            m_out.append(node.getText()).append(" ");
        }
    }
    /**
     * The walker routes error tokens here instead of to visitTerminal, and nothing is appended, so
     * text the parser could not match is left out of the rebuilt line.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {
        Log.d(LOG_TAG,"visitErrorNode " + node.getText());
    }
    @Override
    public void enterQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) {
        Log.d(LOG_TAG,"enterQuantified_ingredient " + ctx.getText());
    }
    @Override
    public void exitQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) {
        Log.d(LOG_TAG,"exitQuantified_ingredient " + ctx.getText());
    }
    @Override
    public void enterIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx) {
        Log.d(LOG_TAG,"enterIngredient_no_count_no_amount " + ctx.getText());
        m_type = ingredientType.no_count_no_amount;
    }
    @Override
    public void exitIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx) {
        Log.d(LOG_TAG,"exitIngredient_no_count_no_amount " + ctx.getText());
    }
    @Override
    public void enterSubingredient(IngredientsParser.SubingredientContext ctx) {
        Log.d(LOG_TAG,"enterSubingredient " + ctx.getText());
    }
    @Override
    public void exitSubingredient(IngredientsParser.SubingredientContext ctx) {
        Log.d(LOG_TAG,"exitSubingredient " + ctx.getText());
    }
    @Override
    public void enterIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) {
        Log.d(LOG_TAG,"enterIngredient_description " + ctx.getText());
        switch (m_type){
            case no_count: break;
            case countFirst: break;
            case countLast: break;
            case no_count_no_amount: break;
        } // end switch (m_type)
    }
    @Override
    public void exitIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) {
        Log.d(LOG_TAG,"exitIngredient_description " + ctx.getText());
    }
    @Override
    public void enterCut(IngredientsParser.CutContext ctx) {
        Log.d(LOG_TAG,"enterCut " + ctx.getText());
    }
    @Override
    public void exitCut(IngredientsParser.CutContext ctx) {
        Log.d(LOG_TAG,"exitCut " + ctx.getText());
    }
    @Override
    public void enterCount(IngredientsParser.CountContext ctx) {
        Log.d(LOG_TAG,"enterCount " + ctx.getText());
        // This flag is set before the switch so that visitTerminal skips this count's tokens even
        // on the early-return paths that already appended its text.
        m_inCount = true;
        // Each case either appends the count's text unchanged and returns, or breaks to fall into
        // the scaling code below.
        switch (m_type){
            case no_count:
                if ( ! m_inAmount) {
                    m_out.append(ctx.getText()).append(" ");
                    return; // we did not include the quantity and are done
                }
                break; // this is part of the quantity, so scale it below
            case countFirst:
                if (m_inAmount || m_inDescription) {
                    // part of the quantity or the description
                    m_out.append(ctx.getText()).append(" ");
                    return; // we did not include the quantity and are done
                }
                // this is the count item, scale it below
                break;
            case countLast:
                // For countLast, a count is kept unchanged only when it is inside both an amount
                // and a description. Every other count is scaled.
                if (m_inAmount && m_inDescription) {
                    // Append it without changing the quantity.
                    m_out.append(ctx.getText()).append(" ");
                    return; // we did not include the scaled quantity and are done
                }
                // this is the count item, scale it below
                break;
            case no_count_no_amount:
                // Counts in a no_count_no_amount line are never scaled; only the factor inserted
                // in enterMeasure reflects the scaling.
                m_out.append(ctx.getText()).append(" ");
                return; // we did not include the quantity and are done
        } // end switch (m_type)
        // For countFirst, once m_scaled is set, a later count outside the amount and description
        // appends nothing here. visitTerminal also skips its tokens, so it drops out of the
        // output.
        if (m_scaled) {
            return;
        }
        // Number.generate parses the count's text. If it returns null, requireNonNull throws a
        // NullPointerException and the walk stops before exitIngredient writes anything.
        Number amount = Objects.requireNonNull(Number.generate(ctx.getText()));
        amount = amount.multiply(new DecimalNumber(m_scaleFactor));
        // The exact class test means only plain Fraction results are snapped. For example, a
        // denominator of 9 is snapped to sixteenths, while a denominator of 8 or less stays as it
        // is.
        if (amount.getClass() == Fraction.class && ((Fraction)amount).getDenominator() > 8) {
            amount = amount.snapToDenominator(16);
        }
        Log.d(LOG_TAG,"Scaled amount: " + amount.toString());
        m_out.append(amount.toString()).append(" ");
        // Inside a range the flag stays false so the second bound is scaled as well. exitRange
        // sets it afterwards.
        if (m_type == ingredientType.countFirst && !m_inRange) {
            m_scaled = true;
        }
    }
    @Override
    public void exitCount(IngredientsParser.CountContext ctx) {
        Log.d(LOG_TAG,"exitCount " + ctx.getText());
        m_inCount = false;
        switch (m_type){
            case no_count: break;
            // This also runs for countFirst counts that enterCount appended unchanged inside an
            // amount or description. A count met there outside a range therefore keeps any later
            // count from being scaled.
            case countFirst: if (!m_inRange) { m_scaled = true; } break;
            case countLast: break;
            case no_count_no_amount: break;
        } // end switch (m_type)
    }
    @Override
    public void enterEveryRule(ParserRuleContext ctx) { }
    @Override
    public void exitEveryRule(ParserRuleContext ctx) { }

}
