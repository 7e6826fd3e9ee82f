package com.tormedor.cheftap.importer.services;
import android.app.Service;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.HtmlParserClient;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.importer.async.AsyncTextImporter;
import com.tormedor.cheftap.importer.async.ImportCallbackWrapper;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.utils.PhotoImporter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Imports recipes from queued bookmark URLs. It runs a series of page scripts in a WebView and
 * falls back to a server HTML parse or to saving the raw classified text. Each finished item moves
 * on with loadNextBookmark.
 */
public class ImportService extends Service
    implements ResponseListener, ImportResponseListener, WebParseListener
{
    private boolean m_bMultiPage = false;
    /**
     * Page text keyed by page number, read back in order 1 through size(), so keys must run from 1
     * with no gaps.
     */
    private final HashMap<Integer,String>   m_pageText = new HashMap<>();

    private URLQueueItem        m_curItem = null;
    private ArrayList<String>   m_recipeIds = new ArrayList<>();
    private WebView             m_webview;
    ChefTapDataAccess           m_dataAccess;
    private final ArrayList<String> m_scripts = new ArrayList<>();
    private String              m_commonJS = null;
    private Handler             m_UIThreadHandler = null;
    private Classifier          m_classy = null;
    private boolean             m_bRetriedHTML = false;
    /**
     * Counts semantic-parse callbacks; it also picks which entry of m_scripts runs next.
     */
    private int                 m_nSemanticResponses = 0;
    /**
     * These start true and are only cleared, by fixSemanticWebParse, once a parsed recipe lacks a
     * title, ingredients or steps.
     */
    boolean                     m_bTitle = true,
                                m_bIngredients = true,
                                m_bDirections = true;
    /**
     * When not null, reconcileBadSemanticParse uses these recipes as a template for later results.
     */
    ArrayList<Recipe>           m_SemanticRecipes = null;
    private final ArrayList<String> m_featuredImages = new ArrayList<>();
    private final ArrayList<URLQueueItem> m_iFrames = new ArrayList<>();
    private boolean m_pinterest = false;

    private class PhotoDownloader extends AsyncTask<String, Void, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            String recipeid = params[0];
            String image_url = params[1];
            String original_url = params[2];
            Recipe recipe = null;

            // retry until the recipe can be read back from the database
            while(recipe == null)
            {
                try
                {
                    recipe = m_dataAccess.getRecipeNoItems(recipeid);
                }
                catch(Throwable x)
                {
                    Log.w("ImportService", x);
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            // A failed download is only logged; the recipe is still saved below, without the
            // photo.
            try
            {
                Photo p = Photo.downloadPhoto(
                        ImportService.this,
                        null,
                        recipeid,
                        image_url,
                        original_url,
                        -1,
                        -1);
                recipe.addPhoto(p);
            }
            catch(Throwable x)
            {
                Log.w("ImportService", x);
            }

            m_dataAccess.saveRecipeNoItems(recipe);
            return null;
        }
    }

    private void handleImportResponse(
            ArrayList<Recipe>   recipes,
            ArrayList<ClassResult> results)
    {
        // Progress calls always pass 300 as the third argument, and the fourth rises through 110,
        // 200, 210, 250 and 300 over an import.
        setProgress(null, null, 300, 210);

        if(m_webview != null)
            m_webview.clearCache(false);

        if(recipes == null || recipes.size() < 1)
            handleNoResults(results);
        else
        {
            // Order matters. Reclassifying from the semantic template comes first. Splitting comes
            // before the duplicate checks, so each line of a multi-line step is compared on its
            // own. Joining bare step numbers comes last, so a number left alone on a split line is
            // joined too.
            recipes = reconcileBadSemanticParse(recipes);
            splitSteps(recipes);
            deleteDuplicateIngredients(recipes);
            stripBadTextFromItems(recipes);
            deleteDuplicateSteps(recipes);
            concatStepNumbers(recipes);

            setProgress(null, null, 300, 250);
            for(Recipe r : recipes)
            {
                try
                {
                    // A failure here is logged per recipe and the loop goes on, so one bad recipe
                    // does not stop the others.
                    m_recipeIds.add(r.getId(ImportService.this));
                    r.setSourceURL(m_curItem.url);
                }
                catch(Throwable x)
                {
                    Log.e("ImportService", "Error setting recipe source", x);
                }
            }

            setProgress(
                    null,
                    getString(R.string.notification_import_phase_saving),
                    300,
                    300
            );

            if(recipes.size() > 1)
                handleMoreThanOneResult(recipes);
            else if(recipes.size() == 1)
            {
                try
                {
                    Log.i("ImportService", "Saving recipe...");
                    m_dataAccess.saveRecipes(recipes);
                    downloadImages(recipes.get(0).getId(ImportService.this)); //note that this checks for m_curItem == null itself
                    broadcastNewRecipe(
                            recipes.get(0).getTitle(),
                            !m_curItem.is_box);
                }
                catch(Throwable x)
                {
                    Log.e("ImportService", "Error saving recipe!", x);
                }
                // Runs after the catch, so the queue advances even when saving fails.
                // handleMoreThanOneResult advances it itself.
                loadNextBookmark();
            }
        }
    }

    private void downloadImages(String recipeid)
    {
        // Priority: the queue item's own image, then featured images (except on epicurious.com),
        // then PhotoImporter. The last branch also runs when there is no current item.
        if(m_curItem != null && m_curItem.image != null)
            new PhotoDownloader().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    recipeid,
                    m_curItem.image,
                    m_curItem.url);
        else if(m_featuredImages.size() > 0 && m_curItem != null && !m_curItem.url.contains("epicurious.com"))
        {
            new FeaturedImageDownloader(this).executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR,
                    recipeid,
                    m_curItem.url,
                    m_featuredImages.clone());
        }
        else
        {
            PhotoImporter.addRecipe(m_dataAccess.getRecipeNoItems(recipeid));
            PhotoImporter.getInstance(this).startImport();
        }
    }

    private String getPageTitle()
    {
        String title = "";
        if(m_webview != null)
            title = m_webview.getTitle();

        // For example "Pancakes | Cook's Country" becomes "Pancakes". With no WebView the title
        // stays "".
        title =
                title.
                        replace(" | America's Test Kitchen", "").
                        replace(" | Cook's Illustrated", "").
                        replace(" | Cook's Country", "").
                        replace(" Recipe by Tasty", "");

        return title;
    }

    void stripBadTextFromItems(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
            for(ClassResult cr : r.getRecipe())
                if(cr.getClassification() == ClassResult.CLASSES.INGREDIENTS)
                    cr.setText(cr.getText().replace("see savings", ""));
                else if(cr.getClassification() == ClassResult.CLASSES.TITLES &&
                        cr.getText().trim().startsWith("Back to"))
                    cr.setText(cr.getText().replace("Back to", ""));
    }

    /**
     * Removes repeated steps when every step of a recipe appears twice.
     */
    void deleteDuplicateSteps(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            ArrayList<ClassResult> found = new ArrayList<>(), split = new ArrayList<>();
            ArrayList<ClassResult> text = r.getRecipe();
            for(ClassResult cur : text)
                if(cur.getClassification() == ClassResult.CLASSES.STEPS)
                {
                    boolean bFoundOne = false;
                    for(ClassResult cr : found)
                        if(cr.getText().equals(cur.getText()))
                        {
                            bFoundOne = true;
                            split.add(cur);
                        }

                    if(!bFoundOne)
                        found.add(cur);
                }

            // Only the counts are compared. A,B,A,B passes and A,B,A does not. A,A,A,B also
            // passes, because its two repeats match its two distinct texts. With no steps both
            // counts are 0 and nothing changes.
            if(found.size() == split.size())
                text.removeAll(split);
        }
    }

    /**
     * Removes repeated ingredients when every ingredient of a recipe appears twice.
     */
    void deleteDuplicateIngredients(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            ArrayList<ClassResult> found = new ArrayList<>(), split = new ArrayList<>();
            ArrayList<ClassResult> text = r.getRecipe();
            for(ClassResult cur : text)
                if(cur.getClassification() == ClassResult.CLASSES.INGREDIENTS)
                {
                    boolean bFoundOne = false;
                    for(ClassResult cr : found)
                        if(cr.getText().equals(cur.getText()))
                        {
                            bFoundOne = true;
                            split.add(cur);
                        }

                    if(!bFoundOne)
                        found.add(cur);
                }

            // Same count-only rule as deleteDuplicateSteps, applied to ingredients.
            if(found.size() == split.size())
                text.removeAll(split);
        }
    }

    /**
     * Joins a step that holds only a number onto the following item.
     */
    void concatStepNumbers(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            ArrayList<ClassResult> text = r.getRecipe();
            for(int x = 0; x < text.size(); x++)
            {
                ClassResult cr = text.get(x);
                if(cr.getClassification() == ClassResult.CLASSES.STEPS)
                {
                    String strText = cr.getText();
                    // For example a step "3" followed by "Whisk eggs" becomes "3) Whisk eggs". The
                    // next item is joined whatever its class, and a bare number at the very end is
                    // left as it is.
                    if(strText.matches("^\\s*\\d+\\s*$"))
                    {
                        if(x+1 < text.size())
                        {
                            ClassResult crnext = text.get(x+1);
                            crnext.setText(strText + ") " + crnext.getText());
                            // After removal the merged item sits at x, and x++ moves past it, so
                            // it is not checked again.
                            text.remove(x);
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits multi-line steps into one step per non-blank line.
     */
    void splitSteps(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            ArrayList<ClassResult> text = r.getRecipe();
            // Walking backwards lets the new steps be inserted at x without shifting indices still
            // to be visited.
            for(int x = text.size() - 1; x > -1; x--)
            {
                if(text.get(x).getClassification() == ClassResult.CLASSES.STEPS)
                {
                    String strText = text.get(x).getText();
                    // split drops trailing empty strings, so "a\n\n" stays one step. A step made
                    // only of blank lines, such as " \n ", is removed and nothing replaces it.
                    String[] bullets = strText.split("\n");
                    if(bullets.length > 1)
                    {
                        text.remove(x);
                        ArrayList<ClassResult> new_steps = new ArrayList<>();
                        for(String t : bullets)
                            if(t.trim().length() != 0)
                                new_steps.add(new ClassResult(t, ClassResult.CLASSES.STEPS, .99f));

                        text.addAll(x, new_steps);
                    }
                }
            }
        }
    }

    /**
     * Splits multi-line ingredients into one ingredient per non-blank line.
     */
    void splitIngredients(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            ArrayList<ClassResult> text = r.getRecipe();
            for(int x = text.size() - 1; x > -1; x--)
            {
                if(text.get(x).getClassification() == ClassResult.CLASSES.INGREDIENTS)
                {
                    String strText = text.get(x).getText();
                    String[] bullets = strText.split("\n");
                    if(bullets.length > 1)
                    {
                        text.remove(x);
                        ArrayList<ClassResult> new_steps = new ArrayList<>();
                        for(String t : bullets)
                            if(t.trim().length() != 0)
                                new_steps.add(new ClassResult(t, ClassResult.CLASSES.INGREDIENTS, .99f));

                        text.addAll(x, new_steps);
                    }
                }
            }
        }
    }

    private void handleMoreThanOneResult(ArrayList<Recipe>   recipes)
    {
        Log.i("ImportService", "Found more than one recipe.");
        HashMap<String, Integer> repeats = new HashMap<>();
        for(Recipe r : recipes)
        {
            String title = r.getTitle();
            Integer existing = repeats.get(title);
            if(existing == null)
                repeats.put(title, 1);
            else
            {
                existing++;
                repeats.put(title, existing);
                // Repeated titles get numbered from 2: "Soup", "Soup", "Soup" become "Soup", "Soup
                // version 2", "Soup version 3".
                title += " version " + existing;
                r.setTitle(title);
            }
            downloadImages(r.getId(this)); //note that this checks for m_curItem == null itself
        }

        m_dataAccess.saveRecipes(recipes);

        // Only the first recipe's title is announced.
        broadcastNewRecipe(
                recipes.get(0).getTitle(),
                !m_curItem.is_box);

        loadNextBookmark();
    }

    private void handleNoResults(ArrayList<ClassResult> results)
    {
        // With no current item or URL nothing happens here, including no move to the next
        // bookmark.
        if(m_curItem != null && m_curItem.url != null)
        {
            Log.i("ImportService", "Found no results on " + m_curItem.url);

            if(!m_curItem.is_recipe || results == null)
            {
                //do nothing
            }
            else if(results.size() < 20 && !m_bRetriedHTML)
            {
                m_bRetriedHTML = true;
                HtmlParserClient.sendRequest(m_curItem.url, this, this);
                return;
            }
            else if (m_bRetriedHTML && m_iFrames.size() > 0)
            {
                m_dataAccess.saveURLQueueItems(m_iFrames);
                loadNextBookmark();
                return;
            }
            else
            {
                Recipe recipe = new Recipe(this);
                recipe.setRecipe(results);
                // The first result's text becomes the title. With no results nothing is saved, but
                // the queue still advances.
                if(results.size() > 0)
                {
                    String title = results.get(0).getText();
                    recipe.setTitle(title);

                    recipe.setHasIssues(true);
                    recipe.setImportType(Recipe.ImportType.RECOGNIZER);
                    recipe.setSourceURL(m_curItem.url);

                    m_dataAccess.saveRecipe(recipe);
                    downloadImages(recipe.getId(this)); //note that this checks for m_curItem == null itself
                    broadcastNewRecipe(recipe.getTitle(), !m_curItem.is_box);
                }
            }

            loadNextBookmark();
        }
    }

    @Override
    public void onSemanticWebParseFinished(ArrayList<Recipe> recipes)
    {
        // WebView calls must run on the UI thread, so the whole callback is posted there.
        m_UIThreadHandler.post(() -> {
            resetWatchdog();

            try
            {
                // Branch order matters: Pinterest items skip parsing, multi-page items are ripped
                // first, and otherwise results are accepted only when non-empty and not
                // blacklisted, or once every script has been tried.
                if(m_pinterest)
                    loadNextBookmark();
                else if(m_bMultiPage)
                    ripPage();
                else if((recipes.size() > 0 && !m_curItem.blacklisted) ||
                        m_nSemanticResponses > m_scripts.size())
                {
                    setProgress(
                            null,
                            getString(R.string.notification_import_phase_finding),
                            300,
                            110);

                    if(fixSemanticWebParse(recipes))
                        onImportResponse(recipes, null, null);

                }
                //no results yet, keep listening
                else if(m_scripts.size() > ++m_nSemanticResponses)
                {
                    // Only before the first extra script is the WebView made visible and laid out
                    // again. Otherwise both branches build the same delayed call.
                    if(m_nSemanticResponses == 1)
                    {
                        m_webview.invalidate();
                        m_webview.forceLayout();
                        m_webview.setVisibility(View.VISIBLE);

                        Log.i("ImportService", "Loading script " + m_nSemanticResponses);
                        String altscript = getAltScript();

                        // Common script, alternate script and the indexed script are escaped into
                        // one string run after a 1000 ms delay.
                        String js = "javascript:" +
                                "window.setTimeout(\"  " +
                                escapeJavaScript(m_commonJS + " " + altscript + " " + m_scripts.get(m_nSemanticResponses)) +
                                "\", 1000);";
                        m_webview.loadUrl(js);
                    }
                    else
                    {
                        Log.i("ImportService", "Loading script " + m_nSemanticResponses);
                        String altscript = getAltScript();
                        String urlstr =
                                "javascript:window.setTimeout(\" " +
                                        escapeJavaScript(m_commonJS + " " + altscript + " " + m_scripts.get(m_nSemanticResponses))
                                        + "\", 1000);";
                        m_webview.loadUrl(urlstr);
                    }
                }
            }
            catch(Throwable x)
            {
                Log.e("ImportService", "Error processing semantic parse finish", x);
                // Any failure while handling the callback drops this item and moves on.
                loadNextBookmark();
            }
        });
    }

    private boolean fixSemanticWebParse(ArrayList<Recipe> recipes)
    {
        for(Recipe r : recipes)
        {
            if(m_bTitle && !recipeHas(r, ClassResult.CLASSES.TITLES))
                m_bTitle = false;
            if(m_bIngredients && !recipeHas(r, ClassResult.CLASSES.INGREDIENTS))
                m_bIngredients = false;
            if(m_bDirections && !recipeHas(r, ClassResult.CLASSES.STEPS))
                m_bDirections = false;
            // Stops at the first recipe that has all three kinds, so later recipes are not
            // checked.
            if(m_bTitle && m_bIngredients && m_bDirections)
                break;
        }

        if(!m_bTitle || !m_bIngredients || !m_bDirections)
        {
            /**  An issue with some pages is that the semantic parse will contain the
             *   title, ingredients, or steps, but not all three of them. In this case
             *   run the last script so that it's consistent parse data and work from
             *   that.
             */

            m_SemanticRecipes = recipes;
            String js = "javascript:window.setTimeout(\" " +
                    escapeJavaScript(m_commonJS + " " +  m_scripts.get(m_scripts.size() - 1))
                    + "\", 1000);";
            m_webview.loadUrl(js);
            return false;
        }
        else
            return true;
    }

    private boolean recipeHas(Recipe r, ClassResult.CLASSES clss)
    {
        for(ClassResult cr : r.getRecipe())
            if(cr.getClassification() == clss)
                return true;

        return false;
    }

    ArrayList<Recipe> reconcileBadSemanticParse(ArrayList<Recipe> recipes)
    {
        if(m_SemanticRecipes == null)
            return recipes;

        try
        {
            ArrayList<ClassResult> template = new ArrayList<>();
            for(Recipe r :m_SemanticRecipes)
                template.addAll(r.getRecipe());

            // Any item whose text exactly matches a template item takes that item's class. When
            // template texts repeat, the later one wins.
            for(Recipe r : recipes)
            {
                for(ClassResult cr : r.getRecipe())
                    for(ClassResult t : template)
                        if(cr.getText().equals(t.getText()))
                            cr.setClassification(t.getClassification());

                // Photos and title come from the first semantic recipe only. An empty template
                // list throws here and the recipes are returned partly reconciled.
                r.setPhotos(m_SemanticRecipes.get(0).getPhotos());

                ArrayList<String> titles = m_SemanticRecipes.get(0).getTitles();
                if(titles.size() > 0)
                    r.setTitle(titles.get(0));
            }
        }
        catch(Throwable x)
        {
            Log.e("ImportService", "Error reconciling bad semantic parse", x);
        }

        return recipes;
    }

    private void concatenateAndRecognizePages()
    {
        try
        {
            Log.i("ImportService", "Concatenating multipage recipe");

            StringBuilder sb = new StringBuilder();
            SparseArray<Integer> count = new SparseArray<>();
            for(int x = 1; x < m_pageText.size() + 1; x++)
            {
                String text = m_pageText.get(x);
                text = stripDuplicateLines(count, text);

                String page_header = "Page " + x + " of " + m_pageText.size();
                // For example with three pages, page 2 looks for "Page 2 of 3", then "page 2 of
                // 3". Text starts at the newline after that header.
                int start = text.indexOf(page_header);
                if(start == -1)
                    start = text.indexOf(page_header.replace('P', 'p'));

                if(start == -1)
                    start = 0;
                else
                    start = text.indexOf('\n', start);

                int end = text.indexOf("< PREVIOUS PAGE");
                if(end == -1)
                    end = text.indexOf("< PREVIOUS PAGE".toLowerCase());

                if(end == -1)
                    end = text.indexOf("NEXT PAGE >");

                if(end == -1)
                    end = text.indexOf("NEXT PAGE >".toLowerCase());

                // With no navigation marker the page ends one character before its end.
                if(end == -1)
                    end = Math.max(text.length() - 1, 0);

                text = text.substring(start, end);

                // Cutting at the last newline drops a trailing partial line. Text with no newline
                // gives -1, substring throws, and the catch moves to the next bookmark.
                int lastnewline = text.lastIndexOf('\n');

                sb.append(text.substring(0, lastnewline));
                sb.append("\n");
            }

            // The classifier must be loaded before it is handed to AsyncTextImporter.
            loadClassifier();
            setProgress(
                    null,
                    getString(R.string.notification_import_phase_finding),
                    300,
                    200);

            String title = getPageTitle();
            AsyncTextImporter importer = new AsyncTextImporter(
                    this,
                    m_classy,
                    sb.toString(),
                    title,
                    "",
                    false,
                    new Handler(),
                    new ImportCallbackWrapper(this));
            importer.start();
        }
        catch(Throwable x)
        {
            Log.e("ImportService", "Error scanning multipage recipe", x);
            loadNextBookmark();
        }
    }
}
