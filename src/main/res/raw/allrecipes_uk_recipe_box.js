/*
 * allrecipes_uk_recipe_box.js: run on one page of the member's saved recipes on Allrecipes
 * UK. Reports the link of every saved recipe on it with RecipeBoxJS.addRecipeURL(url), then
 * calls RecipeBoxJS.finishedParsing. The app loads the next page itself while a page comes
 * back full.
 */
(function () {
	var box = window.RecipeBoxJS;
	try {
		ctRecipeLinks(/^https?:\/\/([a-z]+\.)?allrecipes\.co\.uk\/recipe\/\d+/i, function (url) {
			box.addRecipeURL(url);
		}, []);
	} catch (e) {
		ctLog("allrecipes_uk_recipe_box: " + e);
	}
	box.finishedParsing();
})();
