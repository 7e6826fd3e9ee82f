/*
 * foodgawkerripper.js: run by the importer on foodgawker.com post ("/post/") and favorites
 * ("/favorites/") pages, which show photos that link to recipes on other sites.
 *
 * - On a post it queues the post's source link, the recipe page it was submitted from.
 * - On a favorites page it queues the source link (or the post) of every entry.
 * Links are queued with ChefTapJS.addPinterestURL(url, image, true), which takes (url to
 * queue, image of the queued item, whether it is a recipe) and lets the importer move on to
 * the next item once this page is done. Ends with ChefTapJS.finishedParsing.
 */
(function () {
	var js = window.ChefTapJS;
	var queued = [];

	function external(url) {
		var host = ctHost(url);
		return /^https?:/i.test(url) && host && !/(^|\.)foodgawker\.com$/.test(host) &&
			!/(^|\.)(facebook|twitter|x|pinterest|instagram|google|youtube|stumbleupon|tumblr|reddit|yummly)\.com$/.test(host) &&
			!/(doubleclick|googlesyndication|adsystem|amazon-adsystem)/.test(host);
	}

	function imageIn(el) {
		var img = el ? (ctMatches(el, "img") ? el : ctFirst(el, "img")) : null;
		var src = img ? ctAbsUrl(img.getAttribute("data-src") || img.getAttribute("src")) : "";
		return /^https?:/i.test(src) ? src : "";
	}

	function queue(url, image) {
		if (url && queued.indexOf(url) < 0) {
			queued.push(url);
			js.addPinterestURL(url, image || "", true);
		}
	}

	// The link that leads off foodgawker from a post: the one around its photo, else one
	// that says where it goes ("visit", "view recipe", "read more"), else the first.
	function postSource() {
		var links = ctAll(document, "a[href]");
		var first = null;
		for (var i = 0; i < links.length; i++) {
			var a = links[i];
			var url = ctAbsUrl(a.getAttribute("href"));
			if (!external(url) || ctClosest(a, "header, footer, nav, aside, [class*='comment'], [class*='share']")) {
				continue;
			}
			if (ctFirst(a, "img") || /visit|view|recipe|read|full|go to|source/i.test(ctText(a))) {
				return a;
			}
			first = first || a;
		}
		return first;
	}

	try {
		if (/\/post\//.test(location.pathname)) {
			var link = postSource();
			if (link) {
				var og = ctFirst(document, "meta[property='og:image']");
				queue(ctAbsUrl(link.getAttribute("href")), imageIn(link) || (og ? ctAbsUrl(og.getAttribute("content")) : ""));
			}
		} else {
			var links = ctAll(document, "a[href]");
			for (var i = 0; i < links.length; i++) {
				var url = ctAbsUrl(links[i].getAttribute("href"));
				var isPost = /(^|\.)foodgawker\.com$/.test(ctHost(url)) && /\/post\/\d/.test(url);
				if ((isPost || external(url)) && ctFirst(links[i], "img") && !ctClosest(links[i], "header, footer, nav, aside")) {
					queue(url, imageIn(links[i]));
				}
			}
		}
		ctLog("foodgawker links queued: " + queued.length);
	} catch (e) {
		ctLog("foodgawkerripper: " + e);
	}
	js.finishedParsing("UNKNOWN");
})();
