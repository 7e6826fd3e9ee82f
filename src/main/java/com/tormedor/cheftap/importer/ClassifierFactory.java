/*
 * Loads the import classifiers by deserialising a Classifier object with Java serialization from
 * an app asset, one asset for recipes and one for groceries. getClassifier picks the loader by
 * type and is synchronized, so two loads through it never overlap; the two loaders are public and
 * can also be called directly without that lock. Each loader logs the load time in milliseconds.
 * It returns null instead of throwing when the asset cannot be opened or does not deserialise.
 */
package com.tormedor.cheftap.importer;

import android.content.Context;

import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.logging.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ClassifierFactory
{
    private static final String LOG_TAG = ClassifierFactory.class.getCanonicalName();

    public enum CLASSIFIER_TYPE
    {
        recipe,
        grocery
    }

    /**
     * Each call reads the asset again, because nothing is cached here; a caller that needs the
     * classifier more than once has to keep the returned object.
     */
    public static synchronized Classifier getClassifier (Context context, CLASSIFIER_TYPE type) throws IOException
    {
        switch(type)
        {
            case recipe:
                return getRecipeClassifier(context);
            case grocery:
                return getGroceryClassifier(context);
            default:
                return null;
        }
    }

    public static Classifier getRecipeClassifier(Context context) throws IOException
    {
        Classifier trainer = null;

        try
        {
            long then = System.currentTimeMillis();

            InputStream is = context.getAssets().open("wordbags/classifier.png");

            ObjectInputStream ois = new ObjectInputStream(is);

            // A ClassCastException is not caught, so an asset holding an object of another type
            // makes this throw to the caller.
            trainer = (Classifier) ois.readObject();

            ois.close();

            long elapsed = System.currentTimeMillis() - then;

            Log.i(LOG_TAG, "Time to load the classifier: " + elapsed);

            System.gc();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Unable to load the classifier!" + e.getMessage());

            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            Log.e(LOG_TAG, "Unable to load the classifier!" + e.getMessage());
        }

        return trainer;
    }

    public static Classifier getGroceryClassifier(Context context) throws IOException
    {
        Classifier trainer = null;

        try
        {
            long then = System.currentTimeMillis();

            InputStream is = context.getAssets().open("wordbags/groceries.png");

            ObjectInputStream ois = new ObjectInputStream(is);

            // Same steps as getRecipeClassifier, reading the grocery asset instead.
            trainer = (Classifier) ois.readObject();

            ois.close();

            long elapsed = System.currentTimeMillis() - then;

            Log.i(LOG_TAG, "Time to load the grocery classifier: " + elapsed);

            System.gc();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Unable to load the grocery classifier!" + e.getMessage());

            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            Log.e(LOG_TAG, "Unable to load the grocery classifier!" + e.getMessage());
        }

        return trainer;
    }
}
