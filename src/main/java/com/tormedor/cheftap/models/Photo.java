/*
 * Manages one recipe photo: its identity, a main image and a 150x150 thumbnail, both kept as PNG
 * files under the internal photos directory, and the routes by which a new image gets there. New
 * images arrive as a Bitmap, a local file or an http URL. Each successful route ends in
 * processNewPhoto(Context), which reads the EXIF rotation, downsamples toward the static main
 * dimensions, re-applies the rotation and then writes the thumbnail with Glide. File paths are
 * derived lazily from the file name and cached per instance, so code that changes the id must call
 * resetPaths. Static helpers cover JSON conversion, cursor loading, placeholders, temp-file
 * cleanup and a blurred view background.
 */
package com.tormedor.cheftap.models;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.exifinterface.media.ExifInterface;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.tormedor.cheftap.app.GlideApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.okhttpinterceptors.UserAgentInterceptor;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.ConnectionClient;

public class Photo implements PhotoCache.PhotoSource
{
    private static final String LOG_TAG = "Photo";
    /**
     * Built lazily in getPlaceholder and shared by every instance, so the drawable keeps the
     * resources of the first context passed in.
     */
    private static RoundedBitmapDrawable m_placeholder;
    /**
     * Cached the same way as m_placeholder, but built by getPlaceholderThumb from the smaller
     * placeholder resource.
     */
    private static RoundedBitmapDrawable m_placeholderThumb;

    private boolean m_isMain;
    private String m_id;
    private DBTime m_dateAdded = null;
    private DBTime m_dateDeleted = null;
    /**
     * File name inside the photos directory. The id-based constructors set it to the id plus
     * ".png", while the cursor constructor reads it from the file_name column.
     */
    private String m_filename;
    private String m_recipeId;
    private String m_source;
    /**
     * Stays null until setPaths first runs; a null value is the signal that the three path fields
     * still need computing.
     */
    private String m_thumbName;
    private String m_thumbPath;
    private String m_mainPath;
    /**
     * Cached by getDir on first use and never reset, so an instance keeps the directory of the
     * first context it saw.
     */
    private String m_directory = null;
    int m_processPhotoTries = 0;

    /**
     * Target size for downsampling in processNewMainPhoto. It is 640 on each side unless
     * setMainDimensions replaces it with three quarters of the screen.
     */
    private static int m_mainWidth = 640;

    private static int m_mainHeight = 640;

    /**
     * Maps column names to indexes, filled from the first cursor and reused for every later one.
     * Each cursor passed to Photo(Cursor) must therefore return these columns at the same
     * positions.
     */
    private static HashMap<String, Integer> m_sColumns;

    /**
     * The file name is derived from the id here, and the two stay paired until generateNewId
     * changes both.
     */
    public Photo(String id, String recipeId, boolean isMain, String source)
    {
        m_id = id;
        m_recipeId = recipeId;
        m_filename = m_id + ".png";
        m_isMain = isMain;
        m_source = source;
    }

    public Photo(String recipeId, boolean isMain, String source)
    {
        // Gives a new photo a random UUID, which also becomes its PNG file name.
        this(UUID.randomUUID().toString(), recipeId, isMain, source);
    }

    private static void initColumns(Cursor cur)
    {
        // Only the first call does any work; later calls keep the cached indexes even if a cursor
        // with another column layout arrives.
        if (null != m_sColumns) {
            return;
        }

        m_sColumns = new HashMap<>();

        m_sColumns.put("is_main", cur.getColumnIndex("is_main"));
        m_sColumns.put("photo_id", cur.getColumnIndex("photo_id"));
        m_sColumns.put("file_name", cur.getColumnIndex("file_name"));
        m_sColumns.put("recipe_id", cur.getColumnIndex("recipe_id"));
        m_sColumns.put("source", cur.getColumnIndex("source"));
        m_sColumns.put("date_added", cur.getColumnIndex("date_added"));
        m_sColumns.put("date_deleted", cur.getColumnIndex("date_deleted"));
    }

    public Photo(Cursor cur)
    {
        initColumns(cur);

        // is_main is stored as an integer, and only the value 1 counts as true.
        m_isMain = (1 == cur.getInt(m_sColumns.get("is_main")));
        m_id = cur.getString(m_sColumns.get("photo_id"));
        m_filename = cur.getString(m_sColumns.get("file_name"));
        m_recipeId = cur.getString(m_sColumns.get("recipe_id"));
        m_source = cur.getString(m_sColumns.get("source"));
        String strTime = cur.getString(m_sColumns.get("date_added"));
        // A null date column leaves the DBTime field null; getDateAdded then substitutes a new
        // DBTime.
        if (null != strTime) {
            m_dateAdded = new DBTime(strTime);
        }

        strTime = cur.getString(m_sColumns.get("date_deleted"));
        if (null != strTime) {
            m_dateDeleted = new DBTime(strTime);
        }
    }

    private void setPaths(Context context)
    {
        // Paths are computed once, using the context of the first path request.
        if (null == m_thumbName) {
            resetPaths(context);
        }
    }

    /**
     * Rebuilds the thumb name and both paths from the current file name. generateNewId calls it
     * after changing m_filename, because setPaths would otherwise keep the old paths. getDir
     * already ends in a slash, so the names are appended directly, e.g. dir + "thumb_" + id +
     * ".png".
     */
    private void resetPaths(Context context)
    {
        m_thumbName = "thumb_" + m_filename;
        m_thumbPath = getDir(context) + m_thumbName;
        m_mainPath = getDir(context) + m_filename;
    }

    public String getId()
    {
        return m_id;
    }

    public String getRecipeId()
    {
        return m_recipeId;
    }

    public void setRecipeId(String id)
    {
        m_recipeId = id;
    }

    public String getPath(Context context)
    {
        setPaths(context);
        return m_mainPath;
    }

    /**
     * The URI points at the file name in the internal directory, not in the photos directory that
     * getPath uses. The authority string must match a FileProvider declared for the app.
     */
    public Uri getOutputUri(Context context)
    {
        return FileProvider.getUriForFile(context,
                "com.tormedor.cheftap.beta.provider",
                new File(getInternalDir(context), getFilename()));
    }

    /**
     * Plain path of the same file that getOutputUri exposes.
     */
    public String getInternalPath(Context context)
    {
        return getInternalDir(context) + m_filename;
    }

    public String getFilename()
    {
        return m_filename;
    }

    public String getThumbFileName(Context context)
    {
        setPaths(context);
        return m_thumbName;
    }

    public String getThumbPath(Context context)
    {
        setPaths(context);
        return m_thumbPath;
    }

    public boolean isMain()
    {
        return m_isMain;
    }

    public void setMain(boolean isMain)
    {
        m_isMain = isMain;
    }

    /**
     * Resolves a missing source in three steps. It first takes the link of the matching media list
     * item and saves it back to the database; failing that, it builds a URL from the current
     * user's name and this id; failing that, it uses the server's placeholder image. Once m_source
     * is set, it is returned as is and the database is not consulted again.
     */
    public String getSource(Context context)
    {
        if (TextUtils.isEmpty(m_source)) {
            ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(context);
            MediaListItem mli = dba.getMediaListItem(m_id);
            if (null != mli && null != mli.link) {
                m_source = mli.link;
                dba.savePhoto(this, false);
            }

            // Also runs when a media item exists but has no link, so such an item still gets the
            // user-based URL.
            if (null == mli || null == mli.link) {
                UserInfo userInfo = dba.getCurrentUser();
                if (null != userInfo) {
                    m_source = "https://media.example/wp-content/uploads/" + userInfo.username + "/" + m_id + ".png";
                }
            }
        }

        if (TextUtils.isEmpty(m_source)) {
            m_source = Server.SERVER_HOST + "/wp-content/plugins/cheftap-recipe/img/placeholder_image.png";
        }

        return m_source;
    }

    public void setSource(String source)
    {
        m_source = source;
    }

    public DBTime getDateAdded()
    {
        // Never returns null. With no stored date, a fresh DBTime is made on each call and the
        // field itself stays null, so toJson still omits date_added.
        return (null != m_dateAdded) ? m_dateAdded : new DBTime();
    }

    public DBTime getDateDeleted()
    {
        return m_dateDeleted;
    }

    public void setDateAdded(DBTime dateAdded)
    {
        m_dateAdded = dateAdded;
    }

    /**
     * Removes the main file and, if present, the thumbnail. Errors are logged, never thrown, and
     * the database row is left alone.
     */
    public void delete(Context context)
    {
        File localFile = new File(getPath(context));
        try {
            localFile.delete();
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        try {
            File thumbFile = new File(getThumbPath(context));
            if (thumbFile.exists()) {
                thumbFile.delete();
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }
    }

    /**
     * Returns null when the main file is missing. Otherwise a bounds-only decode reads the size
     * without allocating pixels; a file that cannot be decoded gives -1 for both sides.
     */
    public Rect getMainSize(Context context)
    {
        if (!mainExists(context)) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getPath(context), opts);
        return new Rect(0, 0, opts.outWidth, opts.outHeight);
    }

    /**
     * Applies the bounds-only decode of getMainSize to the thumbnail; reprocessThumbnail uses it
     * to spot a thumbnail that is not 150x150.
     */
    public Rect getThumbSize(Context context)
    {
        if (!thumbExists(context)) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(getThumbPath(context), opts);
        return new Rect(0, 0, opts.outWidth, opts.outHeight);
    }

    /**
     * Resizes the image at filePath into folder/fileName. A positive ratio from
     * getAdaptiveSampleSizeNeeded means the image is decoded with that sample size and re-saved as
     * PNG. A zero or negative ratio, which also covers a missing or undecodable file, only copies
     * the file, and only when copyIfUnscaled is set. When folder/fileName is filePath itself, as
     * in processNewPhoto, the file is rewritten in place.
     */
    public static void processNewMainPhoto(String filePath, String folder, String fileName, boolean copyIfUnscaled)
    {
        double scale = getAdaptiveSampleSizeNeeded(filePath);
        if (0 < scale) {
            Bitmap mainBitmap = downsamplePhoto(scale, filePath);
            if (null != mainBitmap) {
                savePhotoToFile(mainBitmap, folder, fileName);
                mainBitmap.recycle();
            } else {
                Log.w(LOG_TAG, "Unable to downsample main photo.");
            }
        } else if (copyIfUnscaled) {
            try {
                Photo.copyFile(filePath, folder + File.separator + fileName);
            } catch (IOException io) {
                Log.e(LOG_TAG, "Unable to copy image file");
            }
        }
    }

    public boolean processNewPhoto(Context context)
    {
        // Check the rotation and process the main photo.
        int rotation = Photo.getRotation(getPath(context));
        // The rotation must be read before this call, because the file may be re-encoded here as
        // PNG through Bitmap.compress, which writes no EXIF orientation. correctRotation then
        // applies the saved angle to the new pixels.
        Photo.processNewMainPhoto(getPath(context), getDir(context), getFilename(), false);
        Photo.correctRotation(getPath(context), rotation, 100);

        // And create the thumbnail.
        try {
            // A thumbnail needs the main file; if it is missing, for example after a failed copy
            // or download, the method returns false.
            if (!mainExists(context)) {
                Log.w(LOG_TAG, "Main photo doesn't exist!");
                return false;
            }

            // An existing thumbnail is kept, so reprocessThumbnail is needed to rebuild one after
            // the main image changes.
            if (!thumbExists(context)) {
                try {
                    Log.d(LOG_TAG, "Glide: Photo.processNewPhoto");
                    // Glide's memory and disk caches are skipped so the file just written is
                    // decoded fresh, and the center crop fills exactly 150x150. get() blocks until
                    // decoding ends, so this method must run off the main thread.
                    Bitmap mThumb = GlideApp.with(context).asBitmap().load(new File(getPath(context)).toString())
                            .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop())
                            .submit(150, 150)
                            .get();

                    if (null == mThumb || mThumb.isRecycled()) {
                        Log.e(LOG_TAG, "Unable to decode the thumbnail photo.");
                        return false;
                    }

                    OutputStream out = new FileOutputStream(getThumbPath(context));
                    mThumb.compress(Bitmap.CompressFormat.PNG, 75, out);
                    mThumb.recycle();
                    out.close();
                } catch (Throwable t) {
                    // Errors from decoding or writing the thumbnail are only logged here. The
                    // method still returns true, because the main image is already in place.
                    Log.e(LOG_TAG, "Unable to process new photo", t);
                }
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Unable to save the file " + getThumbPath(context), t);
            return false;
        }

        return true;
    }

    /**
     * Writes the bitmap as PNG to the main path, then runs the full processing; returns false if
     * that first write fails.
     */
    public boolean processNewPhoto(Context context, Bitmap photo)
    {
        if (savePhotoToFile(context, photo)) {
            return processNewPhoto(context);
        } else {
            return false;
        }
    }

    /**
     * Routes by prefix. Anything starting with "http" goes to the static downloadPhoto, which
     * saves the body to a temp file and calls back into this method with that local path. Any
     * other path is copied onto the main path and processed. An IOException from copyFile ends in
     * false.
     */
    public boolean processNewPhoto(final Context context, String filePath)
    {
        try {
            // Check to see if we're dealing with a url.
            // Is this a URL or a file?
            if (filePath.startsWith("http")) {
                // This photo's id is passed as the recipe id argument, and the URL serves as both
                // file path and base URL. Zero minimums turn off the size check.
                return null != Photo.downloadPhoto(context, this, m_id, filePath, filePath, 0, 0);
            } else {
                if (copyFile(filePath, getPath(context))) {
                    return processNewPhoto(context);
                } else {
                    return false;
                }
            }
        } catch (IOException io) {
            Log.e(LOG_TAG, "Unable to save selected file. " + io.getMessage());
        }

        return false;
    }

    /**
     * Rebuilds the thumbnail when forced, when none exists, or when its size is not exactly
     * 150x150, and only if the main file exists. Every error is logged; none is thrown.
     */
    public void reprocessThumbnail(Context context, boolean force)
    {
        Rect thumbSize = getThumbSize(context);
        if (force || null == thumbSize || thumbSize.width() != 150 || thumbSize.height() != 150) {
            try {
                if (mainExists(context)) {
                    Log.d(LOG_TAG, "Glide: Photo.reprocessNewPhoto");
                    Bitmap mThumb = Glide.with(context).asBitmap().load(getPath(context))
                            .apply(new RequestOptions().disallowHardwareConfig().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .centerCrop())
                            .submit(150, 150)
                            .get();
                    if (null == mThumb || mThumb.isRecycled()) {
                        Log.e(LOG_TAG, "Unable to decode the thumbnail photo.");
                        return;
                    }

                    OutputStream out = new FileOutputStream(getThumbPath(context));
                    mThumb.compress(Bitmap.CompressFormat.PNG, 75, out);
                    mThumb.recycle();
                    out.close();
                }
            } catch (InterruptedException | ExecutionException ie) {
                Log.e(LOG_TAG, "Unable to create thumbnail " + getThumbPath(context), ie);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Unable to save the file " + getThumbPath(context), e);
            }
        }
    }

    /**
     * Returns false without copying when the source is missing. Otherwise it creates the
     * destination if needed and fills it by a channel transfer. Transfer errors are logged and
     * give false, while an IOException from creating the destination files propagates to the
     * caller.
     */
    public static boolean copyFile(String srcPath, String destPath) throws IOException
    {
        boolean result = true;

        File src = new File(srcPath);
        File dest = new File(destPath);
        if (!src.exists()) {
            Log.e(LOG_TAG, "Unable to copy file. Source does not exist: " + srcPath);
            return false;
        }


        if (!dest.exists()) {
            // Keep a newly created folder out of the media gallery
            if (dest.getParentFile().mkdirs()) {
                // Add an empty .nomedia file
                File nomediaFile = new File(dest.getParentFile().getAbsolutePath() + File.separator + ".nomedia");
                // Reached only when mkdirs actually created the parent folder, so the .nomedia
                // marker is added to folders made here and not to existing ones.
                nomediaFile.createNewFile();
            }

            dest.createNewFile();
        }

        try (FileChannel inputChannel = new FileInputStream(src).getChannel();
             FileChannel outputChannel = new FileOutputStream(dest).getChannel()) {
            long position = 0;
            long transferred;
            long blockSize = 512 * 1024;

            // read blocks until nothing more is transferred
            while (true) {
                // read a block
                transferred = outputChannel.transferFrom(inputChannel, position, blockSize);

                // inc to next block
                position += transferred;

                // transferFrom copies at most blockSize bytes from position and returns the count.
                // A 1,228,800-byte file, for example, moves in blocks of 524,288, 524,288 and
                // 180,224 bytes, and the next call returning 0 ends the loop.
                if (transferred == 0) {
                    break;
                }
            }
        } catch (Throwable t) {
            result = false;
            Log.e(LOG_TAG, "Unable to copy file. Source: " + srcPath + " Destination: " + destPath, t);
        }

        return result;
    }

    private boolean savePhotoToFile(Context context, Bitmap photo)
    {
        return savePhotoToFile(photo, getDir(context), getFilename());
    }

    /**
     * Writes photo as PNG to path/filename, first creating the folder and an empty .nomedia file
     * in it when either is absent. Any error is logged and returns false.
     */
    public static boolean savePhotoToFile(Bitmap photo, String path, String filename)
    {
        try {
            File folder = new File(path);
            if (!folder.exists()) {
                // If mkdirs fails after exists() returned false, the folder could not be made, so
                // nothing is written.
                if (!folder.mkdirs()) {
                    Log.d(LOG_TAG, "Photo directory already exists... or creation failed");
                    return false;
                }
            }

            // Add an empty file
            File nomediaFile = new File(folder.getAbsolutePath() + File.separator + ".nomedia");
            if (!nomediaFile.exists()) {
                nomediaFile.createNewFile();
            }

            OutputStream out = new FileOutputStream(path + File.separator + filename);
            photo.compress(Bitmap.CompressFormat.PNG, 75, out);
            out.close();
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Unable to save new photo to " + path + File.separator + filename, e);
            return false;
        }

        return true;
    }

    /**
     * Reads a photo from a file and down samples it.
     *
     * @param scaleFactor The factor in which we want to downsample it.
     * @param photoPath   Path to the photo
     * @return Down sampled bitmap OR null if unable to complete (null).
     */
    public static Bitmap downsamplePhoto(double scaleFactor, String photoPath)
    {
        File photoFile = new File(photoPath);
        if (!photoFile.exists()) {
            Log.w(LOG_TAG, "File does not exist!");
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The double is truncated to an int for inSampleSize. BitmapFactory treats values of 1 or
        // less as full size and rounds larger values down to a power of two, so a ratio of 3.0
        // decodes at half width and half height.
        options.inSampleSize = (int) scaleFactor;
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(photoPath, options);
    }

    public static void setMainDimensions(Context context)
    {
        // Replaces the static target size used by every later downsample. A 1080x1920 display, for
        // example, gives 810x1440, with the casts truncating any fraction.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display dv = wm.getDefaultDisplay();
        Point mScreenSize = new Point();
        dv.getSize(mScreenSize);

        // Use three quarters of the screen size.
        m_mainWidth = (int) (mScreenSize.x * .75);
        m_mainHeight = (int) (mScreenSize.y * .75);
    }

    private static double getAdaptiveSampleSizeNeeded(String filePath)
    {
        return sampleSizeNeeded(m_mainWidth, m_mainHeight, filePath);
    }

    /**
     * Instance shortcut that measures this photo's main file.
     */
    protected double sampleSizeNeeded(Context context, int maxWidth, int maxHeight)
    {
        return sampleSizeNeeded(maxWidth, maxHeight, getPath(context));
    }

    /**
     * Returns the ratio of image side to limit on whichever axis lies further from its limit in
     * absolute pixels. For example, 1920x1080 against 640x640 has a width difference of 1280 and a
     * height difference of 440, so the width ratio 1920/640 = 3.0 is returned. A missing file
     * gives -1; an undecodable one gives a small negative ratio, because the decoded sides are -1.
     */
    public static double sampleSizeNeeded(int maxWidth, int maxHeight, String filePath)
    {
        if (!new File(filePath).exists()) {
            Log.w(LOG_TAG, "Nonexistent file");
            return -1;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // See if we need to scale down the photo.
        double scale;
        int heightDiff = Math.abs(options.outHeight - maxHeight);
        int widthDiff = Math.abs(options.outWidth - maxWidth);
        if (heightDiff < widthDiff) {
            scale = (double) options.outWidth / maxWidth;
        } else {
            scale = (double) options.outHeight / maxHeight;
        }

        return scale;
    }

    /**
     * Fetches this photo's image using the current user's stored account and returns false when
     * there is no current user. A known media list item is downloaded by the server and counts as
     * success only on HTTP 200. Otherwise the server is asked for the media link, which is loaded
     * through Glide and then saved and processed as a new photo.
     */
    public boolean downloadPhoto(Context context)
    {
        boolean result = false;
        ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(context);
        UserInfo userInfo = dba.getCurrentUser();
        if (userInfo != null) {
            userInfo.retrieveAccount(context);
            String username = userInfo.username;
            String password = userInfo.password;
            Server server = new Server(context, username, password);

            MediaListItem mediaItem = dba.getMediaListItem(getId());
            if (null != mediaItem) {
                int returnCode = server.downloadMediaFile(mediaItem);
                result = (200 == returnCode);
            } else {
                String url = "";
                try {
                    url = server.getMediaLink(getId());
                    try {
                        // Only validates the link.
                        new URL(url);
                    } catch (MalformedURLException mue) {
                        Log.w(LOG_TAG, "Unable to download photo at " + url + " - " + mue.getMessage());
                        return false;
                    }

                    Log.i(LOG_TAG, "Glide: Photo.downloadPhoto: Downloading: " + url);
                    // Blocking Glide load of the full image. processNewPhoto(Context, Bitmap) then
                    // writes it to the main path; any exception here is logged and leaves result
                    // false.
                    Bitmap b = Glide.with(context).asBitmap().load(url).submit().get();
                    result = processNewPhoto(context, b);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Unable to download photo at " + url, t);
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Prefers the main file and falls back to the thumbnail, returning null when neither can be
     * opened. The caller owns the stream and must close it.
     */
    public InputStream getInputStream(Context context)
    {
        try {
            return new FileInputStream(getPath(context));
        } catch (FileNotFoundException e) {
            return getThumbInputStream(context);
        }
    }

    public InputStream getThumbInputStream(Context context)
    {
        try {
            return new FileInputStream(getThumbPath(context));
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Built on the first call from R.drawable.placeholder_200 with 8dp rounded corners, then
     * reused for every later call.
     */
    public static RoundedBitmapDrawable getPlaceholder(Context context)
    {
        if (null == m_placeholder) {
            m_placeholder = RoundedBitmapDrawableFactory.create(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_200));
            m_placeholder.setCornerRadius(GraphicsUtils.dp2pixels(context, 8f));
        }
        return m_placeholder;
    }

    public static RoundedBitmapDrawable getPlaceholderThumb(Context context)
    {
        if (null == m_placeholderThumb) {
            m_placeholderThumb = RoundedBitmapDrawableFactory.create(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder_48));
            m_placeholderThumb.setCornerRadius(GraphicsUtils.dp2pixels(context, 8f));
        }
        return m_placeholderThumb;
    }

    /**
     * The path ends with a slash, so callers append file names directly; the value is cached on
     * first use.
     */
    public String getDir(Context context)
    {
        if (null == m_directory) {
            m_directory = PermissionManager.getInternalDirectory(context)
                    + "/photos/";
        }
        return m_directory;
    }

    /**
     * Recomputed on every call, creating the directory if it is missing. Any failure is ignored
     * and the path is still returned.
     */
    public String getInternalDir(Context context)
    {
        String retVal = PermissionManager.getInternalDirectory(context) + '/';
        try {
            File folder = new File(retVal);
            if (!folder.exists()) {
                folder.mkdirs();
            }
        } catch (Throwable t) {
        }
        return retVal;
    }

    /**
     * Deletes files in the internal directory whose names begin with "cheftap" or "wp-" and end
     * with "tmp". File.createTempFile with a null suffix, as used in downloadPhoto, produces names
     * of this form. A failed delete is logged per file, and a null listing skips the loop.
     */
    public static void deleteTempFiles(Context context)
    {
        File dir = new File(PermissionManager.getInternalDirectory(context));
        File[] files = dir.listFiles((file, filename)
                -> (filename.startsWith("cheftap") || filename.startsWith("wp-")) && filename.endsWith("tmp"));
        if (null != files) {
            for (File f : files) {
                Log.i(LOG_TAG, "Deleting " + f.getName());
                if (!f.delete()) {
                    Log.w(LOG_TAG, "Unable to delete temp file " + f.getName());
                }
            }
        }
    }

    /**
     * Ensures the internal directory exists, then lists the names in it that end with "png". This
     * lists the internal directory itself, not its photos subfolder.
     */
    public static File[] getPhotoList(Context context)
    {
        File dir = new File(PermissionManager.getInternalDirectory(context));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir.listFiles((file, filename) -> filename.endsWith("png"));
    }

    /**
     * Any exception from the package manager is treated as no camera.
     */
    public static boolean isCameraAvailable(Context context)
    {
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                return true;
            }
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Rewrites filePath in place as a rotated PNG at the given quality. A zero rotation leaves the
     * file untouched, errors are logged, and the path is always returned. The final true argument
     * to createBitmap filters pixels during rotation.
     */
    public static String correctRotation(String filePath, int rotation, int quality)
    {
        try {
            if (0 != rotation) {
                Bitmap bmpSource = BitmapFactory.decodeFile(filePath);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bmpSource, 0, 0, bmpSource.getWidth(),
                        bmpSource.getHeight(), matrix, true);
                File f = new File(filePath);
                OutputStream out = new FileOutputStream(f.getAbsolutePath());
                rotated.compress(Bitmap.CompressFormat.PNG, quality, out);
                out.close();

                rotated.recycle();
                bmpSource.recycle();
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to rotate image.", t);
        }

        return filePath;
    }

    /**
     * Performs the same in-place rotation, but reads the angle from the file's own EXIF first.
     * Callers that re-encode before rotating, like processNewPhoto, need the other overload with
     * an angle read beforehand.
     */
    public static String correctRotation(String filePath, int quality)
    {
        try {
            int rotation = getRotation(filePath);
            if (0 != rotation) {
                Bitmap bmpSource = BitmapFactory.decodeFile(filePath);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotated = Bitmap.createBitmap(bmpSource, 0, 0, bmpSource.getWidth(),
                        bmpSource.getHeight(), matrix, true);
                File f = new File(filePath);
                @SuppressWarnings("HardCodedStringLiteral") OutputStream out = new FileOutputStream(f.getAbsolutePath());
                rotated.compress(Bitmap.CompressFormat.PNG, quality, out);
                rotated.recycle();
                bmpSource.recycle();
                out.close();
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to rotate image.", t);
        }

        return filePath;
    }

    /**
     * Maps the EXIF orientation tag to degrees. Only 90, 180 and 270 are recognised, so mirrored
     * orientations, a missing tag and an unreadable file all give 0.
     */
    public static int getRotation(String filePath)
    {
        int rotation = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to retrieve EXIF data.", t);
        }

        return rotation;
    }

    /**
     * Gives the photo a fresh id and file name and copies the old main and thumbnail files to the
     * new names, leaving the old files in place. Copy errors are only logged, and the recipe id is
     * set in every case.
     */
    void generateNewId(Context context, String recipeId) throws IOException
    {
        try {
            // Make a copy of the old photos first
            File oldFile = new File(getDir(context) + File.separator + getFilename());
            File oldThumb = new File(getDir(context) + File.separator + getThumbFileName(context));

            // Generate new file names.
            m_id = UUID.randomUUID().toString();
            m_filename = m_id + ".png";
            // Required because setPaths would keep the cached paths of the old file name.
            resetPaths(context);

            File newFile = new File(getDir(context) + File.separator + getFilename());
            Photo.copyFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath());

            File newThumb = new File(getThumbPath(context));
            Photo.copyFile(oldThumb.getAbsolutePath(), newThumb.getAbsolutePath());
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Unable to generate new id", t);
        }

        m_recipeId = recipeId;
    }

    /**
     * Serialises id, recipe id, main flag and source, plus date_added when it is stored. The file
     * name is not written, because fromJson rebuilds it as id + ".png" through the constructor.
     * date_deleted is not included.
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject result = new JSONObject();
        result.put("id", m_id);
        result.put("recipe_id", m_recipeId);
        result.put("is_main", m_isMain);
        result.put("source", m_source);

        if (null != m_dateAdded) {
            result.put("date_added", m_dateAdded.getDBTime());
        }

        return result;
    }

    /**
     * Requires id, recipe_id and is_main; when any is missing, it logs and returns null. A missing
     * source becomes an empty string, which getSource later fills in.
     */
    public static Photo fromJson(JSONObject src) throws JSONException
    {
        Photo result;

        String source = "";
        if (src.has("source")) {
            source = src.getString("source");
        }

        if (src.has("id") && src.has("recipe_id") && src.has("is_main")) {
            result = new Photo(src.getString("id"),
                    src.getString("recipe_id"),
                    src.getBoolean("is_main"),
                    source);
            if (src.has("date_added")) {
                result.setDateAdded(new DBTime(src.getString("date_added")));
            }
        } else {
            result = null;
            Log.e(LOG_TAG, "Malformed photo json");
        }

        return result;
    }

    /**
     * A null list gives an empty array, and null entries are skipped.
     */
    public static JSONArray toJson(ArrayList<Photo> photos) throws JSONException
    {

        JSONArray result = new JSONArray();

        if (null != photos) {
            for (Photo p : photos) {
                if (null != p) {
                    result.put(p.toJson());
                }
            }
        }

        return result;
    }

    /**
     * Entries lacking the required keys become null elements, since fromJson(JSONObject) returns
     * null for them.
     */
    public static ArrayList<Photo> fromJson(JSONArray jsonArray) throws JSONException
    {
        ArrayList<Photo> result = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            result.add(fromJson(jsonArray.getJSONObject(i)));
        }

        return result;
    }

    /**
     * True only when both the main image and its thumbnail are on disk.
     */
    public boolean exists(Context context)
    {
        return mainExists(context) && thumbExists(context);
    }

    public boolean mainExists(Context context)
    {
        File testFile = new File(getPath(context));
        return testFile.exists();
    }

    public boolean thumbExists(Context context)
    {
        return new File(getThumbPath(context)).exists();
    }

    /**
     * Fetches an image from filePath into photo, creating a new main photo for recipeId when photo
     * is null, and returns the photo, or null on failure. Remote URLs are saved to a temp file,
     * checked against optional size limits and then passed to processNewPhoto; file URIs are
     * processed directly.
     */
    public static Photo downloadPhoto(Context context, Photo photo, String recipeId, String filePath, String baseUrl,
                                      int minHeight, int minWidth)
    {
        // The whitespace strip below turns a srcset-style value such as "image.jpg 2x" into
        // "image.jpg".
        String url = filePath;
        try {
            // Strip everything after the first whitespace.
            url = url.replaceFirst("\\s.*", "");
            Uri initialUri = Uri.parse(url);
            // Anything without a scheme, or with a scheme other than file, counts as remote.
            // isRelative is checked first, so getScheme is only called when a scheme exists.
            if (initialUri.isRelative() || !initialUri.getScheme().equals("file")) {
                if (url.startsWith("//")) {
                    // A protocol-relative value starting with "//" gets the http scheme.
                    url = "http:" + url;
                } else if (initialUri.isRelative()) {
                    // Relative to the blog.
                    final Uri baseUri = Uri.parse(baseUrl);
                    // A relative path is joined only to the scheme and authority of baseUrl, so
                    // the base URL's own path is dropped, and url must begin with a slash to form
                    // a valid address.
                    final String postBaseUrl = baseUri.getScheme() + "://" + baseUri.getAuthority();
                    url = postBaseUrl + url;
                }

                URL downloadUrl;
                try {
                    downloadUrl = new URL(url);
                } catch (MalformedURLException mue) {
                    Log.w(LOG_TAG, "Unable to download photo at " + url + " - " + mue.getMessage());
                    return null;
                }

                // A new client is built on each call. It sends a fixed desktop-browser user agent
                // on every network request and waits at most 15 seconds between reads.
                OkHttpClient client = new OkHttpClient.Builder()
                        .addNetworkInterceptor(new UserAgentInterceptor("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36"))
                        .readTimeout(15000L, TimeUnit.MILLISECONDS)
                        .build();

                Request request = new Request.Builder().url(downloadUrl.toString()).get().build();

                try {
                    Response response = client.newCall(request).execute();
                    // A non-2xx response closes the body and returns null without the http
                    // fallback, which is reserved for IOException.
                    if (!response.isSuccessful()) {
                        Log.w("ImageDownloader", "Error " + response.code() + " while retrieving bitmap from " + downloadUrl.toString());
                        response.body().close();
                        return null;
                    }

                    // Check the image size if limits were given.
                    File file = null;
                    Log.i(LOG_TAG, "Downloading: " + downloadUrl.toString());
                    if (null != response.body() && null != response.body().byteStream()) {
                        // createTempFile with a null suffix gives a name starting with "cheftap"
                        // and ending in ".tmp". The whole body is read into memory before it is
                        // written, which is why OutOfMemoryError is caught below.
                        file = File.createTempFile("cheftap", null);
                        try (FileOutputStream fos = new FileOutputStream(file)) {
                            fos.write(response.body().bytes());
                        }

                        response.body().close();

                        boolean isOk = true;
                        if (!file.exists()) {
                            Log.w(LOG_TAG, "Nonexistent file!");
                            isOk = false;
                        } else {
                            // Size limits apply only when both minimums are positive. The image
                            // must then meet each minimum and have a height-to-width ratio between
                            // 0.3 and 2.0. For example, 400 tall by 1600 wide gives 0.25 and is
                            // rejected, while 800 by 1200 gives about 0.67 and passes.
                            if (0 < minHeight && 0 < minWidth) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inJustDecodeBounds = true;
                                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                                Log.i(LOG_TAG, "Image dimensions - height: " + options.outHeight + " width: " + options.outWidth);
                                isOk = (options.outHeight >= minHeight) && (options.outWidth >= minWidth);
                                if (isOk) {
                                    // Check the ratio
                                    float ratio = (float) options.outHeight / (float) options.outWidth;
                                    isOk = (ratio >= .3) && (ratio <= 2.0);
                                }
                            }
                        }

                        if (!isOk) {
                            file.delete();
                            return null;
                        }

                        if (photo == null) {
                            photo = new Photo(recipeId, true, url);
                        }

                        // A local path is passed, so processNewPhoto copies it onto the main path
                        // instead of downloading again. The photo is returned whatever that call
                        // reports, and the temp file is removed afterwards.
                        photo.processNewPhoto(context, file.getAbsolutePath());
                        if (!file.delete()) {
                            Log.w(LOG_TAG, "Unable to delete temp photo file.");
                        }

                        return photo;
                    }
                } catch (IOException io) {
                    // Fall back from https to http.
                    Log.e(LOG_TAG, "Unable to download photo at " + url, io);
                    // An IOException on an https URL retries once over http by recursion. The
                    // rewritten URL cannot start with "https", so the retry does not recurse
                    // again; other URLs fall through to return null.
                    if (url.startsWith("https")) {
                        url = url.replaceFirst("https", "http");
                        Log.i(LOG_TAG, "Trying: " + url);
                        photo = downloadPhoto(context, photo, recipeId, url, baseUrl, minHeight, minWidth);
                        return photo;
                    }
                } catch (OutOfMemoryError memoryError) {
                    // Asks for memory to be reclaimed and returns null, so a large image ends this
                    // call without rethrowing the error.
                    Log.e(LOG_TAG, "Unable to download photo at " + url, memoryError);
                    System.gc();
                    return null;
                }
            } else {
                // Photos created in the file branch get a null source, unlike remote ones, which
                // record the URL as their source.
                if (null == photo) {
                    photo = new Photo(recipeId, true, null);
                }

                // Processed via the URI's path, so the file is copied into the photos directory
                // and processed. The returned photo does not reflect whether that processing
                // succeeded.
                photo.processNewPhoto(context, initialUri.getPath());
                return photo;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Unable to download photo at " + url, t);
        }

        return null;
    }

    private static ConnectionClient getConnectionClient(URI imageUri)
    {
        ConnectionClient client;
        if (null != imageUri.getScheme()) {
            if (imageUri.getScheme().equals("https")) {
                if (-1 == imageUri.getPort()) {
                    try {
                        client = new ConnectionClient(null, 443);
                    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException
                            | UnrecoverableKeyException e) {
                        client = new ConnectionClient(null);
                    }
                } else {
                    try {
                        client = new ConnectionClient(null, imageUri.getPort());
                    } catch (KeyManagementException | NoSuchAlgorithmException | KeyStoreException
                            | UnrecoverableKeyException e) {
                        client = new ConnectionClient(null);
                    }
                }
            } else {
                client = new ConnectionClient(null);
            }
        } else {
            client = new ConnectionClient(null);
        }

        return client;
    }

    /**
     * Sets a blurred, colour-filtered copy of an image as the background of layout and returns the
     * photo it used, so callers can pass it back in to keep the same image. A null photo is
     * replaced by a random one from the database; if there is none, the bundled white_hero.jpg
     * asset is used. The layout must already be measured, because its width and height size the
     * crop. Failures are logged and leave the background unchanged.
     */
    public static Photo setBlurredBackground(Context context, Photo photo, View layout)
    {
        if (null == photo) {
            ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(context);
            photo = dba.getRandomPhoto();
        }

        Bitmap src = null;
        if (null != photo) {
            InputStream is = photo.getInputStream(context);
            src = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (Throwable t) {
                Log.w(LOG_TAG, t);
            }
        } else {
            // Get the default image
            AssetManager assetManager = context.getAssets();
            try (InputStream istr = assetManager.open("white_hero.jpg")) {
                src = BitmapFactory.decodeStream(istr);
            } catch (IOException e) {
            }
        }

        if (null != src) {
            try {
                // Center-crops and scales the source to the layout's exact size before blurring.
                Bitmap thumb = ThumbnailUtils.extractThumbnail(src, layout.getWidth(), layout.getHeight());

                //Radius for blur can be adjusted between 0 < radius <= 25
                float radius = 15f;

                // The output bitmap matches the input's size and config, so the two allocations
                // used by the blur line up.
                Bitmap blurredBitmap = Bitmap.createBitmap(thumb.getWidth(), thumb.getHeight(), thumb.getConfig());

                //pass context to RenderScript to create
                RenderScript renderScript = RenderScript.create(context);

                //Create an Intrinsic Blur Script using the Renderscript
                ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));

                //Create the Allocations (in/out) with the Renderscript and the in/out bitmaps
                Allocation allIn = Allocation.createFromBitmap(renderScript, thumb);
                Allocation allOut = Allocation.createFromBitmap(renderScript, blurredBitmap);

                //Set the radius of the blur
                blurScript.setRadius(radius);

                //Perform the Renderscript
                blurScript.setInput(allIn);
                blurScript.forEach(allOut);

                // The blurred pixels are copied back before the RenderScript objects are
                // destroyed, since the allocations are unusable after destroy.
                allOut.copyTo(blurredBitmap);
                allIn.destroy();
                allOut.destroy();
                blurScript.destroy();
                renderScript.destroy();

                // SRC_ATOP keeps each pixel's alpha and blends the resource colour over it
                // according to that colour's own alpha, tinting the blur.
                PorterDuffColorFilter filter = new PorterDuffColorFilter(context.getResources().getColor(
                        R.color.ct_v2_list_bg_dk_gray), PorterDuff.Mode.SRC_ATOP);
                Canvas canvas = new Canvas();
                Paint paint = new Paint();
                paint.setColorFilter(filter);
                // The filtered result is drawn onto a mutable copy, with the unfiltered blur as
                // the source.
                Bitmap alteredBitmap = blurredBitmap.copy(blurredBitmap.getConfig(), true);
                canvas.setBitmap(alteredBitmap);
                canvas.drawBitmap(blurredBitmap, 0, 0, paint);

                layout.setBackground(new BitmapDrawable(context.getResources(), alteredBitmap));
            } catch (Throwable t) {
                Log.w(LOG_TAG, t);
            }
        } else {
            Log.w(LOG_TAG, "Unable to retrieve random photo");
        }

        return photo;
    }

    /**
     * Delegates to PhotoCache, passing this photo as the source.
     */
    @Override
    public RoundedBitmapDrawable getThumbnailDrawable(final Context context, int maxDimensionDP)
    {
        return PhotoCache.getThumbnail(context, this, maxDimensionDP);
    }

    /**
     * A Photo acts as its own PhotoSource, so it returns itself.
     */
    @Override
    public Photo getPhoto(Context context)
    {
        return this;
    }

    public void deleteOldFiles()
    {
    }
}
