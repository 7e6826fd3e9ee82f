/*
 * epicurious_recipe_box.js: run on the member's Epicurious recipe box. Reports the link of
 * every saved recipe with RecipeBoxJS.addRecipeURL(url), pressing "Load more" while more
 * come, then calls RecipeBoxJS.finishedParsing.
 */
(function () {
	ctGatherRecipeBox(/^https?:\/\/([a-z]+\.)?epicurious\.com\/recipes\/(food\/views|member\/views)\/[^\/?]+/i, 2000);
})();
