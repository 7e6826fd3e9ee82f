/*
 * Builds a ParsedIngredient from an ANTLR parse tree of one ingredient line by acting as a
 * listener for a ParseTreeWalker. Each rule-specific enter method calls pushTypeChild with that
 * rule's CTPI constant, and the matching exit method calls pop, so the calls nest in the same
 * order as the tree. Each ordinary token in between goes to pushTextChild. The walker drives every
 * callback depth first on the calling thread, and after walk returns, getParsedIngredient hands
 * the filled object to the caller.
 */
package com.tormedor.cheftap.ingredientparser;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.logging.Log;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

public class IngredientPreparser extends IngredientsBaseListener
	{
	private static final String LOG_TAG = "IngredientPreparser";
	/**
	 * The ingredient record this listener was built for; nothing in the walk reads or changes it,
	 * and getClassResult hands it back.
	 */
	private ClassResult m_classResult = null;
	/**
	 * Created with the listener and filled in place, so one IngredientPreparser serves one walk;
	 * walking a second tree with the same instance would push into this same object.
	 */
	private final ParsedIngredient m_parsedIngredient = new ParsedIngredient();

	/**
	 * The service passes the same ClassResult whose text it fed to the lexer.
	 */
	public IngredientPreparser(ClassResult classResult)
		{
		super();
		m_classResult = classResult;
		}

	public ClassResult getClassResult()
		{
		return m_classResult;
		}

	/**
	 * Returns the live object that the walk filled; read it only after ParseTreeWalker.walk has
	 * returned.
	 */
	public ParsedIngredient getParsedIngredient()
		{
		return m_parsedIngredient;
		}

	/**
	 * The walker calls this after enterEveryRule and before visiting the amount's children, so
	 * every token under the amount rule is pushed after CTPI_AMOUNT, until exitAmount pops it.
	 */
	@Override
	public void enterAmount(IngredientsParser.AmountContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_AMOUNT);
		}

	@Override
	public void enterContainer(IngredientsParser.ContainerContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_CONTAINER);
		}

	@Override
	public void enterCount(IngredientsParser.CountContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_COUNT);
		}

	@Override
	public void enterCut(IngredientsParser.CutContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_CUT);
		}

	@Override
	public void enterDecimal(IngredientsParser.DecimalContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_DECIMAL);
		}

	@Override
	public void enterDescription(IngredientsParser.DescriptionContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_DESCRIPTION);
		}

	@Override
	public void enterFat_modifiers(IngredientsParser.Fat_modifiersContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_FAT_MODIFIERS);
		}

	@Override
	public void enterFraction(IngredientsParser.FractionContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_FRACTION);
		}

	/**
	 * The service starts the walk at parser.ingredient(), so this is the first push of every walk
	 * and the root's exitIngredient is the last pop. For a tree where ingredient holds
	 * quantified_ingredient, which holds amount, the order is push INGREDIENT, push
	 * QUANTIFIED_INGREDIENT, push AMOUNT, the amount's tokens, then three pops in reverse.
	 */
	@Override
	public void enterIngredient(IngredientsParser.IngredientContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT);
		}

	@Override
	public void enterIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST);
		}

	@Override
	public void enterIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST);
		}

	@Override
	public void enterIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT_DESCRIPTION);
		}

	@Override
	public void enterIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT);
		}

	@Override
	public void enterIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT);
		}

	@Override
	public void enterMeasure(IngredientsParser.MeasureContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_MEASURE);
		}

	@Override
	public void enterPackage_modifier(IngredientsParser.Package_modifierContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PACKAGE_MODIFIER);
		}

	@Override
	public void enterPackage_type(IngredientsParser.Package_typeContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PACKAGE_TYPE);
		}

	@Override
	public void enterParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PARANTHETICAL_AMOUNT);
		}

	@Override
	public void enterParenthetical_count(IngredientsParser.Parenthetical_countContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PARENTHETICAL_COUNT);
		}

	@Override
	public void enterParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PARENTHETICAL_DESCRIPTION);
		}

	@Override
	public void enterPreparation(IngredientsParser.PreparationContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_PREPARATION);
		}

	@Override
	public void enterQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_QUANTIFIED_INGREDIENT);
		}

	@Override
	public void enterRange(IngredientsParser.RangeContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_RANGE);
		}

	@Override
	public void enterSubingredient(IngredientsParser.SubingredientContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_SUBINGREDIENT);
		}

	@Override
	public void enterWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_WHOLE_WITH_FRACTION);
		}

	@Override
	public void enterWrittenDigits(IngredientsParser.WrittenDigitsContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_WRITTEN_DIGITS);
		}

	@Override
	public void enterWrittenFractions(IngredientsParser.WrittenFractionsContext ctx)
		{
		m_parsedIngredient.pushTypeChild(ParsedIngredientNode.CTPI_WRITTEN_FRACTIONS);
		}

	/**
	 * Each exit override only pops. Any enter override added here needs a matching exit that pops,
	 * or every later pop would close the wrong node and shift the nesting of the result.
	 */
	@Override
	public void exitAmount(IngredientsParser.AmountContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitContainer(IngredientsParser.ContainerContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitCount(IngredientsParser.CountContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitCut(IngredientsParser.CutContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitDecimal(IngredientsParser.DecimalContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitDescription(IngredientsParser.DescriptionContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitFat_modifiers(IngredientsParser.Fat_modifiersContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitFraction(IngredientsParser.FractionContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient(IngredientsParser.IngredientContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient_count_first(IngredientsParser.Ingredient_count_firstContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient_count_last(IngredientsParser.Ingredient_count_lastContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient_description(IngredientsParser.Ingredient_descriptionContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient_no_count(IngredientsParser.Ingredient_no_countContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitIngredient_no_count_no_amount(IngredientsParser.Ingredient_no_count_no_amountContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitMeasure(IngredientsParser.MeasureContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitPackage_modifier(IngredientsParser.Package_modifierContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitPackage_type(IngredientsParser.Package_typeContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitParenthetical_amount(IngredientsParser.Parenthetical_amountContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitParenthetical_count(IngredientsParser.Parenthetical_countContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitParenthetical_description(IngredientsParser.Parenthetical_descriptionContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitPreparation(IngredientsParser.PreparationContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitQuantified_ingredient(IngredientsParser.Quantified_ingredientContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitRange(IngredientsParser.RangeContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitSubingredient(IngredientsParser.SubingredientContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitWholeWithFraction(IngredientsParser.WholeWithFractionContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitWrittenDigits(IngredientsParser.WrittenDigitsContext ctx)
		{
		m_parsedIngredient.pop();
		}

	@Override
	public void exitWrittenFractions(IngredientsParser.WrittenFractionsContext ctx)
		{
		m_parsedIngredient.pop();
		}

	/**
	 * ParseTreeWalker sends error-recovery nodes here instead of to visitTerminal. Their text is
	 * logged but never pushed into the result, and the walk goes on, so the rest of the tree is
	 * still recorded.
	 */
	@Override
	public void visitErrorNode(ErrorNode node)
		{
		Log.e(LOG_TAG, "Error parsing ingredient line: " + node.getText());
		}

	/**
	 * Tokens arrive in walk order, after the pushes of their enclosing rules and before those
	 * rules' pops. Rules with no override here add no push, so their tokens fall between the
	 * pushes of the closest ancestors that have one.
	 */
	@Override
	public void visitTerminal(TerminalNode node)
		{
		m_parsedIngredient.pushTextChild(node.getText());
		}

	/**
	 * Runs for every rule before the rule-specific enter method; it is left empty so all node
	 * building stays in the per-rule overrides and each push is paired with exactly one pop.
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx)
		{
		}

	@Override
	public void exitEveryRule(ParserRuleContext ctx)
		{
		}
	}
