/*
 * atk_ripper.js: run by the importer instead of its first script on the pages of America's
 * Test Kitchen, Cook's Country and Cook's Illustrated. Reads the recipe from the page's
 * ld+json Recipe object; failing that, from the class names of the recipe's parts
 * (ingredients, instructions) or from the page's "Ingredients" and "Instructions" headings.
 * Reports it through common.js as ATK; with none found the importer goes on with its other
 * scripts.
 */
(function () {
	function byClassNames() {
		var recipe = ctNewRecipe();
		var i;
		var h1 = ctFirst(document, "h1");
		recipe.title = ctText(h1);
		var ings = ctAll(document, "[class*='ngredient'] li, li[class*='ngredient']");
		var grouped = ctGroupedItems(ings, "[class*='ngredient'][class*='eader'], [class*='ngredient'][class*='roup'] > p:first-child");
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.ingredients, grouped[i].text, grouped[i].header);
		}
		var steps = ctAll(document, "[class*='nstruction'] li, li[class*='nstruction'], [class*='ethod'] li, [class*='tep'] li");
		grouped = ctGroupedItems(steps, null);
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.steps, grouped[i].text, grouped[i].header);
		}
		var yields = ctFirst(document, "[class*='ervings'], [class*='ield']");
		if (yields && ctText(yields).length < 60) {
			ctAddYield(recipe, ctText(yields).replace(/^(yield|serves|servings|makes)\s*:?\s*/i, ""));
		}
		return recipe;
	}

	ctRunRipper("ATK", function () {
		var recipes = ctJsonLdRecipes();
		if (!recipes.length) {
			var recipe = byClassNames();
			if (!recipe.ingredients.length || !recipe.steps.length) {
				recipe = ctHeadingRecipe(ctFirst(document, "main, article") || document.body);
			}
			if (recipe.ingredients.length) {
				recipes.push(recipe);
			}
		}
		var og = ctFirst(document, "meta[property='og:image']");
		var site = ctFirst(document, "meta[property='og:site_name']");
		for (var i = 0; i < recipes.length; i++) {
			if (!recipes[i].photos.length && og) {
				ctAddUnique(recipes[i].photos, ctAbsUrl(og.getAttribute("content")));
			}
			if (!recipes[i].sources.length && site) {
				ctAddUnique(recipes[i].sources, site.getAttribute("content"));
			}
		}
		return recipes;
	});
})();
