package com.tormedor.cheftap.ingredientparser;

/**
 * Scale a parsed ingredient to some scaling factor and provide back a string
 * of ingredient text. Each ingredient has a particular type (i.e. whether it 
 * includes a count and/or an amount), which decides which counts are scaled
 * and which are written unchanged.
 */
public class ParsedIngredientScaler implements ParsedIngredient.ParsedIngredientWalker {

	private static final String LOG_TAG = "ParsedIngredientScaler";

	/** The string builder that is used to build the scaled ingredient string */
	private final StringBuilder m_scaledIngredient = new StringBuilder();

	/** What type of ingredient is being scaled? */
	private String m_ingredientType;
	/** Are we in a "COUNT" node? */
    private boolean m_inCount = false;
    /** Are we in a "RANGE" node? */
    private boolean m_inRange = false;
    /** Are we in an "AMOUNT" node? */
	private boolean m_inAmount = false;
	/** Are we in a "MEASURE" node? */
	private boolean m_inMeasure = false;
	/** Are we in a "DESCRIPTION" node? */
	private boolean m_inDescription = false;
	/** Are we in a "PARENTHETICAL_AMOUNT" node? */
	private boolean m_inParentheticalAmount = false;
	/** Has this ingredient been scaled? */
	private boolean m_scaled = false;
	private boolean m_done = false;
	/** The ingredient to be scaled */
	private final ParsedIngredient m_parsedIngredient;
	/** The scale of the ingredient */
	private com.tormedor.cheftap.models.numbers.Number m_factor = com.tormedor.cheftap.models.numbers.Number.generate(1.0);

	/**
	 * Construct a parsed ingredient scaler with the given factor and for the
	 * given ingredient.
	 * 
	 * @param scaleFactor - The scaling factor (2.0 - double, half - 0.5).
	 * @param parsedIngredient - The parsed ingredient to scale.
	 */
	public ParsedIngredientScaler(double scaleFactor, ParsedIngredient parsedIngredient) {
		m_factor = com.tormedor.cheftap.models.numbers.Number.generate(scaleFactor);
		m_parsedIngredient = parsedIngredient;
	}

	/**
	 * Scale the given parsed ingredient.
	 * 
	 * @return The string representation of the scaled ingredient.
	 */
	public String scale() {
		m_parsedIngredient.walkTree(this);
		return m_scaledIngredient.toString();
	}

	/**
	 * Enter a node of the parsed ingredient. Decide what to do based on the 
	 * current node's type and the type of the ingredient.
	 *
	 * @param node - The ParsedIngredientNode to evaluate.
	 */
	@Override
	public void enterNode(ParsedIngredientNode node) {

		// Entering an ingredient node sets the type that later count, measure and text nodes
		// depend on. It must be entered before any of them, because m_ingredientType is read
		// without a null check.
		if (node.getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT) || 
				node.getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST) || 
				node.getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST) || 
				node.getType().equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT) )
		{
			m_ingredientType = node.getType();
        	m_scaled = false;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_COUNT)) {
        	enterCount(node);
        }
		else if (node.getType().equals(ParsedIngredientNode.CTPI_RANGE)) {
			m_inRange = true;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_AMOUNT)) {
			m_inAmount = true;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_MEASURE)) {
			enterMeasure(node);
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_DESCRIPTION)) {
			m_inDescription = true;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_PARANTHETICAL_AMOUNT)) {
			m_inParentheticalAmount = true;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_TEXT)) {
			// Count text is skipped because enterCount already wrote the whole count subtree,
			// either scaled or unchanged. Copying its text leaves again would write the count
			// twice.
			if ((m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT) 
					|| m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST)) 
					&& m_inAmount && m_inCount) {

				// the count text of an amount is not copied; enterCount
				// already wrote the count.
			} else if (m_inCount && (!m_inDescription
					|| m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST))) {

				// the count text outside a description, or of an ingredient_count_first
				// ingredient, is not copied; enterCount already wrote the count.
			} else {
				// All other text is copied as is, with the trailing space from toString.
				m_scaledIngredient.append(node.toString());
			}
		}
    }
	
	/**
	 * Exit a node of the parsed ingredient. We need to know what we're 
	 * exiting so we know if we're done.
	 * 
	 * @param node - The ParsedIngredientNode to evaluate
	 */
	@Override
	public void exitNode(ParsedIngredientNode node) {
		if (node.getType().equals(ParsedIngredientNode.CTPI_COUNT)) {
			m_inCount = false;
			// An ingredient_count_first ingredient is marked scaled after its first count outside
			// a range, so later counts are not multiplied again.
			if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST) && !m_inRange) {
				m_scaled = true;
			}
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_RANGE)) {
			m_inRange = false;
			// Inside a range, each count is scaled, and the ingredient is marked scaled only when
			// the range ends. For example, "2 to 3" at factor 2 scales both ends to 4 and 6.
			if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST)) {
				m_scaled = true;
			}
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_AMOUNT)) {
			m_inAmount = false;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_MEASURE)) {
			m_inMeasure = false;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_DESCRIPTION)) {
			m_inDescription = false;
		}
		else if (node.getType().equals(ParsedIngredientNode.CTPI_PARANTHETICAL_AMOUNT)) {
			m_inParentheticalAmount = false;
		}
	}
	
	/**
     * Enter a measure. If we are a CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT ingredient,
     * the measure marks the beginning of the ingredient entry so we need to add
     * the count ourselves.
     * 
     * @param node - The current node of the parsed ingredient.
     */
	private void enterMeasure(ParsedIngredientNode node) {
		m_inMeasure = true;
		// An ingredient with no count or amount gets the factor itself written as its count. This
		// happens only when nothing has been written yet, so the measure must come first.
		if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT)
				&& m_scaledIngredient.length() == 0) {
			
			m_scaledIngredient.append(m_factor.toString()).append(" ");
		}
	}

	/**
     * Enter a count. Depending on the ingredient type and where the count is,
     * it is either written unchanged or, if the ingredient has not been scaled
     * yet, written multiplied by the scale factor.
     * 
     * @param node - The current node of the parsed ingredient.
     */
	private void enterCount(ParsedIngredientNode node) {
		m_inCount = true;

		// Whether a count is scaled depends on the ingredient type and on whether it sits inside
		// an amount or a description. Counts that are not scaled are copied unchanged with their
		// text.
		if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST)) {
			if (m_inDescription || m_inAmount) {
				// the count is a part of the description, just write it
				m_scaledIngredient.append(node.toString());
				return;
			}
		} else if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_LAST)) {
			if (m_inAmount && m_inDescription) {
				// the count is a part of the description, just write it
				m_scaledIngredient.append(node.toString());
				return;
			}
		} else if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT)) {
			if (m_inAmount) {
				// a count inside an amount is scaled below.
			} else {
				// this count did not belong to the amount but was part of the 
				// description, so just write it.
				m_scaledIngredient.append(node.toString());
				return;
			}
		} else if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_NO_COUNT_NO_AMOUNT)) {
			// The counts of an ingredient with no count and no amount are never scaled, since
			// enterMeasure supplies the factor instead.
			m_scaledIngredient.append(node.toString());
			return;
		}

		// An ingredient_count_first ingredient is scaled only once, except
		// for the counts of a range.
		if (m_scaled)
		{
			// scaling is complete!
			return;
		}

		// find the count then append the scaled one
		com.tormedor.cheftap.models.numbers.Number count = com.tormedor.cheftap.models.numbers.Number
				.generate(node.toString()).multiply(m_factor);
		m_scaledIngredient.append(count.toString()).append(" ");

		if (m_ingredientType.equals(ParsedIngredientNode.CTPI_INGREDIENT_COUNT_FIRST)) {
			if (!m_inRange) {
				// Within a range, m_scaled stays false so the upper bound is scaled too, and
				// exitNode marks the range done.
				m_scaled = true;
			}
		}
	}
}
