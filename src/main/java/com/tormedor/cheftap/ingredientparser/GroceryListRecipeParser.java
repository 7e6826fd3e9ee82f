/*
 * Turns recipe ingredient lines into grocery items gathered in a staging grocery list, which is
 * then saved through the database adapter. Each public entry point starts a background thread that
 * builds a server connection from the current user, resets the staging list, passes each line to
 * parseIngredientInternal, saves the list and broadcasts progress intents. The finished intent is
 * also sent from the catch block. parseIngredientInternal rewrites the wording of a line, then
 * either reuses a stored parsed form found by hash or parses the line with the ANTLR ingredient
 * grammar, storing and uploading the result. The staging list and server connection are instance
 * fields shared by these threads.
 */
package com.tormedor.cheftap.ingredientparser;

import android.content.Context;
import android.content.Intent;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.Product;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.xmlrpc.android.XMLRPCFault;

public class GroceryListRecipeParser
{
    /**
     * Holds items for the current run; resetStagingList replaces it with the stored list of the
     * same name, or a new one, before each run.
     */
    private GroceryList m_stagingList = new GroceryList("***staging***list***name***", "***staging***list***name***");
    private Context m_context;
    private static final String LOG_TAG = "GroceryListRecipeParser";
    /**
     * Stays null until a current user is found; parseIngredientInternal skips uploads while it is
     * null.
     */
    private Server m_server = null;

    public GroceryListRecipeParser (Context context)
    {
        m_context = context;
    }

    /**
     * Returns at once; the work runs on a new thread whose stack size hint is
     * "recipeShopThread".length() * 4000 = 16 * 4000 = 64000 bytes. The instance lock is taken
     * only per line, inside parseIngredientInternal.
     */
    public void parseRecipe (Recipe recipe, String mealId)
    {
        ThreadGroup recipeShopThreads = new ThreadGroup ("recipeShopThreadGroup");

        new Thread (recipeShopThreads, () -> {
            try
            {
                // The server is refreshed before parsing so uploads use the current user's
                // account, and the staging list is reset so earlier items are cleared before new
                // ones are added.
                refreshServer();
                resetStagingList();

                // Every display line is passed on; lines not classified as ingredients are skipped
                // inside parseIngredientInternal.
                for (ClassResult line : recipe.getDisplayRecipe())
                {
                    parseIngredientInternal (line, recipe.getId(m_context), mealId);
                }
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_current_line", m_context.getString (R.string.shoppinglist_detail_loading_progress_body));
                m_context.sendBroadcast (intent);

                // Saved once, after all lines, so the stored staging list holds the whole recipe.
                ChefTapDBAdapter.getInstance (m_context).saveGroceryList (m_stagingList, true);

                // Debugging
                Log.i (LOG_TAG, m_stagingList.toItemizedString());

                // we're all done now
                intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
            catch (Throwable t)
            {
                // Catches any Throwable, whatever failed, so the finished broadcast below is still
                // sent to listeners.
                Log.e (LOG_TAG, "Unable to deep copy item list", t);
                // we're all done now
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
        }, "recipeShopThread", "recipeShopThread".length() * 4000).start();
    }

    /**
     * Same flow as parseRecipe for several recipes, but the loading message is broadcast and the
     * list saved after each recipe, so the stored list grows one recipe at a time.
     */
    public void parseRecipes (List<Recipe> recipes, String mealId)
    {
        ThreadGroup recipeShopThreads = new ThreadGroup ("recipeShopThreadGroup");

        new Thread (recipeShopThreads, () -> {
            try
            {
                refreshServer();
                resetStagingList();

                for (Recipe recipe : recipes)
                {
                    for (ClassResult line : recipe.getDisplayRecipe())
                    {
                        parseIngredientInternal (line, recipe.getId (m_context), mealId);
                    }
                    Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                    intent.putExtra ("com.cheftap.shop_progress_current_line", m_context.getString (R.string.shoppinglist_detail_loading_progress_body));
                    m_context.sendBroadcast (intent);

                    ChefTapDBAdapter.getInstance (m_context).saveGroceryList (m_stagingList, true);
                }

                // Debugging
                Log.i (LOG_TAG, m_stagingList.toItemizedString());

                // we're all done now
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
            catch (Throwable t)
            {
                Log.e (LOG_TAG, "Unable to deep copy item list", t);
                // we're all done now
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
        }, "recipeShopThread", "recipeShopThread".length() * 4000).start();
    }

    public void parseIngredient (ClassResult classResult, String recipeId, String mealId)
    {
        ThreadGroup recipeShopThreads = new ThreadGroup ("recipeShopThreadGroup");

        new Thread (recipeShopThreads, () -> {
            try
            {
                // Same steps as refreshServer, done inline; with no current user the previous
                // m_server, possibly null, is kept.
                UserInfo userInfo = ChefTapDBAdapter.getInstance (m_context).getCurrentUser();
                if (userInfo != null)
                {
                    userInfo.retrieveAccount (m_context);
                    String username = userInfo.username;
                    String password = userInfo.password;
                    m_server = new Server (m_context, username, password);
                }

                // Uses the same monitor as the synchronized parseIngredientInternal, which
                // re-enters it, so reset, parse and save of this single line happen under one
                // lock.
                synchronized (GroceryListRecipeParser.this)
                {
                    resetStagingList();
                    parseIngredientInternal (classResult, recipeId, mealId);
                    ChefTapDBAdapter.getInstance (m_context).saveGroceryList (m_stagingList, true);
                }

                // we're all done now
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
            catch (Throwable t)
            {
                Log.e (LOG_TAG, "Unable to deep copy item list", t);
                // we're all done now
                Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
                intent.putExtra ("com.cheftap.shop_progress_finished", true);
                m_context.sendBroadcast (intent);
            }
        }, "recipeShopThread", "recipeShopThread".length() * 4000).start();
    }

    /**
     * Wraps raw text as an INGREDIENTS result with confidence .99f, so it passes the
     * classification check in parseIngredientInternal.
     */
    public void parseIngredient (String ingredientText, String recipeId, String ingredientId, String mealId)
    {
        ClassResult classResult = new ClassResult (ingredientText, ClassResult.CLASSES.INGREDIENTS, .99f, ingredientId);

        parseIngredient (classResult, recipeId, mealId);
    }

    /**
     * Synchronized on this instance, so lines from concurrent threads are added to the staging
     * list one at a time. Lines of any other class add nothing and send no broadcast.
     */
    private synchronized void parseIngredientInternal (ClassResult classResult, String recipeId, String mealId)
    {
        if (classResult.getClassification() == ClassResult.CLASSES.INGREDIENTS)
        {
            Intent intent;

            // Reports the line's text as it arrives, before any of the rewriting below.
            intent = new Intent ("com.tormedor.cheftap.shopProgress");
            intent.putExtra ("com.cheftap.shop_progress_current_line", classResult.getText());
            m_context.sendBroadcast (intent);

            ChefTapDBAdapter chefTapDBAdapter = ChefTapDBAdapter.getInstance (m_context);

            // Lines over 120 characters are not sent to the grammar unless trimming the trailing
            // parenthesis brings them under 120.
            if (classResult.getText().length() > 120)
            {
                // strip a trailing parenthesized part and see if the line is then short enough
                boolean wasFixed = false;
                if (classResult.getText().endsWith (")"))
                {
                    // A '(' at index 0 is not trimmed, because startParens must be above 0. For
                    // example, a 130-character line whose last "(" is at index 100 is cut to 100
                    // characters and counts as fixed.
                    int startParens = classResult.getText().lastIndexOf ('(');
                    if (startParens > 0)
                    {
                        String result = classResult.getText().substring (0, startParens);
                        // The text is changed even when trimming is not enough; a '(' at index 121
                        // leaves a 121-character prefix, which becomes the unparsed item's text.
                        classResult.setText (result);
                        if (classResult.getText().length() < 120)
                        {
                            wasFixed = true;
                        }
                    }
                }
                // Still too long, so one unparsed item with a department lookup is added and the
                // method returns, skipping the grammar.
                if (!wasFixed)
                {
                    Log.w (LOG_TAG, "Unable to parse " + classResult.getText());
                    GroceryItem grocery = new GroceryItem();
                    grocery.setUnparsedText (classResult.getText());
                    grocery.setUnparsedDept (chefTapDBAdapter.getGroceryDept (classResult));
                    grocery.setItemRecipeId (recipeId);
                    grocery.setItemIngredientId (classResult.getId());
                    grocery.setMealId (mealId);

                    addToList (grocery);

                    return;
                }
            }

            String lowerCase = classResult.getText().toLowerCase();
            // Checked before the pepper branch, so "salt and black pepper to taste" gives two
            // items, salt and black pepper, and not a single pepper item.
            if (lowerCase.contains ("salt") && lowerCase.contains ("pepper"))
            {
                GroceryItem item = new GroceryItem ();
                item.setProduct ((Product.generate (m_context, "salt", null, classResult.getId())).setPrimary (true));
                item.setItemRecipeId (recipeId);
                item.setItemIngredientId (classResult.getId());
                item.setMealId (mealId);
                addToList (item);

                item = new GroceryItem ();
                item.setProduct ((Product.generate (m_context, "black pepper", null, classResult.getId())).setPrimary (true));
                item.setItemRecipeId (recipeId);
                item.setItemIngredientId (classResult.getId());
                item.setMealId (mealId);
                addToList (item);
            }
            else if (lowerCase.contains ("black pepper") || lowerCase.contains ("ground pepper") || lowerCase.contains ("cracked pepper"))
            {
                GroceryItem item = new GroceryItem ();
                item.setProduct ((Product.generate (m_context, "black pepper", null, classResult.getId())).setPrimary (true));
                item.setItemRecipeId (recipeId);
                item.setItemIngredientId (classResult.getId());
                item.setMealId (mealId);
                addToList (item);
            }
            else
            {
                // cheftap specific findReplace patterns first
                classResult.setText (classResult.getText().toLowerCase().replace ("egg white", "egg"));
                classResult.setText (classResult.getText().toLowerCase().replace ("egg yolk", "egg"));
                classResult.setText (classResult.getText().toLowerCase().replace ("extra large egg", "egg"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large egg", "egg"));
                classResult.setText (classResult.getText().toLowerCase().replace ("hard-boiled", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("hard boiled", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("firmly packed", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("loosely packed", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("firm-packed", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("loose-packed", ""));
                // Runs after the firmly, loosely, firm- and loose-packed forms, which have already
                // been removed whole.
                classResult.setText (classResult.getText().toLowerCase().replace ("packed", ""));
                classResult.setText (classResult.getText().toLowerCase().replace ("small pinch", "pinch"));
                classResult.setText (classResult.getText().toLowerCase().replace ("cloves of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large cloves of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small cloves of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("clove of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large clove of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small clove of garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("clove garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("garlic clove", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("cloves garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("garlic cloves", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large clove garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large garlic clove", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large cloves garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("large garlic cloves", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small clove garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small garlic clove", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small cloves garlic", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("small garlic cloves", "cloves garlic"));
                classResult.setText (classResult.getText().toLowerCase().replace ("vegetable stock", "vegetable broth"));
                classResult.setText (classResult.getText().toLowerCase().replace ("chicken stock", "chicken broth"));
                classResult.setText (classResult.getText().toLowerCase().replace ("turkey stock", "turkey broth"));
                classResult.setText (classResult.getText().toLowerCase().replace ("beef stock", "beef broth"));
                classResult.setText (classResult.getText().toLowerCase().replace ("veal stock", "veal broth"));
                classResult.setText (classResult.getText().toLowerCase().replace ("pure maple", "maple"));

                // The color is dropped only when no alternative is offered: "1 yellow onion"
                // becomes "1 onion", while "1 red or yellow onion" keeps its wording.
                if (!classResult.getText().toLowerCase().contains (("or yellow")) && !classResult.getText().toLowerCase().contains (
                        ("and yellow")))
                {
                    classResult.setText (classResult.getText().toLowerCase().replace ("yellow onion", "onion"));
                }
                if (!classResult.getText().toLowerCase().contains (("or white")) && !classResult.getText().toLowerCase().contains (
                        ("and white")))
                {
                    classResult.setText (classResult.getText().toLowerCase().replace ("white onion", "onion"));
                }
                if (!classResult.getText().toLowerCase().contains (("or green bell")) && !classResult.getText().toLowerCase().contains (
                        ("and green bell")))
                {
                    // For example, "1 green bell pepper" becomes "1 bell pepper" unless the line
                    // also offers "or green bell" or "and green bell".
                    classResult.setText (classResult.getText().toLowerCase().replace ("green bell", "bell"));
                }

                try
                {
                    ArrayList<GroceryItem> groceryItems = new ArrayList<> ();
                    ParsedIngredientGroceryListParser parsedGroceryParser;

                    // look up a previously parsed version of this line by its hash
                    ParsedIngredient parsedIngredient = chefTapDBAdapter.getPreparsedIngredient (ParsedIngredient.toHash (classResult.getText()));

                    // The lookup key is a hash of the rewritten text, so different raw lines that
                    // rewrite to the same text share one stored entry and skip the grammar.
                    if (parsedIngredient != null)
                    {
                        parsedGroceryParser = new ParsedIngredientGroceryListParser (m_context, parsedIngredient, classResult);
                        groceryItems = parsedGroceryParser.getGroceryItems();
                    }
                    else
                    {
                        // parse the line with the ingredient grammar
                        CharStream parser_stream = new ANTLRInputStream (classResult.getText());
                        // Standard ANTLR chain: characters feed the lexer, its tokens are
                        // buffered, and the parser reads from that buffer.
                        IngredientsLexer lex = new IngredientsLexer (parser_stream);
                        CommonTokenStream input = new CommonTokenStream (lex);
                        IngredientsParser parser = new IngredientsParser (input);

                        // Parses from the grammar's ingredient rule.
                        ParseTree parseTree = parser.ingredient();

                        // parse listener
                        ParseTreeWalker walker = new ParseTreeWalker();

                        // The preparser listens to the walk of the parse tree and yields the
                        // ParsedIngredient afterwards; a null result takes the unparsable branch
                        // below.
                        IngredientPreparser preparser = new IngredientPreparser (classResult);

                        walker.walk (preparser, parseTree);

                        parsedIngredient = preparser.getParsedIngredient();

                        if (parsedIngredient != null)
                        {
                            // now use the parsed ingredient to create the GroceryItem (can be multiple items)
                            parsedGroceryParser = new ParsedIngredientGroceryListParser (m_context, parsedIngredient, classResult);
                            groceryItems = parsedGroceryParser.getGroceryItems();

                            // save it in the preparsed table and push it to the server
                            chefTapDBAdapter.savePreparsedIngredient (parsedIngredient, classResult.getId());
                            // The local save above has already happened, so the entry is stored
                            // locally even if the upload fails. An XMLRPCFault with code 403 keeps
                            // m_server as it is; any other fault code rebuilds the connection for
                            // later lines. This upload is not retried.
                            try
                            {
                                if (m_server != null)
                                {
                                    m_server.updatePreparsedIngredient (parsedIngredient);
                                }
                            }
                            catch (XMLRPCFault e)
                            {
                                if (e.getFaultCode() != 403)
                                {
                                    refreshServer();
                                }
                            }
                        }
                        else
                        {
                            // The unparsable form is saved and uploaded the same way as a parsed
                            // one.
                            Log.w (LOG_TAG, "Unable to parse ingredient: " + classResult.getText());
                            // record the line as unparsable
                            ParsedIngredient unparsableIngredient = ParsedIngredient.makeUnparsableIngredient (classResult);

                            // save it and push it to the server as well
                            chefTapDBAdapter.savePreparsedIngredient (unparsableIngredient, classResult.getId());
                            try
                            {
                                if (m_server != null)
                                {
                                    m_server.updatePreparsedIngredient (unparsableIngredient);
                                }
                            }
                            catch (XMLRPCFault e)
                            {
                                if (e.getFaultCode() != 403)
                                {
                                    refreshServer();
                                }
                            }
                        }
                    }

                    // Items from either path get the recipe, ingredient and meal ids here before
                    // being added.
                    for (GroceryItem item : groceryItems)
                    {
                        item.setItemRecipeId (recipeId);
                        item.setItemIngredientId (classResult.getId());
                        item.setMealId (mealId);

                        addToList (item);
                    }

                    // No items came out, so a single unparsed item keeps the line on the list with
                    // its department.
                    if (groceryItems.size() == 0)
                    {
                        Log.w (LOG_TAG, "Unable to parse the ingredient line: " + classResult.getText());
                        GroceryItem grocery = new GroceryItem();
                        grocery.setUnparsedText (classResult.getText());
                        grocery.setUnparsedDept (chefTapDBAdapter.getGroceryDept (classResult));
                        grocery.setItemRecipeId (recipeId);
                        grocery.setItemIngredientId (classResult.getId());
                        grocery.setMealId (mealId);

                        addToList (grocery);
                    }
                }
                catch (Throwable t)
                {
                    // Any failure in lookup, parsing, saving or building items adds an unparsed
                    // item. Items already added before the failure remain on the list.
                    Log.w (LOG_TAG, "Unable to parse the ingredient line: " + classResult.getText(), t);
                    GroceryItem grocery = new GroceryItem();
                    grocery.setUnparsedText (classResult.getText());
                    grocery.setUnparsedDept (chefTapDBAdapter.getGroceryDept (classResult));
                    grocery.setItemRecipeId (recipeId);
                    grocery.setItemIngredientId (classResult.getId());
                    grocery.setMealId (mealId);

                    addToList (grocery);
                }
            }
        }
    }

    /**
     * With no current user, m_server keeps its previous value, which may be null.
     */
    private void refreshServer()
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance (m_context).getCurrentUser();
        if (userInfo != null)
        {
            // Loads the account first; the username and password are read only after this call.
            userInfo.retrieveAccount (m_context);
            String username = userInfo.username;
            String password = userInfo.password;
            m_server = new Server (m_context, username, password);
        }
    }

    /**
     * Appends to whichever list m_stagingList refers to at the time of the call.
     */
    private void addToList (GroceryItem item)
    {
        m_stagingList.add (item);
    }

    /**
     * Returns the live field, which is replaced on every reset, so an earlier reference may point
     * to an older list.
     */
    public GroceryList getStagingList ()
    {
        return m_stagingList;
    }

    private void resetStagingList ()
    {
        // reuse the saved staging list after clearing it, or create it new in memory if there is none
        Intent intent = new Intent ("com.tormedor.cheftap.shopProgress");
        // Sends the loading flag before the database work, so listeners can show progress before
        // any line is parsed.
        intent.putExtra ("com.cheftap.shop_progress_loading", true);
        m_context.sendBroadcast (intent);

        m_stagingList = ChefTapDBAdapter.getInstance (m_context).getGroceryList ("***staging***list***name***", false);
        if (m_stagingList == null)
        {
            m_stagingList = new GroceryList ("***staging***list***name***", "***staging***list***name***");
        }
        else
        {
            // An existing stored list is cleared and reused, keeping one staging list under the
            // fixed name.
            m_stagingList.clear (m_context, false);
        }
    }
}
