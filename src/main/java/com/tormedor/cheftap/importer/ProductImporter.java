/*
 * Imports a grocery product list from a products.json file in the ChefTap/import folder under the
 * app's internal directory, saving each entry as a primary Product and then deleting the file. The
 * constructor does all the work. getNextFile finds the file and wraps its URL-encoded path in a
 * URLQueueItem. loadTextFile decodes that URL back to a path, parses the JSON and writes to the
 * database. When no such file exists, the constructor returns without touching the database.
 */
package com.tormedor.cheftap.importer;

import android.content.Context;
import android.net.Uri;
import android.util.JsonReader;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class ProductImporter
{
    private static final String LOG_TAG = "ProductImporter";

    /**
     * Set only in the constructor; loadTextFile reads its url, so it has to be non-null before
     * that call.
     */
    private URLQueueItem m_curItem = null;

    public ProductImporter(Context context)
    {
        m_curItem = getNextFile(context);

        if(m_curItem == null)
        {
            return;
        }

        loadTextFile(context);
    }

    private URLQueueItem getNextFile(Context context)
    {
        File importDir = new File(PermissionManager.getInternalDirectory(context) + "/ChefTap/import");

        importDir.mkdirs();

        FilenameFilter filter = (dir1, name) -> !name.startsWith("._") && name.equals("products.json");

        File[] listOfFiles = importDir.listFiles(filter);

        // listFiles returns null when the folder cannot be listed, which is treated the same as
        // finding no file.
        if(listOfFiles == null || listOfFiles.length == 0)
        {
            return null;
        }
        else
        {
            try
            {
                return new URLQueueItem("file://" + java.net.URLEncoder.encode(listOfFiles[0].getAbsolutePath(), "UTF-8"), null, true, false, 0);
            }
            catch (UnsupportedEncodingException e)
            {
                return null;
            }
        }
    }

    private void loadTextFile(Context context)
    {
        Uri uri;

        try
        {
            uri = Uri.parse(java.net.URLDecoder.decode(m_curItem.url, "UTF-8"));
        }
        catch (UnsupportedEncodingException e)
        {
            return;
        }

        File file = new File(uri.getPath());

        // Only a path ending in products.json is parsed and deleted; any other path is left
        // untouched.
        if(file.getAbsolutePath().endsWith("products.json"))
        {
            JsonReader reader = null;

            try
            {
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);

                ArrayList<Product> products = new ArrayList<>();

                reader = new JsonReader(new FileReader(file));

                // The file must be a JSON array of objects with string values, e.g.
                // [{"Product":"eggs","Aisle":"...","Package":"dozen"}]; a non-string value makes
                // nextString throw IllegalStateException, which ends the import.
                reader.beginArray();

                while(reader.hasNext())
                {
                    reader.beginObject();

                    // A key missing from an object leaves its value as an empty string; keys other
                    // than these three are read and ignored.
                    String productItem = "";
                    String depart = "";
                    String pkg = "";

                    while(reader.hasNext())
                    {
                        String name = reader.nextName();
                        String value = reader.nextString();

                        switch(name)
                        {
                            case "Product":
                                // Capitalises the first letter, e.g. "eggs" becomes "Eggs". An
                                // empty value makes substring throw an exception, which aborts
                                // the import.
                                productItem = value.substring(0,1).toUpperCase() + value.substring(1);
                                break;
                            case "Aisle":
                                depart = value;
                                break;
                            case "Package":
                                pkg = value;
                                break;
                        }
                    }

                    // The Aisle text is mapped to a classifier class, which becomes the product's
                    // department.
                    ClassResult.CLASSES type = ClassResult.CLASSES.fromString(depart);

                    Product product = new Product(productItem, pkg);
                    product.setDepartment(new GroceryDepartment(type), true);
                    product.setPrimary(true);

                    products.add(product);

                    reader.endObject();
                }

                reader.endArray();

                // Products are saved last-first and only after the whole array has parsed, so an
                // error anywhere in the file saves none of them.
                for(int i = products.size() - 1; i > -1; i--)
                {
                    db.saveProduct(products.get(i), null, true);
                }
            }
            catch (IOException | IllegalStateException | StringIndexOutOfBoundsException e)
            {
                Log.w(LOG_TAG, e);
            }
            finally
            {
                if(reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }

            // Runs whether or not parsing succeeded, so a file that failed to parse is removed and
            // not tried again.
            file.delete();
        }
    }
}
