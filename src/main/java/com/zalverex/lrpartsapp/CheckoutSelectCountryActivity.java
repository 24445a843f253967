/*
 * Loads the country list from the server on a worker thread and shows it as a single-choice list
 * with an alphabetical section index. The chosen country name is passed to
 * CheckoutAddressEntryActivity as the customer_country extra. The initial choice is a
 * server-supplied index, unless a name saved in this activity's preferences is found in the list;
 * each tap saves the tapped name.
 */
package com.zalverex.lrpartsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutSelectCountryActivity extends LRPSActivity {

	protected Context m_objContext = null;
	/**
	 * One-based: set from the server's last node, then replaced by list position plus one when the
	 * saved name is found.
	 */
	protected int m_nSelectIndex = 0;
	private ArrayList<String> m_Countries = new ArrayList<String>();

	private ProgressDialog m_progressDialog = null;
	private Document doc = null;
	private String m_strCustomerCountry;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
       	setContentView(R.layout.checkout_selectcountry);

	    m_progressDialog = ProgressDialog.show(this, 
  			   "Loading countries", 
  			   "Please wait...");
	   
	    m_progressDialog.show();		
		
		new Thread(new Runnable() {
	        public void run() 
	        {
	        	init();
	        }
		}).start();
   }    
    
	/**
	 * Every child of the root except the last is taken as a country name from its first child's
	 * text, and the last child holds the selection index. For example, children "Austria",
	 * "France", "2" give the list [Austria, France] with index 2, that is France.
	 */
	protected void init()
	{
		 WSHelper ws = WSHelper.getInstance();
	     	
     	String strGET = "?api=getcountrylist";   
     	
     	String strXML = ws.call(strGET);
     	doc = ws.XMLfromString(strXML);
     	NodeList nList = doc.getFirstChild().getChildNodes();		    	
    	int nIndex = 0;
		for (nIndex = 0; nIndex < (nList.getLength()-1); nIndex++) {
			Node item = nList.item(nIndex);
			m_Countries.add(item.getFirstChild().getNodeValue());
		}	
		
		// last value is our current selection index
		m_nSelectIndex = (new Integer(nList.item(nIndex).getFirstChild().getNodeValue())).intValue();
	
		// update list
		runOnUiThread(new Runnable(){
        	public void run(){                	
	            setCountryListAdapter();
	            m_progressDialog.dismiss();
        	}});		
	}
	
	/**
	 * Sends whatever setCountryListAdapter or the latest tap left in m_strCustomerCountry.
	 */
	public void continueToPayment(View view)
	{
		Intent i = new Intent(this, CheckoutAddressEntryActivity.class);
		Bundle sendBundle = new Bundle();
		sendBundle.putString("customer_country", m_strCustomerCountry);
	    i.putExtras(sendBundle);
		startActivity(i);      
	}
    
	private void setCountryListAdapter()
	{
		final ListView lv = (ListView) findViewById(R.id.countryList);

		final CountryListAdaptor countryListAdaptor = new CountryListAdaptor(this, m_Countries);

		lv.setAdapter(countryListAdaptor);
  		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
  		@Override
  		public void onItemClick(AdapterView<?> parent, View view, int nPos, long id) {
  			ListAdapter adapter = lv.getAdapter();
			m_strCustomerCountry = (String)adapter.getItem(nPos);

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			preferences.edit().putString("checkout_customercountry_name", m_strCustomerCountry).commit();
			lv.setItemChecked(nPos, true);		
  			}
    	});

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// A saved name that appears in the list overrides the server's index. If the name is not
		// found, the server's index stays, and its country is the one sent on.
		m_strCustomerCountry  = getPreferences(MODE_PRIVATE).getString("checkout_customercountry_name", "United Kingdom");
				
		// A match at row n sets the index to n+1; for example a match at row 0 gives 1.
		for(int nIndex = 0; nIndex < m_Countries.size(); nIndex++)
		{
			if(m_Countries.get(nIndex).compareTo(m_strCustomerCountry)==0)
			{
				m_nSelectIndex = nIndex+1;
				break;
			}
		}
				
		// Subtracting 1 turns the one-based index back into a list position for the name and the
		// checked row.
		m_strCustomerCountry = m_Countries.get(m_nSelectIndex-1);
		lv.setSelection(m_nSelectIndex-1);
		lv.setItemChecked(m_nSelectIndex-1, true);
	}

	
	/**
	 * Maps each first letter to the position of its first row, and keeps the letters sorted as the
	 * fast-scroll sections.
	 */
	class CountryListAdaptor extends ArrayAdapter<String> implements SectionIndexer 
	{
		  HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
		  String[] sections;
		  
		  public CountryListAdaptor(Context context, ArrayList<String> items) 
		  {
			  super(context, android.R.layout.simple_list_item_single_choice, items);

		    alphaIndexer = new HashMap<String, Integer>();
		    for (int i = 0; i < items.size(); i++) {
		      // Keys on the first character, so every country name must be non-empty or substring
		      // throws.
		      // The first row of each letter starts its section.
		      if(!alphaIndexer.containsKey(items.get(i).substring(0, 1)))
		        alphaIndexer.put(items.get(i).substring(0, 1), i);
		    }

		    Set<String> sectionLetters = alphaIndexer.keySet();

		    // create a list from the set to sort
		    ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

		    Collections.sort(sectionList);

		    sections = new String[sectionList.size()];

		    sectionList.toArray(sections);
		  }

		  public View getView(int position, View convertView, ViewGroup parent) {
		    return super.getView(position, convertView, parent);
		  }

		  /**
		   * For example, with rows [Austria, Belgium, Bulgaria] the sections are [A, B], and
		   * section 1 returns position 1.
		   */
		  public int getPositionForSection(int section) {
			return (alphaIndexer.get(sections[section])).intValue();

		  }

		  public int getSectionForPosition(int position) {
		    return 1;
		  }

		  public Object[] getSections() {
		    return sections;
		  }

	
	 }

}
