/*
 * allrecipes_recipe_box.js: run on the member's Allrecipes favorites page. Reports the link
 * of every saved recipe with RecipeBoxJS.addRecipeURL(url), pressing "Load more" while more
 * come, then calls RecipeBoxJS.finishedParsing.
 */
(function () {
	ctGatherRecipeBox(/^https?:\/\/([a-z]+\.)?allrecipes\.com\/recipe\/\d+/i, 2000);
})();
