/*
 * allrecipes_uk_login_check.js: run on the page that Allrecipes UK shows after the app has
 * posted its sign-in form.
 * Calls RecipeBoxJS.loginSucceeded(page body) when the page shows a signed-in member,
 * else RecipeBoxJS.loginFailed().
 */
(function () {
	var box = window.RecipeBoxJS;
	var ok = false;
	try {
		ok = ctSignedIn();
	} catch (e) {
		ctLog("allrecipes_uk_login_check: " + e);
	}
	if (ok) {
		box.loginSucceeded(document.body ? document.body.innerHTML : "");
	} else {
		box.loginFailed();
	}
})();
