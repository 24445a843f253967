package com.zalverex.lrpartsapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Shows one part's details and its fitment list. The data is fetched on a worker thread, and the
 * "source" extra decides whether the button adds the part to the basket or removes it.
 */
public class PartDetailsActivity extends LRPSActivity {
	
	private Document m_xPartXMLDoc=null;
	private NodeList m_xPartRecord=null;
	private String m_strPID;
	private String m_strPrice;
	private String m_strDescription;
	private String m_strBrand;
	private String m_strWeight;
	private String m_strUOI;
	private String m_strSource;
	private Drawable m_draw=null;
	private int m_nItemIndex=0;
	private ProgressDialog m_progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// show progress spinner
		m_progressDialog = ProgressDialog.show(this, "Loading part details", "Please wait...");
		m_progressDialog.show();
		
		// then set content view .. 
		setContentView(R.layout.partdetailslayout);
		
		// then attempt to do stuff in a separate thread
		new Thread(new Runnable() 
		{
			public void run() 
			{
				// Network downloads happen here, off the UI thread. Any view access must be posted
				// back with runOnUiThread.
				initPartDetails();
	        }
		}).start();
	}
	
	//=============================================================================================
	
	public void onViewProductImage(View v)
	{
		// navigate to generic web view activity and pass data
		Intent i=new Intent(this, GenericWebViewActivity.class);
		String strURL=String.format("http://www.catalogue.example/en/ui/common/phone-img.php?p=%s&q=fp", Uri.encode(m_strPID));

		Bundle sendBundle=new Bundle();
		sendBundle.putString("source", m_strSource);
		sendBundle.putString("url", strURL);
		i.putExtras(sendBundle);
		startActivity(i);
	}
	
	//=============================================================================================
	
	public void onAddToBasket(View v)
	{
		// button handler
		if(m_strSource.compareTo("basket")==0) {
			// if we're in BASKET mode, remove this line from basket and then finish this activity
			LRPSApplication app;
			app=(LRPSApplication)getApplication();
			// This removes the basket line by the index received from the basket screen. The
			// modified flag is then set, so the basket knows it changed after this activity
			// finishes.
			app.removeBasketLine(m_nItemIndex);
			// mark whole basket as modified using this method
			app.setBasketModifiedFlag();
			finish();
		}
		else if(m_strUOI!=null)
		{
			// The unit of issue string is parsed to an int and used as the quantity added. It is
			// null when the details failed to load, and then there is nothing to add.
			addToBasketImpl(m_strPID, m_strDescription, Integer.parseInt(m_strUOI), null);
		}
	}
	
	//=============================================================================================
	
	private void initPartDetails()
	{
		// runs on the worker thread started in onCreate
		readSentBundle();
		
		// download the part details document
		m_xPartXMLDoc=getPartDetails();
		
		// extract the part fields from the document
		parseAndSave();
		
		// fill the views and set the list view adapter in UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				populateUIElements();
				setFitmentsListAdapter();
				// The spinner is dismissed only after the views and list are filled.
				m_progressDialog.dismiss();
			}});
	}
	
	//=============================================================================================
	
	private void readSentBundle()
	{
		Bundle receiveBundle;
		receiveBundle=getIntent().getExtras();
		m_strPID=receiveBundle.getString("pid");
		m_strSource=receiveBundle.getString("source");
		// The item index is read only in basket mode. Otherwise it stays 0 and is never used.
		if(m_strSource.compareTo("basket")==0) {
			// if we're coming from basket, remember which basket line this is
			m_nItemIndex=receiveBundle.getInt("itemindex");
		}

		if(m_strSource.compareTo("basket")==0) {
			// if we're coming from basket, set button label so it removes item from basket
			runOnUiThread(new Runnable() {
				// The caller runs on the worker thread, so the label change is posted to the UI
				// thread.
				public void run() {
					Button btnHandler=(Button)findViewById(R.id.button1);
					btnHandler.setText("Remove item");
				}});
		}
	}
	
	//=============================================================================================
	
	private Document getPartDetails()
	{
		// query LRPS webservice for part details, return Document
		WSHelper ws=WSHelper.getInstance();
		String strGet, strXML;
		
		strGet=null;
		
		try {
			// The key is URL-encoded so a part ID with spaces or reserved characters stays one
			// query value, e.g. "AB 12" becomes "AB+12".
			strGet="?api=getproductdetails&key="+ URLEncoder.encode(m_strPID, "UTF-8");
		}
		catch(Exception e) {
		}
		
		// download the part image as well
		m_draw=ws.downloadPartImageForPartDetails(m_strPID);
		
		strXML=ws.call(strGet);
		
		// no error handling, just return the parsed document
		return(ws.XMLfromString(strXML));		
	}
	
	//=============================================================================================
	
	private void parseAndSave()
	{
		// parses the xml doc data in m_xPartXMLDoc and stores the part fields
		// on FAIL!... tells the user
		try {
			// The part record is the children of the root's first child, read by fixed position: 1
			// brand, 2 description, 3 weight, 6 unit of issue, 7 price. Index 8 onward holds
			// fitments.
			NodeList partRecord=m_xPartXMLDoc.getFirstChild().getFirstChild().getChildNodes();
			// extract details
			m_strBrand=partRecord.item(1).getFirstChild().getNodeValue();
			m_strDescription=partRecord.item(2).getFirstChild().getNodeValue();
			m_strWeight=partRecord.item(3).getFirstChild().getNodeValue();
			m_strUOI=partRecord.item(6).getFirstChild().getNodeValue();
			m_strPrice=partRecord.item(7).getFirstChild().getNodeValue();
			// save rest...
			m_xPartRecord=partRecord;
		}
		catch(Exception e)
		{
			// error parsing! Posted before the views are filled, so it shows over them.
			runOnUiThread(new Runnable() {
				public void run() {
					alertServerError();
				}});
			return;
		}
	}
	
	//=============================================================================================
	
	private void populateUIElements()
	{
		// populates part details window with the required details
		TextView tHdl;
		ImageView iHdl;
		String strTemp;
		
		tHdl=(TextView)findViewById(R.id.textView6);
		tHdl.setText("Fitment information for "+m_strPID);
		
		// pID, view ref=textView1
		tHdl=(TextView)findViewById(R.id.textView1);
		tHdl.setText(m_strPID);
		
		// price, view ref=textView2
		tHdl=(TextView)findViewById(R.id.textView2);
		tHdl.setText("\u00A3"+m_strPrice+" (excl. VAT)");
		tHdl.setTextColor(Color.RED);
		
		// required quantity, view ref=textView5
		tHdl=(TextView)findViewById(R.id.textView5);
		tHdl.setText("Req. quantity: "+m_strUOI);
		
		// part description, view ref=textView3
		tHdl=(TextView)findViewById(R.id.textView3);
		tHdl.setText(m_strDescription);
		
		// brand and weight info, view ref=textView4
		strTemp="From "+m_strBrand;
		strTemp+=", weighing "+m_strWeight;
		
		tHdl=(TextView)findViewById(R.id.textView4);
		tHdl.setText(strTemp);
		
		// image, view ref=imageView1 
		iHdl=(ImageView)findViewById(R.id.imageView1);
		iHdl.setImageDrawable(m_draw);
	}
	
	//=============================================================================================
	
	private void setFitmentsListAdapter()
	{
		// reads the fitment nodes of the part record and binds them to the list view
		// note that is called on UI thread

		Node fNode;
		
		// no part record if parsing failed, leave the list empty then
		fNode=(m_xPartRecord!=null) ? m_xPartRecord.item(8) : null;
		
		ArrayList<String> arModels=new ArrayList<String>();
		ArrayList<String> arEngines=new ArrayList<String>();
		ArrayList<String> arYears=new ArrayList<String>();
		ArrayList<String> arQTexts=new ArrayList<String>();
		
		while(fNode!=null)
		{
			// fitment = fNode -> get children
			Node fModel, fEngine, fYear, fQText;
			fModel=fNode.getChildNodes().item(0);
			fEngine=fNode.getChildNodes().item(1);
			fYear=fNode.getChildNodes().item(2);
			fQText=fNode.getChildNodes().item(3);
			// save data to ArrayLists .. 
			arModels.add(fModel.getFirstChild().getNodeValue());
			arEngines.add(fEngine.getFirstChild().getNodeValue());
			arYears.add(fYear.getFirstChild().getNodeValue());
			arQTexts.add(fQText.getFirstChild().getNodeValue());
			// next sibling!
			fNode=fNode.getNextSibling();
		}

		// bind source to custom adapter
		FitmentsListArrayAdapter adapter;
		// This array only gives the adapter its row count, one per fitment. Row contents come from
		// the lists passed to setArrayLists.
		String[] values=new String[arModels.size()];
		adapter=new FitmentsListArrayAdapter(this, values);
		adapter.setArrayLists(arModels, arEngines, arYears, arQTexts);
		adapter.setRowViewTextColorToBlack();
		
		// set the adapter to list view
		ListView lv=(ListView)findViewById(R.id.fitmentslistview);
		// settings for the list view: not clickable 
		lv.setClickable(false);
		// adapter attachement
		lv.setAdapter(adapter);
	}
	
	//=============================================================================================

}
