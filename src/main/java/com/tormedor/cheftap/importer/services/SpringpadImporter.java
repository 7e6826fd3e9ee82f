/*
 * Imports a zipped notes export by unpacking it next to the export file, reading export.json as
 * one JSON array and handling each entry by its "type" field. Recipe entries that have a source,
 * and all bookmark entries, become URL queue items saved for later loading. Recipe entries that
 * have only ingredients and directions are built, split and saved here. Note entries go to an
 * AsyncTextImporter whose results come back to onImportResponse. Photos are attached afterwards by
 * PhotoDownloader tasks that poll the data store until the recipe row exists, so saving and
 * downloading may run in either order.
 */
package com.tormedor.cheftap.importer.services;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.async.AsyncTextImporter;
import com.tormedor.cheftap.importer.async.ImportCallbackWrapper;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpringpadImporter implements ImportResponseListener {

    private static final String LOG_TAG = "SpringpadImporter";

    /**
     * Parent directory of the export file; zip entry names are appended to this string to get
     * their output paths.
     */
    String m_basePath = null;
    /**
     * Prefix for export.json and for image names in entries that have no URI scheme.
     */
    String m_unzipDir = null;
    /**
     * Shared by the import loop, the note callbacks and the background PhotoDownloader tasks.
     */
    ChefTapDataAccess m_dataAccess = null;
    ImportService m_importService;
    /**
     * Only passed on to each note's AsyncTextImporter.
     */
    Classifier m_classy;
    Uri m_exportUri;

    /**
     * The Handler created for each note binds to the main looper, where its result is handled.
     */
    public SpringpadImporter(ImportService importService, Classifier classy, Uri exportUri) {
        m_importService = importService;
        m_classy = classy;
        m_exportUri = exportUri;
        // Only the parent of the export path is kept, so extraction writes beside the archive, not
        // inside it.
        m_basePath = new File(exportUri.getPath()).getParent();
        m_unzipDir = m_basePath + "My_Springpad_Export/";

        m_dataAccess = new ChefTapDataAccess(m_importService);
    }

    /**
     * Notes and photo downloads keep running after this returns. A missing export.json or a JSON
     * error is logged, and true is still returned; entries handled before the error stay saved.
     */
    public boolean importRecipes() {

        // Extraction must come first because export.json and any relative image paths are read
        // from the unzip directory.
        if (!unzipExport()) {
            return false;
        }

        File script = new File(m_unzipDir + "export.json");
        try {
            InputStream scriptIs = new FileInputStream(script);
            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(scriptIs), 2048);
            String line;
            StringBuilder sb = new StringBuilder();
            JSONArray entries = null;
            try {
                // The whole file is read into memory and joined with newlines, then parsed once; a
                // top-level value that is not an array throws JSONException, which the outer catch
                // handles.
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line).append("\n");
                }

                entries = new JSONArray(sb.toString());
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {

                    scriptIs.close();
                    bufferedReader.close();

                } catch (IOException e) {
                    Log.w(LOG_TAG, "Problems closing script loading streams", e);
                }
            }

            // Each entry must have a "type" string, because getString throws on a missing key, and
            // since the catch sits outside the loop that ends all remaining entries; an unknown
            // type matches no case and is skipped.
            for (int i=0; i< entries.length(); i++) {

                // Reset once per entry, so the time between resets is one entry's work rather than
                // the whole file's.
                m_importService.resetWatchdog();
                JSONObject entry = entries.getJSONObject(i);
                String type = entry.getString("type");

                switch (type) {

                    case "Recipe": {

                        String title = (entry.has("name") && (entry.getString("name") != null)) ? entry.getString("name") : "";
                        String rawIngredients = (entry.has("ingredients") && (entry.getString("ingredients") != null)) ? entry.getString("ingredients") : "";
                        String rawDirections = (entry.has("directions") && (entry.getString("directions") != null)) ? entry.getString("directions") : null;
                        String image;
                        if (entry.has("image") && (entry.getString("image") != null)) {
                            image = entry.getString("image");
                            if (image.equals("null")) {
                                image = null;
                            } else if (Uri.parse(image).getScheme() == null) {
                                image = "file://" + m_unzipDir + image;
                            }
                        } else {
                            image = "";
                        }

                        String url = (entry.has("source") && (entry.getString("source") != null)) ? entry.getString("source") : "";

                        // A source URL takes precedence: the entry is queued for loading and its
                        // ingredients and directions are ignored. Without a URL both text fields
                        // must be non-empty, or else the entry is dropped.
                        if (!TextUtils.isEmpty(url)) {
                            // Queued as a recipe (is_recipe true), not a box, with zero attempts
                            // and a fresh random id from this constructor.
                            URLQueueItem toAdd = new URLQueueItem(url,
                                    image,
                                    true,
                                    false,
                                    0);
                            m_dataAccess.saveURLQueueItem(toAdd);
                        } else if (!TextUtils.isEmpty(rawIngredients) && !TextUtils.isEmpty(rawDirections)) {
                            // Save import as raw recipe info

                            Recipe newRecipe = new Recipe(m_importService);
                            // The whole ingredient block and the whole direction block are each
                            // added as one item with a fixed score; splitting them into separate
                            // lines happens in the post-processing calls below.
                            newRecipe.addRecipeItem(new ClassResult(rawIngredients, ClassResult.CLASSES.INGREDIENTS, 0.99f));
                            newRecipe.addRecipeItem(new ClassResult(rawDirections, ClassResult.CLASSES.STEPS, 0.99f));
                            newRecipe.setTitle(title);

                            ArrayList<Recipe> resultsList = new ArrayList<>();
                            resultsList.add(newRecipe);

                            // Do post-processing steps
                            m_importService.splitSteps(resultsList);
                            m_importService.splitIngredients(resultsList);

                            // Saved before the photo task is queued, though PhotoDownloader would
                            // also wait for the row if it ran first.
                            m_dataAccess.saveRecipe(newRecipe);

                            if (!TextUtils.isEmpty(image)) {
                                // Get image
                                downloadImages(newRecipe.getId(m_importService), image);
                            }
                        }
                    }
                    break;

                    case "Note": {
                        // Unlike the recipe case, a missing image stays null here rather than
                        // becoming "".
                        String noteTitle = entry.has("name") ? entry.getString("name") : "";
                        String note = entry.has("text") ? entry.getString("text") : "";
                        String image = null;
                        if (entry.has("image")) {
                            image = entry.getString("image");
                            if (image != null) {
                                if (image.equals("null")) {
                                    image = null;
                                } else {
                                    if (Uri.parse(image).getScheme() == null) {
                                        image = "file://" + m_unzipDir + image;
                                    }
                                }
                            }
                        }

                        // Runs classification asynchronously and reports through the wrapper to
                        // onImportResponse; the loop does not wait, so several note imports may be
                        // in flight at once.
                        AsyncTextImporter importer = new AsyncTextImporter(m_importService,
                                                                           m_classy,
                                                                           note,
                                                                           noteTitle,
                                                                           image,
                                                                           true,
                                                                           new Handler(Looper.getMainLooper()),
                                                                           new ImportCallbackWrapper(this));
                        importer.start();
                    }
                    break;

                    case "Bookmark": {
                        // An entry without a "url" key is still queued, with an empty url and
                        // is_recipe false.
                        String url = entry.has("url") ? entry.getString("url") : "";
                        String image;
                        if (entry.has("image")) {
                            image = entry.getString("image");
                            if (image.equals("null")) {
                                image = null;
                            } else if (Uri.parse(image).getScheme() == null) {
                                image = "file://" + m_unzipDir + image;
                            }
                        } else {
                            image = "";
                        }
                        URLQueueItem toAdd = new URLQueueItem(url,
                                                              image,
                                                              false,
                                                              false,
                                                              0);
                        m_dataAccess.saveURLQueueItem(toAdd);
                    }
                    break;
                }
            }
        } catch (JSONException | FileNotFoundException e1) {
            // Logged with an empty message; files already unzipped are left on disk.
            Log.e(LOG_TAG, "", e1);
        }

        return true;
    }

    /**
     * Any exception is caught and logged, not thrown, and files written before it stay on disk.
     * Directory entries are expected to come before the files inside them, since only directory
     * entries create folders.
     */
    private boolean unzipExport() {

        BufferedOutputStream dest = null;
        ZipInputStream zis = null;
        try {
            FileInputStream fis = new FileInputStream(m_exportUri.getPath());
            zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {

                m_importService.resetWatchdog();
                Log.v(LOG_TAG, "Unzipping " + ze.getName());

                // An entry with a ".." segment is closed and skipped, so getNextEntry moves on
                // without writing anything for it.
                if (!isWithinBasePath(ze.getName())) {
                    Log.w(LOG_TAG, "Skipping zip entry outside export folder: " + ze.getName());
                    zis.closeEntry();
                    continue;
                }

                if (ze.isDirectory()) {
                    _dirChecker(ze.getName());
                } else {
                    int size;
                    byte[] buffer = new byte[2048];
                    // Parent folders are not created here; if the folder does not exist yet the
                    // open throws and the outer catch ends extraction.
                    FileOutputStream fos = new FileOutputStream(m_basePath + ze.getName());

                    dest = new BufferedOutputStream(fos, buffer.length);
                    // Copies the current entry in 2048-byte chunks; read returns -1 at the end of
                    // this entry, not of the archive.
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        dest.write(buffer, 0, size);
                    }
                    dest.flush();
                    dest.close();

                    zis.closeEntry();
                }

            }

            zis.close();

        } catch (Exception e) {
            Log.e(LOG_TAG, "unzipExport: ", e);
        } finally {
            try {
                // dest refers only to the last file opened, so this closes a stream left open when
                // a copy threw partway.
                if (dest != null) {
                    dest.close();
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Problems closing unzip output stream", e);
            }
            try {
                if (zis != null) {
                    zis.close();
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Problems closing unzip input stream", e);
            }
        }

        return true;
    }

    /**
     * Rejects null and any name with a segment exactly "..", split on either slash style; e.g.
     * "a/../b" is rejected while "a/..b" passes, because its segment is "..b".
     */
    private boolean isWithinBasePath(String entryName) {
        if (entryName == null) {
            return false;
        }
        for (String segment : entryName.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the name again because this method builds a path from it on its own; mkdirs also
     * creates missing parent folders.
     */
    private void _dirChecker(String dir) {
        if (!isWithinBasePath(dir)) {
            return;
        }
        File f = new File(m_basePath + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Null-text raw items are removed first. The call then does nothing but log when the recipe
     * list is null, or when a raw list is given and ends up empty; a null raw list alone still
     * goes on to processing.
     */
    @Override
    public void onImportResponse(final ArrayList<Recipe> springpadResults, final ArrayList<ClassResult> rawSpringpadResults, final String imageURL) {

        // Remove any raw results without text
        if (rawSpringpadResults != null) {
            // Walks backwards so removing an item does not shift the indices still to be visited.
            for (int iRaw = rawSpringpadResults.size() - 1; iRaw > -1; iRaw--) {
                ClassResult rawResult = rawSpringpadResults.get(iRaw);
                if (rawResult.getText() == null) {
                    rawSpringpadResults.remove(iRaw);
                }
            }
        }

        if ((springpadResults == null) || (rawSpringpadResults != null && rawSpringpadResults.size() < 1)) {
            // No results, so next URL
            Log.i(LOG_TAG, "No results, loading next URL");

        } else {
            handleImportResponse(springpadResults, rawSpringpadResults, imageURL);
        }

    }

    /**
     * Reached with a non-null list, so the no-results path here is taken for an empty list; e.g.
     * an empty list plus two raw items with text saves one recipe built from the raw items.
     */
    private void handleImportResponse(ArrayList<Recipe> springpadResults, ArrayList<ClassResult> rawSpringpadResults, String imageURL) {

        m_importService.setProgress(null, null, 300, 210);

        // Returns early so the post-processing below never sees an empty list.
        if (springpadResults == null || springpadResults.size() < 1) {
            handleNoResults(rawSpringpadResults);
            return;
        }

        // Fix up results with a bad semantic parse
        springpadResults = m_importService.reconcileBadSemanticParse(springpadResults);

        // Do post-processing steps
        m_importService.splitSteps(springpadResults);
        // Runs after reconcileBadSemanticParse, whose returned list replaces the argument, so
        // every step works on the reconciled recipes.
        m_importService.deleteDuplicateIngredients(springpadResults);
        m_importService.stripBadTextFromItems(springpadResults);
        m_importService.deleteDuplicateSteps(springpadResults);
        m_importService.concatStepNumbers(springpadResults);

        m_importService.setProgress(null, null, 300, 250);

        // Save results
        m_importService.setProgress(null, m_importService.getString(R.string.notification_import_phase_saving), 300, 300);

        // Several recipes get numbered titles and a photo task each; a single recipe is saved
        // here, and errors are logged, not thrown.
        if (springpadResults.size() > 1) {
            handleMoreThanOneResult(springpadResults, imageURL);
        } else if (springpadResults.size() == 1) {
            try {
                Log.i(LOG_TAG, "Saving recipe...");
                m_dataAccess.saveRecipes(springpadResults);

                // Only a non-null URL starts a download; the id is read after saveRecipes so it is
                // the one just saved.
                if (imageURL != null) {
                    // Get image
                    String recipeId = springpadResults.get(0).getId(m_importService);
                    downloadImages(recipeId, imageURL);
                }

                m_importService.broadcastNewRecipe(springpadResults.get(0).getTitle(), true);
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Error saving recipe!", e);
            }
        }

    }

    /**
     * Only the null check applies here; the params follow PhotoDownloader's order, with an empty
     * tag.
     */
    private void downloadImages(String recipeID, String imageURL) {

        if (imageURL != null) {
            // Download the image asynchronously
            new PhotoDownloader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {recipeID, imageURL, ""});
        }
    }

    /**
     * Raw items are saved as one recipe flagged with issues, titled with the first item's text;
     * nothing is saved when the list is null or empty.
     */
    private void handleNoResults(ArrayList<ClassResult> rawSpringpadResults) {
        Log.i(LOG_TAG, "Found no results on springpad item");

        // If we have raw results, save those as an issue.
        if (rawSpringpadResults != null) {

            Recipe tempRecipe = new Recipe(m_importService);
            tempRecipe.setRecipe(rawSpringpadResults);

            if (rawSpringpadResults.size() > 0) {
                tempRecipe.setTitle(rawSpringpadResults.get(0).getText());
                tempRecipe.setHasIssues(true);
                tempRecipe.setImportType(Recipe.ImportType.RECOGNIZER);
                m_dataAccess.saveRecipe(tempRecipe);

                m_importService.broadcastNewRecipe(tempRecipe.getTitle(), true);
            }
        }
    }

    /**
     * Repeated titles are numbered in list order: three recipes titled "Cake" become "Cake", "Cake
     * version 2" and "Cake version 3". A photo task is queued for every recipe, even when imageURL
     * is null.
     */
    private void handleMoreThanOneResult(ArrayList<Recipe> springpadResults, String imageURL) {

        Log.i(LOG_TAG, "Found more than one recipe.");

        // Number recipes that share a title
        HashMap<String, Integer> existingNameCounter = new HashMap<>();
        for (Recipe recipe : springpadResults) {

            String title = recipe.getTitle();

            Integer counter = existingNameCounter.get(title);

            if (counter == null) {
                existingNameCounter.put(title, 1);
            } else {
                int newCounter = ++counter;
                existingNameCounter.put(title, newCounter);
                String newTitle = title + " version " + newCounter;
                recipe.setTitle(newTitle);
            }

            // Download the image asynchronously
            new PhotoDownloader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new String[] {recipe.getId(m_importService), imageURL, ""});
        }

        // The photo tasks above may start before this save; each polls until its recipe can be
        // read.
        m_dataAccess.saveRecipes(springpadResults);

        // Only the first recipe's title is broadcast, even when several were saved.
        m_importService.broadcastNewRecipe(springpadResults.get(0).getTitle(), true);
    }

    /**
     * Expects params in the order recipe id, image URL, tag. It loops until the recipe can be
     * read, sleeping 500 ms after each failure while the save may still be running, for up to
     * 60 reads (30 s).
     */
    private class PhotoDownloader extends AsyncTask<String, Void, Void> {

        /**
         * The tag is forwarded unchanged to Photo.downloadPhoto.
         */
        @Override
        protected Void doInBackground(String... params) {
            String recipeID = params[0];
            String imageURL = params[1];
            String imageTag = params[2];

            Recipe recipe = null;
            int tries = 0;
            // The post-increment stops the loop after its 60th read even while the recipe is still
            // null.
            while (recipe == null && tries++ < 60) {
                try {
                    recipe = m_dataAccess.getRecipeNoItems(recipeID);
                } catch (Throwable throwable) {
                    Log.w(LOG_TAG, throwable);
                }
                if (recipe == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException interruptedException) {
                        // ignored
                    }
                }
            }
            // never saved: no photo
            if (recipe == null) {
                return null;
            }

            try {
                // A failed download is logged and the recipe is saved anyway, without the new
                // photo.
                Photo newPhoto = Photo.downloadPhoto(m_importService, null, recipeID, imageURL, imageTag, -1, -1);
                recipe.addPhoto(newPhoto);
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, throwable);
            }

            m_dataAccess.saveRecipeNoItems(recipe);

            return null;
        }
    }
}
