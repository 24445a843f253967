/*
 * Shows a list of parts fetched from a web service for one of four sources: a browse path, a
 * keyword search, a diagram reference or the basket contents. onCreate shows a progress dialog and
 * starts a worker thread. That thread reads the source, builds the query, fetches and parses the
 * XML reply into parallel lists indexed by row position, then posts back to the UI thread to
 * attach the adapter and dismiss the dialog. The adapter builds each row from those lists,
 * downloads missing thumbnails on extra threads into a cache at the same index, and tags row views
 * with their position so the onSelect handlers can find the part. In basket mode the screen also
 * shows checkout and empty-basket controls, and it reloads or closes itself on restart when the
 * basket has changed.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProductsListActivity extends LRPSActivity {

	/**
	 * Set by the list adapter's constructor and used in getView to reach the layout inflater.
	 */
	protected Activity 		m_objContext;    
	
	/**
	 * Parsed reply from the web service; written on the worker thread and then read by
	 * parseAndSaveParts.
	 */
	protected Document 		m_xmlPartsDoc;
	/**
	 * Holds "browse", "search", "diagram" or "basket". It stays null until onCreate sees a search
	 * intent or readFromReceiveBundle reads the caller's extras, and later code compares it
	 * without a null check, so it must be set first.
	 */
	protected String		m_strSource = null;
	protected String 		m_strBreadCrumb;		
	protected String		m_strModel;
	protected String		m_strEngine;
	protected String		m_strCategory;
	protected String		m_strSubCat;
	protected String		m_strGroup;
	protected String		m_strSearchKey;	
	protected String		m_strDiagramImageName;
	protected String		m_strDiagramReference;
	
	/**
	 * parseAndSaveParts appends one entry per part row to the ID, description, brand, dimension,
	 * price, UOI, fitment-node and image lists, so one row position indexes all of them alike.
	 */
	protected ArrayList<String> 	m_arPIDs 			= new ArrayList<String>();		
	protected ArrayList<String> 	m_arPrices 			= new ArrayList<String>();		
	protected ArrayList<String> 	m_arDescriptions	= new ArrayList<String>();
	protected ArrayList<String> 	m_arBrands			= new ArrayList<String>();			
	protected ArrayList<String> 	m_arDimensions		= new ArrayList<String>();			
	protected ArrayList<String> 	m_arGreenTicks		= new ArrayList<String>();	
	protected ArrayList<Integer> 	m_arUOI				= new ArrayList<Integer>();	
	/**
	 * Filled only in basket mode by getBasketContents, and read by row position for the quantity
	 * label and the item index sent to the details screen.
	 */
	protected ArrayList<Integer> 	m_arQuantities		= new ArrayList<Integer>();	
	protected ArrayList<Integer> 	m_arPositions		= new ArrayList<Integer>();	// basket item positions		
	
	/**
	 * The whole part node for each row, kept so its fitments can be read from its children later.
	 */
	protected ArrayList<Node> 		m_arFitmentsInfoXML = new ArrayList<Node>();
	
	/**
	 * Thumbnail cache per row: null until a download finishes, after which getView reuses the
	 * drawable.
	 */
	protected ArrayList<Drawable> 	m_arPartImageDrawables 	= new ArrayList<Drawable>();			

	/**
	 * Shown in onCreate and dismissed by setPartsListAdapter once the list is attached.
	 */
	private ProgressDialog 	m_progressDialog = null;	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {                
    	String strProgressWaitText = "Loading parts";
    	
        super.onCreate(savedInstanceState);
        
    	// A search from the system search UI arrives as ACTION_SEARCH with its text in
    	// SearchManager.QUERY; setting m_strSource here makes readFromReceiveBundle skip the
    	// intent extras.
    	Intent queryIntent = getIntent();
    	String queryAction = queryIntent.getAction();
    	if (Intent.ACTION_SEARCH.equals(queryAction)){
    		//user has searched for a keyword
    		//search for product list using the keyword
    		String searchKeywords = queryIntent.getStringExtra(SearchManager.QUERY);
    		
    		m_strSearchKey = searchKeywords;
    		m_strSource = "search";
    		
    		// trim the search string                					
			m_strSearchKey=m_strSearchKey.trim();	
			
			// The trimmed query is recorded so it is offered in later search suggestions.
			SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
			this, SearchSuggestionsProvider.AUTHORITY, SearchSuggestionsProvider.MODE);
			suggestions.saveRecentQuery(m_strSearchKey, null);

			strProgressWaitText="Searching for parts";
    	}    
        
		m_progressDialog = ProgressDialog.show(this, strProgressWaitText, "Please wait...");
        m_progressDialog.show();        
        
        // The content view is set before the worker starts, so the views looked up by its posted
        // runnables exist.
        setContentView(R.layout.partslistview);

        // load on a separate thread
        Thread t = new Thread(new Runnable() {

            public void run() {            	            	
        		initProductsList();
        	}
        });
        t.start();        
    }      

    /**
     * Button handler that hands over to the base class checkout.
     */
    public void doSecureCheckout(View view) {    
    	super.doCheckout();    	
	}	    

    /**
     * Asks for confirmation first; on Yes it empties the basket, marks it modified, refreshes the
     * count badge and closes this screen.
     */
    public void onEmptyBasket(View view) {
    	
    	new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Empty your basket")
		.setMessage("Are you sure you want to empty your basket?\n\n" +
				"The contents of your basket cannot be recovered after this.")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						LRPSApplication app = (LRPSApplication)(ProductsListActivity.this.getApplication());
				        app.emptyBasket();        
				        app.setBasketModifiedFlag();
				        refreshBasketCountUI();
				        ProductsListActivity.this.finish();
					}
					
				})    		
	    		.setNegativeButton("No", null)    		
	    		.show();
    }    
    
    /**
     * On returning to a basket list after the basket changed, an emptied basket closes the screen
     * and any other change reloads it with the current lines. Other sources ignore the flag.
     */
    @Override
    protected void onRestart() {
        LRPSApplication app = (LRPSApplication)(ProductsListActivity.this.getApplication());
                
    	if (app.isBasketModified())
    		if (m_strSource.compareTo("basket")==0)
    		{
    	    	if (app.getBasketLinesCount()==0)    	    	
    	    		finish();
    	    	else
    	    	{
    	    		reload();    
    	    		refreshBasketCountUI();    
    	    	}
    		}    		
    	
    	super.onRestart();    	
    }
    
    /**
     * Restarts this activity with its own intent, finishing the current instance and suppressing
     * transition animations on both steps so the reload appears in place.
     */
    public void reload() {
    	Intent intent = getIntent();
    	overridePendingTransition(0, 0);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	finish();   	

    	overridePendingTransition(0, 0);
    	startActivity(intent);
    }    
    
	/**
	 * Runs on the UI thread after parsing. The adapter's array is sized to the number of parsed
	 * parts, and getView takes the row data from the parallel lists by position.
	 */
	private void setPartsListAdapter(){
		
        PartsListArrayAdapter dataAdapter = new PartsListArrayAdapter(this, new String[m_arPIDs.size()]);

    	ListView lv = (ListView)findViewById(R.id.partslist);
    	// Rows are not selectable; actions come from the onSelect handlers, which find the row
    	// from the tapped view's tag.
    	lv.setClickable(false);    	    	
    	lv.setDividerHeight(1);    	
    	lv.setAdapter(dataAdapter);
    	
    	lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		public void onItemClick(AdapterView<?> adapterView, View view, int nPos, long id) {
    			
    			return;
    		}

    	});    	
    	
        m_progressDialog.dismiss();        
	}
	
	/**
	 * Worker-thread body, whose order matters: the lists are cleared, the source and its
	 * parameters are read, the document is fetched and parsed, and only then is the adapter
	 * attached on the UI thread.
	 */
	private void initProductsList() {
		
		// clear arrays
		m_arPIDs.clear();
		m_arPrices.clear();
		m_arDescriptions.clear();
		m_arBrands.clear();
		m_arDimensions.clear();
		m_arGreenTicks.clear();
		m_arUOI.clear();
		m_arQuantities.clear();
		m_arPositions.clear();
		m_arFitmentsInfoXML.clear();		
		m_arPartImageDrawables.clear();				
				
		readFromReceiveBundle ();
        
		// enable/disable the basket checkout button status once 
		runOnUiThread(new Runnable() {
			public void run() {
		        // In basket mode the checkout bar is shown and the modified flag is reset, because
		        // this load reflects the current basket; both buttons are enabled only when the
		        // basket has lines.
		        if (m_strSource.compareTo("basket")==0)
		        {
		    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		    		rl.setVisibility(View.VISIBLE);		    		
		    		
		    		LRPSApplication app = (LRPSApplication)(ProductsListActivity.this.getApplication());
		    		app.resetBasketModifiedFlag();		    		
		    		if (app.getBasketLinesCount()==0)
		        	{		        	
		        		findViewById(R.id.btnCheckout).setEnabled(false);
		        		findViewById(R.id.btnClearBasket).setEnabled(false);
		        	}
		    		else
		    		{
		    			findViewById(R.id.btnCheckout).setEnabled(true);
		    			findViewById(R.id.btnClearBasket).setEnabled(true);		    			
		    		}
		        }
		        else
		        {
		    		RelativeLayout rl = (RelativeLayout)findViewById(R.id.relativeLayout1);
		    		rl.setVisibility(View.GONE);		    					        	
		        }						
			}
		});
        
		// A blocking network call, which is why initProductsList runs on the worker thread.
		m_xmlPartsDoc = getProductsListDocument();		
        parseAndSaveParts();				

		runOnUiThread(new Runnable() {
			public void run() {				
        		setPartsListAdapter();
			}
		});		
	}
	
	/**
	 * Reads the source and its query parameters. A search intent has already set m_strSource in
	 * onCreate, so that path only builds the breadcrumb, e.g. key "brake" gives "brake search
	 * results", and returns without reading extras.
	 */
	private void readFromReceiveBundle() {

		if (m_strSource!=null) {
			m_strBreadCrumb = m_strSearchKey + " search results"; 
			//modify search bread crumb
			
			runOnUiThread(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.breadCrumb)).setText(m_strBreadCrumb);
					((TextView)findViewById(R.id.breadCrumb)).setVisibility(View.VISIBLE);
					// set down-facing arrow
					((ImageView)findViewById(R.id.searchImageView)).setImageResource(R.drawable.sch_down);			
				}
			});
			

			return;
		}

		// Otherwise the extras must carry "breadcrumb" and "source"; a missing bundle or source
		// fails at the first use.
		Intent callerIntent = getIntent();
		Bundle receiveBundle =callerIntent.getExtras();				
        
		m_strBreadCrumb = receiveBundle.getString("breadcrumb");
		// Set before the runnable below is posted, because it reads the source on the UI thread.
		m_strSource = receiveBundle.getString("source");
		 
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_strSource.compareTo("basket")==0)
        		{
					((TextView)findViewById(R.id.breadCrumb)).setText(m_strBreadCrumb);
					((TextView)findViewById(R.id.breadCrumb)).setVisibility(View.VISIBLE); 
					// set down-facing arrow
					((ImageView)findViewById(R.id.basketImageView)).setImageResource(R.drawable.bsk_down);			
				}						
			}
		});		
		// Each source reads only the keys its query in getProductsListDocument needs; "basket"
		// reads none because its query comes from the stored basket.
		if (m_strSource.compareTo("browse")==0)
		{												
			m_strModel = receiveBundle.getString("model");
			m_strEngine = receiveBundle.getString("engine");
			m_strCategory = receiveBundle.getString("category");
			m_strSubCat = receiveBundle.getString("subcategory");
			m_strGroup = receiveBundle.getString("group");
			
			runOnUiThread(new Runnable() {
				public void run() {
					((TextView)findViewById(R.id.breadCrumb)).setText(m_strBreadCrumb);
					((TextView)findViewById(R.id.breadCrumb)).setVisibility(View.VISIBLE);					
					}
			});			
			
		}
		else if (m_strSource.compareTo("search")==0)
		{
			m_strSearchKey = receiveBundle.getString("searchkey");			
		}
		else if (m_strSource.compareTo("diagram")==0)
		{
			m_strDiagramImageName = receiveBundle.getString("diagram_image_name");
			m_strDiagramReference = receiveBundle.getString("diagram_reference");
		}								
	}			

	/**
	 * Builds the query string for the current source, calls the web service with it and parses the
	 * reply as XML. Every value is URL-encoded as UTF-8. An encoding exception is caught and
	 * leaves strGET as it was before that branch, and the call still goes ahead.
	 */
	private Document getProductsListDocument() {
		WSHelper wsh = WSHelper.getInstance();
		Document doc;
				
		String strGET=null;
		
		try {
		if (m_strSource.compareTo("browse")==0)
		{		
			strGET = "?api=getproducts" + 
				"&model=" + URLEncoder.encode(m_strModel,"UTF-8") + 
				"&engine=" + URLEncoder.encode(m_strEngine,"UTF-8") + 
				"&category=" + URLEncoder.encode(m_strCategory,"UTF-8") + 
				"&subcategory=" + URLEncoder.encode(m_strSubCat,"UTF-8") + 
				"&group=" + URLEncoder.encode(m_strGroup,"UTF-8");
		}
		else if (m_strSource.compareTo("diagram")==0)
		{		
			strGET = "?api=getillusparts" +
					"&imgname=" + URLEncoder.encode(m_strDiagramImageName,"UTF-8") +
					"&ref=" + URLEncoder.encode(m_strDiagramReference,"UTF-8");
		}		
		else if (m_strSource.compareTo("search")==0)
		{
			strGET = "?api=search" +
					"&key=" + URLEncoder.encode(m_strSearchKey,"UTF-8");
		}		
		else if (m_strSource.compareTo("basket")==0)
		{						
			// build xml
			ArrayList<String> arPIDs = new ArrayList<String>();
			m_arPositions.clear();
			m_arQuantities.clear();
			
		    	((LRPSApplication)getApplication()).getBasketContents(arPIDs, m_arQuantities, m_arPositions);
		    			    	
		    	// The parts go as one XML argument: one line of PID A1 with quantity 2 gives
		    	// <p><part pid="A1">2</part></p>, and an empty basket gives <p></p>. Encoding each
		    	// piece separately yields the same text as encoding the whole string, because URL
		    	// encoding works character by character.
		    	strGET = "?api=getindividualproducts" + 
							"&partsxml=";

		    	String strArgument = "<p>";
		    	strGET = strGET + URLEncoder.encode(strArgument,"UTF-8");
		    	for (int nIndex=0; nIndex<arPIDs.size(); nIndex++){
		    		strArgument = String.format("<part pid=\"%s\">%d</part>", 
		    				arPIDs.get(nIndex), m_arQuantities.get(nIndex));

		    		strGET = strGET + URLEncoder.encode(strArgument,"UTF-8");
		    	}		    	
		    	strArgument = "</p>";	    	
		    	strGET = strGET + URLEncoder.encode(strArgument,"UTF-8");
		}
			
		}
		catch (Exception e){
		}
		
		String strXML = wsh.call(strGET);
		doc = wsh.XMLfromString(strXML);        			
		return doc;
	}
	
	/**
	 * Turns the reply into rows. Each part node's children are taken by position: 0 ID, 1
	 * description, 2 brand, 3 dimensions, 5 price and 6 UOI, parsed as an integer; child 4 is not
	 * read.
	 */
	protected void parseAndSaveParts(){    
		Node xmlPartNode;
		NodeList nl;
		
		// With no document, no root or no child list, every list stays empty and the adapter shows
		// no rows.
		if ((m_xmlPartsDoc==null)||(m_xmlPartsDoc.getFirstChild()==null)||(m_xmlPartsDoc.getFirstChild().getChildNodes()==null))
			return;
		
		nl = m_xmlPartsDoc.getFirstChild().getChildNodes();
		try {
	    	// Children 0 and 1 of the root are skipped, so part rows start at index 2. Any
	    	// exception stops the loop and keeps only the rows already added in full.
	    	for (int nIndex=2; nIndex<=nl.getLength()-1; nIndex++) {			    	
		    	xmlPartNode = nl.item(nIndex);
		    	
		    	NodeList fields = xmlPartNode.getChildNodes();
				
		    	// Rows whose first field reads "All years" are skipped without adding anything to
		    	// the lists.
		    	if (fields.item(0).getFirstChild().getNodeValue().compareTo("All years") == 0)
		    		continue;
		    	
		    	m_arPIDs.add(fields.item(0).getFirstChild().getNodeValue());
		    	m_arDescriptions.add(fields.item(1).getFirstChild().getNodeValue());
		    	m_arBrands.add(fields.item(2).getFirstChild().getNodeValue());
		    	m_arDimensions.add(fields.item(3).getFirstChild().getNodeValue());		    			    		
		    	m_arPrices.add(fields.item(5).getFirstChild().getNodeValue());
		    	// Non-numeric text throws here after this row's ID, description, brand, dimensions
		    	// and price were already added; the catch below takes them back out.
		    	m_arUOI.add(Integer.parseInt(fields.item(6).getFirstChild().getNodeValue()));
		    	m_arFitmentsInfoXML.add(xmlPartNode);  
		    	
		    	 // Store an image placeholder at the same index for each part
		    	 m_arPartImageDrawables.add(null);		    			    	
		    }		    
		}
		catch (Exception e){
			// A row that failed part-way is taken back out of every list, so they stay parallel.
			// The image placeholder is added last, so its list counts the complete rows.
			int nRows = m_arPartImageDrawables.size();
			for (ArrayList<?> ar : new ArrayList<?>[] { m_arPIDs, m_arDescriptions, m_arBrands, m_arDimensions, m_arPrices, m_arUOI, m_arFitmentsInfoXML })
				while (ar.size() > nRows)
					ar.remove(nRows);
		}
	}
			
	/**
	 * The tapped view carries its row index as the Integer tag set in getView. The modified flag
	 * is reset before the part is added.
	 */
	public void onSelectAddToCart(View view) {
		int nPos = getTagFromView(view);					
		LRPSApplication app = (LRPSApplication)(ProductsListActivity.this.getApplication());	        				        
		app.resetBasketModifiedFlag();
		addToBasketImpl(m_arPIDs.get(nPos), m_arDescriptions.get(nPos), m_arUOI.get(nPos), (ImageView)view);	        
    }
    
	public void onSelectViewFitments(View v)  {
		
		int nPos = getTagFromView(v);
		
		displayFitmentsDialog(nPos);	
	}	
	
	/**
	 * The green tick's tag is the fit message string set in getView, not a row index, so it is
	 * read directly.
	 */
	public void onSelectGreenTick(View v)  {
				
		String strMsg = (String)((ImageView)v).getTag();
				
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("This part fits your vehicle(s)")
		.setMessage(strMsg)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			
		})    		    		    		
		.show();				
	}	

	/**
	 * Opens the details screen for the row's part; basket rows also pass their basket position as
	 * "itemindex".
	 */
	public void onSelectViewProductDetails(View v) {
				     
		int nPos = getTagFromView(v);
		String strPID = m_arPIDs.get(nPos);			    	
				
		Intent i = new Intent(this, PartDetailsActivity.class);				
		Bundle sendBundle = new Bundle();
		sendBundle.putString("source", m_strSource);
		sendBundle.putString("pid", strPID);
		
		if (m_strSource.compareTo("basket")==0)
			sendBundle.putInt("itemindex", m_arPositions.get(nPos));
		
		i.putExtras(sendBundle);
		startActivity(i);			    		    	
    }	        
	
	/**
	 * Unboxes the Integer tag, so only views that getView tagged with a row index may reach
	 * handlers that use this.
	 */
	private int getTagFromView(View view) {
	    Integer tag = (Integer)view.getTag();	    
	    return tag;
	}	    
	
	/**
	 * Tapping the thumbnail does the same as opening the details.
	 */
	public void onSelectPartImage(View view) {
		onSelectViewProductDetails(view);
	}
		
	/**
	 * Builds the green-tick message by checking each saved user vehicle against every fitment. The
	 * model must match exactly, the engine must match or be "All", and the year must fall in the
	 * range. Each hit adds a line, with the qualifier after "provided" when it isn't blank. E.g.
	 * vehicle M, engine E, 2005 against fitment M, All, 2003-2007 with a blank qualifier gives
	 * "This part fits your M, 2005 E". An empty result means no fit.
	 */
	private String doesPartFitOnUserVehicles(ArrayList<String> arModels, ArrayList<String> arEngines, ArrayList<String> arYears, ArrayList<String> arQTexts) {
		
		ArrayList<String> arUVModels = new ArrayList<String>();
		ArrayList<String> arUVEngines = new ArrayList<String>();
		ArrayList<String> arUVYears = new ArrayList<String>();
		
		String strMsg = "";
		String strUVModel, strUVEngine, strUVYear;
		
		// get user vehicles
		((LRPSApplication)getApplication()).getUserVehicles(arUVModels, arUVEngines, arUVYears);
		
		// loop thru user vehicle records
		for (int nIndex=0; nIndex<arUVModels.size(); nIndex++){
			strUVModel = arUVModels.get(nIndex);
			strUVEngine = arUVEngines.get(nIndex);
			strUVYear = arUVYears.get(nIndex);
			
			// is UV model valid for this part; every fitment for the model is compared
			for (int nMatch = 0; nMatch < arModels.size(); nMatch++)
			if (strUVModel.compareTo(arModels.get(nMatch)) == 0) {
				// is the engine OK?
				if ((strUVEngine.compareTo(arEngines.get(nMatch))==0)||
					(arEngines.get(nMatch).compareTo("All")==0)) {
					
					String strYearFit="";
					if (isYearFoundInFromToArray(strUVYear, arYears.get(nMatch), strYearFit)) {
						if (arQTexts.get(nMatch).trim().length()>0)
							strMsg = strMsg + "This part fits your " + strUVModel + ", " + strUVYear + 
								" " + strUVEngine +
								" provided " + arQTexts.get(nMatch) + "\n-----------------\n";																	
						else							
							strMsg = strMsg + "This part fits your " + strUVModel + ", " + strUVYear + 
							" " + strUVEngine + "\n-----------------\n";							
					}
				}
			}
		}
				
		// trim removes the final newline but keeps the last dashed separator line.
		return strMsg.trim();
	}
	
	/**
	 * The range is read as four digits, one separator character, then the end year, with both ends
	 * inclusive: "2003-2007" gives 2003 to 2007, so 2007 matches and 2008 doesn't. Non-numeric
	 * text, or a range with nothing after its fifth character, throws.
	 */
	private boolean isYearFoundInFromToArray(String strYear, String strRange, String strYearFit) {
		int nYear = Integer.parseInt(strYear);
		
		int nFrom = Integer.parseInt(strRange.substring(0,4));
		int nTo = Integer.parseInt(strRange.substring(5));
		
		if ((nYear>=nFrom) && (nYear<=nTo)) {
			strYearFit = String.format("%d", nYear);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Fills the four lists from the part node saved for row nPos. Fitments start at the part's
	 * ninth child and continue through its following siblings. Each fitment's children 0 to 3 are
	 * model, engine, year range and qualifier, appended together so index i is one fitment. A part
	 * with fewer than nine children yields empty lists.
	 */
	private void getFitmentsInArrayLists(int nPos, ArrayList<String> arModels, ArrayList<String> arEngines, ArrayList<String> arYears, ArrayList<String> arQTexts) {
		NodeList nl;
		
		Node xmlPartNode = m_arFitmentsInfoXML.get(nPos);
		
		Node xmlFitmentNode;
		
		nl = xmlPartNode.getChildNodes();
	    xmlFitmentNode = nl.item(8); // <fitment xml tag> - first fitment in fitments list
	    
	    // A stored node whose local name is "year_range" contributes no fitments.
	    if ("year_range".equals(m_arFitmentsInfoXML.get(nPos).getLocalName())){
	    	return;
	    }
	    
	    while (xmlFitmentNode != null) {
		    NodeList nlFitmentFields = xmlFitmentNode.getChildNodes(); // <fitment xml tag>
	    	
		    Node mdl = nlFitmentFields.item(0);	    				    		    
	    	Node eng = nlFitmentFields.item(1);					    				    		    
	    	Node yr = nlFitmentFields.item(2);
	    	Node qt = nlFitmentFields.item(3);  						    			    																	

	    	arModels.add(mdl.getFirstChild().getNodeValue());
	    	arEngines.add(eng.getFirstChild().getNodeValue());
	    	arYears.add(yr.getFirstChild().getNodeValue());
	    	arQTexts.add(qt.getFirstChild().getNodeValue());
		    
		    xmlFitmentNode = xmlFitmentNode.getNextSibling(); // read next fitment		    
	    }
	}

	/**
	 * Opens a cancelable dialog titled with the part ID that lists the row's fitments through
	 * FitmentsListArrayAdapter; its button cancels the dialog.
	 */
	private void displayFitmentsDialog(int nPos) {	
		String strPID = m_arPIDs.get(nPos);		
		
		// create the dialog and set its content view
		final Dialog fDialog = new Dialog(this);
		fDialog.setContentView(R.layout.fitmentslistview);
		fDialog.setCancelable(true);
		
		TextView tv = (TextView)fDialog.findViewById(R.id.textView1);
		tv.setText(strPID + " fitments information");								
		
		// Fill in the information into the dialog's list
		ArrayList<String> arModels = new ArrayList<String>();
		ArrayList<String> arEngines = new ArrayList<String>();
		ArrayList<String> arYears = new ArrayList<String>();
		ArrayList<String> arQTexts = new ArrayList<String>();
				
		getFitmentsInArrayLists(nPos, arModels, arEngines, arYears, arQTexts);		
		FitmentsListArrayAdapter dataAdapter = new FitmentsListArrayAdapter(this, new String[arModels.size()]);
		dataAdapter.setArrayLists(arModels, arEngines, arYears, arQTexts);
		
    	ListView lv = (ListView)fDialog.findViewById(R.id.listView1);				    		
    	lv.setClickable(false);		    	
    	lv.setAdapter(dataAdapter);

		Button button = (Button)fDialog.findViewById(R.id.button1);		
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {			
				fDialog.cancel();		
			}
		});
    	
		fDialog.show();	    	
	}		
    
	/**
	 * Adapter over the parallel lists; its String array only sizes the row count, and getView does
	 * not read its elements.
	 */
	class PartsListArrayAdapter extends ArrayAdapter<String> {
	
	    public PartsListArrayAdapter(Activity context, String[] strPIDs) {
	        super(context, R.layout.categoriesview, strPIDs);
	        // Stores the context in the activity field that getView uses for the inflater.
	        m_objContext = context;
	    }
	    
	    /**
	     * With this and isEnabled returning false, the list treats no row as selectable.
	     */
	    public boolean areAllItemsEnabled()
	    {
	        return false;
	    }
	
	    public boolean isEnabled(int position)
	    {	    
	        return false;
	    }
	    	    
	    @Override
	    
	    public View getView(int pos, View convertView, ViewGroup parent) {	    	
	    	LayoutInflater inflater = (LayoutInflater) m_objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View rowView= inflater.inflate(R.layout.partslistrowlayout, parent, false);	    	
	    	
	    	TextView wndPID = (TextView) rowView.findViewById(R.id.textView1);
	    	TextView wndDesc = (TextView) rowView.findViewById(R.id.textView3);
	    	TextView wndPrice = (TextView) rowView.findViewById(R.id.textView2);	    	
	    	ImageView partImage = (ImageView) rowView.findViewById(R.id.imageView1);
	    	
	    	// Identify the image view by tagging it with the index of the part position in the parts list array
	    	// Then, if a view item is clicked, we would know which image item is clicked using this tag and hence the item index in the array list arrays
	    	partImage.setTag(new Integer(pos));
	    	
	    	try
	    	{
		    	// Check whether we have already downloaded the part's image. If not, download it
	    		if (m_arPartImageDrawables.get(pos) == null)
	    		{   
	    			DisplayPartImageOnImageView imgDisp = new DisplayPartImageOnImageView(partImage, m_arPIDs.get(pos), pos);
	    			imgDisp.start();
	    		}
	    		else
	    		{
	    			partImage.setImageDrawable(m_arPartImageDrawables.get(pos));
	    		}
	    	}
	    	catch (Exception e)
	    	{	    		
	    		// If the cache lookup throws, for example when the image list is shorter than pos,
	    		// a download is started anyway.
	    		DisplayPartImageOnImageView imgDisp = new DisplayPartImageOnImageView(partImage, m_arPIDs.get(pos), pos);
    			imgDisp.start();   
	    	}	    				    		
	    	
	    	wndPID.setText(m_arPIDs.get(pos));
	    	// Shows brand, a space and the description, with the dimensions on a second line.
	    	wndDesc.setText(m_arBrands.get(pos)+ " " + m_arDescriptions.get(pos) + "\n" + m_arDimensions.get(pos));
	    	wndPrice.setText(m_arPrices.get(pos));
	    	
	    	ImageView imgCart = (ImageView)rowView.findViewById(R.id.imageView2);
	    	ImageView imgFitments = (ImageView)rowView.findViewById(R.id.imageView3);
	    	ImageView imgVehicleTick = (ImageView)rowView.findViewById(R.id.imageView4);
	    	
	    	ImageView imgRightArrow = (ImageView)rowView.findViewById(R.id.imageView5);

	    	// Compare the user's vehicles with this part's fitments list and
	    	// determine and add the GREEN TICK image when the part fits ONE of your vehicles			    	
	    	ArrayList<String> arModels = new ArrayList<String>();
			ArrayList<String> arEngines = new ArrayList<String>();
			ArrayList<String> arYears = new ArrayList<String>();
			ArrayList<String> arQTexts = new ArrayList<String>();
			
			// Fitments are read and matched against the user's vehicles for each row drawn. An
			// empty message hides the tick; otherwise the message becomes the tick's tag for
			// onSelectGreenTick.
			getFitmentsInArrayLists(pos, arModels, arEngines, arYears, arQTexts);
			String strMsg = doesPartFitOnUserVehicles(arModels, arEngines, arYears, arQTexts);
			if (strMsg.length()==0){
				imgVehicleTick.setVisibility(View.INVISIBLE);								
			}									
			else									
				imgVehicleTick.setTag(strMsg);	    	
	    			    	
	    	// The same row index tag that getTagFromView reads in the add, fitments and details
	    	// handlers.
	    	imgCart.setTag(new Integer(pos)); 
	    	imgFitments.setTag(new Integer(pos));
	    	imgRightArrow.setTag(new Integer(pos));
	    	
	    	// Basket rows hide the add button and show the quantity from the same position in
	    	// m_arQuantities.
	    	if (m_strSource.compareTo("basket")==0){
	    		imgCart.setVisibility(View.INVISIBLE);
	    		imgCart.setClickable(false);
	    		
		    	rowView.findViewById(R.id.textView4).setVisibility(View.VISIBLE);				    
		    	((TextView)rowView.findViewById(R.id.textView4)).setText(String.format("Qty: %d", m_arQuantities.get(pos)));
	    	}
	    	    	
	    	return rowView;	    
	    }

	    // load a parts image using the part ID and display it on the passed image view    
	    class DisplayPartImageOnImageView extends Thread 
	    {            
	    	ImageView m_imageView = null;
	    	Drawable m_draw = null;
	    	String m_strPID = null;
	    	int m_nArrayIndex = 0;
	    	
	    	/**
	    	 * Captures the row's image view, part ID and row index for the download.
	    	 */
	    	public DisplayPartImageOnImageView(ImageView iv, String strPID, int nPos) 
	    	{        
	    		m_imageView = iv;
	            m_strPID = strPID;
	            m_nArrayIndex = nPos;
	        }        
	        
	        @Override
	        public void run() 
	        {
	        	WSHelper ws = new WSHelper();	        	
	        	// The download runs on this thread; the cache write and view update are posted to
	        	// the UI thread, where getView also reads the cache.
	        	m_draw = ws.downloadPartImageThumbnail(m_strPID);
	        	
	        	runOnUiThread(new Runnable() {
	        		
					public void run() {
						// keep this image downloaded drawable item to use next time
			        	m_arPartImageDrawables.set(m_nArrayIndex, m_draw);
			        		
			        	m_imageView.setImageDrawable(m_draw);
					}					
				});	        	
	        }
	    }	    	
	}	
}
