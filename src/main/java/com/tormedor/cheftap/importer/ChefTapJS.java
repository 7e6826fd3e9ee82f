/*
 * Acts as a bridge whose @JavascriptInterface methods are called by script in a WebView,
 * collecting the recipe parts the script reports into Recipe objects and passing its other
 * findings to a WebParseListener. startRecipe and finishRecipe close the recipe being built and
 * open a new one, addItem adds parts to the open recipe, and finishedParsing hands every closed
 * recipe to the listener. addItem needs startRecipe to have run first for source, tag and photo
 * items, since m_curRecipe is null until then. Every item gets a fixed confidence of 0.99. The
 * link, iframe, page and image callbacks pass straight through to the listener.
 */
package com.tormedor.cheftap.importer;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;

public class ChefTapJS
{
	private static final String LOG_TAG = ChefTapJS.class.getCanonicalName();
	
	private Context m_context = null;
	
	/**
	 * Recipes closed since the last finishedParsing call.
	 */
	private ArrayList<Recipe> m_recipes = new ArrayList<>();
	private Recipe m_curRecipe;
	private ArrayList<ClassResult> m_curRecipeItems;

	private final WebParseListener m_listener;
	
	public ChefTapJS(Context context, WebParseListener listener)
	{
		m_context = context;
		
		m_curRecipeItems = new ArrayList<>();
		
		m_listener = listener;
	}
	
	@JavascriptInterface
	public void startRecipe()
	{
		// A recipe with no items is dropped rather than added, so two startRecipe calls in a row
		// leave no empty recipe behind.
		if(m_curRecipeItems.size() > 0)
		{
			m_curRecipe.setConfidence(.99f);
			m_curRecipe.setRecipe(m_curRecipeItems);
			
			m_recipes.add(m_curRecipe);
		}

		m_curRecipe = new Recipe(m_context);
		
		m_curRecipeItems = new ArrayList<>();
	}

	/**
	 * Newlines and tabs are deleted rather than turned into spaces, and other whitespace runs
	 * collapse to one space, e.g. " 2 cups\nflour " becomes "2 cupsflour".
	 */
	private String stripWhitespace(String text)
	{
		return text.replaceAll("\\n", "")
				.replaceAll("\\t", "")
				.replaceAll("\\s+", " ")
				.trim();
	}
	
	@JavascriptInterface
	public void addItem(String classname, String tag, String text)
	{
		// Kept unstripped because grouped steps are split on the newlines that stripWhitespace
		// deletes.
		String rawText = text;

		text = stripWhitespace(text);

		text = TextImporter.stripKnownCopy(text);
		
		// Text that is empty once whitespace and boilerplate are removed adds nothing.
		if(text.length() == 0)
			return;
		
		ClassResult.CLASSES type = ClassResult.CLASSES.fromString(classname);
		
		ClassResult result = new ClassResult(text.trim(), type, .99f);

		switch (type)
		{
			case ING_HEADER:
			case INGREDIENTS:
			case STEP_HEADER:
			case TITLES:
				result.setText(stripWhitespace(text));
				
				// Skip if the last item to come in was the same.
				if(m_curRecipeItems.size() > 0 && result.getText().equals(m_curRecipeItems.get(m_curRecipeItems.size() - 1).getText()))
				{
					// Compared only with the immediately preceding item.
					result = null;
				}

				break;
			case STEPS:
				// A grouped block becomes one STEPS item per non-empty line, e.g. "Mix.\nBake."
				// gives "Mix." and "Bake."; result is then nulled so the block itself is not added
				// a second time.
				if(tag.equals("grouped"))
				{
					// split the text into steps,
					String[] steps = rawText.trim().split("\n");

					for(String step : steps)
					{
						step = TextImporter.stripKnownCopy(stripWhitespace(step));

						if(step.length() > 0)
						{
							result = new ClassResult(step, type, .99f);

							m_curRecipeItems.add(result);
						}
					}

					result = null;
				}
				else
				{
					result.setText(stripWhitespace(text));

					if (result.getText().startsWith("This is a modal window"))
					{
						result = null;
					}
				}
				break;
			case PREPTIME_YIELD:
				// The tag is prefixed unless the text already starts with it, ignoring case: tag
				// "Serves" with text "4" gives "Serves 4", while text "serves 4" is kept as it is.
				if(text.toLowerCase().indexOf(tag.toLowerCase()) == 0)
				{
					result.setText(text.trim());
				}
				else
				{
					result.setText(tag + " " + text.trim());
				}
				break;
			case UNKNOWN:
				switch (tag)
                {
                    case "source":
                        // Successive source items are joined with spaces onto the recipe's
                        // existing source.
                        String source = m_curRecipe.getSource() + " " + text;
                        m_curRecipe.setSource(source.trim());
						break;
					case "tag":
						Tag tt = new Tag(text.trim());
						m_curRecipe.addTag(tt);
						break;
                    case "photo":
						// Photos are downloaded and attached to the recipe directly, together with
						// the listener's current queue item URL, and the method returns so no
						// ClassResult is added for them.
						Photo photo = Photo.downloadPhoto(m_context, null, m_curRecipe.getId(m_context), text.trim(), m_listener.getURLQueueItem().url, -1, -1);
						m_curRecipe.addPhoto(photo);
						return;
                    default:
                        Log.i(LOG_TAG, "Did not recognize " + classname + " " + tag + " " + text);
                        // Unrecognised tags are still added below, with their text prefixed by
                        // "Unknown: ".
                        result.setText("Unknown: " + result.getText());
                }
                break;
            default:
                break;
		}
		
		if(result != null)
		{
			m_curRecipeItems.add(result);
		}		
	}
	
	@JavascriptInterface
	public void finishRecipe(String importType)
	{
		if(m_curRecipe != null)
		{
			try
			{
				// valueOf throws for a null or unknown name; that is only logged, and the recipe
				// is still closed below with its import type unchanged.
				Recipe.ImportType type = Recipe.ImportType.valueOf(importType);
	
				m_curRecipe.setImportType(type);
			}
			catch(Throwable e)
			{
				Log.w(LOG_TAG, "Error setting the import type.", e);
			}
		}

		startRecipe();
	}
	
	@JavascriptInterface
	public void finishedParsing(String importType)
	{
		Log.i(LOG_TAG, "Finished parsing");
		
		finishRecipe(importType);

		m_listener.onSemanticWebParseFinished(m_recipes);
		
		// Replaced rather than cleared, so the listener keeps the list it received and the next
		// parse starts from an empty one.
		m_recipes = new ArrayList<>();
	}
	
	@JavascriptInterface
	public void setRippedText(String text)
	{
		m_listener.onTextRipped(text, false);
	}
	
	@JavascriptInterface
	public void logString(String string)
	{
		Log.i(LOG_TAG, string);
	}

	@JavascriptInterface
	public void addIframe(String url)
	{
		m_listener.onAddIframe(url);
	}
	
	@JavascriptInterface
	public void addNextPageURL(int pageNumber, String url)
	{
		m_listener.onAddNextPageURL(pageNumber, url);
	}
	
	@JavascriptInterface
	public void addIngredientURL(String url)
	{
		// Links ending in "#" never reach the listener.
		if(url.endsWith("#"))
		{
			return;
		}
		
	    m_listener.onAddIngredientURL(url, null, false);
	}
	
	@JavascriptInterface
	public void addPinterestURL(String url, String image, boolean isRecipe)
	{
		Log.i(LOG_TAG, "Found: " + url);
		
	    m_listener.onPinterestURL(url, image, isRecipe);
	}
	
	@JavascriptInterface
	public void addFeaturedImage(String url)
	{
		Log.i(LOG_TAG, "Featured image: " + url);
		
		m_listener.onFeaturedImage(url);
	}

}
