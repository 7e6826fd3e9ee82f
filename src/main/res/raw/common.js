/*
 * common.js: helpers shared by the page scripts.
 *
 * The app never runs this file alone: it puts it in front of every script that it injects
 * (common + " " + script), either as the string of a window.setTimeout call or inside a
 * "(function(){ ... })()" wrapper. So it only makes declarations, and every name starts
 * with "ct" or "CT_" to stay clear of the page's own globals.
 *
 * Rules for all page scripts: plain ES5 (old Android WebViews), no outside libraries, and no
 * per-cent sign anywhere, since a script sent through loadUrl("javascript:...") is URL-decoded
 * before it runs.
 *
 * A recipe is gathered as a plain object (ctNewRecipe) and reported to the ChefTapJS bridge by
 * ctSendRecipes: startRecipe, one addItem(class, tag, text) per line, finishRecipe(type) for
 * each recipe, then finishedParsing(type) once. A script that finds nothing still calls
 * finishedParsing, so that the importer moves on to its next script.
 */

function ctLog(msg) {
	try {
		if (window.ChefTapJS) {
			window.ChefTapJS.logString(String(msg));
		} else if (window.RecipeBoxJS) {
			window.RecipeBoxJS.logString(String(msg));
		} else if (window.PhotoParseJS) {
			window.PhotoParseJS.logString(String(msg));
		} else if (window.console) {
			window.console.log(String(msg));
		}
	} catch (e) {
		// logging must never stop a script
	}
}

function ctClean(text) {
	if (text === null || text === undefined) {
		return "";
	}
	return String(text).replace(/[\s\u00a0\u200b]+/g, " ").replace(/^ +| +$/g, "");
}

function ctToArray(list) {
	var out = [];
	if (!list) {
		return out;
	}
	for (var i = 0; i < list.length; i++) {
		out.push(list[i]);
	}
	return out;
}

function ctAll(root, selector) {
	if (!root || !root.querySelectorAll) {
		return [];
	}
	return ctToArray(root.querySelectorAll(selector));
}

function ctFirst(root, selector) {
	return (root && root.querySelector) ? root.querySelector(selector) : null;
}

function ctMatches(el, selector) {
	if (!el || el.nodeType !== 1) {
		return false;
	}
	var fn = el.matches || el.webkitMatchesSelector || el.msMatchesSelector;
	return fn ? fn.call(el, selector) : false;
}

function ctClosest(el, selector) {
	while (el && el.nodeType === 1) {
		if (ctMatches(el, selector)) {
			return el;
		}
		el = el.parentNode;
	}
	return null;
}

// Drops elements that lie inside another element of the same list.
function ctOutermost(list) {
	var out = [];
	for (var i = 0; i < list.length; i++) {
		var inner = false;
		for (var j = 0; j < list.length; j++) {
			if (i !== j && list[j] !== list[i] && list[j].contains(list[i])) {
				inner = true;
				break;
			}
		}
		if (!inner) {
			out.push(list[i]);
		}
	}
	return out;
}

function ctAbsUrl(url) {
	url = ctClean(url);
	if (!url || /^(data|javascript|mailto|tel|about|blob):/i.test(url)) {
		return "";
	}
	try {
		var a = document.createElement("a");
		a.href = url;
		return a.href;
	} catch (e) {
		return url;
	}
}

function ctHost(url) {
	var m = /^[a-z]+:\/\/([^\/?#:]+)/i.exec(url || "");
	return m ? m[1].toLowerCase().replace(/^www\./, "") : "";
}

var CT_SKIP_TAGS = /^(SCRIPT|STYLE|NOSCRIPT|TEMPLATE|SVG|BUTTON|SELECT|OPTION|INPUT|TEXTAREA|IFRAME|OBJECT|CANVAS|HEAD|LINK|META)$/;
var CT_BLOCK_TAGS = /^(ADDRESS|ARTICLE|ASIDE|BLOCKQUOTE|BODY|BR|CAPTION|CENTER|DD|DIV|DL|DT|FIELDSET|FIGCAPTION|FIGURE|FOOTER|FORM|H1|H2|H3|H4|H5|H6|HEADER|HR|LI|MAIN|NAV|OL|P|PRE|SECTION|TABLE|TBODY|TD|TH|THEAD|TR|UL)$/;

function ctHidden(el) {
	if (!el || el.nodeType !== 1) {
		return false;
	}
	if (CT_SKIP_TAGS.test(el.nodeName.toUpperCase()) || el.hidden) {
		return true;
	}
	var style = el.getAttribute("style");
	if (style && /(display\s*:\s*none|visibility\s*:\s*hidden)/i.test(style)) {
		return true;
	}
	return false;
}

// Visible text of an element on one line; parts matching skipSel are left out.
function ctText(el, skipSel) {
	if (!el) {
		return "";
	}
	if (el.nodeType === 3) {
		return ctClean(el.nodeValue);
	}
	var parts = [];
	(function walk(node) {
		for (var c = node.firstChild; c; c = c.nextSibling) {
			if (c.nodeType === 3) {
				parts.push(c.nodeValue);
			} else if (c.nodeType === 1 && !ctHidden(c) && !(skipSel && ctMatches(c, skipSel))) {
				if (c.nodeName.toUpperCase() === "BR" || CT_BLOCK_TAGS.test(c.nodeName.toUpperCase())) {
					parts.push(" ");
				}
				if (c.nodeName.toUpperCase() === "IMG") {
					continue;
				}
				walk(c);
			}
		}
	})(el);
	return ctClean(parts.join(""));
}

// Visible text of an element as lines, broken at block elements and <br>. Each line is
// {text, tag, el}: tag is the name of the block the line came from (e.g. "H2", "LI", "P").
// skip(el) may return true for elements to leave out.
function ctBlockLines(root, skip) {
	var lines = [];
	var buf = [];
	var bufTag = "";
	var bufEl = null;
	function flush() {
		var text = ctClean(buf.join(""));
		if (text) {
			lines.push({ text: text, tag: bufTag, el: bufEl });
		}
		buf = [];
		bufTag = "";
		bufEl = null;
	}
	function walk(node, blockTag, blockEl) {
		for (var c = node.firstChild; c; c = c.nextSibling) {
			if (c.nodeType === 3) {
				if (!bufTag && /\S/.test(c.nodeValue)) {
					bufTag = blockTag;
					bufEl = blockEl;
				}
				buf.push(c.nodeValue);
			} else if (c.nodeType === 1 && !ctHidden(c) && !(skip && skip(c))) {
				var name = c.nodeName.toUpperCase();
				if (name === "BR" || name === "HR") {
					flush();
				} else if (CT_BLOCK_TAGS.test(name)) {
					flush();
					walk(c, name, c);
					flush();
				} else {
					walk(c, blockTag, blockEl);
				}
			}
		}
	}
	if (root) {
		walk(root, root.nodeName ? root.nodeName.toUpperCase() : "", root);
		flush();
	}
	return lines;
}

// Decodes HTML entities and drops tags, without running anything (an inert document).
function ctHtmlToLines(html) {
	html = String(html === null || html === undefined ? "" : html);
	if (!/[<&]/.test(html)) {
		return ctSplitLines(html);
	}
	try {
		var doc = document.implementation.createHTMLDocument("");
		doc.body.innerHTML = html;
		var lines = ctBlockLines(doc.body);
		var out = [];
		for (var i = 0; i < lines.length; i++) {
			out.push(lines[i].text);
		}
		return out;
	} catch (e) {
		return ctSplitLines(html.replace(/<[^>]*>/g, "\n"));
	}
}

function ctHtmlToText(html) {
	return ctHtmlToLines(html).join(" ");
}

function ctSplitLines(text) {
	var out = [];
	var parts = String(text === null || text === undefined ? "" : text).split(/\r\n|\r|\n/);
	for (var i = 0; i < parts.length; i++) {
		var t = ctClean(parts[i]);
		if (t) {
			out.push(t);
		}
	}
	return out;
}

// "PT1H30M" -> "1 hr 30 mins"; text that is not an ISO 8601 duration comes back cleaned.
function ctDuration(value) {
	var text = ctClean(value);
	var m = /^P(?:(\d+)D)?(?:T(?:(\d+)H)?(?:(\d+)M)?(?:([\d.]+)S)?)?$/i.exec(text);
	if (!m || text === "P" || text === "PT") {
		return text;
	}
	var days = parseInt(m[1] || "0", 10);
	var hours = parseInt(m[2] || "0", 10);
	var mins = parseInt(m[3] || "0", 10);
	hours += days * 24;
	hours += Math.floor(mins / 60);
	mins = mins - Math.floor(mins / 60) * 60;
	var parts = [];
	if (hours > 0) {
		parts.push(hours + (hours === 1 ? " hr" : " hrs"));
	}
	if (mins > 0) {
		parts.push(mins + (mins === 1 ? " min" : " mins"));
	}
	return parts.join(" ");
}

function ctIsHeading(el) {
	return !!el && el.nodeType === 1 && /^H[1-6]$/.test(el.nodeName.toUpperCase());
}

function ctIsSectionWord(text) {
	return /^(ingredients?|directions?|instructions?|method|steps?|preparation|how to make( it)?)\s*:?$/i.test(ctClean(text));
}

// The smallest element holding all the given elements; a bare list gives its parent, so that
// a heading just before the list belongs to the region.
function ctCommonAncestor(list) {
	if (!list.length) {
		return null;
	}
	var anc = list[0].parentNode;
	while (anc && anc.nodeType === 1) {
		var all = true;
		for (var i = 1; i < list.length; i++) {
			if (!anc.contains(list[i])) {
				all = false;
				break;
			}
		}
		if (all) {
			break;
		}
		anc = anc.parentNode;
	}
	if (anc && /^(UL|OL)$/.test(anc.nodeName.toUpperCase()) && anc.parentNode) {
		anc = anc.parentNode;
	}
	return anc;
}

function ctIsGroupHeading(el, headerSel) {
	if (!el || el.nodeType !== 1 || ctHidden(el)) {
		return false;
	}
	// h1 is the page's title, never a group
	if (!(ctIsHeading(el) && el.nodeName.toUpperCase() !== "H1") && !(headerSel && ctMatches(el, headerSel))) {
		return false;
	}
	var text = ctText(el);
	return !!text && text.length < 80 && !ctIsSectionWord(text);
}

// The heading just before an element, or just before its list.
function ctHeadingBefore(el, headerSel) {
	for (var up = 0; el && up < 2; up++, el = el.parentNode) {
		if (up > 0 && !/^(UL|OL|DL)$/.test(el.nodeName.toUpperCase())) {
			return null;
		}
		var prev = el.previousSibling;
		while (prev && (prev.nodeType !== 1 || ctHidden(prev))) {
			if (prev.nodeType === 3 && /\S/.test(prev.nodeValue)) {
				return null;
			}
			prev = prev.previousSibling;
		}
		if (prev) {
			return ctIsGroupHeading(prev, headerSel) ? prev : null;
		}
	}
	return null;
}

// The given items in page order, each group led by its heading, as [{header: true|false,
// text}]. Group headings are h1-h6 elements or elements matching headerSel that stand between
// the items, or just before the first one; a plain "Ingredients" or "Method" heading is not a
// group.
function ctGroupedItems(items, headerSel, textOf) {
	var out = [];
	items = ctOutermost(items);
	if (!items.length) {
		return out;
	}
	textOf = textOf || ctText;
	var first = items[0];
	var last = items[items.length - 1];
	var marks = items.slice(0);
	var lead = ctHeadingBefore(first, headerSel);
	if (lead) {
		marks.push(lead);
	}
	var region = ctCommonAncestor(items);
	var heads = ctAll(region, "h1, h2, h3, h4, h5, h6" + (headerSel ? ", " + headerSel : ""));
	for (var h = 0; h < heads.length; h++) {
		var head = heads[h];
		// DOCUMENT_POSITION_FOLLOWING = 4, DOCUMENT_POSITION_PRECEDING = 2
		if (head === lead || !(first.compareDocumentPosition(head) & 4) || !(last.compareDocumentPosition(head) & 2)) {
			continue;
		}
		var inside = false;
		for (var k = 0; k < items.length; k++) {
			if (items[k].contains(head) || head.contains(items[k])) {
				inside = true;
				break;
			}
		}
		if (!inside && ctIsGroupHeading(head, headerSel)) {
			marks.push(head);
		}
	}
	marks.sort(function (a, b) {
		if (a === b) {
			return 0;
		}
		return (a.compareDocumentPosition(b) & 4) ? -1 : 1;
	});
	var pending = null;
	for (var m = 0; m < marks.length; m++) {
		if (items.indexOf(marks[m]) >= 0) {
			var text = textOf(marks[m]);
			if (text) {
				if (pending) {
					out.push({ header: true, text: pending });
					pending = null;
				}
				out.push({ header: false, text: text });
			}
		} else {
			pending = ctText(marks[m]);
		}
	}
	return out;
}

function ctNewRecipe() {
	return {
		title: "",
		photos: [],
		yields: [],
		times: [],
		ingredients: [],
		steps: [],
		sources: [],
		tags: [],
		links: []
	};
}

function ctPush(list, text, header) {
	text = ctClean(text);
	if (text) {
		list.push({ header: !!header, text: text });
	}
}

function ctAddUnique(list, value) {
	value = ctClean(value);
	if (value && list.indexOf(value) < 0) {
		list.push(value);
	}
}

function ctAddTime(recipe, label, value) {
	value = ctDuration(value);
	if (value) {
		recipe.times.push([label, value]);
	}
}

// A bare number of servings reads "Serves 4", anything else "Makes 12 cookies".
function ctAddYield(recipe, value) {
	value = ctClean(value);
	if (!value) {
		return;
	}
	recipe.yields.push([/^\d+(\s*-\s*\d+)?$/.test(value) ? "Serves" : "Makes", value]);
}

// Links inside ingredient lines (sub-recipes such as "homemade pesto") are queued by the
// importer as further pages to clip.
function ctAddLinks(recipe, el) {
	var links = ctAll(el, "a[href]");
	for (var i = 0; i < links.length; i++) {
		var url = ctAbsUrl(links[i].getAttribute("href"));
		if (/^https?:/i.test(url) && url.split("#")[0] !== location.href.split("#")[0]) {
			ctAddUnique(recipe.links, url);
		}
	}
}

function ctHasContent(recipe) {
	return !!(recipe.title || recipe.ingredients.length || recipe.steps.length);
}

// Reports the recipes to the ChefTapJS bridge and ends the parse. Always ends with
// finishedParsing, so an empty list tells the importer to try its next script.
function ctSendRecipes(recipes, importType) {
	var js = window.ChefTapJS;
	if (!js) {
		return;
	}
	var sent = 0;
	for (var r = 0; r < recipes.length; r++) {
		var recipe = recipes[r];
		if (!ctHasContent(recipe)) {
			continue;
		}
		try {
			var i;
			js.startRecipe();
			if (recipe.title) {
				js.addItem("TITLES", "", recipe.title);
			}
			for (i = 0; i < recipe.photos.length && i < 2; i++) {
				js.addItem("UNKNOWN", "photo", recipe.photos[i]);
			}
			for (i = 0; i < recipe.yields.length; i++) {
				js.addItem("PREPTIME_YIELD", recipe.yields[i][0], recipe.yields[i][1]);
			}
			for (i = 0; i < recipe.times.length; i++) {
				js.addItem("PREPTIME_YIELD", recipe.times[i][0], recipe.times[i][1]);
			}
			for (i = 0; i < recipe.ingredients.length; i++) {
				js.addItem(recipe.ingredients[i].header ? "ING_HEADER" : "INGREDIENTS", "", recipe.ingredients[i].text);
			}
			for (i = 0; i < recipe.steps.length; i++) {
				js.addItem(recipe.steps[i].header ? "STEP_HEADER" : "STEPS", "", recipe.steps[i].text);
			}
			for (i = 0; i < recipe.sources.length; i++) {
				js.addItem("UNKNOWN", "source", recipe.sources[i]);
			}
			for (i = 0; i < recipe.tags.length; i++) {
				js.addItem("UNKNOWN", "tag", recipe.tags[i]);
			}
			for (i = 0; i < recipe.links.length; i++) {
				js.addIngredientURL(recipe.links[i]);
			}
			js.finishRecipe(importType);
			sent++;
		} catch (e) {
			ctLog("Error sending a recipe: " + e);
		}
	}
	ctLog("Found " + sent + " recipe(s) as " + importType);
	js.finishedParsing(importType);
}

// Runs one recipe finder and reports what it found. A site helper (such as itv) may define
// ctSiteRipper() and ctSiteType before the main script; its recipes then take the place of
// the finder's.
function ctRunRipper(importType, finder) {
	var recipes = [];
	var type = importType;
	try {
		if (typeof ctSiteRipper === "function") {
			recipes = ctSiteRipper() || [];
			if (recipes.length && typeof ctSiteType === "string") {
				type = ctSiteType;
			}
		}
		if (!recipes.length) {
			recipes = finder() || [];
		}
	} catch (e) {
		ctLog("Error ripping the page as " + importType + ": " + e);
		recipes = [];
	}
	ctSendRecipes(recipes, type);
}

// Steps held in one element: its list items, else its paragraphs, else its lines.
function ctStepsFrom(el, recipe) {
	var items = ctAll(el, "li");
	if (!items.length) {
		items = ctAll(el, "p");
	}
	if (items.length) {
		var grouped = ctGroupedItems(items, null);
		for (var i = 0; i < grouped.length; i++) {
			ctPush(recipe.steps, grouped[i].text, grouped[i].header);
		}
		return;
	}
	var lines = ctBlockLines(el);
	for (var j = 0; j < lines.length; j++) {
		ctPush(recipe.steps, lines[j].text, /^H[1-6]$/.test(lines[j].tag));
	}
}

/* ---- schema.org Recipe objects in application/ld+json ---- */

function ctIsType(obj, type) {
	var t = obj && obj["@type"];
	if (!t) {
		return false;
	}
	if (Object.prototype.toString.call(t) !== "[object Array]") {
		t = [t];
	}
	for (var i = 0; i < t.length; i++) {
		if (String(t[i]).replace(/^.*[\/:]/, "") === type) {
			return true;
		}
	}
	return false;
}

function ctIsArray(v) {
	return Object.prototype.toString.call(v) === "[object Array]";
}

function ctAsArray(v) {
	if (v === null || v === undefined || v === "") {
		return [];
	}
	return ctIsArray(v) ? v : [v];
}

// Every Recipe object found in the value, at any depth (also in @graph and mainEntity).
function ctFindJsonRecipes(value, out, depth) {
	if (!value || typeof value !== "object" || depth > 8) {
		return;
	}
	if (ctIsArray(value)) {
		for (var i = 0; i < value.length; i++) {
			ctFindJsonRecipes(value[i], out, depth + 1);
		}
		return;
	}
	if (ctIsType(value, "Recipe")) {
		out.push(value);
		return;
	}
	for (var key in value) {
		if (Object.prototype.hasOwnProperty.call(value, key) && value[key] && typeof value[key] === "object") {
			ctFindJsonRecipes(value[key], out, depth + 1);
		}
	}
}

function ctJsonText(v) {
	if (v === null || v === undefined) {
		return "";
	}
	if (typeof v === "object") {
		if (ctIsArray(v)) {
			var parts = [];
			for (var i = 0; i < v.length; i++) {
				parts.push(ctJsonText(v[i]));
			}
			return ctClean(parts.join(" "));
		}
		return ctJsonText(v.name || v.text || v["@value"] || "");
	}
	return ctHtmlToText(v);
}

function ctJsonImage(v, out) {
	var list = ctAsArray(v);
	for (var i = 0; i < list.length; i++) {
		var img = list[i];
		var url = (img && typeof img === "object") ? (img.url || img.contentUrl || img["@id"]) : img;
		if (typeof url === "string") {
			url = ctAbsUrl(url);
			if (/^https?:/i.test(url)) {
				ctAddUnique(out, url);
			}
		}
	}
}

function ctJsonSteps(v, recipe, depth) {
	if (depth > 4) {
		return;
	}
	var list = ctAsArray(v);
	for (var i = 0; i < list.length; i++) {
		var s = list[i];
		if (typeof s === "string") {
			var lines = ctHtmlToLines(s);
			for (var l = 0; l < lines.length; l++) {
				ctPush(recipe.steps, lines[l], false);
			}
		} else if (s && typeof s === "object") {
			if (ctIsType(s, "HowToSection") || (s.itemListElement && !s.text)) {
				if (s.name) {
					ctPush(recipe.steps, ctJsonText(s.name), true);
				}
				ctJsonSteps(s.itemListElement || s.steps || [], recipe, depth + 1);
			} else if (s.text || s.name || s.description) {
				var text = ctJsonText(s.text || s.description || s.name);
				ctPush(recipe.steps, text, false);
			}
		}
	}
}

function ctJsonRecipe(obj) {
	var recipe = ctNewRecipe();
	var i;
	recipe.title = ctJsonText(obj.name || obj.headline);
	ctJsonImage(obj.image || obj.thumbnailUrl, recipe.photos);
	var yields = ctAsArray(obj.recipeYield || obj.yield);
	if (yields.length) {
		// ["4", "4 servings"]: the longer one says more
		var best = "";
		for (i = 0; i < yields.length; i++) {
			var y = ctJsonText(yields[i]);
			if (y.length > best.length) {
				best = y;
			}
		}
		ctAddYield(recipe, best);
	}
	ctAddTime(recipe, "Prep", ctJsonText(obj.prepTime));
	ctAddTime(recipe, "Cook", ctJsonText(obj.cookTime));
	ctAddTime(recipe, "Total", ctJsonText(obj.totalTime));
	var ings = ctAsArray(obj.recipeIngredient || obj.ingredients);
	for (i = 0; i < ings.length; i++) {
		ctPush(recipe.ingredients, ctJsonText(ings[i]), false);
	}
	ctJsonSteps(obj.recipeInstructions, recipe, 0);
	var authors = ctAsArray(obj.author);
	for (i = 0; i < authors.length; i++) {
		ctAddUnique(recipe.sources, ctJsonText(authors[i]));
	}
	var tagLists = [obj.recipeCategory, obj.recipeCuisine, obj.keywords];
	for (i = 0; i < tagLists.length; i++) {
		var tags = ctAsArray(tagLists[i]);
		for (var t = 0; t < tags.length; t++) {
			var parts = ctJsonText(tags[t]).split(",");
			for (var p = 0; p < parts.length; p++) {
				ctAddUnique(recipe.tags, parts[p]);
			}
		}
	}
	return recipe;
}

function ctParseJson(text) {
	try {
		return JSON.parse(text);
	} catch (e) {
		// Raw line breaks and tabs inside strings are a common fault of hand-made blocks
		try {
			return JSON.parse(String(text).replace(/[\u0000-\u001f]+/g, " "));
		} catch (e2) {
			ctLog("Unreadable ld+json block: " + e2);
			return null;
		}
	}
}

function ctJsonLdRecipes() {
	var recipes = [];
	var found = [];
	var blocks = ctAll(document, "script[type]");
	for (var i = 0; i < blocks.length; i++) {
		if (!/ld\+json/i.test(blocks[i].getAttribute("type"))) {
			continue;
		}
		var data = ctParseJson(blocks[i].textContent || blocks[i].text || "");
		ctFindJsonRecipes(data, found, 0);
	}
	for (var j = 0; j < found.length; j++) {
		var recipe = ctJsonRecipe(found[j]);
		var dup = false;
		for (var k = 0; k < recipes.length; k++) {
			if (recipes[k].title === recipe.title && recipes[k].ingredients.length === recipe.ingredients.length) {
				dup = true;
			}
		}
		if (!dup) {
			recipes.push(recipe);
		}
	}
	return recipes;
}

// True when the page marks up a recipe in a way that one of the rippers reads.
function ctHasMarkedRecipe() {
	if (ctFirst(document, ".hrecipe, .h-recipe, .wprm-recipe, .tasty-recipes, [itemtype*='Recipe'], [itemtype*='recipe']")) {
		return true;
	}
	var blocks = ctAll(document, "script[type]");
	for (var i = 0; i < blocks.length; i++) {
		if (/ld\+json/i.test(blocks[i].getAttribute("type")) && /Recipe/.test(blocks[i].textContent || "")) {
			return true;
		}
	}
	return false;
}

/* ---- recipes laid out under plain "Ingredients" and "Method" headings ---- */

function ctHeadingRecipe(root) {
	var recipe = ctNewRecipe();
	root = root || document.body;
	var h1 = ctFirst(document, "h1");
	recipe.title = ctText(h1) || ctClean(document.title);
	var lines = ctBlockLines(root);
	var ingAt = -1;
	var stepAt = -1;
	var i;
	for (i = 0; i < lines.length; i++) {
		var t = lines[i].text;
		if (ingAt < 0 && /^ingredients?\s*:?$/i.test(t)) {
			ingAt = i;
		} else if (ingAt >= 0 && /^(method|directions?|instructions?|preparation|steps|how to make( it)?)\s*:?$/i.test(t)) {
			stepAt = i;
			break;
		}
	}
	if (ingAt < 0 || stepAt < 0) {
		return recipe;
	}
	for (i = ingAt + 1; i < stepAt; i++) {
		var line = lines[i];
		var head = /^H[1-6]$/.test(line.tag) || (/:$/.test(line.text) && line.text.length < 60);
		ctPush(recipe.ingredients, line.text, head);
		if (!head && line.el) {
			ctAddLinks(recipe, line.el);
		}
	}
	var stepTag = lines[stepAt].tag;
	for (i = stepAt + 1; i < lines.length; i++) {
		var s = lines[i];
		var isHead = /^H[1-6]$/.test(s.tag);
		// the section ends at the next heading of the same rank or higher, or at notes
		if (isHead && (!/^H[1-6]$/.test(stepTag) || s.tag <= stepTag)) {
			break;
		}
		if (/^(notes?|tips?|nutrition|related|you might also like|share|comments?)\b/i.test(s.text) && (isHead || s.text.length < 30)) {
			break;
		}
		ctPush(recipe.steps, s.text, isHead);
	}
	return recipe;
}

/* ---- recipe box sites (RecipeBoxJS) ---- */

// Whether the page shows a signed-in member: a sign-out link or a member's menu, and no
// sign-in form or "Sign in" link.
function ctSignedIn() {
	var links = ctAll(document, "a, button");
	var signOut = false;
	var signIn = false;
	for (var i = 0; i < links.length; i++) {
		var text = ctText(links[i]);
		var href = links[i].getAttribute("href") || "";
		if (/^(sign|log) ?out$/i.test(text) || /(sign|log)-?out/i.test(href)) {
			signOut = true;
		} else if (/^(sign|log) ?in$/i.test(text) || /^(join|sign up|register)$/i.test(text)) {
			signIn = true;
		}
	}
	if (signOut) {
		return true;
	}
	if (ctFirst(document, "input[type='password']")) {
		return false;
	}
	return !signIn && !!ctFirst(document, "[class*='user-name'], [class*='username'], [class*='account-name'], [class*='profile-name'], [data-username], [class*='avatar']");
}

// Calls onLink(url) for each link in the page's content whose URL matches pattern, once
// each. Links in the header, footer, menus and side panels ("popular", "related") are not the
// member's.
function ctRecipeLinks(pattern, onLink, seen) {
	var links = ctAll(document, "a[href]");
	var found = 0;
	for (var i = 0; i < links.length; i++) {
		var url = ctAbsUrl(links[i].getAttribute("href")).split("#")[0];
		if (!pattern.test(url) || seen.indexOf(url) >= 0) {
			continue;
		}
		if (ctClosest(links[i], "header, footer, nav, aside, [class*='sidebar'], [class*='popular'], [class*='related'], [class*='promo'], [class*='trending'], [id*='sidebar']")) {
			continue;
		}
		seen.push(url);
		onLink(url);
		found++;
	}
	return found;
}

// Presses a "Load more" / "Show more" button if there is one; true if it did.
function ctClickMore() {
	var buttons = ctAll(document, "button");
	for (var i = 0; i < buttons.length; i++) {
		if (/^(load|show|see|view) more/i.test(ctText(buttons[i])) && !buttons[i].disabled) {
			buttons[i].click();
			return true;
		}
	}
	return false;
}

// Gathers recipe links with RecipeBoxJS.addRecipeURL, pressing "Load more" (each press is a
// new page, told with RecipeBoxJS.setPage) and scrolling while new ones come, then calls
// RecipeBoxJS.finishedParsing.
function ctGatherRecipeBox(pattern, waitMs) {
	var box = window.RecipeBoxJS;
	var seen = [];
	var quiet = 0;
	var rounds = 0;
	var page = 1;
	(function step() {
		var found = 0;
		try {
			found = ctRecipeLinks(pattern, function (url) {
				box.addRecipeURL(url);
			}, seen);
			if (ctClickMore()) {
				box.setPage(++page);
			}
			window.scrollTo(0, document.body ? document.body.scrollHeight : 0);
		} catch (e) {
			ctLog("recipe box: " + e);
		}
		quiet = found ? 0 : quiet + 1;
		rounds++;
		if (quiet >= 3 || rounds >= 60) {
			ctLog("Recipe box links: " + seen.length);
			box.finishedParsing();
		} else {
			window.setTimeout(step, waitMs);
		}
	})();
}
