/*
 * pinterestripper.js: run by the importer on pinterest.com pages instead of the recipe
 * rippers.
 *
 * - On a pin ("/pin/<id>/") it finds the pin's source link, the page that the pin was saved
 *   from, and queues it with ChefTapJS.addPinterestURL(url, image, true).
 * - On a board or any other page it queues every pin shown, scrolling down to load more
 *   (the importer also flings the view), until no new pins come.
 * The importer's addPinterestURL takes (url to queue, image of the queued item, whether it is
 * a recipe). Ends with ChefTapJS.finishedParsing; once a URL was queued the importer moves on
 * to the next item, else it tries its recipe rippers on the pin itself.
 */
(function () {
	var js = window.ChefTapJS;
	var queued = [];

	function queue(url, image) {
		url = ctAbsUrl(url);
		if (/^https?:/i.test(url) && queued.indexOf(url) < 0) {
			queued.push(url);
			js.addPinterestURL(url, image || "", true);
		}
	}

	function isPinterest(url) {
		return /(^|\.)pinterest\.[a-z.]+$|(^|\.)pinimg\.com$|^pin\.it$/.test(ctHost(url));
	}

	function pinImage(root) {
		var imgs = ctAll(root || document, "img[src]");
		for (var i = 0; i < imgs.length; i++) {
			var src = ctAbsUrl(imgs[i].getAttribute("src"));
			if (/pinimg\.com/.test(src) && !/\/(30|60|75)x/.test(src)) {
				return src;
			}
		}
		var og = ctFirst(document, "meta[property='og:image'], meta[name='og:image']");
		return og ? ctAbsUrl(og.getAttribute("content")) : "";
	}

	// The outside page a pin links to: its source meta tag, else its first link off Pinterest.
	function sourceLink() {
		var meta = ctFirst(document, "meta[property='og:see_also'], meta[name='og:see_also'], meta[property='pinterestapp:source'], meta[name='pinterestapp:source']");
		var url = meta ? ctAbsUrl(meta.getAttribute("content")) : "";
		if (/^https?:/i.test(url) && !isPinterest(url)) {
			return url;
		}
		var scope = ctFirst(document, "[data-test-id*='closeup'], [data-test-id*='pin-'], main") || document;
		var links = ctAll(scope, "a[href]");
		if (scope !== document) {
			links = links.concat(ctAll(document, "a[href]"));
		}
		for (var i = 0; i < links.length; i++) {
			url = ctAbsUrl(links[i].getAttribute("href"));
			if (/^https?:/i.test(url) && !isPinterest(url) && !/(^|\.)(facebook|twitter|x|instagram|google|apple|youtube|tiktok)\.com$/.test(ctHost(url)) && ctText(links[i]) !== "") {
				return url;
			}
		}
		return "";
	}

	function pinsShown() {
		var found = 0;
		var links = ctAll(document, "a[href*='/pin/']");
		for (var i = 0; i < links.length; i++) {
			var m = /^(https?:\/\/[^\/]+\/pin\/[\w-]+\/?)/i.exec(ctAbsUrl(links[i].getAttribute("href")));
			if (m && queued.indexOf(m[1]) < 0) {
				queue(m[1], pinImage(links[i]));
				found++;
			}
		}
		return found;
	}

	try {
		if (/\/pin\/[\w-]+/.test(location.pathname)) {
			var src = sourceLink();
			if (src) {
				queue(src, pinImage(null));
			}
			js.finishedParsing("UNKNOWN");
			return;
		}
	} catch (e) {
		ctLog("pinterestripper: " + e);
		js.finishedParsing("UNKNOWN");
		return;
	}

	// A board: gather the pins while the page loads more of them.
	var quiet = 0;
	var rounds = 0;
	(function step() {
		var found = 0;
		try {
			found = pinsShown();
			window.scrollTo(0, document.body ? document.body.scrollHeight : 0);
		} catch (e) {
			ctLog("pinterestripper: " + e);
		}
		quiet = found ? 0 : quiet + 1;
		rounds++;
		if (quiet >= 4 || rounds >= 100) {
			ctLog("Pins queued: " + queued.length);
			js.finishedParsing("UNKNOWN");
		} else {
			window.setTimeout(step, 3000);
		}
	})();
})();
