// Runs the page scripts of src/main/res/raw against small pages in jsdom, with bridge objects
// that record the calls, the way the app injects them (common.js in front). Also checks that
// every script parses as ES5 and holds no per-cent sign (loadUrl URL-decodes "javascript:").
// Needs jsdom and acorn: see .ci/run. Prints "N passed, N failed"; exits 1 on a failure.
"use strict";
const fs = require("fs");
const path = require("path");
const assert = require("assert");
const acorn = require("acorn");
const { JSDOM, VirtualConsole } = require("jsdom");

const RAW = path.join(__dirname, "../../main/res/raw");
const src = (name) => fs.readFileSync(path.join(RAW, name + ".js"), "utf8");
const COMMON = src("common");
// ImportService's m_scripts, in its order
const CHAIN = ["pagefinder", "iframeripper", "microformat", "microdata", "wprm_ripper", "json_ld_ripper", "wp_tasty_ripper", "textripper"];

function page(html, url) {
	const dom = new JSDOM(html, { url: url || "https://cook.example/recipe/pancakes/", runScripts: "outside-only", virtualConsole: new VirtualConsole() });
	const w = dom.window;
	const realTimeout = w.setTimeout.bind(w);
	w.setTimeout = (fn) => realTimeout(typeof fn === "string" ? () => w.eval(fn) : fn, 0);
	w.scrollTo = () => {};
	return w;
}

// Records ChefTapJS calls; the recipe bookkeeping follows importer.ChefTapJS.
function chefTap(onFinished) {
	const b = { calls: [], recipes: [], cur: null };
	const log = (name) => (...args) => b.calls.push([name, ...args]);
	b.startRecipe = () => {
		if (b.cur && b.cur.items.length) b.recipes.push(b.cur);
		b.cur = { items: [], type: null };
	};
	b.addItem = (cls, tag, text) => {
		if (!b.cur) throw new Error("addItem before startRecipe");
		b.cur.items.push([cls, tag, String(text).replace(/\s+/g, " ").trim()]);
	};
	b.finishRecipe = (type) => { if (b.cur) b.cur.type = type; b.startRecipe(); };
	b.finishedParsing = (type) => { b.finishRecipe(type); const r = b.recipes; b.recipes = []; onFinished(r, type); };
	for (const m of ["logString", "setRippedText", "addIframe", "addNextPageURL", "addIngredientURL", "addPinterestURL", "addFeaturedImage"]) b[m] = log(m);
	return b;
}

// ImportService.escapeJavaScript: the script becomes the string of a setTimeout call.
function escapeJava(str) {
	const hex = (c) => c.charCodeAt(0).toString(16).toUpperCase();
	return str.replace(/[^\x20-\x7e]|["\\]/g, (c) => {
		const code = c.charCodeAt(0);
		if (code > 0x7f) return "\\u" + ("000" + hex(c)).slice(-4);
		const named = { "\b": "\\b", "\n": "\\n", "\t": "\\t", "\f": "\\f", "\r": "\\r", "\"": "\\\"", "\\": "\\\\" }[c];
		return named || "\\u" + ("000" + hex(c)).slice(-4);
	});
}

// Runs scripts the way ImportService does: the first one, then the next while none found.
function importPage(html, url, first, alt) {
	return new Promise((resolve, reject) => {
		const w = page(html, url);
		const scripts = CHAIN.slice();
		if (first) scripts[0] = first;
		let n = 0;
		const run = () => w.eval("window.setTimeout(\"  " + escapeJava(COMMON + " " + (alt ? src(alt) : "") + " " + src(scripts[n])) + "\", 1000);");
		const js = chefTap((recipes) => {
			if (recipes.length || n === scripts.length - 1) return resolve({ recipes, by: scripts[n], js });
			n++;
			setImmediate(() => { try { run(); } catch (e) { reject(e); } });
		});
		js.setRippedText = (text) => resolve({ recipes: [], by: scripts[n], text, js });
		w.ChefTapJS = js;
		setTimeout(() => reject(new Error("no finishedParsing from " + scripts[n])), 3000);
		run();
	});
}

// Runs a script inside "(function(){ common script })()" with one bridge object.
function inject(name, html, url, bridgeName, ends, setup) {
	return new Promise((resolve, reject) => {
		const w = page(html, url);
		const calls = [];
		const bridge = new Proxy({}, { get: (t, m) => (...args) => { calls.push([m, ...args]); if (ends.indexOf(m) >= 0) resolve(calls); } });
		w[bridgeName] = bridge;
		if (setup) w.eval(setup);
		setTimeout(() => reject(new Error(name + " did not finish: " + JSON.stringify(calls))), 3000);
		w.eval("(function(){ " + COMMON + " " + src(name) + " })()");
	});
}

const items = (r, cls) => r.items.filter((i) => i[0] === cls).map((i) => i[2]);
const calls = (list, name) => list.filter((c) => c[0] === name).map((c) => c.slice(1));

const tests = {
	"every script parses as ES5, alone and as injected, with no per-cent sign": async () => {
		for (const f of fs.readdirSync(RAW).filter((f) => f.endsWith(".js"))) {
			const s = src(f.slice(0, -3));
			assert(!/[%]|[^\x00-\x7f]/.test(s), f + " holds a per-cent sign or non-ASCII text");
			acorn.parse(COMMON + " " + src("itv") + " " + s, { ecmaVersion: 5 });
			acorn.parse("(function(){ " + COMMON + " " + s + " })()", { ecmaVersion: 5 });
		}
	},

	"json_ld: read after the earlier scripts find none; featured image and frames reported": async () => {
		const ld = { "@context": "https://schema.org", "@graph": [{ "@type": "WebPage", name: "x" }, {
			"@type": ["Recipe"], name: "Fluffy Pancakes", image: { "@type": "ImageObject", url: "/img/p.jpg" },
			recipeYield: ["4", "4 servings"], prepTime: "PT10M", cookTime: "PT1H5M", author: { "@type": "Person", name: "Ann Cook" },
			recipeIngredient: ["1 cup flour", "2 eggs &amp; milk"], keywords: "breakfast, easy",
			recipeInstructions: [{ "@type": "HowToSection", name: "Batter", itemListElement: [{ "@type": "HowToStep", text: "Mix." }, { "@type": "HowToStep", text: "<p>Rest.</p>" }] }, "Fry."] }] };
		const res = await importPage("<head><meta property='og:image' content='/og.jpg'></head><body><iframe src='https://video.example/e/1'></iframe><h1>Pancakes</h1>" +
			"<script type='application/ld+json'>" + JSON.stringify(ld) + "</script></body>");
		assert.strictEqual(res.by, "json_ld_ripper");
		assert.deepStrictEqual(calls(res.js.calls, "addFeaturedImage"), [["https://cook.example/og.jpg"]]);
		assert.deepStrictEqual(calls(res.js.calls, "addIframe"), [["https://video.example/e/1"]]);
		const r = res.recipes[0];
		assert.strictEqual(r.type, "JSON_LD");
		assert.deepStrictEqual(r.items, [["TITLES", "", "Fluffy Pancakes"], ["UNKNOWN", "photo", "https://cook.example/img/p.jpg"],
			["PREPTIME_YIELD", "Makes", "4 servings"], ["PREPTIME_YIELD", "Prep", "10 mins"], ["PREPTIME_YIELD", "Cook", "1 hr 5 mins"],
			["INGREDIENTS", "", "1 cup flour"], ["INGREDIENTS", "", "2 eggs & milk"], ["STEP_HEADER", "", "Batter"], ["STEPS", "", "Mix."],
			["STEPS", "", "Rest."], ["STEPS", "", "Fry."], ["UNKNOWN", "source", "Ann Cook"], ["UNKNOWN", "tag", "breakfast"], ["UNKNOWN", "tag", "easy"]]);
	},

	"microdata: own itemprops only, groups, HowToStep items and ingredient links": async () => {
		const res = await importPage("<div itemscope itemtype='http://schema.org/Recipe'><h1 itemprop='name'>Soup</h1>" +
			"<div itemprop='author' itemscope itemtype='http://schema.org/Person'><span itemprop='name'>Bo</span></div>" +
			"<meta itemprop='totalTime' content='PT30M'><span itemprop='recipeYield'>6</span><h3>Ingredients</h3><ul>" +
			"<li itemprop='recipeIngredient'>1 onion</li></ul><h4>For the stock</h4><ul><li itemprop='recipeIngredient'>1 l <a href='/stock'>stock</a></li></ul>" +
			"<ol itemprop='recipeInstructions' itemscope itemtype='http://schema.org/HowToSection'><li itemprop='itemListElement' itemscope itemtype='http://schema.org/HowToStep'>" +
			"<span itemprop='text'>Chop.</span></li><li itemprop='itemListElement' itemscope itemtype='http://schema.org/HowToStep'><span itemprop='text'>Boil.</span></li></ol>" +
			"<div itemprop='review' itemscope itemtype='http://schema.org/Review'><span itemprop='name'>Great</span></div></div>");
		assert.strictEqual(res.by, "microdata");
		const r = res.recipes[0];
		assert.strictEqual(r.type, "MICRODATA");
		assert.deepStrictEqual(items(r, "TITLES"), ["Soup"]);
		assert.deepStrictEqual(items(r, "PREPTIME_YIELD"), ["6", "30 mins"]);
		assert.deepStrictEqual(r.items.filter((i) => /ING/.test(i[0])), [["INGREDIENTS", "", "1 onion"], ["ING_HEADER", "", "For the stock"], ["INGREDIENTS", "", "1 l stock"]]);
		assert.deepStrictEqual(items(r, "STEPS"), ["Chop.", "Boil."]);
		assert.deepStrictEqual(r.items.filter((i) => i[1] === "source"), [["UNKNOWN", "source", "Bo"]]);
		assert.deepStrictEqual(calls(res.js.calls, "addIngredientURL"), [["https://cook.example/stock"]]);
	},

	"microformat: hRecipe with an author card and instruction paragraphs": async () => {
		const res = await importPage("<div class='hrecipe'><h2 class='fn'>Bread</h2><span class='author vcard'><span class='fn'>Cy</span></span>" +
			"<span class='yield'>Makes 1 loaf</span><span class='preptime'><span class='value-title' title='PT2H'></span>2 hours</span>" +
			"<ul><li class='ingredient'>500 g flour</li><li class='ingredient'>water</li></ul><div class='instructions'><p>Knead.</p><p>Bake.</p></div></div>");
		assert.strictEqual(res.by, "microformat");
		const r = res.recipes[0];
		assert.deepStrictEqual(r.items, [["TITLES", "", "Bread"], ["PREPTIME_YIELD", "Makes", "1 loaf"], ["PREPTIME_YIELD", "Prep", "2 hrs"],
			["INGREDIENTS", "", "500 g flour"], ["INGREDIENTS", "", "water"], ["STEPS", "", "Knead."], ["STEPS", "", "Bake."], ["UNKNOWN", "source", "Cy"]]);
		assert.strictEqual(r.type, "MICROFORMAT");
	},

	"wprm: groups, times without screen-reader copies, one card once": async () => {
		const card = "<div class='wprm-recipe-container' data-recipe-id='7'><div class='wprm-recipe'><h2 class='wprm-recipe-name'>Tacos</h2>" +
			"<div class='wprm-recipe-prep-time-container'><span class='wprm-recipe-time'>15<span class='sr-only'> minutes</span> <span>mins</span></span></div>" +
			"<span class='wprm-recipe-servings'>4</span><span class='wprm-recipe-servings-unit'>tacos</span><div class='wprm-recipe-ingredients-container'>" +
			"<h3 class='wprm-recipe-header'>Ingredients</h3><div class='wprm-recipe-ingredient-group'><h4 class='wprm-recipe-group-name'>Filling</h4><ul>" +
			"<li class='wprm-recipe-ingredient'><span class='wprm-checkbox-container'>box</span><span>1</span> <span>lb</span> <span>beef</span></li></ul></div></div>" +
			"<ul><li class='wprm-recipe-instruction'><div class='wprm-recipe-instruction-text'>Brown the beef.</div></li></ul><span class='wprm-recipe-course'>Main, Dinner</span></div></div>";
		const res = await importPage(card + card.replace("wprm-recipe-container'", "wprm-recipe-container' id='jump'"));
		assert.strictEqual(res.by, "wprm_ripper");
		assert.strictEqual(res.recipes.length, 1);
		assert.deepStrictEqual(res.recipes[0].items, [["TITLES", "", "Tacos"], ["PREPTIME_YIELD", "Makes", "4 tacos"], ["PREPTIME_YIELD", "Prep", "15 mins"],
			["ING_HEADER", "", "Filling"], ["INGREDIENTS", "", "1 lb beef"], ["STEPS", "", "Brown the beef."], ["UNKNOWN", "tag", "Main"], ["UNKNOWN", "tag", "Dinner"]]);
		assert.strictEqual(res.recipes[0].type, "WPRM");
	},

	"wp_tasty: labels left out, headings between ingredients": async () => {
		const res = await importPage("<div class='tasty-recipes'><h2 class='tasty-recipes-title'>Pie</h2><ul><li><span class='tasty-recipes-label'>Cook Time:</span>" +
			" <span class='tasty-recipes-cook-time'>45 minutes</span></li></ul><div class='tasty-recipes-ingredients-body'><p>Crust</p><ul><li>flour</li></ul>" +
			"<h4>Filling</h4><ul><li>apples</li></ul></div><div class='tasty-recipes-instructions-body'><ol><li>Roll.</li><li>Bake.</li></ol></div>" +
			"<span class='tasty-recipes-author-name'>Di</span></div>");
		assert.strictEqual(res.by, "wp_tasty_ripper");
		assert.deepStrictEqual(res.recipes[0].items, [["TITLES", "", "Pie"], ["PREPTIME_YIELD", "Cook", "45 minutes"], ["INGREDIENTS", "", "flour"],
			["ING_HEADER", "", "Filling"], ["INGREDIENTS", "", "apples"], ["STEPS", "", "Roll."], ["STEPS", "", "Bake."], ["UNKNOWN", "source", "Di"]]);
	},

	"textripper: a plain page's text, one block a line, without menus or comments": async () => {
		const res = await importPage("<nav><a href='/'>Home</a></nav><article><h1>Stew</h1><p>Serves 2</p><ul><li>1 carrot</li><li>2 <b>potatoes</b></li></ul>" +
			"<p>Cook it all.<br>Eat.</p><div class='share-buttons'>Share</div><script>var x = 1;</script></article><div id='comments'>Nice!</div>");
		assert.strictEqual(res.by, "textripper");
		assert.strictEqual(res.text, "Stew\nServes 2\n1 carrot\n2 potatoes\nCook it all.\nEat.");
	},

	"pagefinder: the pages of a split recipe, not the comment pages": async () => {
		const res = await importPage("<h1>Cake</h1><p>Page 1 of 3</p><div class='page-links'><span>1</span><a href='/recipe/cake/2/'>2</a> <a href='/recipe/cake/3/'>3</a></div>" +
			"<div class='comment-pagination'><a href='/recipe/cake/comment-page-2/'>2</a></div><p class='pagination'><a href='/recipe/cake/#top'>4</a></p>",
			"https://cook.example/recipe/cake/");
		assert.deepStrictEqual(calls(res.js.calls, "addNextPageURL"), [[2, "/recipe/cake/2/"], [3, "/recipe/cake/3/"]]);
	},

	"itv: the site helper's heading reader comes before the rippers": async () => {
		const res = await importPage("<article><h1>Fish pie</h1><h2>Ingredients</h2><ul><li>1 kg fish</li></ul><p><strong>For the mash:</strong></p><ul><li>potatoes</li></ul>" +
			"<h2>Method</h2><ol><li>Poach.</li><li>Bake.</li></ol><h2>More recipes</h2><p>Other</p></article>", "https://www.itv.com/thismorning/articles/fish-pie", null, "itv");
		assert.strictEqual(res.by, "microformat");
		assert.strictEqual(res.recipes[0].type, "ITV");
		assert.deepStrictEqual(res.recipes[0].items, [["TITLES", "", "Fish pie"], ["INGREDIENTS", "", "1 kg fish"], ["ING_HEADER", "", "For the mash:"],
			["INGREDIENTS", "", "potatoes"], ["STEPS", "", "Poach."], ["STEPS", "", "Bake."]]);
	},

	"atk: class-named parts when the page has no ld+json": async () => {
		const res = await importPage("<head><meta property='og:site_name' content='Test Kitchen'></head><h1>Chili</h1><div class='recipe-ingredients'><ul><li>beans</li></ul></div>" +
			"<div class='recipe-instructions'><ol><li>Simmer.</li></ol></div>", "https://www.americastestkitchen.com/recipes/1-chili", "atk_ripper");
		assert.strictEqual(res.by, "atk_ripper");
		assert.deepStrictEqual(res.recipes[0].items, [["TITLES", "", "Chili"], ["INGREDIENTS", "", "beans"], ["STEPS", "", "Simmer."], ["UNKNOWN", "source", "Test Kitchen"]]);
		assert.strictEqual(res.recipes[0].type, "ATK");
	},

	"pinterest: a pin's source link, a board's pins": async () => {
		let res = await importPage("<head><meta property='og:see_also' content='https://blog.example/soup/'></head><img src='https://i.pinimg.com/736x/a.jpg'>",
			"https://www.pinterest.com/pin/123/", "pinterestripper");
		assert.deepStrictEqual(calls(res.js.calls, "addPinterestURL"), [["https://blog.example/soup/", "https://i.pinimg.com/736x/a.jpg", true]]);
		res = await importPage("<a href='/pin/1/'><img src='https://i.pinimg.com/236x/1.jpg'></a><a href='/pin/2/'>x</a><a href='/pin/1/'>again</a>",
			"https://www.pinterest.com/ann/soups/", "pinterestripper");
		assert.deepStrictEqual(calls(res.js.calls, "addPinterestURL").map((c) => c[0]), ["https://www.pinterest.com/pin/1/", "https://www.pinterest.com/pin/2/"]);
	},

	"foodgawker: the post's source link": async () => {
		const res = await importPage("<header><a href='https://twitter.com/fg'>t</a></header><div class='post'><a href='https://blog.example/tart/'><img src='https://img.example/t.jpg'></a>" +
			"<a href='https://other.example/'>other</a></div>", "https://foodgawker.com/post/2020/01/01/123/", "foodgawkerripper");
		assert.deepStrictEqual(calls(res.js.calls, "addPinterestURL"), [["https://blog.example/tart/", "https://img.example/t.jpg", true]]);
		assert.strictEqual(res.recipes.length, 0);
	},

	"allrecipes: sign-in fields, login state, favorites with load more": async () => {
		let c = await inject("allrecipes_login", "<form action='/account/signin'><input type='hidden' name='token' value='t1'><input type='password' name='p'></form>" +
			"<input type='hidden' name='other' value='x'>", "https://www.allrecipes.com/", "RecipeBoxJS", ["finishedParsing"]);
		assert.deepStrictEqual(c, [["addInput", "token", "t1"], ["finishedParsing"]]);
		c = await inject("allrecipes_login_check", "<a href='/account/signout'>Sign Out</a>", "https://www.allrecipes.com/", "RecipeBoxJS", ["loginSucceeded", "loginFailed"]);
		assert.strictEqual(c[c.length - 1][0], "loginSucceeded");
		c = await inject("allrecipes_login_check", "<a href='/account/signin'>Sign In</a>", "https://www.allrecipes.com/", "RecipeBoxJS", ["loginSucceeded", "loginFailed"]);
		assert.deepStrictEqual(c[c.length - 1], ["loginFailed"]);
		const html = "<main><a href='/recipe/1/a/'>A</a><a href='/recipe/1/a/#reviews'>A</a><button>Load More</button></main><aside><a href='/recipe/9/p/'>Popular</a></aside>";
		const more = "document.querySelector('button').addEventListener('click', function () { var a = document.createElement('a'); a.href = '/recipe/2/b/'; " +
			"document.querySelector('main').appendChild(a); this.parentNode.removeChild(this); });";
		c = await inject("allrecipes_recipe_box", html, "https://www.allrecipes.com/cook/my/favorites/", "RecipeBoxJS", ["finishedParsing"], more);
		assert.deepStrictEqual(c.filter((x) => x[0] !== "logString"), [["addRecipeURL", "https://www.allrecipes.com/recipe/1/a/"], ["setPage", 2],
			["addRecipeURL", "https://www.allrecipes.com/recipe/2/b/"], ["finishedParsing"]]);
	},

	"allrecipes uk and epicurious: saved recipes and the sign-in reply": async () => {
		let c = await inject("allrecipes_uk_recipe_box", "<div id='saved'><a href='/recipe/5/x.aspx'>X</a></div><div class='sidebar'><a href='/recipe/6/y.aspx'>Y</a></div>",
			"https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx?Page=1", "RecipeBoxJS", ["finishedParsing"]);
		assert.deepStrictEqual(c, [["addRecipeURL", "https://allrecipes.co.uk/recipe/5/x.aspx"], ["finishedParsing"]]);
		c = await inject("epicurious_login_check", "<pre>{\"error\":\"bad password\"}</pre>", "https://services.epicurious.com/api/x", "RecipeBoxJS", ["loginSucceeded", "loginFailed"]);
		assert.deepStrictEqual(c, [["loginFailed"]]);
		c = await inject("epicurious_login_check", "{\"user\":{\"id\":1}}", "https://services.epicurious.com/api/x", "RecipeBoxJS", ["loginSucceeded", "loginFailed"]);
		assert.strictEqual(c[0][0], "loginSucceeded");
		c = await inject("epicurious_recipe_box", "<a href='/recipes/food/views/soup-123'>Soup</a>", "https://www.epicurious.com/user/recipe-box/all-recipes",
			"RecipeBoxJS", ["finishedParsing"]);
		assert.deepStrictEqual(c.filter((x) => x[0] !== "logString"), [["addRecipeURL", "https://www.epicurious.com/recipes/food/views/soup-123"], ["finishedParsing"]]);
	},

	"photo_parser: share image and large pictures, not logos or small ones": async () => {
		const c = await inject("photo_parser", "<head><meta property='og:image' content='https://cdn.example/hero.jpg'></head><header><img src='/brand.png'></header>" +
			"<img src='/site-logo.png'><img src='/tiny.jpg' width='40'><img src='data:image/gif;base64,R0' data-src='/lazy.jpg'>" +
			"<img srcset='/s.jpg 300w, /l.jpg 1200w' src='/s.jpg'><img src='/mustard.jpg'>", "https://cook.example/r/1", "PhotoParseJS", ["finishedParsing"]);
		assert.deepStrictEqual(c, [["addPhotoURL", "https://cdn.example/hero.jpg"], ["addPhotoURL", "https://cook.example/lazy.jpg"],
			["addPhotoURL", "https://cook.example/l.jpg"], ["addPhotoURL", "https://cook.example/mustard.jpg"], ["finishedParsing"]]);
	},
};

(async () => {
	let passed = 0, failed = 0;
	for (const name of Object.keys(tests)) {
		try {
			await tests[name]();
			passed++;
			console.log("ok - " + name);
		} catch (e) {
			failed++;
			console.log("FAIL - " + name + "\n" + (e && e.stack || e));
		}
	}
	console.log("scripts: " + passed + " passed, " + failed + " failed");
	process.exit(failed ? 1 : 0);
})();
