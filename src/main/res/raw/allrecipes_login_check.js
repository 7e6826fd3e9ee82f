/*
 * allrecipes_login_check.js: run on the Allrecipes home page after the app has signed in.
 * Calls RecipeBoxJS.loginSucceeded(page body) when the page shows a signed-in member,
 * else RecipeBoxJS.loginFailed().
 */
(function () {
	var box = window.RecipeBoxJS;
	var ok = false;
	try {
		ok = ctSignedIn();
	} catch (e) {
		ctLog("allrecipes_login_check: " + e);
	}
	if (ok) {
		box.loginSucceeded(document.body ? document.body.innerHTML : "");
	} else {
		box.loginFailed();
	}
})();
