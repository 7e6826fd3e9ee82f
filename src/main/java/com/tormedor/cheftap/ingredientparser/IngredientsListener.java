package com.tormedor.cheftap.ingredientparser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link IngredientsParser}.
 */
public interface IngredientsListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#ingredient}.
	 * @param ctx the parse tree
	 */
	void enterIngredient(IngredientsParser.IngredientContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#ingredient}.
	 * @param ctx the parse tree
	 */
	void exitIngredient(IngredientsParser.IngredientContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#ingredient_count_first}.
	 * @param ctx the parse tree
	 */
	void enterIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#ingredient_count_first}.
	 * @param ctx the parse tree
	 */
	void exitIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#ingredient_count_last}.
	 * @param ctx the parse tree
	 */
	void enterIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#ingredient_count_last}.
	 * @param ctx the parse tree
	 */
	void exitIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#ingredient_no_count}.
	 * @param ctx the parse tree
	 */
	void enterIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#ingredient_no_count}.
	 * @param ctx the parse tree
	 */
	void exitIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#description}.
	 * @param ctx the parse tree
	 */
	void enterDescription(IngredientsParser.DescriptionContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#description}.
	 * @param ctx the parse tree
	 */
	void exitDescription(IngredientsParser.DescriptionContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#container}.
	 * @param ctx the parse tree
	 */
	void enterContainer(IngredientsParser.ContainerContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#container}.
	 * @param ctx the parse tree
	 */
	void exitContainer(IngredientsParser.ContainerContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#amount}.
	 * @param ctx the parse tree
	 */
	void enterAmount(IngredientsParser.AmountContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#amount}.
	 * @param ctx the parse tree
	 */
	void exitAmount(IngredientsParser.AmountContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#package_modifier}.
	 * @param ctx the parse tree
	 */
	void enterPackage_modifier(IngredientsParser.Package_modifierContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#package_modifier}.
	 * @param ctx the parse tree
	 */
	void exitPackage_modifier(IngredientsParser.Package_modifierContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#package_type}.
	 * @param ctx the parse tree
	 */
	void enterPackage_type(IngredientsParser.Package_typeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#package_type}.
	 * @param ctx the parse tree
	 */
	void exitPackage_type(IngredientsParser.Package_typeContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#preparation}.
	 * @param ctx the parse tree
	 */
	void enterPreparation(IngredientsParser.PreparationContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#preparation}.
	 * @param ctx the parse tree
	 */
	void exitPreparation(IngredientsParser.PreparationContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#measure}.
	 * @param ctx the parse tree
	 */
	void enterMeasure(IngredientsParser.MeasureContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#measure}.
	 * @param ctx the parse tree
	 */
	void exitMeasure(IngredientsParser.MeasureContext ctx);
	/**
	 * Enter a parse tree produced by {@link IngredientsParser#range}.
	 * @param ctx the parse tree
	 */
	void enterRange(IngredientsParser.RangeContext ctx);
	/**
	 * Exit a parse tree produced by {@link IngredientsParser#range}.
	 * @param ctx the parse tree
	 */
	void exitRange(IngredientsParser.RangeContext ctx);
	/**
	 * Enter a parse tree of type {@link IngredientsParser.WrittenDigitsContext}.
	 * @param ctx the parse tree
	 */
	void enterWrittenDigits(IngredientsParser.WrittenDigitsContext ctx);
	/**
	 * Exit a parse tree of type {@link IngredientsParser.WrittenDigitsContext}.
	 * @param ctx the parse tree
	 */
	void exitWrittenDigits(IngredientsParser.WrittenDigitsContext ctx);
	/**
	 * Enter a parse tree of type {@link IngredientsParser.WholeWithFractionContext}.
	 * @param ctx the parse tree
	 */
	void enterWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx);
	/**
	 * Exit a parse tree of type {@link IngredientsParser.WholeWithFractionContext}.
	 * @param ctx the parse tree
	 */
	void exitWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx);
	/**
	 * Enter a parse tree of type {@link IngredientsParser.FractionContext}.
	 * @param ctx the parse tree
	 */
	void enterFraction(IngredientsParser.FractionContext ctx);
	/**
	 * Exit a parse tree of type {@link IngredientsParser.FractionContext}.
	 * @param ctx the parse tree
	 */
	void exitFraction(IngredientsParser.FractionContext ctx);
	/**
	 * Enter a parse tree of type {@link IngredientsParser.DecimalContext}.
	 * @param ctx the parse tree
	 */
	void enterDecimal(IngredientsParser.DecimalContext ctx);
	/**
	 * Exit a parse tree of type {@link IngredientsParser.DecimalContext}.
	 * @param ctx the parse tree
	 */
	void exitDecimal(IngredientsParser.DecimalContext ctx);
	/**
	 * Enter a parse tree of type {@link IngredientsParser.WrittenFractionsContext}.
	 * @param ctx the parse tree
	 */
	void enterWrittenFractions(IngredientsParser.WrittenFractionsContext ctx);
	/**
	 * Exit a parse tree of type {@link IngredientsParser.WrittenFractionsContext}.
	 * @param ctx the parse tree
	 */
	void exitWrittenFractions(IngredientsParser.WrittenFractionsContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Parenthetical_amountContext. The
	 * walker calls enter before a rule's children and exit after them. Every method here must be
	 * implemented, so a new one also needs a default in IngredientsBaseListener, or that class
	 * stops compiling.
	 */
	void enterParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx);
	void exitParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.SubingredientContext.
	 */
	void enterSubingredient(IngredientsParser.SubingredientContext ctx);
	void exitSubingredient(IngredientsParser.SubingredientContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Quantified_ingredientContext.
	 */
	void enterQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx);
	void exitQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Ingredient_no_count_no_amountContext.
	 */
	void enterIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx);
	void exitIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Ingredient_descriptionContext.
	 */
	void enterIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx);
	void exitIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Parenthetical_countContext.
	 */
	void enterParenthetical_count(IngredientsParser.Parenthetical_countContext ctx);
	void exitParenthetical_count(IngredientsParser.Parenthetical_countContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Parenthetical_descriptionContext.
	 */
	void enterParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx);
	void exitParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.CountContext. Terminals below a count
	 * are visited between these two calls.
	 */
	void enterCount(IngredientsParser.CountContext ctx);
	void exitCount(IngredientsParser.CountContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.CutContext.
	 */
	void enterCut(IngredientsParser.CutContext ctx);
	void exitCut(IngredientsParser.CutContext ctx);
	/**
	 * Enter and exit a parse tree of type IngredientsParser.Fat_modifiersContext.
	 */
	void enterFat_modifiers(IngredientsParser.Fat_modifiersContext ctx);
	void exitFat_modifiers(IngredientsParser.Fat_modifiersContext ctx);
}
