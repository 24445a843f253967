package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Class for dealing displaying catalogue categories lists (last list will redirect to diagram view).
 * Allows user to select something from the list (the list may actually contain one entry) and carries
 * on db drilling down to finally get to products table view.
 */
public class CategoriesListActivity extends LRPSActivity {
	
	// Reference to this so can be used in anonymous ArrayAdapter instance to get layout inflater.
	protected Activity m_objContext = null;
	
	// Selection values drilled down upon, passed in through the intent.
	protected String m_strModel = null;
	protected String m_strEngine = null;
	protected String m_strCategory = null;
	protected String m_strSubCat = null;
	protected String m_strGroup = null;
	
	private ProgressDialog m_progressDialog;
	
	// List of displayed categories (hyperlinks to next step drilling down). For the final list to display will hold possible diagram P's and TID's.
	protected ArrayList<String> m_arDiagramPs = new ArrayList<String>();
	protected ArrayList<String> m_arDiagramTIDs = new ArrayList<String>();
	protected ArrayList<String> m_arListItemTexts = new ArrayList<String>();
	
	// A dynamic breadcrumb progressively maturing with each next level of drilling down.
	protected String m_strBreadCrumb = null;
	
	// Shows what sort of cat list is processed (1 - categories, 2 - subcategories, 3 - groups).
	protected int m_nListToDisplay = 0;
	
	/*
	 * Activity entry.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.categoriesview);
        			
        m_progressDialog = ProgressDialog.show(CategoriesListActivity.this,"Loading category", "Please wait...");
		m_progressDialog.show ();
        
        // Calls on background thread to fetch data from the server and fill the cat list element for the view.
		Thread objThread = new Thread(new Runnable() {
			public void run() {
				populateCatList();
			}
		});
		objThread.start();
	}
	
	protected void setCatListAdapter() {
			
		// Creates array with categories texts & passes that to ListArrayAdapter instance.
		String[] arCategories = new String[m_arListItemTexts.size()];
		CategoriesListArrayAdapter adapter = new CategoriesListArrayAdapter(CategoriesListActivity.this, arCategories);
		ListView lv = (ListView) findViewById(R.id.catList);
		lv.setAdapter(adapter);

		// Adds list item click listener. Leads to displaying the next list down the chain.
		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int nPos, long id) {
				displayListDownTheChain(nPos);
			}
		});
		
		// If only one item available display the next list down the chain automatically.
		if (arCategories.length == 1)
			displayListDownTheChain(0);
		
		// Dismiss progress dialog.
		m_progressDialog.dismiss();
	}

	private void displayListDownTheChain(int nPos) { 
		
		// Level 3 is the last list. A choice leads to products or the diagram instead of another
		// CategoriesListActivity.
		if (m_nListToDisplay == 3) {
			// Displays products list.
			displayProductsList(nPos);
		} else {
				
			String strSelCategory = m_arListItemTexts.get(nPos);
					
			// Intent handling.
			Intent intent = new Intent(CategoriesListActivity.this, CategoriesListActivity.class);
			Bundle sendBundle = new Bundle();
		
			// Populate the send bundle.
			sendBundle.putString("model", m_strModel);
			sendBundle.putString("engine", m_strEngine);

			// Depending on the on-display list of categories, we have to handle ommissions - e.g. in subcategory listing cat is already selected
			// (previous step), in groups' list we have both subcat and cat to pass.
			switch (m_nListToDisplay) {
				case 1: sendBundle.putString("category", strSelCategory); break;
				case 2: sendBundle.putString("category", m_strCategory); sendBundle.putString("subcategory", strSelCategory); break;
			}
			
			// Pass the number of list to display.
			sendBundle.putInt("listtodisplay", m_nListToDisplay + 1);
			
			// Pack up & send to target activity.
			intent.putExtras(sendBundle);
			startActivity(intent);
		}
	}

	private void displayProductsList(int nPos) {
		
		String strGroup = m_arListItemTexts.get(nPos);
		
		// If user selected 'select from diagram' display diagram here.
		if (strGroup.compareTo(getString(R.string.select_from_diagram)) == 0) {

			displayDiagram();
			
		} else {
			
			// Otherwise display products for the selected group.
			Intent intent = new Intent(CategoriesListActivity.this, ProductsListActivity.class);
			Bundle sendBundle = new Bundle();

			// Populate the send bundle with all level categories.
			sendBundle.putString("model", m_strModel);
			sendBundle.putString("engine", m_strEngine);
			sendBundle.putString("category", m_strCategory);
			sendBundle.putString("subcategory", m_strSubCat);
			
			sendBundle.putString("group", strGroup);
			sendBundle.putString("source", "browse");

			// Pass the breadcrumb text onto products view.
			String strBreadCrumb = m_strBreadCrumb + " > " + strGroup + " > Select a part";
			sendBundle.putString("breadcrumb", strBreadCrumb);
			
			// Pack up & send to target activity.
			intent.putExtras(sendBundle);
			startActivity(intent);			
		}
	}

	/*
	 * Displays diagram corresponding to P and TID values returned previously by the server.
	 */
	private void displayDiagram() {

		// Intent: Diagram view activity.
		Intent intent = new Intent(CategoriesListActivity.this, DiagramViewActivity.class);											

		// Populate the send bundle with all level categories.
		Bundle sendBundle = new Bundle();			
		sendBundle.putString("model", m_strModel);
		sendBundle.putString("engine", m_strEngine);
		sendBundle.putString("category", m_strCategory);
		sendBundle.putString("subcategory", m_strSubCat);
		
		// Pass P & TID to obtain diagram from server.
		sendBundle.putString("P", m_arDiagramPs.get(0));
		sendBundle.putString("TID", m_arDiagramTIDs.get(0));
		sendBundle.putString("source", "browse");
		
		// Append last item to breadcrumb and pass the breadcrumb text onto diagram view.
		String strBreadCrumb = m_strBreadCrumb + " > " + m_strCategory + " >  " + m_strSubCat + " > Select a group";
		sendBundle.putString("breadcrumb", strBreadCrumb);
		
		// Pack up & send to target activity.
		intent.putExtras(sendBundle);
		startActivity(intent);
	}

	/*
	 * Scans the received XML document, parses out relevant info and populates involved elements of CatList.
	 */
	private void populateCatList() {
		
		Document doc;
		
		try {
			// Read required categories values through the intent - to be sent to the server.
			readReceiveBundle();
			
			// Make web service call (to get one of the categories lists) and provide the result to the xml parser.
			doc = getCatListDocument();
			
			// Parse-out items received in the XML feed and prepare array for ArrayAdapter.
			readAndParseCatListDoc(doc);
		}
		catch (Exception e) {
			// The adapter is never set on this path, and the activity closes. The dialog is built
			// on the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					alertServerError();
					
					// Close categories list activity, and its progress dialog with it.
					m_progressDialog.dismiss();
					finish();
				}
			});
			return;
		}
		
		// ListView changes must happen on the UI thread, and only after parsing has filled
		// m_arListItemTexts.
		runOnUiThread(new Runnable() {
			public void run() {	
				setCatListAdapter();
			}
		});			
	}

	// Read required categories values through the intent - to be sent to the server.
	private void readReceiveBundle() {
		
		Bundle receiveBundle = getIntent().getExtras();
		
		m_strModel = receiveBundle.getString("model");
		m_strEngine = receiveBundle.getString("engine");
		m_nListToDisplay = receiveBundle.getInt("listtodisplay");
		
		// Depending on the type of the list to display, get required values of the vehicle.
		switch (m_nListToDisplay) {
			// Only the values that deeper levels need are read. Level 1 uses model and engine
			// alone.
			case 2:
				m_strCategory = receiveBundle.getString("category");
				break;				
			case 3:
				m_strCategory = receiveBundle.getString("category");
				m_strSubCat = receiveBundle.getString("subcategory");
				break;
		}
	}

	/*
	 * Handles the interface with web-service, grabbing the raw resultset of internet query and presents it in the form of a xml document.
	 */
	private Document getCatListDocument() {
		
		// Call server web api and grab the list of the items satisfying submitted criteria.
		WSHelper instance = WSHelper.getInstance();

		// Encode UTF8 params for servlet (may contain & which gets misleading params in GET query string).
		String strGET = null;
		 
		// Values are URL-encoded so spaces or '&' inside names don't split the query, e.g. "Fuel
		// and Air" is sent as "Fuel+and+Air".
		try {
			switch (m_nListToDisplay) {
				case 1:
					strGET = "?api=getcategories2&model=" + URLEncoder.encode(m_strModel,"UTF-8") + "&engine=" + URLEncoder.encode(m_strEngine, "UTF-8");
					break;
				case 2:
					strGET = "?api=getsubcategories2&model=" + URLEncoder.encode(m_strModel,"UTF-8") + "&engine=" + URLEncoder.encode(m_strEngine, "UTF-8") + "&category=" + URLEncoder.encode(m_strCategory, "UTF-8");
					break;
				case 3:
					strGET = "?api=getgroups2&model=" + URLEncoder.encode(m_strModel,"UTF-8") + "&engine=" + URLEncoder.encode(m_strEngine, "UTF-8") + "&category=" + URLEncoder.encode(m_strCategory, "UTF-8") + "&subcategory=" + URLEncoder.encode(m_strSubCat, "UTF-8");
					break;
			}
		}
		catch (Exception e) {}
		
		String strXML = instance.call(strGET);
		
		// Getting XML DOM element.
		Document doc = instance.XMLfromString(strXML);
		
		return doc;
	}

	/*
	 * Parses specified document resulting from a specified category query made to the database and prepares a relevant list of display texts.
	 */
	private void readAndParseCatListDoc(Document doc) {
		
		// Root element of the feed - <resultset>.
		Node root = doc.getFirstChild();
		NodeList rootChilds = root.getChildNodes();
		
		// Within resultset, the first node is <header> item; load its content and display it as a breadcrumb extension (on UI thread).
		final String strHeaderTitle = rootChilds.item(0).getFirstChild().getNodeValue();
		// Posted to the UI queue before the runnable that sets the adapter, so m_strBreadCrumb is
		// built before any click or the single-item auto-advance reads it.
		runOnUiThread(new Runnable() {
			public void run() {
				decorateBreadCrumb(strHeaderTitle);
			}
		});

		// Parse-out displayed categories and put their texts into array. Skip first two nodes.
		for (int nIndex = 2; nIndex < rootChilds.getLength(); nIndex++) {

			// Node item and its texts if return any.
			Node itemNode = rootChilds.item(nIndex);

			// Several diagram nodes each add a P/TID pair, but the header row is inserted at index
			// 0 only once. Row positions therefore do not line up with the P/TID lists.
			if (itemNode.getNodeName().compareTo("diagram_available") == 0) {
				handleDiagramNode(itemNode);
				if (m_arListItemTexts.isEmpty() || m_arListItemTexts.get(0).compareTo(getString(R.string.select_from_diagram)) != 0)
					m_arListItemTexts.add(0, getString(R.string.select_from_diagram));				
			} else {
				String strCat = itemNode.getFirstChild().getNodeValue();
				// Null or empty item texts are dropped, so the list can end up with zero rows.
				if ((strCat != null) && (strCat.length() != 0)) {				
					m_arListItemTexts.add(strCat);
				}
			}
		}
	}
	
	private void handleDiagramNode(Node diagramNode) {
		
		// Read diagram's P and TID values.
		String strP = diagramNode.getChildNodes().item(0).getFirstChild().getNodeValue();
		String strTID = diagramNode.getChildNodes().item(1).getFirstChild().getNodeValue();
		
		m_arDiagramPs.add(strP);
		m_arDiagramTIDs.add(strTID);
	}
	
	private void decorateBreadCrumb(String strHeaderTitle) {

		// Depending on the categories item list mode decorate the breadcrumb.
		m_strBreadCrumb = m_strModel + " > " + m_strEngine;
		
		switch (m_nListToDisplay) {
			case 2: 
				m_strBreadCrumb += " > " + m_strCategory; break;
			case 3:
				m_strBreadCrumb += " > " + m_strCategory + " > " + m_strSubCat; break;
		}
		
		TextView breadCrumb = (TextView) findViewById(R.id.breadCrumb);
		breadCrumb.setText(m_strBreadCrumb + " > " + strHeaderTitle);
	}

	/*
	 * Extension to the ArrayAdapter class.
	 */
	class CategoriesListArrayAdapter extends ArrayAdapter<String> {
		/**
		 * Stores the activity so getView can get a layout inflater from it.
		 */
		public CategoriesListArrayAdapter(Activity context, String[] strCatList) {
			super(context, R.layout.categoriesview, strCatList);
			m_objContext = context;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) m_objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so each fallback row starts its own download
			// thread each time it is drawn.
			View rowView = inflater.inflate(R.layout.enginelistrowlayout, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			
			// Collect text for the setting.
			String strCatText = m_arListItemTexts.get(pos);
			
			// Depending on the display list type assign either individual or common (category) icon to the category list items.
			int idImageResource = m_nListToDisplay == 1 ? getCatIconResource(strCatText) : getCatIconResource(m_strCategory);
			
			// The diagram row always gets the diagram icon and red text, whatever the level.
			if (strCatText.compareTo(getString(R.string.select_from_diagram)) == 0) {
				idImageResource = getCatIconResource(strCatText);
				textView.setTextColor(Color.RED);
			}
			
			textView.setText(strCatText);

			// Based on icon resource identifier assign the result to image view object; unknown categories get their image downloaded.
			if (idImageResource != R.drawable.engineicon) {
				imageView.setImageResource(idImageResource);
			} else {
				DisplayImageOnImageView imgDisp = new DisplayImageOnImageView(imageView, strCatText);
				imgDisp.start();
				
			}

			return rowView;
		}

		// Assigns relevant icon resource depending on the category text.
		private int getCatIconResource(String strCatText) {
			// Matching is exact and case-sensitive. Any other text, including a slight spelling
			// difference, falls through to engineicon.
			return
				strCatText.compareTo(getString(R.string.select_from_diagram)) == 0 ? R.drawable.icon_diagram :
				strCatText.compareTo("Body Electrics") == 0 ? R.drawable.icon_body_electrics :
				strCatText.compareTo("Body Parts") == 0 ? R.drawable.icon_body_parts :
				strCatText.compareTo("Braking") == 0 ? R.drawable.icon_braking :	
				strCatText.compareTo("Cables") == 0 ? R.drawable.icon_cables :	
				strCatText.compareTo("Clutch") == 0 ? R.drawable.icon_clutch :	
				strCatText.compareTo("Cooling") == 0 ? R.drawable.icon_cooling :	
				strCatText.compareTo("Drive Belts") == 0 ? R.drawable.icon_driving_belts :	
				strCatText.compareTo("Engine") == 0 ? R.drawable.icon_engine :	
				strCatText.compareTo("Engine Electrics") == 0 ? R.drawable.icon_engine_electrics :
				strCatText.compareTo("Exhaust System") == 0 ? R.drawable.icon_exhaust_system :
				strCatText.compareTo("Expedition and Protection") == 0 ? R.drawable.icon_expedition_and_protection :
				strCatText.compareTo("Filters") == 0 ? R.drawable.icon_filters :	
				strCatText.compareTo("Front Axle") == 0 ? R.drawable.icon_front_axle :	
				strCatText.compareTo("Fuel and Air") == 0 ? R.drawable.icon_fuel_and_air :
				strCatText.compareTo("Lighting") == 0 ? R.drawable.icon_lighting :
				strCatText.compareTo("Literature") == 0 ? R.drawable.icon_literature :	
				strCatText.compareTo("Propshafts") == 0 ? R.drawable.icon_propshafts :	
				strCatText.compareTo("Rear Axle") == 0 ? R.drawable.icon_rear_axle :	
				strCatText.compareTo("Steering") == 0 ? R.drawable.icon_steering :
				strCatText.compareTo("Suspension") == 0 ? R.drawable.icon_suspension :	
				strCatText.compareTo("Terrafirma Body Parts") == 0 ? R.drawable.icon_terrafirma_body_parts :	
				strCatText.compareTo("Terrafirma Steering") == 0 ? R.drawable.icon_terrafirma_steering :	
				strCatText.compareTo("Terrafirma Suspension") == 0 ? R.drawable.icon_terrafirma_suspension :	
				strCatText.compareTo("Transfer Box") == 0 ? R.drawable.icon_transfer_box :	
				strCatText.compareTo("Transmission - Auto") == 0 ? R.drawable.icon_transmission_auto :
				strCatText.compareTo("Transmission - Manual") == 0 ? R.drawable.icon_transmission_manual :
				strCatText.compareTo("Winching and Recovery") == 0 ? R.drawable.icon_winching_and_recovery :
				R.drawable.engineicon;
		}
		
		/**
		 * Downloads one category image on a background thread and hands it to the row's ImageView.
		 */
		class DisplayImageOnImageView extends Thread {
			
			ImageView m_imageView = null;
			Drawable m_draw = null;
			String m_strCatText = null;
			
			public DisplayImageOnImageView(ImageView iv, String strCatText) {
				m_imageView = iv;
				m_strCatText = strCatText;
			}
						
			public void run() {
				WSHelper ws = new WSHelper();
				m_draw = ws.downloadCatImage(m_strCatText);
				
				// The drawable is set on the UI thread because views may not be touched from this
				// download thread.
				CategoriesListActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						m_imageView.setImageDrawable(m_draw);
					}
				});
			}
		}
	}
}
