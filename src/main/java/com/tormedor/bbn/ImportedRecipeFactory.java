package com.tormedor.bbn;

import java.util.ArrayList;

/**
 * Groups the classified lines of an imported text into recipes. Lines that are no recipe part
 * (article copy, unknown) are left out, and a title that follows ingredients or steps starts the
 * next recipe. Only recipes with an ingredient or a step are kept; one without a title line gets
 * the title hint (the page or note title) as its first line.
 */
public class ImportedRecipeFactory {

    private final ArrayList<ImportedRecipe> m_recipes = new ArrayList<>();

    /**
     * @param results the classified lines, in text order
     * @param titleHint a title for a recipe whose lines hold none; null or empty for none
     * @param classifier the classifier that rated the lines; it rates the title hint too
     */
    public ImportedRecipeFactory(ArrayList<ClassResult> results, String titleHint, Classifier classifier) {
        ArrayList<ClassResult> lines = new ArrayList<>();
        boolean hasBody = false;
        for (ClassResult result : results) {
            if (!result.isRecipePart()) {
                continue;
            }
            ClassResult.CLASSES classification = result.getClassification();
            if (classification == ClassResult.CLASSES.TITLES && hasBody) {
                addRecipe(lines, titleHint, classifier);
                lines = new ArrayList<>();
                hasBody = false;
            }
            lines.add(result);
            if (classification == ClassResult.CLASSES.INGREDIENTS || classification == ClassResult.CLASSES.STEPS) {
                hasBody = true;
            }
        }
        if (hasBody) {
            addRecipe(lines, titleHint, classifier);
        }
    }

    public ArrayList<ImportedRecipe> getRecipes() {
        return m_recipes;
    }

    private void addRecipe(ArrayList<ClassResult> lines, String titleHint, Classifier classifier) {
        boolean hasTitle = false;
        for (ClassResult line : lines) {
            hasTitle |= line.getClassification() == ClassResult.CLASSES.TITLES;
        }
        if (!hasTitle && titleHint != null && titleHint.trim().length() > 0) {
            // The hint counts toward the recipe's confidence as much as the title bag believes it.
            WordBag titles = classifier.getWordBag(ClassResult.CLASSES.TITLES);
            float confidence = titles != null ? titles.getMessageProbability(titleHint, true) : 0.5f;
            lines.add(0, new ClassResult(titleHint.trim(), ClassResult.CLASSES.TITLES, confidence));
        }
        m_recipes.add(new ImportedRecipe(lines));
    }
}
