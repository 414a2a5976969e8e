/*
 * Rewrites HTML just before the inherited renderer uses it. onHtmlContentReady passes the content
 * to a helper that replaces the text inside the unpurchased div with a fixed purchase message
 * ending in the configured price string. If either marker is missing, the markers are out of
 * order, or any step throws, the HTML comes back unchanged.
 */
package com.evnotra.oto.safari;

import android.content.Context;
import android.util.AttributeSet;

import com.evnotra.oto.R;
import com.evnotra.qaplatform.safari.SafariWebArchRenderer;

public class SafariWebArchRendererOto extends SafariWebArchRenderer {

    public SafariWebArchRendererOto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    @Override
    protected String onHtmlContentReady(String htmlContent)
    {
    	return substituteUnpurchasedMessage(htmlContent);
    }


    // Replaces the text of the "unpurchased" block with the message for this app
    private String substituteUnpurchasedMessage(final String htmlContent)
    {
    	String result = htmlContent;
    	
    	try
    	{
    		StringBuilder sb = new StringBuilder();
    		
    		// Start marker of the block to rewrite. The end marker is the old sentence that ends
    		// with the same price string.
    		int from = htmlContent.indexOf(
    			"<div id=\"unpurchased\">");
    		
    		String searchStr = " button below. " +
    					mContext.getResources().getString(R.string.config_price);
    		
    		int till = htmlContent.indexOf(searchStr);
    		
    		// Both markers must be found, the div past index 0 and the price sentence after it.
    		// Otherwise result keeps the original text.
    		if( from > 0 && till > 0 && till > from )
    		{
    			// Moves from past the opening tag, so the tag itself is kept. For example, a div
    			// starting at 10 gives from = 10 + 22 = 32.
    			from += 
    			"<div id=\"unpurchased\">".length();
    			
    			
    			
    			// Moves till past the old price sentence, so the whole old message is dropped and
    			// only the new one appears between the kept parts.
    			till += searchStr.length();
    			
    			sb.append(htmlContent.substring(0, from));
    			
    			sb.append(String.format(
					"Set 2 with 400 questions has not yet been purchased. "+
					"To purchase tap the <strong>Buy Set 2</strong> button "+
					"below. %s",
					mContext.getResources().getString(R.string.config_price)
						)
				);
    			
    			sb.append(htmlContent.substring(till, htmlContent.length()-1));
    			
    			result = sb.toString();
    		}
    		
    		
    		
    		
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	
    	return result;
    }


}
