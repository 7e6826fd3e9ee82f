/*
 * Shows a help screen in a size-capped window. It holds an HTML link to the FAQ and clickable
 * entries that either open a video through an `ACTION_VIEW` intent or start `TourActivity` at a
 * chosen step. All setup happens in `onCreate`, in a fixed order: the no-title feature is
 * requested, then the content view is set, then the window is resized, then the listeners are
 * attached. Each tour entry sends the same three extras: a tour name, a step number, and a flag
 * marking the launch as coming from help.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.TourActivity;

/**
 * A help screen with links to the FAQ, videos and product tour steps.
 */
public class HelpActivity extends Activity
{    
	/**
	 * Tag for the warning logged when the title cannot be removed.
	 */
	private final static String LOG_TAG = "HelpActivity";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
      
        // Get rid of the title
        try 
        {
        	// Must come before `setContentView`; requesting a window feature after content is set
        	// throws. The catch logs that failure and continues, keeping the title.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        catch (Throwable tr)
        {
    		Log.w(LOG_TAG, tr);
        }

        setContentView(R.layout.help);
        
        // Limit the window size to 600x800 dp, keeping some padding from the screen height
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics with the display's pixel size and density, which the dp limits below
        // are scaled by.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float width, height;
        float maxWidth = 600.0f * metrics.density;
        float maxHeight = 800.0f * metrics.density; 
        float padding = 50.0f * metrics.density;
        // For example, at density 2 on a 1080x1920 screen: maxHeight is 1600 and padding is 100,
        // so 1920-100=1820 is capped to 1600. Width 1080 is under maxWidth 1200, so it stays 1080.
        height = (metrics.heightPixels - padding > maxHeight)? maxHeight : metrics.heightPixels  - padding;
        width = (metrics.widthPixels > maxWidth)? maxWidth : metrics.widthPixels;

        // Change the layout parameters
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Casting truncates fractional pixels.
        lp.height = (int) height;
        lp.width = (int) width;
        // The modified attributes only take effect once they are set back on the window.
        getWindow().setAttributes(lp);
        
        TextView text = (TextView) findViewById(R.id.help_list_link);
        StringBuilder sb = new StringBuilder();
    	// The link is built as HTML so that `Html.fromHtml` turns it into a clickable span labeled
    	// with the help_link string.
    	sb.append("<a href='http://recipes.example/faq/'>");
    	sb.append(getString(R.string.help_link));
    	sb.append("</a>");
        text.setText(Html.fromHtml(sb.toString()));
        // Without `LinkMovementMethod`, the span would display but taps would not follow the link.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        text.setVisibility(View.VISIBLE);

        // Set up listeners for the text items as well
        text = (TextView) findViewById(R.id.help_video_cheftap);
        // Each video entry opens its page through an `ACTION_VIEW` intent, which lets the system
        // pick a handler such as a browser or video app.
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Uri uri = Uri.parse("http://www.youtube.com/watch?v=mJlDlIQEDlA");
		        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });
        
        text = (TextView) findViewById(R.id.help_video_whats_new);
        // Same pattern as above, for the what's-new video.
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Uri uri = Uri.parse("http://www.youtube.com/watch?v=duso9TPPVgA");
		        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });

        text = (TextView) findViewById(R.id.help_video_browser_import);
        // Same pattern as above, for the browser-import video.
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Uri uri = Uri.parse("http://www.youtube.com/watch?v=UVfVdXPrzqo");
		        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });

        text = (TextView) findViewById(R.id.help_video_pinterest_import);
        // Same pattern as above, for the Pinterest-import video.
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Uri uri = Uri.parse("http://www.youtube.com/watch?v=cWx36u1A13Y");
		        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });

        text = (TextView) findViewById(R.id.help_video_edit);
        // Same pattern as above, for the editing video.
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Uri uri = Uri.parse("http://www.youtube.com/watch?v=CsMph4KHxxo");
		        startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
        });

        text = (TextView) findViewById(R.id.help_browser_import);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        // The tour entries below share the tour_new tour and differ only in their step
		        // number: 1 here, then 4, 5, 6, 7, 8 and 9. The from_help flag tells
		        // `TourActivity` it was opened from this screen.
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        intent.putExtra("com.cheftap.step_number", 1);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });

        text = (TextView) findViewById(R.id.help_tag_recipes);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 4 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 4);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });
        
        text = (TextView) findViewById(R.id.help_make_button);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 5 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 5);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });

        text = (TextView) findViewById(R.id.help_recipe_recognizer);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 6 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 6);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });

        text = (TextView) findViewById(R.id.help_incorrect_title);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 7 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 7);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });

        text = (TextView) findViewById(R.id.help_edit_lines);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 8 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 8);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });

        text = (TextView) findViewById(R.id.help_retrieve_missing);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this, TourActivity.class);
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
		        // Step 9 of tour_new.
		        intent.putExtra("com.cheftap.step_number", 9);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });        

        text = (TextView) findViewById(R.id.help_whats_new);
        text.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
		        Intent intent = new Intent(HelpActivity.this,TourActivity.class);
		        // Unlike the entries above, this one opens the tour_update tour and starts at step
		        // 0.
		        intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_update");
		        intent.putExtra("com.cheftap.step_number", 0);
		        intent.putExtra("com.cheftap.from_help", true);
		        startActivity(intent);
			}
        });
    }
    
    /*===========================================================================*
     * Life cycle
     *===========================================================================*/
    @Override
	protected void onResume() 
    {
		// Adds nothing beyond the base class behavior.
		super.onResume();
    }	
    
}
