/*
 * microdata.js: reads recipes marked up with microdata: an itemscope whose itemtype is
 * schema.org/Recipe (or the older data-vocabulary.org/Recipe) and its itemprops: name, image,
 * recipeYield, prepTime, cookTime, totalTime, recipeIngredient (or ingredients / ingredient),
 * recipeInstructions (text, HowToStep and HowToSection items), author, recipeCategory,
 * recipeCuisine and keywords. Reports them through common.js as MICRODATA, or none.
 */
(function () {
	function isRecipeScope(el) {
		return el.hasAttribute("itemscope") && /(^|[\/#\s])Recipe(\s|$)/i.test(el.getAttribute("itemtype") || "");
	}

	// The itemscope that an element's itemprop belongs to.
	function owner(el) {
		var p = el.parentNode;
		while (p && p.nodeType === 1 && !p.hasAttribute("itemscope")) {
			p = p.parentNode;
		}
		return (p && p.nodeType === 1) ? p : null;
	}

	function props(scope, names) {
		var out = [];
		var list = ctAll(scope, "[itemprop]");
		for (var i = 0; i < list.length; i++) {
			var own = (" " + list[i].getAttribute("itemprop") + " ").toLowerCase();
			for (var n = 0; n < names.length; n++) {
				if (own.indexOf(" " + names[n].toLowerCase() + " ") >= 0 && owner(list[i]) === scope) {
					out.push(list[i]);
					break;
				}
			}
		}
		return out;
	}

	function value(el) {
		if (!el) {
			return "";
		}
		var name = el.nodeName.toUpperCase();
		if (el.hasAttribute("content")) {
			return ctClean(el.getAttribute("content"));
		}
		if (name === "META") {
			return "";
		}
		if (/^(IMG|AUDIO|VIDEO|SOURCE|EMBED|IFRAME)$/.test(name)) {
			return ctAbsUrl(el.getAttribute("data-src") || el.getAttribute("src"));
		}
		if (/^(A|LINK|AREA)$/.test(name)) {
			return ctAbsUrl(el.getAttribute("href"));
		}
		if (name === "TIME" && el.getAttribute("datetime")) {
			return ctClean(el.getAttribute("datetime"));
		}
		if (/^(DATA|METER)$/.test(name) && el.getAttribute("value")) {
			return ctClean(el.getAttribute("value"));
		}
		return ctText(el);
	}

	// Text of an item: its name (or text) property when it is a nested itemscope.
	function itemText(el) {
		if (el.hasAttribute("itemscope")) {
			var named = props(el, ["text"]).concat(props(el, ["name"]));
			if (named.length) {
				return value(named[0]);
			}
		}
		return value(el);
	}

	function imageUrl(el) {
		if (el.hasAttribute("itemscope")) {
			var u = props(el, ["url", "contentUrl"]);
			return u.length ? value(u[0]) : "";
		}
		if (ctMatches(el, "img, meta, link, a")) {
			return value(el);
		}
		var img = ctFirst(el, "img");
		return img ? value(img) : "";
	}

	function steps(el, recipe, depth) {
		var type = el.getAttribute("itemtype") || "";
		if (el.hasAttribute("itemscope") && depth < 4) {
			if (/HowToSection/i.test(type)) {
				var name = props(el, ["name"]);
				if (name.length) {
					ctPush(recipe.steps, value(name[0]), true);
				}
				var inner = props(el, ["itemListElement", "steps", "step"]);
				for (var i = 0; i < inner.length; i++) {
					steps(inner[i], recipe, depth + 1);
				}
				return;
			}
			var text = props(el, ["text"]);
			if (text.length) {
				ctPush(recipe.steps, value(text[0]), false);
				return;
			}
		}
		if (ctMatches(el, "li, p")) {
			ctPush(recipe.steps, ctText(el), false);
		} else {
			ctStepsFrom(el, recipe);
		}
	}

	function read(scope) {
		var recipe = ctNewRecipe();
		var i;
		var list = props(scope, ["name"]);
		recipe.title = list.length ? itemText(list[0]) : "";
		list = props(scope, ["image"]);
		for (i = 0; i < list.length; i++) {
			var url = imageUrl(list[i]);
			if (/^https?:/i.test(url)) {
				ctAddUnique(recipe.photos, url);
			}
		}
		list = props(scope, ["recipeYield", "yield"]);
		if (list.length) {
			ctAddYield(recipe, value(list[0]).replace(/^(yield|serves|servings|makes)\s*:?\s*/i, ""));
		}
		var times = [["Prep", "prepTime"], ["Cook", "cookTime"], ["Total", "totalTime"]];
		for (i = 0; i < times.length; i++) {
			list = props(scope, [times[i][1]]);
			if (list.length) {
				ctAddTime(recipe, times[i][0], value(list[0]));
			}
		}
		var ings = props(scope, ["recipeIngredient", "ingredients", "ingredient"]);
		var grouped = ctGroupedItems(ings, null, itemText);
		for (i = 0; i < grouped.length; i++) {
			ctPush(recipe.ingredients, grouped[i].text, grouped[i].header);
		}
		for (i = 0; i < ings.length; i++) {
			ctAddLinks(recipe, ings[i]);
		}
		list = ctOutermost(props(scope, ["recipeInstructions", "instructions"]));
		if (list.length > 1 && ctMatches(list[0], "li, p")) {
			// one itemprop per step: keep the group headings between them
			grouped = ctGroupedItems(list, null);
			for (i = 0; i < grouped.length; i++) {
				ctPush(recipe.steps, grouped[i].text, grouped[i].header);
			}
		} else {
			for (i = 0; i < list.length; i++) {
				steps(list[i], recipe, 0);
			}
		}
		list = props(scope, ["author"]);
		for (i = 0; i < list.length; i++) {
			ctAddUnique(recipe.sources, itemText(list[i]).replace(/^by\s+/i, ""));
		}
		list = props(scope, ["recipeCategory", "recipeCuisine", "keywords"]);
		for (i = 0; i < list.length; i++) {
			var parts = value(list[i]).split(",");
			for (var p = 0; p < parts.length; p++) {
				ctAddUnique(recipe.tags, parts[p]);
			}
		}
		return recipe;
	}

	ctRunRipper("MICRODATA", function () {
		var scopes = [];
		var all = ctAll(document, "[itemscope][itemtype]");
		for (var i = 0; i < all.length; i++) {
			if (isRecipeScope(all[i])) {
				scopes.push(all[i]);
			}
		}
		scopes = ctOutermost(scopes);
		var recipes = [];
		for (var j = 0; j < scopes.length; j++) {
			recipes.push(read(scopes[j]));
		}
		return recipes;
	});
})();
