/*
 * wp_tasty_ripper.js: reads the recipe cards of the WP Tasty Recipes plug-in for WordPress
 * (".tasty-recipes"): title, image, yield, prep / cook / total time, ingredients with their
 * group headings, instructions with theirs, author, category, cuisine and keywords.
 * Reports them through common.js as WP_TASTY, or none.
 */
(function () {
	var SKIP = ".tasty-recipes-label, .sr-only, .screen-reader-text, .tasty-recipes-scale-container, [data-tr-ingredient-checkbox]";

	function text(root, selector) {
		var el = ctFirst(root, selector);
		return el ? ctText(el, SKIP) : "";
	}

	function textOf(el) {
		return ctText(el, SKIP);
	}

	// The list items of a section, with the headings between them; a section without a list
	// gives its paragraphs.
	function section(root, selector, out) {
		var box = ctFirst(root, selector);
		if (!box) {
			return [];
		}
		var items = ctAll(box, "li");
		if (!items.length) {
			items = ctAll(box, "p");
		}
		var grouped = ctGroupedItems(items, "h3, h4, h5, .tasty-recipes-ingredients-header", textOf);
		for (var i = 0; i < grouped.length; i++) {
			ctPush(out, grouped[i].text, grouped[i].header);
		}
		return items;
	}

	function read(root) {
		var recipe = ctNewRecipe();
		var i;
		recipe.title = text(root, ".tasty-recipes-title, h2");
		var img = ctFirst(root, ".tasty-recipes-image img");
		if (img) {
			var src = ctAbsUrl(img.getAttribute("data-lazy-src") || img.getAttribute("data-src") || img.getAttribute("src"));
			if (/^https?:/i.test(src)) {
				recipe.photos.push(src);
			}
		}
		var yields = text(root, ".tasty-recipes-yield");
		if (yields) {
			ctAddYield(recipe, yields.replace(/\s*\d+x\s*$/i, ""));
		}
		var times = [["Prep", ".tasty-recipes-prep-time"], ["Cook", ".tasty-recipes-cook-time"], ["Total", ".tasty-recipes-total-time"]];
		for (i = 0; i < times.length; i++) {
			var t = text(root, times[i][1]);
			if (t) {
				ctAddTime(recipe, times[i][0], t);
			}
		}
		var ings = section(root, ".tasty-recipes-ingredients-body, .tasty-recipes-ingredients", recipe.ingredients);
		for (i = 0; i < ings.length; i++) {
			ctAddLinks(recipe, ings[i]);
		}
		section(root, ".tasty-recipes-instructions-body, .tasty-recipes-instructions", recipe.steps);
		var author = text(root, ".tasty-recipes-author-name");
		if (author) {
			ctAddUnique(recipe.sources, author.replace(/^by\s+/i, ""));
		}
		var tagBoxes = ctAll(root, ".tasty-recipes-category, .tasty-recipes-cuisine, .tasty-recipes-keywords");
		for (i = 0; i < tagBoxes.length; i++) {
			var parts = textOf(tagBoxes[i]).split(",");
			for (var p = 0; p < parts.length; p++) {
				ctAddUnique(recipe.tags, parts[p]);
			}
		}
		return recipe;
	}

	ctRunRipper("WP_TASTY", function () {
		var roots = ctOutermost(ctAll(document, ".tasty-recipes"));
		var recipes = [];
		for (var i = 0; i < roots.length; i++) {
			recipes.push(read(roots[i]));
		}
		return recipes;
	});
})();
