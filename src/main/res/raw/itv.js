/*
 * itv.js: site helper for itv.com. The importer puts it between common.js and the script it
 * runs on that site. ITV recipe articles set out the recipe as plain text under
 * "Ingredients" and "Method" headings, so this helper gives the rippers a site reader
 * (ctSiteRipper, see ctRunRipper in common.js): its recipe is reported as ITV before any
 * markup on the page is read. It makes no bridge call of its own.
 */
var ctSiteType = "ITV";

function ctSiteRipper() {
	var root = ctFirst(document, "article") || ctFirst(document, "main") || document.body;
	var recipe = ctHeadingRecipe(root);
	if (!recipe.ingredients.length || !recipe.steps.length) {
		return [];
	}
	var og = ctFirst(document, "meta[property='og:image']");
	if (og) {
		ctAddUnique(recipe.photos, ctAbsUrl(og.getAttribute("content")));
	}
	return [recipe];
}
