/*
 * textripper.js: the importer's last resort. Sends the readable text of the page, one block
 * (heading, paragraph, list item ...) a line, with ChefTapJS.setRippedText; the app's own
 * classifier then sorts the lines into title, ingredients and steps. Navigation, page
 * furniture, comments, share buttons and ads are left out.
 */
(function () {
	var JUNK = /(^|[\s_-])(comments?|respond|sidebar|widgets?|advert\w*|ads?|social|share|sharing|newsletter|subscribe|cookies?|popup|modal|related|breadcrumbs?|menu)([\s_-]|$)/i;

	function skip(el) {
		var name = el.nodeName.toUpperCase();
		if (name === "NAV" || name === "FOOTER" || name === "ASIDE" || (name === "FORM" && ctFirst(el, "textarea"))) {
			return true;
		}
		if (name === "BODY" || name === "MAIN" || name === "ARTICLE") {
			return false;
		}
		var cls = (typeof el.className === "string" ? el.className : "") + " " + (el.id || "");
		return JUNK.test(cls) && !ctFirst(el, "h1");
	}

	// The block to read: the one article (or main) that holds the page's heading, else the body.
	function root() {
		var h1 = ctFirst(document, "h1");
		var candidates = ctAll(document, "article, main, [role='main']");
		for (var i = 0; i < candidates.length; i++) {
			if (h1 && candidates[i].contains(h1) && ctText(candidates[i]).length > 200) {
				return candidates[i];
			}
		}
		return document.body;
	}

	var text = "";
	try {
		var lines = ctBlockLines(root(), skip);
		var out = [];
		for (var i = 0; i < lines.length; i++) {
			out.push(lines[i].text);
		}
		text = out.join("\n");
	} catch (e) {
		ctLog("textripper: " + e);
		text = document.body ? ctText(document.body) : "";
	}
	window.ChefTapJS.setRippedText(text);
})();
