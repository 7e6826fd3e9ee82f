/*
 * allrecipes_login.js: run on the Allrecipes page before the app posts its sign-in form.
 * Reports the hidden fields of the page's sign-in form (tokens and the like) with
 * RecipeBoxJS.addInput(name, value), then calls RecipeBoxJS.finishedParsing, on which the
 * app sends the form.
 */
(function () {
	var box = window.RecipeBoxJS;
	try {
		var forms = ctAll(document, "form");
		var form = null;
		for (var i = 0; i < forms.length; i++) {
			if (ctFirst(forms[i], "input[type='password']") || /sign-?in|log-?in/i.test(forms[i].getAttribute("action") || "")) {
				form = forms[i];
				break;
			}
		}
		var inputs = ctAll(form || document, "input[type='hidden']");
		for (var j = 0; j < inputs.length; j++) {
			var name = inputs[j].getAttribute("name") || inputs[j].getAttribute("id") || "";
			if (name) {
				box.addInput(name, inputs[j].value || inputs[j].getAttribute("value") || "");
			}
		}
	} catch (e) {
		ctLog("allrecipes_login: " + e);
	}
	box.finishedParsing();
})();
