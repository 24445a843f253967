package com.zalverex.lrpartsapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a parts diagram page in a WebView and turns taps on diagram part links into a product list
 * for that part.
 */
public class DiagramViewActivity extends LRPSActivity
{
	protected String m_strModel;
	protected String m_strEngine;
	protected String m_strCategory;
	protected String m_strSubCat;
	
	protected String m_strP;
	protected String m_strTID;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.diagramviewlayout);
		displayDiagram();		
	}
    
	private void displayDiagram()
	{
		// The extras must be read before the URL is built. Each one is URL-encoded and formatted
		// with %s, so a missing extra appears as "null" in the query.
		readReceiveBundle();
		
		//build url for webview
		String strURL = String.format("http://www.vendor-site.example/en/ui/imgcord_iphone.php?p=%s&tid=%s&h=t&model=%s&engine=%s&cattext=%s&subcattext=%s&illustrations=true",
										Uri.encode(m_strP), Uri.encode(m_strTID), Uri.encode(m_strModel), Uri.encode(m_strEngine), Uri.encode(m_strCategory), Uri.encode(m_strSubCat));
	    WebView wv = (WebView) this.findViewById(R.id.webView1);
	    wv.loadUrl(strURL);
	    
	    //custom webview click handling method
	    wv.setWebViewClient(new DiagramWebViewClient());
	    
	    WebSettings settings = wv.getSettings();
	    settings.setUseWideViewPort(true);	//enable support for wide viewport meta tag and viewport set wider than screen
	    settings.setLoadWithOverviewMode(true);		//zoom out so the content fits the screen width.
	    
	    //enable in-built buttons for zoom changing
	    settings.setBuiltInZoomControls(true);
	}
	
	private void readReceiveBundle()
	{
        //data from previous activity
        Bundle receiveBundle = this.getIntent().getExtras();
        m_strP = receiveBundle.getString("P");
        m_strTID = receiveBundle.getString("TID");
        m_strModel = receiveBundle.getString("model");
        m_strEngine = receiveBundle.getString("engine");
        m_strCategory = receiveBundle.getString("category");
        m_strSubCat = receiveBundle.getString("subcategory");
	}
	
    //diagram view webview custom handler for URLs
    public class DiagramWebViewClient extends WebViewClient
    {
    	@Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon)
    	{
    		super.onPageStarted(view, url, favicon);
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
    		//if the URL has the query parts "imgname" and "ref", bring up a product list view
    		boolean bResult = false;
    		url.charAt(0);
    		if( url.contains("imgname=") )
    		{
    			int nImgName = url.indexOf("imgname=") + 8;
    			// Exactly 5 characters after "imgname=" and 2 after "ref=" are taken. For example,
    			// "imgname=AB123&ref=07" gives "AB123" and "07". Shorter values make substring
    			// throw.
    			String strImgName = url.substring(nImgName, nImgName+5);
    			
    			//get the ref to pinpoint row of parts in that img file
    			int nRef = url.indexOf("ref=") + 4;
    			String strRef = url.substring(nRef, nRef+2);
    			
    			displayImgRefParts(strImgName, strRef);
    			
    			//URL handled here
    			bResult = true;
    		}
    		
    		return bResult;
    	}
    }

    protected void displayImgRefParts(String strImgName, String strRef)
	{
    	//go to the Products list with the following actions:
		//- limit the list of part list to a single part using the strImgName and strRef
    	Intent i = new Intent(this, ProductsListActivity.class);
    	
		//sends list of strings to startActivity
    	Bundle sendBundle = new Bundle();
    	sendBundle.putString("model", m_strModel);
    	sendBundle.putString("engine", m_strEngine);
    	sendBundle.putString("category", m_strCategory);
    	sendBundle.putString("subcategory", m_strSubCat);
    	sendBundle.putString("source", "diagram");
		sendBundle.putString("diagram_image_name", strImgName);
		sendBundle.putString("diagram_reference", strRef);
		
    	//bread crumb text, e.g.: Land Rover 6 > V8 4.6i > Bodywork > Doors > Diagram > Select a part
		String strBreadCrumb = m_strModel+" > "+m_strEngine+" > "+m_strCategory+" > "+m_strSubCat+" > Diagram > Select a part";
		sendBundle.putString("breadcrumb", strBreadCrumb);

		i.putExtras(sendBundle);		//added bundle to intent
		startActivity(i);
	}

}
