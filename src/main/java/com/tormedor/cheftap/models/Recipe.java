/*
 * Models one recipe: its classified text lines (each line tagged as title, ingredient, step,
 * header and so on), along with metadata, photos, tags and cooking dates. A recipe is built in one
 * of three ways: fresh with a new random id, from a database cursor row, or from the JSON that
 * toJson writes. Most mutators call setDirty, which raises a flag and stamps the modified time,
 * and callers read and clear that flag around saving. Scaling copies the lines on a worker thread,
 * rewrites each ingredient through a parse cache or an ANTLR parse, then publishes the copy and
 * reports progress through broadcasts. The recipe can be rendered as plain text, HTML fragments or
 * a share intent.
 */
package com.tormedor.cheftap.models;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.Toast;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.IngredientPreparser;
import com.tormedor.cheftap.ingredientparser.IngredientsLexer;
import com.tormedor.cheftap.ingredientparser.IngredientsParser;
import com.tormedor.cheftap.ingredientparser.ParsedIngredient;
import com.tormedor.cheftap.ingredientparser.ParsedIngredientScaler;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recipe
{
    private final static String LOG_TAG = Recipe.class.getName();

    /**
     * Records which importer produced the recipe. The JSON and cursor constructors read it back by
     * constant name through valueOf, which throws IllegalArgumentException for an unknown name, so
     * renaming a constant stops stored records from loading.
     */
    public enum ImportType
    {
        RECOGNIZER, MICRODATA, MICROFORMAT, JSON_LD,
        WPRM, WP_TASTY,
        MANUAL_ENTRY, BBCGOODFOOD, ITV, ATK, UNKNOWN;

        public String userValue()
        {
            // Maps each constant to the label shown to the user. JSON_LD and UNKNOWN have no case
            // of their own, so both fall through to the final "unknown".
            switch(this)
            {
                case RECOGNIZER:
                    return "ChefTap Recipe Recognizer";
                case MICRODATA:
                    return "microtags";
                case MICROFORMAT:
                    return "microformatting";
                case WPRM:
                    return "WP Recipe Manager";
                case WP_TASTY:
                    return "WP Tasty";
                case MANUAL_ENTRY:
                    return "manual entry";
                case BBCGOODFOOD:
                    return "bbcgoodfood.com";
                case ITV:
                    return "itv.com";
                case ATK:
                    return "ATK";
                case UNKNOWN:
                default: break;
            }
            return "unknown";
        }
    }

    /**
     * Column positions shared by every instance. They are filled from the first cursor seen and
     * reused for every later cursor, so every cursor passed in must have the same column layout.
     */
    private static HashMap<String, Integer> m_sColumns;

    private String m_id = "";
    private String m_title = "";
    private boolean m_favorite = false;
    private String m_sourceURL = "";
    private String m_source = "";
    private String m_notes = "";
    /**
     * Classified lines in document order. The summary renderers, getSteps and the scaler all walk
     * this list, and setRecipe removes entries whose text is null.
     */
    private ArrayList<ClassResult> m_recipe = new ArrayList<>();
    /**
     * Scaled copy of m_recipe, or null or empty when no scaling is in effect. It is volatile
     * because scaleRecipe replaces it from a worker thread while other threads read it through
     * getDisplayRecipe.
     */
    private volatile ArrayList<ClassResult> m_scaledRecipe = null;
    /**
     * A value of 1.0 means unscaled. scaleRecipe only starts the worker when the factor differs
     * from 1.0, and a stored 0 is read back as 1.
     */
    private float m_scaleFactor = 1.0f;

    /**
     * Defaults to 1.0. Only the JSON constructor and setConfidence change it, so a recipe loaded
     * from a cursor always reports 1.0.
     */
    private float m_confidence = 1.0f;
    private boolean m_hasIssues = false;
    private ImportType m_importType = ImportType.UNKNOWN;
    private boolean m_titleConfirmed = false;

    /**
     * Holds only the most recent preparation time. The full history of preparations is kept in
     * m_datesPrepared as calendar entries.
     */
    private DBTime m_datePrepared = null;
    private DBTime m_nowCooking = null;
    private DBTime m_dateViewed = null;
    private String m_publicGuid = null;
    private String m_permalink = null;
    private String m_lastMealSlotId = null;
    private ArrayList<Photo> m_photos = new ArrayList<>();
    /**
     * Cached main photo, resolved lazily by getMainPhoto. setPhotos, removePhoto and both
     * setMainPhoto overloads reset or replace it.
     */
    private Photo m_mainPhoto = null;
    private ArrayList<CalendarEntry> m_datesPrepared = new ArrayList<>();
    /**
     * Kept sorted in Tag's natural order at all times. hasTag, addTagInternal and removeTag rely
     * on Collections.binarySearch, which gives wrong answers on an unsorted list.
     */
    private final ArrayList<Tag> m_tags = new ArrayList<>();

    private ArrayList<String> m_relatedRecipes = new ArrayList<>();

    private DBTime m_DateDeleted = null;

    /**
     * Set by setDirty and by clearNowCooking, and cleared only by clearDirty. Callers use it to
     * decide whether the recipe needs saving.
     */
    private boolean m_dirty = false;

    /**
     * Both dates can be null after the JSON constructor when the keys are absent.
     * getDateModifiedString fills them in on demand.
     */
    private DBTime m_DateModified;
    private DBTime m_DateCreated;

    public Recipe( Context context )
    {
        // setDateCreated already sets both dates to one object. The next line gives the modified
        // date its own object, and generateNewId then marks the recipe dirty, so every new recipe
        // starts out needing a save.
        setDateCreated(new DBTime());
        setDateModified(new DBTime());
        generateNewId(context);
    }

    /**
     * Unset ID will cause a new ID to be generated
     */
    public Recipe( Context context, Cursor cursor, boolean summaryOnly )
    {
        // Fields used by list views are always read. The next block runs only when summaryOnly is
        // false; otherwise notes, import type, source, links and scale factor keep their field
        // defaults (UNKNOWN, empty strings, null, 1.0).
        initColumns(cursor);
        m_favorite = cursor.getInt(m_sColumns.get("favorite")) == 1;
        String dateString = cursor.getString(m_sColumns.get("date_deleted"));
        if ( dateString != null )
        {
            m_DateDeleted = new DBTime(dateString);
        }
        m_DateModified = new DBTime(cursor.getString(m_sColumns.get("date_modified")));
        m_DateCreated = new DBTime(cursor.getString(m_sColumns.get("date_added")));
        if ( !summaryOnly )
        {
            m_notes = cursor.getString(m_sColumns.get("notes"));
            m_hasIssues = cursor.getInt(m_sColumns.get("has_issues")) == 1;
            // valueOf throws on a null or unrecognised stored name, so this column must always
            // hold one of the ImportType constant names.
            m_importType = ImportType.valueOf(cursor.getString(m_sColumns.get("import_type")));
            m_titleConfirmed = cursor.getInt(m_sColumns.get("title_confirmed")) == 1;
            m_sourceURL = cursor.getString(m_sColumns.get("source_url"));
            m_source = cursor.getString(m_sColumns.get("source"));
            m_publicGuid = cursor.getString(m_sColumns.get("public_guid"));
            m_permalink = cursor.getString(m_sColumns.get("permalink"));
            m_scaleFactor = cursor.getFloat(m_sColumns.get("scale_factor"));
            // A stored scale factor of 0 would scale every quantity to nothing, so it is treated
            // as "unscaled", which is 1.0.
            if ( m_scaleFactor == 0.0f )
            {
                m_scaleFactor = 1.0f;
            }
        }
        m_lastMealSlotId = cursor.getString(m_sColumns.get("last_meal_slot"));
        m_id = cursor.getString(m_sColumns.get("id"));
        // A row without an id gets a fresh UUID. Because generateNewId calls setDirty, such a
        // recipe comes back dirty and will be saved under the new id.
        if ( m_id == null || m_id.length() == 0 )
        {
            generateNewId(context);
        }
        m_title = cursor.getString(m_sColumns.get("title"));
        String dbtime = cursor.getString(m_sColumns.get("date_viewed"));
        if ( dbtime != null )
        {
            m_dateViewed = new DBTime(dbtime);
        }
        dbtime = cursor.getString(m_sColumns.get("date_prepared"));
        if ( dbtime != null )
        {
            m_datePrepared = new DBTime(dbtime);
        }
        dbtime = cursor.getString(m_sColumns.get("now_cooking"));
        if ( dbtime != null )
        {
            m_nowCooking = new DBTime(dbtime);
        }
    }

    private void initColumns(Cursor cursor)
    {
        if ( m_sColumns != null )
        {
            return;
        }
        m_sColumns = new HashMap<>();
        m_sColumns.put("favorite", cursor.getColumnIndex("favorite"));
        m_sColumns.put("date_deleted", cursor.getColumnIndex("date_deleted"));
        m_sColumns.put("date_modified", cursor.getColumnIndex("date_modified"));
        m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
        m_sColumns.put("source_url", cursor.getColumnIndex("source_url"));
        m_sColumns.put("source", cursor.getColumnIndex("source"));
        m_sColumns.put("id", cursor.getColumnIndex("id"));
        m_sColumns.put("title", cursor.getColumnIndex("title"));
        m_sColumns.put("has_issues", cursor.getColumnIndex("has_issues"));
        m_sColumns.put("import_type", cursor.getColumnIndex("import_type"));
        m_sColumns.put("title_confirmed", cursor.getColumnIndex("title_confirmed"));
        m_sColumns.put("notes", cursor.getColumnIndex("notes"));
        m_sColumns.put("date_viewed", cursor.getColumnIndex("date_viewed"));
        m_sColumns.put("date_prepared", cursor.getColumnIndex("date_prepared"));
        m_sColumns.put("now_cooking", cursor.getColumnIndex("now_cooking"));
        m_sColumns.put("public_guid", cursor.getColumnIndex("public_guid"));
        m_sColumns.put("permalink", cursor.getColumnIndex("permalink"));
        m_sColumns.put("scale_factor", cursor.getColumnIndex("scale_factor"));
        m_sColumns.put("last_meal_slot", cursor.getColumnIndex("last_meal_slot"));
    }

    public Recipe( String recipeJSON ) throws JSONException
    {
        try
        {
            // Keys read with getString, getBoolean, getDouble or getJSONArray without a has check
            // are required, and a missing one throws JSONException. These are id, title, favorite,
            // sourceURL, source, notes, confidence, has_issues, import_type, title_confirmed,
            // recipe and tags. The exception is logged and rethrown. toJson always writes these
            // keys.
            JSONObject jsonRecipe = new JSONObject(recipeJSON);
            m_id = jsonRecipe.getString("id");
            m_title = jsonRecipe.getString("title");
            m_favorite = jsonRecipe.getBoolean("favorite");
            m_sourceURL = jsonRecipe.getString("sourceURL");
            m_source = jsonRecipe.getString("source");
            m_notes = jsonRecipe.getString("notes");
            if (jsonRecipe.has("scale_factor"))
            {
                m_scaleFactor = (float) jsonRecipe.getDouble("scale_factor");
            }
            m_confidence = (float) jsonRecipe.getDouble("confidence");
            m_hasIssues = jsonRecipe.getBoolean("has_issues");
            m_importType = ImportType.valueOf(jsonRecipe.getString("import_type"));
            m_titleConfirmed = jsonRecipe.getBoolean("title_confirmed");
            if (jsonRecipe.has("last_meal_slot"))
            {
                m_lastMealSlotId = jsonRecipe.getString("last_meal_slot");
            }
            if (jsonRecipe.has("date_prepared"))
            {
                // A blank date_prepared clears the date and marks the recipe dirty so the cleared
                // value is saved. setDirty also stamps the modified time, but a date_modified key
                // read further down replaces that stamp, while the dirty flag stays set.
                if ( jsonRecipe.getString("date_prepared").trim().length() == 0 )
                {
                    setDirty();
                    m_datePrepared = null;
                }
                else
                {
                    m_datePrepared = new DBTime(jsonRecipe.getString("date_prepared"));
                }
            }
            if (jsonRecipe.has("now_cooking"))
            {
                m_nowCooking = new DBTime(jsonRecipe.getString("now_cooking"));
            }
            if (jsonRecipe.has("date_viewed"))
            {
                m_dateViewed = new DBTime(jsonRecipe.getString("date_viewed"));
            }
            m_recipe = RecipeTextUtils.fromJsonClassResults(jsonRecipe.getJSONArray("recipe"));
            if (jsonRecipe.has("recipe_scaled"))
            {
                // When present, the stored scaled lines are restored as they were, so the scaling
                // work is not repeated on load.
                m_scaledRecipe = RecipeTextUtils.fromJsonClassResults(jsonRecipe.getJSONArray("recipe_scaled"));
            }
            if (jsonRecipe.has("photos"))
            {
                m_photos = Photo.fromJson(jsonRecipe.getJSONArray("photos"));
            }
            ArrayList<Tag> tags = Tag.fromJson(jsonRecipe.getJSONArray("tags"));
            // Tags are merged into the sorted list without marking the recipe dirty, because
            // loading stored data is not a change.
            setTags(tags, false);
            if (jsonRecipe.has("related_recipes") )
            {
                JSONArray recipes = jsonRecipe.getJSONArray("related_recipes");
                for (int pos = 0; pos < recipes.length(); ++pos)
                {
                    m_relatedRecipes.add(recipes.getString(pos));
                }
            }
            if (jsonRecipe.has("main_photo"))
            {
                m_mainPhoto = Photo.fromJson(jsonRecipe.getJSONObject("main_photo"));
                // A main_photo entry that Photo.fromJson cannot turn into a photo leaves no main
                // photo, and the recipe is marked dirty so the cleaned state gets saved.
                if (m_mainPhoto == null)
                {
                    setDirty();
                }
            }
            if (jsonRecipe.has("dates_prepared"))
            {
                m_datesPrepared = CalendarEntry.fromJson(jsonRecipe.getJSONArray("dates_prepared"));
            }
            if (jsonRecipe.has("date_created"))
            {
                // These three dates are read last, so they override the modified time stamped by
                // any setDirty call made earlier in this constructor.
                m_DateCreated = new DBTime(jsonRecipe.getString("date_created"));
            }
            if (jsonRecipe.has("date_modified"))
            {
                m_DateModified = new DBTime(jsonRecipe.getString("date_modified"));
            }
            if (jsonRecipe.has("date_deleted"))
            {
                m_DateDeleted = new DBTime(jsonRecipe.getString("date_deleted"));
            }
        }
        catch (JSONException e)
        {
            Log.e(LOG_TAG, "Unable to parse JSON recipe", e);
            throw e;
        }
    }

    public Photo getNewPhoto(Context context)
    {
        // The new photo is tied to this recipe's id, generating one if none exists yet. It is
        // flagged as main only when the recipe has no photos so far.
        return new Photo(getId(context), m_photos.size() == 0, "");
    }

    public void setPhotos(ArrayList<Photo> photos)
    {
        // A null list is ignored. Every photo is re-pointed at this recipe's id, and the cached
        // main photo is dropped and resolved again: the first photo flagged as main, otherwise the
        // first photo. The recipe is not marked dirty.
        if (photos == null)
        {
            return;
        }
        this.m_photos = photos;
        for (Photo photo : photos)
        {
            photo.setRecipeId(m_id);
        }
        m_mainPhoto = null;
        getMainPhoto();
    }

    public void addPhoto(Photo photo)
    {
        if (photo == null)
        {
            return;
        }
        if (m_photos == null)
        {
            m_photos = new ArrayList<>();
        }
        // Adding a photo flagged as main clears that flag on all existing photos, so at most one
        // photo stays flagged.
        if (photo.isMain())
        {
            for (Photo aPhoto : m_photos)
            {
                aPhoto.setMain(false);
            }
            m_mainPhoto = photo;
        }
        m_photos.add(photo);
        setDirty();
    }

    public void setMainPhoto()
    {
        if (m_photos == null)
        {
            return;
        }
        // Does nothing when some photo is already flagged as main, and in that case the cached
        // m_mainPhoto is left as it is. Otherwise the first photo is promoted and flagged, and the
        // recipe is marked dirty.
        for (Photo photo : m_photos)
        {
            if (photo.isMain())
            {
                return;
            }
        }
        if (m_photos.size() > 0)
        {
            m_mainPhoto = m_photos.get(0);
            m_mainPhoto.setMain(true);
            setDirty();
        }
    }

    public Photo getMainPhoto()
    {
        if (m_photos == null)
        {
            return null;
        }
        // Returns the cached photo first. Otherwise it finds the first photo flagged as main,
        // falling back to the first photo without setting its flag, and caches the result. It
        // returns null only when there are no photos.
        if (m_mainPhoto != null)
        {
            return m_mainPhoto;
        }
        for (Photo photo : m_photos)
        {
            if (photo.isMain())
            {
                m_mainPhoto = photo;
                return photo;
            }
        }
        if (m_photos.size() > 0)
        {
            m_mainPhoto = m_photos.get(0);
            return m_photos.get(0);
        }
        return null;
    }

    public int getMainPhotoPosition()
    {
        if (m_photos == null)
        {
            return 0;
        }
        // Returns 0 both when the first photo is main and when no photo is flagged or the list is
        // empty, so callers cannot tell those cases apart.
        for ( int pos = 0; pos < m_photos.size(); ++pos )
        {
            if ( m_photos.get(pos).isMain() )
            {
                return pos;
            }
        }
        return 0;
    }

    public void setMainPhoto(Photo mainPhoto)
    {
        boolean found = false;
        // Photos are matched by id, not by reference, and every other photo is unflagged along the
        // way. A photo not already in the list is flagged and appended through addPhoto, which
        // marks the recipe dirty. The cache always ends up holding the object that was passed in.
        for (Photo photo : m_photos)
        {
            photo.setMain(false);
            if (photo.getId().equals(mainPhoto.getId()))
            {
                photo.setMain(true);
                found = true;
                setDirty();
            }
        }
        if (!found)
        {
            mainPhoto.setMain(true);
            addPhoto(mainPhoto);
        }
        m_mainPhoto = mainPhoto;
    }

    public ArrayList<Photo> getPhotos()
    {
        return m_photos;
    }

    public void removePhoto(Context context, Photo photo)
    {
        // When the removed photo was main and others remain, the first remaining photo becomes
        // main. When none remain, the cache is cleared. The photo's files are deleted through
        // photo.delete after it leaves the list.
        m_photos.remove(photo);
        if ( m_photos.size() > 0 )
        {
            if (photo.isMain())
            {
                m_mainPhoto = m_photos.get(0);
                m_photos.get(0).setMain(true);
            }
        }
        else
        {
            m_mainPhoto = null;
        }
        photo.delete(context);
        setDirty();
    }

    public void removePhotos(Context context, ArrayList<String> photoIds)
    {
        for ( String photoId : photoIds )
        {
            // Each id is scanned backwards because removePhoto shrinks m_photos. Walking back
            // means removing an entry never shifts one that has not been visited yet.
            for (int pos = m_photos.size() - 1; pos > -1; --pos)
            {
                if (m_photos.get(pos).getId().equals(photoId))
                {
                    removePhoto(context, m_photos.get(pos));
                }
            }
        }
    }

    public String generateNewId(Context context)
    {
        Log.i(LOG_TAG, "Generating new id for " + this.getTitle());
        // Assigns a fresh random UUID and marks the recipe dirty. Each photo is re-keyed to the
        // new id, and a photo whose files cannot be moved (IOException) is dropped from the recipe
        // rather than left pointing at the old id.
        setDirty();
        m_id = UUID.randomUUID().toString();
        for (int pos = m_photos.size() - 1; pos > -1; --pos)
        {
            Photo photo = m_photos.get(pos);
            try
            {
                photo.generateNewId(context, m_id);
            }
            catch (IOException e)
            {
                Log.w(LOG_TAG, "Unable to reassign photo id", e);
                m_photos.remove(pos);
            }
        }
        return m_id;
    }

    public void deleteOldFiles()
    {
        // Each photo's cleanup is wrapped on its own, so a failure with one photo is logged and
        // the remaining photos are still processed.
        for (Photo photo : m_photos)
        {
            try
            {
                photo.deleteOldFiles();
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, "Unable to delete old photos", t);
            }
        }
    }

    public void setId(String id)
    {
        this.m_id = id;
    }

    public String getId(Context context)
    {
        // A null or empty id is replaced with a new UUID on first access, so the returned id is
        // never empty. That path also marks the recipe dirty.
        if ( m_id == null || m_id.length() < 1 )
        {
            generateNewId(context);
        }
        return m_id;
    }

    public void setTitle(String title)
    {
        if (title == null)
        {
            title = "";
        }
        // A null title is stored as "". Surrounding whitespace is always trimmed, so getTitle
        // never returns leading or trailing spaces set through here.
        m_title = title.trim();
    }

    public String getTitle()
    {
        if (m_title == null)
        {
            m_title = "";
        }
        return m_title;
    }

    public String getLastMealSlotId()
    {
        return m_lastMealSlotId;
    }

    public void setLastMealSlotId(String lastMealSlotId)
    {
        // A null id is ignored. The comparison ignores letter case, so an id that differs only in
        // case is neither stored nor marks the recipe dirty.
        if ( lastMealSlotId != null && !lastMealSlotId.equalsIgnoreCase(m_lastMealSlotId) )
        {
            m_lastMealSlotId = lastMealSlotId;
            setDirty();
        }
    }

    public boolean setFavorite(boolean favorite)
    {
        // Returns true only when the value actually changed, in which case the recipe is also
        // marked dirty.
        if ( m_favorite != favorite)
        {
            m_favorite = favorite;
            setDirty();
            return true;
        }
        return false;
    }

    public boolean isFavorite()
    {
        return m_favorite;
    }

    public void setSourceURL(String sourceURL)
    {
        if ( sourceURL == null || sourceURL.length() == 0 )
        {
            return;
        }
        // Null or empty input leaves the current URL unchanged. So does any string that parses
        // without a scheme, such as a bare relative path.
        Uri uri = Uri.parse(sourceURL);
        if ( uri != null )
        {
            String scheme = uri.getScheme();
            if ( scheme == null || scheme.equals("file") )
            {
                // only keep URIs with a scheme other than "file"
                return;
            }
        }
        this.m_sourceURL = sourceURL;
    }

    public String getSourceURL()
    {
        // The getters for URL, notes and source turn null into "", so the renderers and isEmpty
        // can call trim on the result without a null check.
        return m_sourceURL == null ? "" : m_sourceURL;
    }

    public void setNotes(String notes)
    {
        this.m_notes = notes;
    }

    public String getNotes()
    {
        return m_notes == null ? "" : m_notes;
    }

    public void setRecipe(ArrayList<ClassResult> recipe)
    {
        this.m_recipe = recipe;
        // When no title is set yet, the text of the first TITLES line becomes the title. This runs
        // before null-text lines are removed, and setTitle turns a null text into "".
        if ( getTitle().length() == 0 )
        {
            for (ClassResult line : recipe)
            {
                if (line.getClassification() == ClassResult.CLASSES.TITLES)
                {
                    this.setTitle(line.getText());
                    break;
                }
            }
        }
        // The list passed in is kept, not copied, so this removal also changes the caller's list.
        // The loop walks backwards so removals do not skip entries.
        for (int pos = m_recipe.size() - 1; pos > -1; --pos)
        {
            if (m_recipe.get(pos).getText() == null)
            {
                m_recipe.remove(pos);
            }
        }
    }

    public ArrayList<ClassResult> getRecipe()
    {
        return m_recipe;
    }

    public void addRecipeItem(ClassResult value)
    {
        // Lines without text are refused, keeping the same rule setRecipe enforces: no null-text
        // entries in m_recipe.
        if (value.getText() == null)
        {
            return;
        }
        m_recipe.add(value);
    }

    /**
     * Returns a list of workable steps each including a step header and step
     */
    public ArrayList<ArrayList<ClassResult>> getSteps()
    {
        // A header attaches only to the next STEPS line and is then cleared. A header followed by
        // another header is replaced, and a trailing header is dropped. Example: [H1, S1, S2, H2,
        // H3, S3] gives [[H1,S1], [S2], [H3,S3]].
        ArrayList<ArrayList<ClassResult>> steps = new ArrayList<>();
        ClassResult stepHeader = null;
        for (ClassResult value : m_recipe)
        {
            switch (value.getClassification())
            {
                case STEP_HEADER:
                    stepHeader = value;
                    break;
                case STEPS:
                    ArrayList<ClassResult> step = new ArrayList<>();
                    if (stepHeader != null)
                    {
                        step.add(stepHeader);
                    }
                    stepHeader = null;
                    step.add(value);
                    steps.add(step);
                    break;
            }
        }
        return steps;
    }

    public boolean getFavorite()
    {
        return m_favorite;
    }

    public void setSource(String source)
    {
        this.m_source = source;
    }

    public String getSource()
    {
        return m_source == null ? "" : m_source;
    }

    public ArrayList<ArrayList<ClassResult>> getPreptimeYieldLists()
    {
        // Groups each unbroken run of PREPTIME_YIELD lines into its own list. Example: [P, P, I,
        // P] gives [[P,P], [P]]. The check after the loop keeps a run that ends the recipe.
        ArrayList<ArrayList<ClassResult>> yieldElements = new ArrayList<>();
        ArrayList<ClassResult> yields = null;
        for (ClassResult value : m_recipe)
        {
            if (value.getClassification() == ClassResult.CLASSES.PREPTIME_YIELD)
            {
                if (yields == null)
                {
                    yields = new ArrayList<>();
                }
                yields.add(value);
            }
            else if (yields != null)
            {
                yieldElements.add(yields);
                yields = null;
            }
        }
        if (yields != null)
        {
            yieldElements.add(yields);
        }
        return yieldElements;
    }

    public void deletePreptimeYieldLists()
    {
        // Walks backwards so that removing a line does not shift the next line to be checked.
        for (int pos = m_recipe.size() - 1; pos > -1; --pos)
        {
            if (m_recipe.get(pos).getClassification() == ClassResult.CLASSES.PREPTIME_YIELD)
            {
                m_recipe.remove(pos);
            }
        }
    }

    public ImportType getImportType()
    {
        return m_importType;
    }

    public void setImportType(ImportType importType)
    {
        this.m_importType = importType;
    }

    public void setDirty()
    {
        // Every change recorded through here also moves the modified time to now, which is what
        // date_modified reflects when the recipe is saved or exported.
        m_dirty = true;
        setDateModified(new DBTime());
    }

    public boolean isDirty()
    {
        return m_dirty;
    }

    public void clearDirty()
    {
        // Only lowers the flag. The modified time stays as the last change set it.
        m_dirty = false;
    }


    public boolean isEmpty()
    {
        // A recipe counts as empty when URL, source and notes are blank after trimming, the title
        // is empty and there are no lines. Photos, tags and dates are not considered.
        return TextUtils.isEmpty(getSourceURL().trim())
                && TextUtils.isEmpty(getSource().trim())
                && TextUtils.isEmpty(getNotes().trim())
                && m_recipe.size() == 0
                && TextUtils.isEmpty(getTitle());
    }

    public void share(Context context)
    {
        // Any failure to launch the share activity, such as having no app that handles the intent,
        // is shown to the user as a toast instead of being thrown.
        try
        {
            context.startActivity(getShareIntent(context));
        }
        catch (Throwable t)
        {
            Toast.makeText(context, R.string.toast_no_email_app, Toast.LENGTH_LONG).show();
        }
    }

    public Intent getShareIntent(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/rfc1521");
        // The title becomes the subject line, and the body is the plain-text rendering from
        // toString followed by the promo string resource.
        intent.putExtra(Intent.EXTRA_SUBJECT, this.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, this.toString() + "\n\n" + context.getString(R.string.share_promo) + "\n\n");
        return intent;
    }

    public void setCalendarEntries(ArrayList<CalendarEntry> calendarEntries)
    {
        // Replaces the preparation history directly, without marking the recipe dirty.
        this.m_datesPrepared = calendarEntries;
    }

    public ArrayList<CalendarEntry> getDatesPrepared()
    {
        return m_datesPrepared;
    }

    public void setDateViewed()
    {
        // Recording a view does not mark the recipe dirty, so viewing alone never triggers a save.
        m_dateViewed = new DBTime();
    }

    public DBTime getDateViewed()
    {
        return m_dateViewed;
    }

    public String getDateViewedString()
    {
        return (m_dateViewed != null) ? m_dateViewed.getDBTime() : null;
    }

    public String getDateViewedDisplay()
    {
        // Formats the date as month-day-year. A recipe with no view time shows "Never Viewed".
        return (m_dateViewed != null) ? m_dateViewed.getUserTime("%m-%d-%Y") : "Never Viewed";
    }

    public void setDatePrepared()
    {
        // Each call appends a new calendar entry keyed by the current id and moves the latest
        // preparation time to now. Calling it twice therefore records two preparations.
        m_datesPrepared.add(new CalendarEntry(m_id));
        m_datePrepared = new DBTime();
        setDirty();
    }

    public DBTime getDatePrepared()
    {
        return m_datePrepared;
    }

    public String getDatePreparedString()
    {
        return (m_datePrepared != null) ? m_datePrepared.getDBTime() : null;
    }

    public String getDatePreparedDisplay()
    {
        return (m_datePrepared != null) ? "Prepared on " + m_datePrepared.getUserTime("%m-%d-%Y") : "You haven't made this yet";
    }

    public boolean isNowCooking()
    {
        return getNowCooking() != null;
    }

    public void clearNowCooking()
    {
        // Sets the flag directly instead of calling setDirty, so the modified time is left
        // unchanged here.
        m_nowCooking = null;
        m_dirty = true;
    }

    public void setNowCooking()
    {
        // Starting to cook also counts as a preparation, so each call appends a calendar entry and
        // marks the recipe dirty through setDatePrepared.
        m_nowCooking = new DBTime();
        setDatePrepared();
    }

    public DBTime getNowCooking()
    {
        return m_nowCooking;
    }

    public String getNowCookingString()
    {
        return (m_nowCooking != null) ? m_nowCooking.getDBTime() : null;
    }

    public void setDateCreated(DBTime created)
    {
        // Both fields end up referencing the same object passed in.
        m_DateCreated = m_DateModified = created;
    }

    public DBTime getDateCreated()
    {
        return m_DateCreated;
    }

    public String getDateCreatedDisplay()
    {
        return (m_DateCreated != null) ? m_DateCreated.getUserTime("%m-%d-%Y") : "Never Viewed";
    }

    public String getDateCreatedString()
    {
        // Returns the current time when no creation date is set, without storing it. Repeated
        // calls therefore return different values.
        return (m_DateCreated != null) ? m_DateCreated.getDBTime() : new DBTime().getDBTime();
    }

    public void setDateModified(DBTime modified)
    {
        m_DateModified = modified;
    }

    public DBTime getDateModified()
    {
        return m_DateModified;
    }

    public String getDateModifiedString()
    {
        // A missing modified date is filled in and stored, using the first available source: the
        // creation time, then the last view time (which also fills in a missing creation date),
        // then now.
        if ( m_DateModified == null )
        {
            if ( m_DateCreated != null )
            {
                m_DateModified = new DBTime(m_DateCreated.getMillis());
            }
            else if ( m_dateViewed != null )
            {
                m_DateCreated = new DBTime(m_dateViewed.getMillis());
                m_DateModified = new DBTime(m_dateViewed.getMillis());
            }
            else
            {
                m_DateCreated = new DBTime();
                m_DateModified = new DBTime();
            }
        }
        return m_DateModified.getDBTime();
    }

    public void setDateDeleted(DBTime deleted)
    {
        m_DateDeleted = deleted;
    }

    public DBTime getDateDeleted()
    {
        return m_DateDeleted;
    }

    public boolean hasTag(Tag tag)
    {
        // Correct only because m_tags is kept sorted; binarySearch returns a non-negative index
        // only for a match.
        return Collections.binarySearch(m_tags, tag) > -1;
    }

    public boolean addTag(Tag tag)
    {
        if ( addTagInternal(tag) )
        {
            setDirty();
            return true;
        }
        return false;
    }

    private boolean addTagInternal(Tag tag)
    {
        // binarySearch returns -(insertion point) - 1 when the tag is absent. For example, -3
        // means insert at index 2, which keeps the list sorted and refuses duplicates.
        int position = Collections.binarySearch(m_tags, tag);
        if ( position < 0 )
        {
            m_tags.add(-position - 1, tag);
            return true;
        }
        return false;
    }

    public boolean removeTag(Tag tag)
    {
        int position = Collections.binarySearch(m_tags, tag);
        if ( position > -1 )
        {
            m_tags.remove(position);
            setDirty();
            return true;
        }
        return false;
    }

    public void setTags(ArrayList<Tag> tags, boolean dirty)
    {
        // Sorts the caller's list in place. Tags are merged into the existing set rather than
        // replacing it, so tags already present stay and duplicates are skipped.
        Collections.sort(tags);
        for ( Tag tag : tags )
        {
            addTagInternal(tag);
        }
        if ( dirty )
        {
            setDirty();
        }
    }

    public ArrayList<Tag> getTags()
    {
        return m_tags;
    }

    public String getTagsString()
    {
        return Tag.getTagString(getTags());
    }

    public void setRelatedRecipes(ArrayList<String> relatedRecipes)
    {
        m_relatedRecipes = relatedRecipes;
    }

    public ArrayList<String> getRelatedRecipes()
    {
        return m_relatedRecipes;
    }

    public void addRelatedRecipe(String recipeId)
    {
        // Duplicate ids are ignored, and the recipe is marked dirty only when an id is actually
        // added.
        if ( !m_relatedRecipes.contains(recipeId) )
        {
            m_relatedRecipes.add(recipeId);
            setDirty();
        }
    }

    public void removeRelatedRecipe(String recipeId)
    {
        // Marks the recipe dirty even when the id was not in the list.
        m_relatedRecipes.remove(recipeId);
        setDirty();
    }

    public boolean hasIssues()
    {
        return m_hasIssues;
    }

    public boolean hasMissingText()
    {
        // Returns true as soon as any line is NON_ENTITY, meaning a line the classifier could not
        // place.
        for ( ClassResult line : m_recipe )
        {
            if ( line.getClassification() == ClassResult.CLASSES.NON_ENTITY )
            {
                return true;
            }
        }
        return false;
    }

    public void setConfidence(float confidence)
    {
        m_confidence = confidence;
    }

    public float getConfidence()
    {
        return m_confidence;
    }

    public void setHasIssues(boolean hasIssues)
    {
        m_hasIssues = hasIssues;
    }

    public boolean titleConfirmed()
    {
        return m_titleConfirmed;
    }

    public void setTitleConfirmed(boolean titleConfirmed)
    {
        m_titleConfirmed = titleConfirmed;
    }

    public ArrayList<String> getTitles()
    {
        // Collects distinct TITLES texts, ignoring case and keeping the first spelling seen. When
        // the current title matches none of them, it is put first. Example: lines "Pie", "PIE",
        // "Tart" with title "Cake" give ["Cake", "Pie", "Tart"].
        ArrayList<String> titles = new ArrayList<>();
        boolean currentTitle = false;
        for ( ClassResult line : m_recipe )
        {
            if ( line.getClassification() == ClassResult.CLASSES.TITLES )
            {
                boolean alreadyFound = false;
                for ( String title : titles )
                {
                    if ( line.getText().equalsIgnoreCase(title) )
                    {
                        alreadyFound = true;
                        break;
                    }
                }
                if ( !alreadyFound )
                {
                    titles.add(line.getText());
                    if ( getTitle().equalsIgnoreCase(line.getText()) )
                    {
                        currentTitle = true;
                    }
                }
            }
        }
        if ( !currentTitle )
        {
            titles.add(0, getTitle());
        }
        return titles;
    }

    public ArrayList<String> getTitleHeaders()
    {
        ArrayList<String> headers = new ArrayList<>();
        for ( ClassResult line : getRecipe() )
        {
            if ( line.getClassification() == ClassResult.CLASSES.ING_HEADER || line.getClassification() == ClassResult.CLASSES.STEP_HEADER )
            {
                // Keeps only headers with specific names, dropping generic ones by substring
                // match. For example, "For the Ingredients" is dropped and "For the sauce" is
                // kept.
                String header = line.getText().toLowerCase();
                if ( !header.contains("ingredients") && !header.contains("steps") && !header.contains("method") && !header.contains("preparation") && !header.contains("instruction") && line.getText() != null )
                {
                    headers.add(line.getText());
                }
            }
        }
        return headers;
    }

    public ArrayList<String> getTopTenNonEntities()
    {
        // Returns the first ten NON_ENTITY texts in document order, or fewer when the recipe has
        // fewer.
        ArrayList<String> entities = new ArrayList<>();
        for ( ClassResult line : getRecipe() )
        {
            if ( line.getClassification() == ClassResult.CLASSES.NON_ENTITY )
            {
                entities.add(line.getText());
                if ( entities.size() == 10 )
                {
                    break;
                }
            }
        }
        return entities;
    }

    public void setRecipeScaled(ArrayList<ClassResult> recipeScaled)
    {
        this.m_scaledRecipe = recipeScaled;
    }

    public ArrayList<ClassResult> getScaledRecipe()
    {
        return m_scaledRecipe;
    }

    public ArrayList<ClassResult> getDisplayRecipe()
    {
        // An empty scaled list counts as "no scaling", so the original lines are shown while
        // scaleRecipe is still working or after it has failed.
        if ( (m_scaledRecipe != null) && (m_scaledRecipe.size() > 0 ))
        {
            return m_scaledRecipe;
        }
        return m_recipe;
    }

    public void scaleRecipe(final Context context, float scaleFactor)
    {
        // The scaled list is emptied right away, so the display falls back to the original lines
        // until the worker publishes its result. Listeners learn the outcome from the
        // scaleProgress broadcast whose finished extra is true, which every path sends.
        m_scaleFactor = scaleFactor;
        if (m_scaledRecipe == null)
        {
            m_scaledRecipe = new ArrayList<>();
        }
        m_scaledRecipe.clear();
        if (m_scaleFactor != 1.0f)
        {
            final ArrayList<ClassResult> scaled = new ArrayList<>();
            ThreadGroup threadGroup = new ThreadGroup("recipeScaleThreadGroup");
            // The worker runs on its own thread with a requested stack size of 40000 bytes, since
            // the ANTLR parse tree walk below is recursive.
            Thread thread = new Thread(threadGroup, () -> {
                try
                {
                    // A Server is created only when a user is signed in, using that user's stored
                    // account. Without one, parses are cached locally only.
                    UserInfo userInfo = ChefTapDBAdapter.getInstance(context).getCurrentUser();
                    Server server = null;
                    if (userInfo != null)
                    {
                        userInfo.retrieveAccount(context);
                        String email = userInfo.username;
                        String password = userInfo.password;
                        server = new Server(context, email, password);
                    }
                    ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(context);
                    // Deep copy by round-tripping through JSON, so rewriting text and confidence
                    // on the copy never touches m_recipe.
                    scaled.addAll(RecipeTextUtils.fromJsonClassResults(RecipeTextUtils.toJsonClassResults(m_recipe)));
                    for (ClassResult line : scaled)
                    {
                        if (line.getClassification() != ClassResult.CLASSES.INGREDIENTS)
                        {
                            continue;
                        }
                        // Sends a progress broadcast per ingredient line, carrying the text before
                        // it is scaled.
                        Intent broadCastIntent = new Intent("com.tormedor.cheftap.scaleProgress");
                        broadCastIntent.putExtra("com.cheftap.scale_progress_current_line", line.getText());
                        context.sendBroadcast(broadCastIntent);
                        // Example: a 130-character line ending in " (about 2 cups)" (15
                        // characters) is cut at the last '(' to 115 characters and then parsed. A
                        // line of exactly 120 characters skips this block, but a trimmed line must
                        // come out under 120. The trimmed text is kept even when the line is then
                        // given up on.
                        if (line.getText().length() > 120)
                        {
                            // overly long lines are not parsed; try dropping a trailing parenthetical first
                            boolean parsed = false;
                            if (line.getText().endsWith(")"))
                            {
                                int pos = line.getText().lastIndexOf('(');
                                if (pos > 0)
                                {
                                    line.setText(line.getText().substring(0, pos));
                                    if (line.getText().length() < 120)
                                    {
                                        parsed = true;
                                    }
                                }
                            }
                            if (!parsed)
                            {
                                line.setConfidence(0.0f);
                                continue;
                            }
                        }
                        try
                        {
                            // Parses are cached by a hash of the line text. A cached entry is
                            // reused for scaling, and one cached as unparsable gets confidence 0
                            // without being parsed again.
                            String hash = ParsedIngredient.toHash(line.getText());
                            ParsedIngredient item = adapter.getPreparsedIngredient(hash);
                            if (item != null)
                            {
                                if (!item.unparsable())
                                {
                                    line.setText(new ParsedIngredientScaler(m_scaleFactor, item).scale());
                                    continue;
                                }
                                else
                                {
                                    // marked as unparsable
                                    line.setConfidence(0.0f);
                                    continue;
                                }
                            }
                            // Lexes and parses the line with the ANTLR ingredient grammar, then
                            // walks the tree with a listener that builds the parsed ingredient.
                            IngredientsLexer lexer = new IngredientsLexer(new ANTLRInputStream(line.getText()));
                            CommonTokenStream tokens = new CommonTokenStream(lexer);
                            IngredientsParser parser = new IngredientsParser(tokens);
                            ParseTreeWalker walker = new ParseTreeWalker();
                            IngredientPreparser preparser = new IngredientPreparser(line);
                            walker.walk(preparser, parser.ingredient());
                            item = preparser.getParsedIngredient();
                            // Only a non-empty parse rewrites the text. It is then cached locally
                            // under the line's id and, when signed in, sent to the server.
                            // Confidence 0 marks lines left unscaled.
                            if (!item.isEmpty())
                            {
                                line.setText(new ParsedIngredientScaler(m_scaleFactor, item).scale());
                                adapter.savePreparsedIngredient(item, line.getId());
                                if (server != null)
                                {
                                    server.updatePreparsedIngredient(item);
                                }
                            }
                            else
                            {
                                Log.w(LOG_TAG, "Unable to parse the ingredient line: " + line.getText());
                                line.setConfidence(0.0f);
                            }
                        }
                        catch (Throwable t)
                        {
                            // A failure on one line marks only that line with confidence 0, and
                            // scaling continues with the next line.
                            Log.w(LOG_TAG, "Unable to parse the ingredient line: " + line.getText(), t);
                            line.setConfidence(0.0f);
                        }
                    }
                    // Saved only after every line is processed. The scaled list, filled on this
                    // worker thread, is published here, and the finished broadcast that follows
                    // signals that it is complete.
                    m_scaledRecipe = scaled;
                    adapter.saveRecipe(this);
                    Intent broadCastIntent = new Intent("com.tormedor.cheftap.scaleProgress");
                    broadCastIntent.putExtra("com.cheftap.scale_progress_finished", true);
                    context.sendBroadcast(broadCastIntent);
                }
                catch (Throwable e)
                {
                    // Any failure outside the per-line handling puts the recipe back to unscaled
                    // and discards the partial copy. The finished broadcast is still sent so
                    // waiting listeners are released.
                    Log.e(LOG_TAG, "Unable to deep copy item list", e);
                    m_scaleFactor = 1.0f;
                    scaled.clear();
                    Intent broadCastIntent = new Intent("com.tormedor.cheftap.scaleProgress");
                    broadCastIntent.putExtra("com.cheftap.scale_progress_finished", true);
                    context.sendBroadcast(broadCastIntent);
                }
            }, "recipeScaleThread", 40000);
            thread.start();
        }
        else
        {
            // Scaling back to 1.0 saves at once on the calling thread. The scaled list was already
            // emptied above, so the original lines are shown.
            ChefTapDBAdapter.getInstance(context).saveRecipe(this);
            Intent broadCastIntent = new Intent("com.tormedor.cheftap.scaleProgress");
            broadCastIntent.putExtra("com.cheftap.scale_progress_finished", true);
            context.sendBroadcast(broadCastIntent);
        }
    }

    public float getScaleFactor()
    {
        return m_scaleFactor;
    }

    public void makeScalePermanent(final Context context)
    {
        // The scaled lines become the base lines and the factor returns to 1, so the scaled
        // quantities become the recipe's own. Nothing happens when there is no non-empty scaled
        // list.
        if ( (m_scaledRecipe != null) && (m_scaledRecipe.size() > 0) )
        {
            m_recipe = m_scaledRecipe;
            m_scaledRecipe = null;
            m_scaleFactor = 1;
            setDirty();

            ChefTapDBAdapter.getInstance(context).saveRecipe(this);

            Intent broadCastIntent = new Intent("com.tormedor.cheftap.scaleProgress");
            broadCastIntent.putExtra("com.cheftap.scale_progress_finished", true);
            context.sendBroadcast(broadCastIntent);
        }
    }

    public void setPublicGuid(String publicGuid)
    {
        this.m_publicGuid = publicGuid;
    }

    public String getPublicGuid()
    {
        return m_publicGuid;
    }

    public void setPermalink(String permalink)
    {
        m_permalink = permalink;
    }

    public String getPermalink()
    {
        return m_permalink;
    }

    /**
     * Builds an HTML body from everything but the first title and the first run of prep time and yield lines
     */
    public String getBody()
    {
        // Drops the first TITLES line and the first unbroken run of PREPTIME_YIELD lines. Example:
        // [T, P, P, I1, P2, S] keeps [I1, P2, S]; P2 survives the cull because the first run ended
        // at I1.
        ArrayList<ClassResult> items = new ArrayList<>();
        // cull the first preptime_yield and first title items
        boolean foundTitle = false;
        boolean foundPrepTimeYield = false;
        boolean prevWasPrepTimeYield = false;
        for (ClassResult item : m_recipe)
        {
            if (item.getClassification() == ClassResult.CLASSES.TITLES && !foundTitle)
            {
                foundTitle = true;
                continue;
            }
            if (item.getClassification() == ClassResult.CLASSES.PREPTIME_YIELD && !foundPrepTimeYield)
            {
                prevWasPrepTimeYield = true;
                continue;
            }
            else if (prevWasPrepTimeYield)
            {
                foundPrepTimeYield = true;
                prevWasPrepTimeYield = false;
            }
            items.add(item);
        }

        boolean first = true;
        StringBuilder result = new StringBuilder();
        for (ClassResult item : items)
        {
            // Only four classifications produce output. Later titles and headers are bold, steps
            // are followed by a blank line, and ingredients are bulleted. All other lines,
            // PREPTIME_YIELD included, add nothing.
            switch (item.getClassification())
            {
                case ING_HEADER:
                case TITLES:
                case STEP_HEADER:
                    result.append("<br/><b>");
                    result.append(TextUtils.htmlEncode(item.getText()));
                    result.append("</b><br/>");
                    break;
                case STEPS:
                    // Only the first step gets extra spacing before it, separating the steps from
                    // the ingredient block above.
                    if ( first )
                    {
                        result.append("<br/><br/>");
                        first = false;
                    }
                    result.append(TextUtils.htmlEncode(item.getText().trim()));
                    result.append("<br/><br/>");
                    break;
                case INGREDIENTS:
                    result.append("&bull;");
                    result.append(TextUtils.htmlEncode(item.getText()));
                    result.append("<br/>");
                    break;
            }
        }
        return result.toString();
    }

    public JSONObject toJson()
    {
        // Writes every key the JSON constructor requires, so the output can be read back by it.
        // Optional dates and the main photo are written only when set.
        JSONObject recipe = new JSONObject();
        try
        {
            recipe.put("id", m_id);
            recipe.put("title", getTitle());
            recipe.put("favorite", m_favorite);
            recipe.put("sourceURL", getSourceURL());
            recipe.put("source", getSource());
            recipe.put("notes", getNotes());
            recipe.put("recipe", RecipeTextUtils.toJsonClassResults(m_recipe));
            recipe.put("recipe_scaled", RecipeTextUtils.toJsonClassResults(m_scaledRecipe));
            recipe.put("scale_factor", m_scaleFactor);
            recipe.put("confidence", m_confidence);
            recipe.put("has_issues", m_hasIssues);
            recipe.put("import_type", m_importType.toString());
            recipe.put("title_confirmed", m_titleConfirmed);
            // May be null. The JSON constructor reads it back only when the key is present.
            recipe.put("last_meal_slot", m_lastMealSlotId);
            if ( m_datePrepared != null )
            {
                recipe.put("date_prepared", m_datePrepared.getDBTime());
            }
            if ( m_nowCooking != null )
            {
                recipe.put("now_cooking", m_nowCooking.getDBTime());
            }
            if ( m_dateViewed != null )
            {
                recipe.put("date_viewed", m_dateViewed.getDBTime());
            }
            recipe.put("photos", Photo.toJson(m_photos));
            if ( m_mainPhoto != null )
            {
                recipe.put("main_photo", m_mainPhoto.toJson());
            }
            recipe.put("tags", Tag.toJson(m_tags));
            JSONArray relatedRecipes = new JSONArray();
            for ( String recipeId : m_relatedRecipes )
            {
                relatedRecipes.put(recipeId);
            }
            recipe.put("related_recipes", relatedRecipes);
            if ( m_datesPrepared != null )
            {
                recipe.put("dates_prepared", CalendarEntry.toJson(m_datesPrepared));
            }
            if ( m_DateCreated != null )
            {
                recipe.put("date_created", m_DateCreated.getDBTime());
            }
            if ( m_DateModified != null )
            {
                recipe.put("date_modified", m_DateModified.getDBTime());
            }
            if ( m_DateDeleted != null )
            {
                recipe.put("date_deleted", m_DateDeleted.getDBTime());
            }
        }
        catch (JSONException e)
        {
            // On a JSONException the partly filled object is still returned, and it may lack keys
            // the JSON constructor requires.
            Log.e(LOG_TAG, "toJson failed:", e);
        }
        return recipe;
    }

    public String getIngredientsString()
    {
        // Built from the original lines, not the scaled ones: bold headers and one ingredient per
        // line, with text HTML-encoded.
        StringBuilder result = new StringBuilder();
        for (ClassResult r : m_recipe)
        {
            switch (r.getClassification())
            {
                case ING_HEADER:
                    result.append("<b>");
                    result.append(TextUtils.htmlEncode(r.getText()));
                    result.append("</b><br/>");
                    break;
                case INGREDIENTS:
                    result.append(TextUtils.htmlEncode(r.getText()));
                    result.append("<br/>");
                    break;
            }
        }
        return result.toString();
    }

    public String toHash()
    {
        // Hashes the plain-text rendering, so anything toString leaves out (tags, photos,
        // favorite, title and unclassified lines) does not change the hash.
        return RecipeTextUtils.toHash(toString());
    }

    public void sanitize()
    {
        // Cleaned values go back through the setters. This re-trims the title, and a cleaned URL
        // that is empty or has no scheme leaves the previous URL in place.
        setTitle(RecipeTextUtils.sanitizeLine(getTitle()));
        setSource(RecipeTextUtils.sanitizeLine(getSource()));
        setSourceURL(RecipeTextUtils.sanitizeLine(getSourceURL()));
        setNotes(RecipeTextUtils.sanitizeText(getNotes()));
        for (ClassResult result : m_recipe)
        {
            result.setText(RecipeTextUtils.sanitizeLine(result.getText()));
        }
    }

    @Override
    public String toString()
    {
        // Writes the title, the source URL and the notes (when not blank), each followed by a
        // blank line, then the classified lines.
        StringBuilder result = new StringBuilder();
        result.append(getTitle());
        result.append("\n\n");
        result.append(getSourceURL());
        result.append("\n\n");
        String text = getNotes();
        if ( text.trim().length() > 0 )
        {
            result.append(text);
            result.append("\n\n");
        }
        for ( ClassResult line : m_recipe )
        {
            // NON_ENTITY, TITLES and UNKNOWN lines are skipped. Headers, steps and prep/yield
            // lines get an extra blank line before them, and ingredients are written on
            // consecutive lines.
            switch( line.getClassification() )
            {
                case NON_ENTITY:
                case TITLES:
                case UNKNOWN:
                    continue;
                case STEP_HEADER:
                case STEPS:
                case ING_HEADER:
                case PREPTIME_YIELD:
                    result.append('\n');
                    break;
            }
            result.append(line.getText());
            result.append('\n');
        }
        result.append("\n");
        return result.toString();
    }

    private String htmlEscape( String text )
    {
        // Uses Android's Html.toHtml, so each piece comes back as an HTML fragment rather than as
        // text with only its special characters escaped.
        return Html.toHtml(new SpannableString(text));
    }

    public String toHtml()
    {
        StringBuilder result = new StringBuilder();
        // Builds a full HTML page: the title as H1, the first prep/yield run, a link to the
        // source, tags and notes, then each line in order.
        result.append("<html><body><H1>");
        result.append(htmlEscape(getTitle()));
        result.append("</H1><br/><br/>\n\n");
        ArrayList<ArrayList<ClassResult>> lists = getPreptimeYieldLists();
        if ( lists != null && lists.size() > 0 )
        {
            // Only the first prep/yield run appears in this header block. Every prep/yield line,
            // this run included, is also written again in the line loop below.
            for ( ClassResult item : lists.get(0) )
            {
                result.append(htmlEscape(item.getText()));
                result.append('\n');
            }
        }
        result.append("<br/>\n<a href='");
        // The URL is HTML-encoded because it goes inside a single-quoted href attribute.
        result.append(TextUtils.htmlEncode(getSourceURL()));
        result.append("'>Original Article</a><br/><br/>\n");
        String text = this.getTagsString();
        if ( text.trim().length() > 0 )
        {
            result.append(htmlEscape(text));
            result.append("<br/>");
        }
        text = getNotes();
        if ( text.trim().length() > 0 )
        {
            result.append(htmlEscape(text));
            result.append("<br/><br/>");
        }

        for( ClassResult line : m_recipe )
        {
            text = htmlEscape(line.getText());
            // NON_ENTITY lines are skipped and headers become H2. Titles and all other lines,
            // including prep/yield, are written as their escaped fragments.
            switch( line.getClassification() )
            {
                case NON_ENTITY:
                    continue;
                case STEP_HEADER:
                case ING_HEADER:
                    text = "<H2>" + text + "</H2>";
                    break;
            }
            result.append(text);
        }
        result.append("\n</body></html>");
        return result.toString();
    }
}
