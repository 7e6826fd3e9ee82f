/*
 * pagefinder.js: the first script the importer runs on a page (with common.js in front).
 *
 * - Reports the page's featured image (og:image, twitter:image, image_src) with
 *   ChefTapJS.addFeaturedImage, for recipes that bring no photo of their own.
 * - Finds the links to the further pages of a recipe that is split over several pages
 *   ("1 2 3 Next") and reports each with ChefTapJS.addNextPageURL(pageNumber, path): the
 *   importer then rips the text of every page and joins them. Pages are numbered from 2 and
 *   given as a path on this host ("/recipe/2/" or "/recipe?page=2"). Pages that mark up a
 *   recipe are left alone: the other scripts read them whole.
 * Always ends with ChefTapJS.finishedParsing, with no recipe, so the importer goes on with
 * its next script.
 */
(function () {
	var js = window.ChefTapJS;

	function featuredImages() {
		var seen = [];
		var metas = ctAll(document, "meta[property], meta[name], link[rel]");
		for (var i = 0; i < metas.length; i++) {
			var el = metas[i];
			var key = (el.getAttribute("property") || el.getAttribute("name") || el.getAttribute("rel") || "").toLowerCase();
			var url = "";
			if (key === "og:image" || key === "og:image:url" || key === "og:image:secure_url" || key === "twitter:image" || key === "twitter:image:src") {
				url = el.getAttribute("content");
			} else if (key === "image_src") {
				url = el.getAttribute("href");
			}
			url = ctAbsUrl(url);
			if (/^https?:/i.test(url) && seen.indexOf(url) < 0) {
				seen.push(url);
				js.addFeaturedImage(url);
			}
		}
	}

	// Path of the current page without a trailing slash or page suffix ("/a/b/2/" -> "/a/b").
	function basePath(path) {
		return path.replace(/\/+$/, "").replace(/\/\d{1,2}$/, "");
	}

	function pageLinks() {
		var found = {};
		var count = 0;
		if (ctHasMarkedRecipe()) {
			return found;
		}
		var here = basePath(location.pathname);
		if (!here) {
			// the home page of a site pages through posts, not through a recipe
			return found;
		}
		var links = ctAll(document, "a[href]");
		for (var i = 0; i < links.length; i++) {
			var a = links[i];
			var n = parseInt(ctText(a), 10);
			if (!(n >= 2 && n <= 30) || String(n) !== ctText(a)) {
				continue;
			}
			// page numbers sit in a pager, never in the comments
			var pager = ctClosest(a, "[class*='pag'], [id*='pag'], [class*='page'], nav");
			if (!pager || ctClosest(a, "[class*='comment'], [id*='comment']")) {
				continue;
			}
			var url = ctAbsUrl(a.getAttribute("href"));
			if (ctHost(url) !== ctHost(location.href) || /[?&]c?page=\d+#comment|\/comment-page-|\/page\/\d+/i.test(url)) {
				continue;
			}
			var m = /^[a-z]+:\/\/[^\/]+(\/[^#]*)/i.exec(url);
			if (!m) {
				continue;
			}
			var path = m[1];
			var pathOnly = path.split("?")[0];
			// the link must name its page: "/recipe/2/" or "/recipe?page=2"
			var named = new RegExp("/" + n + "/?$").test(pathOnly) || new RegExp("[?&][a-z_]*p(age|g)?=" + n + "(&|$)", "i").test(path);
			if (!named || basePath(pathOnly) !== here) {
				continue;
			}
			if (!found[n]) {
				found[n] = path;
				count++;
			}
		}
		if (count) {
			ctLog("Recipe pages: " + count);
		}
		return found;
	}

	try {
		featuredImages();
		var pages = pageLinks();
		for (var n in pages) {
			if (Object.prototype.hasOwnProperty.call(pages, n)) {
				js.addNextPageURL(parseInt(n, 10), pages[n]);
			}
		}
	} catch (e) {
		ctLog("pagefinder: " + e);
	}
	js.finishedParsing("UNKNOWN");
})();
