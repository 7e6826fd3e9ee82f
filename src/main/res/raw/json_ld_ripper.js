/*
 * json_ld_ripper.js: reads the schema.org Recipe objects that a page gives in
 * <script type="application/ld+json"> blocks, at any depth (also inside "@graph" and
 * "mainEntity"): name, image, recipeYield, prepTime / cookTime / totalTime, recipeIngredient,
 * recipeInstructions (text, HowToStep and HowToSection), author, recipeCategory,
 * recipeCuisine and keywords. Reports them through common.js as JSON_LD, or none.
 */
(function () {
	ctRunRipper("JSON_LD", ctJsonLdRecipes);
})();
