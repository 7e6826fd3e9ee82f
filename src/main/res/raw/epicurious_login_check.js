/*
 * epicurious_login_check.js: run on the answer to the app's sign-in request to Epicurious,
 * which is either a JSON reply or a page. Calls RecipeBoxJS.loginSucceeded(page body) when
 * the reply carries no error or the page shows a signed-in member, else
 * RecipeBoxJS.loginFailed().
 */
(function () {
	var box = window.RecipeBoxJS;
	var ok = false;
	try {
		var body = document.body ? ctText(document.body) : "";
		var reply = null;
		if (/^[\[{]/.test(body)) {
			try {
				reply = JSON.parse(document.body.textContent);
			} catch (e) {
				reply = null;
			}
		}
		if (reply && typeof reply === "object") {
			ok = !(reply.error || reply.errors || reply.errorCode || reply.success === false ||
				(reply.status && /fail|error|invalid|denied/i.test(String(reply.status))));
		} else {
			ok = ctSignedIn();
		}
	} catch (e2) {
		ctLog("epicurious_login_check: " + e2);
	}
	if (ok) {
		box.loginSucceeded(document.body ? document.body.innerHTML : "");
	} else {
		box.loginFailed();
	}
})();
