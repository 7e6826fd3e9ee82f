/*
 * wprm_ripper.js: reads the recipe cards of the WP Recipe Maker plug-in for WordPress
 * (".wprm-recipe-container" / ".wprm-recipe"): name, image, servings, prep / cook / total
 * time, ingredient groups, instruction groups, author, course, cuisine and keywords.
 * Reports them through common.js as WPRM, or none.
 */
(function () {
	// checkboxes, screen-reader copies and buttons are not part of the text
	var SKIP = ".wprm-checkbox-container, .sr-only, .screen-reader-text, .wprm-screen-reader-text, .wprm-toggle-container, .wprm-recipe-servings-change";

	function text(root, selector) {
		var el = ctFirst(root, selector);
		return el ? ctText(el, SKIP) : "";
	}

	function textOf(el) {
		return ctText(el, SKIP);
	}

	function read(root) {
		var recipe = ctNewRecipe();
		var i;
		recipe.title = text(root, ".wprm-recipe-name");
		var img = ctFirst(root, ".wprm-recipe-image img");
		if (img) {
			var src = ctAbsUrl(img.getAttribute("data-lazy-src") || img.getAttribute("data-src") || img.getAttribute("src"));
			if (/^https?:/i.test(src)) {
				recipe.photos.push(src);
			}
		}
		var servings = text(root, ".wprm-recipe-servings");
		if (servings) {
			var unit = text(root, ".wprm-recipe-servings-unit");
			ctAddYield(recipe, servings + (unit ? " " + unit : ""));
		}
		var times = [["Prep", ".wprm-recipe-prep-time-container, .wprm-recipe-prep_time-container"],
			["Cook", ".wprm-recipe-cook-time-container, .wprm-recipe-cook_time-container"],
			["Total", ".wprm-recipe-total-time-container, .wprm-recipe-total_time-container"]];
		for (i = 0; i < times.length; i++) {
			var box = ctFirst(root, times[i][1]);
			var t = box ? text(box, ".wprm-recipe-time") : "";
			if (t) {
				ctAddTime(recipe, times[i][0], t);
			}
		}
		var ings = ctAll(root, "li.wprm-recipe-ingredient, .wprm-recipe-ingredient");
		var grouped = ctGroupedItems(ings, ".wprm-recipe-group-name", textOf);
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.ingredients, grouped[i].text, grouped[i].header);
		}
		for (i = 0; i < ings.length; i++) {
			ctAddLinks(recipe, ings[i]);
		}
		var steps = ctAll(root, "li.wprm-recipe-instruction, .wprm-recipe-instruction");
		grouped = ctGroupedItems(steps, ".wprm-recipe-group-name", textOf);
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.steps, grouped[i].text, grouped[i].header);
		}
		var author = text(root, ".wprm-recipe-author");
		if (author) {
			ctAddUnique(recipe.sources, author.replace(/^by\s+/i, ""));
		}
		var tagBoxes = ctAll(root, ".wprm-recipe-course, .wprm-recipe-cuisine, .wprm-recipe-keyword");
		for (i = 0; i < tagBoxes.length; i++) {
			var parts = textOf(tagBoxes[i]).split(",");
			for (var p = 0; p < parts.length; p++) {
				ctAddUnique(recipe.tags, parts[p]);
			}
		}
		return recipe;
	}

	ctRunRipper("WPRM", function () {
		var roots = ctAll(document, ".wprm-recipe-container");
		if (!roots.length) {
			roots = ctAll(document, ".wprm-recipe");
		}
		roots = ctOutermost(roots);
		var recipes = [];
		var ids = [];
		for (var i = 0; i < roots.length; i++) {
			// the same card may be printed twice (a "jump" copy); a roundup item only links out
			var id = roots[i].getAttribute("data-recipe-id") || roots[i].id || "";
			if ((id && ids.indexOf(id) >= 0) || ctClosest(roots[i], ".wprm-recipe-roundup-item")) {
				continue;
			}
			ids.push(id);
			recipes.push(read(roots[i]));
		}
		return recipes;
	});
})();
