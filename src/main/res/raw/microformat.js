/*
 * microformat.js: reads recipes marked up with the hRecipe microformat (class "hrecipe", or
 * "h-recipe" in microformats 2): fn / p-name (title), ingredient / p-ingredient,
 * instructions / e-instructions (or single "instruction" items), yield, preptime, cooktime,
 * duration, photo, author and tag. Reports them through common.js as MICROFORMAT, or none.
 */
(function () {
	// Text of an hCard author or other nested item is not the recipe's own.
	function own(root, selector) {
		var list = ctAll(root, selector);
		var out = [];
		for (var i = 0; i < list.length; i++) {
			var holder = ctClosest(list[i].parentNode, ".hrecipe, .h-recipe");
			if (holder === root && !ctClosest(list[i], ".author, .p-author, .vcard, .h-card, .hreview, .h-review")) {
				out.push(list[i]);
			}
		}
		return out;
	}

	function value(el) {
		if (!el) {
			return "";
		}
		var title = ctMatches(el, "abbr, .value-title") ? el.getAttribute("title") : "";
		var inner = ctFirst(el, ".value-title[title]");
		if (inner) {
			title = inner.getAttribute("title");
		}
		return ctClean(title || el.getAttribute("datetime") || el.getAttribute("content") || "") || ctText(el);
	}

	function read(root) {
		var recipe = ctNewRecipe();
		var i;
		var name = own(root, ".fn, .p-name");
		recipe.title = name.length ? ctText(name[0]) : "";

		var photos = own(root, ".photo, .u-photo");
		for (i = 0; i < photos.length; i++) {
			var img = ctMatches(photos[i], "img") ? photos[i] : ctFirst(photos[i], "img");
			var src = img ? (img.getAttribute("data-src") || img.getAttribute("src")) : photos[i].getAttribute("href");
			src = ctAbsUrl(src);
			if (/^https?:/i.test(src)) {
				ctAddUnique(recipe.photos, src);
			}
		}

		var yields = own(root, ".yield, .p-yield");
		if (yields.length) {
			ctAddYield(recipe, value(yields[0]).replace(/^(yield|serves|servings|makes)\s*:?\s*/i, ""));
		}
		var times = [["Prep", ".preptime, .dt-preptime, .prepTime"], ["Cook", ".cooktime, .dt-cooktime, .cookTime"], ["Total", ".duration, .dt-duration, .totaltime"]];
		for (i = 0; i < times.length; i++) {
			var t = own(root, times[i][1]);
			if (t.length) {
				ctAddTime(recipe, times[i][0], value(t[0]).replace(/^(prep|cook|total)?\s*(time)?\s*:\s*/i, ""));
			}
		}

		var ings = own(root, ".ingredient, .p-ingredient");
		// a container marked "ingredient" that holds the list
		if (ings.length === 1 && ctAll(ings[0], "li").length > 1) {
			ings = ctAll(ings[0], "li");
		}
		var grouped = ctGroupedItems(ings, ".ingredient-group, .ingredient-header, .ERSeparator");
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.ingredients, grouped[i].text, grouped[i].header);
		}
		for (i = 0; i < ings.length; i++) {
			ctAddLinks(recipe, ings[i]);
		}

		var single = own(root, ".instruction");
		if (single.length) {
			grouped = ctGroupedItems(single, ".instruction-group, .instruction-header, .ERSeparator");
			for (i = 0; i < grouped.length; i++) {
				ctPush(recipe.steps, grouped[i].text, grouped[i].header);
			}
		} else {
			var blocks = ctOutermost(own(root, ".instructions, .e-instructions"));
			for (i = 0; i < blocks.length; i++) {
				ctStepsFrom(blocks[i], recipe);
			}
		}

		var authors = ctAll(root, ".author, .p-author");
		for (i = 0; i < authors.length; i++) {
			var fn = ctFirst(authors[i], ".fn, .p-name");
			ctAddUnique(recipe.sources, ctText(fn || authors[i]).replace(/^by\s+/i, ""));
		}
		var tags = own(root, ".tag, .p-category, .category");
		for (i = 0; i < tags.length; i++) {
			ctAddUnique(recipe.tags, ctText(tags[i]));
		}
		return recipe;
	}

	ctRunRipper("MICROFORMAT", function () {
		var roots = ctOutermost(ctAll(document, ".hrecipe, .h-recipe"));
		var recipes = [];
		for (var i = 0; i < roots.length; i++) {
			recipes.push(read(roots[i]));
		}
		return recipes;
	});
})();
