/*
 * photo_parser.js: finds the photos of a recipe page worth keeping: the page's share image
 * (og:image, twitter:image), then the pictures in the page, largest source first, leaving
 * out icons, logos, avatars, ads, tracking pixels and small images. Reports each with
 * PhotoParseJS.addPhotoURL(url), then calls PhotoParseJS.finishedParsing. The app drops
 * repeats and makes relative addresses whole.
 */
(function () {
	var photo = window.PhotoParseJS;
	var seen = [];
	var SKIP = /(^|[\W_])(logos?|icons?|avatars?|gravatar|sprites?|spinner|loading|loader|placeholder|blank|pixel|emoji|badges?|buttons?|banners?|adverts?|ads|doubleclick|2mdn|facebook|twitter|pinterest|share|rating|stars?)([\W_\d]|$)/i;

	function add(url) {
		url = ctAbsUrl(url);
		if (!/^https?:/i.test(url) || /\.svg(\?|$)/i.test(url) || seen.indexOf(url) >= 0) {
			return;
		}
		seen.push(url);
		photo.addPhotoURL(url);
	}

	// The widest candidate of a srcset ("a.jpg 300w, b.jpg 1024w").
	function fromSrcset(srcset) {
		var best = "";
		var bestW = -1;
		var parts = (srcset || "").split(/,\s+/);
		for (var i = 0; i < parts.length; i++) {
			var bits = ctClean(parts[i]).split(" ");
			var w = parseFloat(bits[1] || "1") || 1;
			if (bits[0] && w > bestW) {
				best = bits[0];
				bestW = w;
			}
		}
		return best;
	}

	function tooSmall(img) {
		var w = parseInt(img.getAttribute("width") || "0", 10) || img.naturalWidth || 0;
		var h = parseInt(img.getAttribute("height") || "0", 10) || img.naturalHeight || 0;
		return (w > 0 && w < 150) || (h > 0 && h < 150);
	}

	try {
		var metas = ctAll(document, "meta[property='og:image'], meta[name='og:image'], meta[name='twitter:image'], meta[property='twitter:image'], link[rel='image_src']");
		for (var m = 0; m < metas.length; m++) {
			add(metas[m].getAttribute("content") || metas[m].getAttribute("href"));
		}
		var imgs = ctAll(document, "img");
		for (var i = 0; i < imgs.length; i++) {
			var img = imgs[i];
			var src = fromSrcset(img.getAttribute("data-lazy-srcset") || img.getAttribute("data-srcset") || img.getAttribute("srcset")) ||
				img.getAttribute("data-lazy-src") || img.getAttribute("data-src") || img.getAttribute("data-original") || img.getAttribute("src");
			var about = (src || "") + " " + (img.getAttribute("alt") || "") + " " + (typeof img.className === "string" ? img.className : "") + " " + (img.id || "");
			if (!src || tooSmall(img) || SKIP.test(about) || ctClosest(img, "header, footer, nav, aside, [class*='comment'], [class*='sidebar'], [class*='widget']")) {
				continue;
			}
			add(src);
		}
	} catch (e) {
		ctLog("photo_parser: " + e);
	}
	photo.finishedParsing();
})();
