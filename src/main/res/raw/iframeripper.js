/*
 * iframeripper.js: reports the page's frames with ChefTapJS.addIframe(url), so that the
 * importer can queue them when the page itself holds no recipe (a recipe card embedded from
 * another site). The importer leaves out the frames of ad, social and sign-in services.
 * Ends with ChefTapJS.finishedParsing and no recipe, so the importer goes on with its next
 * script.
 */
(function () {
	var js = window.ChefTapJS;
	try {
		var seen = [];
		var frames = ctAll(document, "iframe, frame");
		for (var i = 0; i < frames.length; i++) {
			var f = frames[i];
			var url = ctAbsUrl(f.getAttribute("src") || f.getAttribute("data-src") || f.getAttribute("data-lazy-src"));
			if (/^https?:/i.test(url) && seen.indexOf(url) < 0) {
				seen.push(url);
				js.addIframe(url);
			}
		}
	} catch (e) {
		ctLog("iframeripper: " + e);
	}
	js.finishedParsing("UNKNOWN");
})();
