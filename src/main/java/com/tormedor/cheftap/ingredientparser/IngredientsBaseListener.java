package com.tormedor.cheftap.ingredientparser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link IngredientsListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class IngredientsBaseListener implements IngredientsListener {
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterIngredient(IngredientsParser.IngredientContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitIngredient(IngredientsParser.IngredientContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterDescription(IngredientsParser.DescriptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitDescription(IngredientsParser.DescriptionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterContainer(IngredientsParser.ContainerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitContainer(IngredientsParser.ContainerContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterAmount(IngredientsParser.AmountContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitAmount(IngredientsParser.AmountContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterPackage_modifier(IngredientsParser.Package_modifierContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitPackage_modifier(IngredientsParser.Package_modifierContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterPackage_type(IngredientsParser.Package_typeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitPackage_type(IngredientsParser.Package_typeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterPreparation(IngredientsParser.PreparationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitPreparation(IngredientsParser.PreparationContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterMeasure(IngredientsParser.MeasureContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitMeasure(IngredientsParser.MeasureContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterRange(IngredientsParser.RangeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitRange(IngredientsParser.RangeContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitWrittenDigits(IngredientsParser.WrittenDigitsContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterFraction(IngredientsParser.FractionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitFraction(IngredientsParser.FractionContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterDecimal(IngredientsParser.DecimalContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitDecimal(IngredientsParser.DecimalContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitWrittenFractions(IngredientsParser.WrittenFractionsContext ctx) { }
	/**
	 * No-op defaults for the remaining rules, like the documented ones above. A subclass overrides
	 * only the callbacks it needs. IngredientScaler overrides none of the parenthetical or
	 * fat-modifier callbacks, so the tokens under those rules reach its visitTerminal, where only
	 * its own flags decide whether they are copied.
	 */
	@Override public void enterParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx) {}
	@Override public void exitParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx) {}
	/**
	 * IngredientScaler overrides these only to log.
	 */
	@Override public void enterSubingredient(IngredientsParser.SubingredientContext ctx) {}
	@Override public void exitSubingredient(IngredientsParser.SubingredientContext ctx) {}
	@Override public void enterQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) {}
	@Override public void exitQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx) {}
	/**
	 * IngredientScaler overrides the enter callback to set its ingredient type; without that
	 * override, count and measure handling for these lines would not know the type.
	 */
	@Override public void enterIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx) {}
	@Override public void exitIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx) {}
	@Override public void enterIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) {}
	@Override public void exitIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx) {}
	@Override public void enterParenthetical_count(IngredientsParser.Parenthetical_countContext ctx) {}
	@Override public void exitParenthetical_count(IngredientsParser.Parenthetical_countContext ctx) {}
	@Override public void enterParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx) {}
	@Override public void exitParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx) {}
	/**
	 * IngredientScaler does all of its scaling in its overrides of these two. Any other subclass
	 * leaves counts untouched.
	 */
	@Override public void enterCount(IngredientsParser.CountContext ctx) {}
	@Override public void exitCount(IngredientsParser.CountContext ctx) {}
	@Override public void enterCut(IngredientsParser.CutContext ctx) {}
	@Override public void exitCut(IngredientsParser.CutContext ctx) {}
	@Override public void enterFat_modifiers(IngredientsParser.Fat_modifiersContext ctx) {}
	@Override public void exitFat_modifiers(IngredientsParser.Fat_modifiersContext ctx) {}

	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * {@inheritDoc}
	 *
	 * <p>The default implementation does nothing.</p>
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}
