/*
 * Groups the classified lines of one imported recipe and scores the whole recipe by combining the
 * confidence of each line; the score is cached after the first call, and toString prints one line
 * per result.
 */
package com.tormedor.bbn;

import java.util.ArrayList;

public class ImportedRecipe{

    private ArrayList<ClassResult> m_recipe = new ArrayList<>();
    private float m_fConfidence = -1f;

    public ImportedRecipe(ArrayList<ClassResult> classifications)
    {
        m_recipe = classifications;
    }

    /**
     * Computes the product of the p values divided by that product plus the product of the (1 - p)
     * values: lines at 0.8 and 0.6 give 0.48 / (0.48 + 0.08) ≈ 0.857, and an empty list gives 0.5.
     * -1 marks a score not yet computed, so changes made after the first call to the list from
     * getRecipe do not change the cached value.
     */
    public float getConfidence() {
        if (m_fConfidence == -1f) {
            float confidence = 1f;
            float den = 1f;
            for (ClassResult item : m_recipe) {
                confidence *= item.getConfidence();
                den *= 1f - item.getConfidence();
            }

            m_fConfidence = confidence / (confidence + den);
        }
        return m_fConfidence;
    }

    public ArrayList<ClassResult> getRecipe() { return m_recipe; }

    @Override
    public String toString() {
        StringBuilder strReco = new StringBuilder();
        for (ClassResult item : m_recipe)
        {
            strReco.append(item.getClassificationString()).append(" ").append(item.getConfidence()).append(": ").append(item.getText()).append(("\n"));
        }

        return strReco.toString();
    }
}
