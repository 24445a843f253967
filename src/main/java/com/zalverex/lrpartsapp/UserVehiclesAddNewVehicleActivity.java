/*
 * Walks the user through adding a vehicle in three screens, with one activity instance per step,
 * chosen by the "source" extra: models, then engines for the chosen model, then years for that
 * model and engine. init runs on a background thread, builds the web API query for the step,
 * parses the XML reply into m_arChoices and hands the list to the UI thread. Picking an item
 * either starts a new instance with the next source or, on the year step, saves the vehicle
 * through the application object.
 */
package com.zalverex.lrpartsapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class UserVehiclesAddNewVehicleActivity extends LRPSActivity {
	ProgressDialog m_pg = null;
	/**
	 * Stage passed on when an item is picked; "addvehicle" makes a click save the vehicle instead
	 * of opening another step.
	 */
	String m_strNextSource = "";
	String m_strModel = "";
	String m_strEngine = "";
	String m_strYear = "";
	/**
	 * Filled on the loading thread, then given to the adapter on the UI thread; click positions
	 * index straight into it.
	 */
	ArrayList<String> m_arChoices = new ArrayList<String>();
	
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.uservehiclesaddnewvehiclelayout);
		
		// Load the available models, engines or years.
		new Thread(new Runnable() {
	        public void run() {
	            init();
	        }
	    }).start();
		
		super.onCreate(savedInstanceState);
	}
	
	private void init()
	{
		try
		{
			// Decide what is the requested source by examining the extras bundle.
			Bundle sentBundle = getIntent().getExtras();
			String strGET = "";
			
			// With no extras or no source, the lookup throws and the catch below shows the server
			// error alert.
			if (sentBundle.getString("source").compareTo("init")==0)
			{
				strGET = "?api=getmodels";
				m_strNextSource = "model";
				
				runOnUiThread(new Runnable() {		// Change text on screen.
		            public void run() {
		            	((TextView)findViewById(R.id.textView1)).setText("Please select your vehicle's model");
		            }
				});
			}
			else
				if (sentBundle.getString("source").compareTo("model")==0)
				{
					runOnUiThread(new Runnable() {		// Change text on screen.
			            public void run() {
			            	((TextView)findViewById(R.id.textView1)).setText("Please select your vehicle's engine");
			            }
					});
					m_strNextSource = "engine";
					m_strModel = sentBundle.getString("model");
					// Encoding keeps spaces or ampersands in a model name from breaking the query;
					// for example, "X & Y" is sent as "X+%26+Y".
					strGET = "?api=getenginesforaddnewvehicle&model=" + URLEncoder.encode(sentBundle.getString("model"), "UTF-8");
				}
				else
				{
					// engine
					runOnUiThread(new Runnable() {		// Change text on screen.
			            public void run() {
			            	((TextView)findViewById(R.id.textView1)).setText("Please select your vehicle's year");
			            }
					});
					// Any source other than init and model is treated as the engine step, whose
					// pick saves the vehicle.
					m_strNextSource = "addvehicle";
					m_strModel = sentBundle.getString("model");
					m_strEngine = sentBundle.getString("engine");
					strGET = "?api=getyears&model=" + URLEncoder.encode(sentBundle.getString("model"), "UTF-8") + "&engine=" + URLEncoder.encode(sentBundle.getString("engine"), "UTF-8");
				}

			WSHelper ws = new WSHelper();
			String strResponse = ws.call(strGET);
			Document doc = ws.XMLfromString(strResponse);
			// A failed call returns an empty reply, so XMLfromString returns null, parsing throws,
			// and the catch shows the alert.
			parseAndPopulate(doc);
			
			// List of available models, engines or years obtained - refresh ListView.
			runOnUiThread(new Runnable() {
				
                public void run() {
        			ListView lv = (ListView)findViewById(R.id.listView1);
        			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.listitem, m_arChoices);
        			lv.setAdapter(adapter);
        	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	        	public void onItemClick(
        	        		    AdapterView<?> parent,
        	        		    View view,
        	        		    int nPos,
        	        		    long id)
        	        		{
        	        		  decideAndDisplayNextScreen(nPos);
        	        		}		            	
        	        	});
                }
		    });
		}
		catch(Exception e) {
			// No list to choose from: tell the user.
			runOnUiThread(new Runnable() {
				public void run() {
					alertServerError();
				}
			});
		}
	}

	private void parseAndPopulate(Document doc)
	{
		// Select the items collection items.
		Node n;
		// Starts at the root's third child and takes every following sibling, so the first two
		// children are never choices. Each item's first child supplies its text, and _call strips
		// line breaks so they add no text nodes between items.
		for (n=doc.getFirstChild().getChildNodes().item(2); n!=null; n=n.getNextSibling())
		{
			m_arChoices.add(n.getFirstChild().getNodeValue());
		}
	}
	
	private void decideAndDisplayNextScreen(int nPos)
	{
		// Obtain the selection and access next screen.

		if (m_strNextSource.compareTo("addvehicle")==0)
		{
			// Add this vehicle to our db.
			String strYear = m_arChoices.get(nPos);
			LRPSApplication app = (LRPSApplication)getApplication();
			app.insertUserVehicle(m_strModel, m_strEngine, Integer.parseInt(strYear));
			finish();
		}
		else
		{
			// Each step is a new instance, and finishing this one keeps earlier steps off the back
			// stack.
			Intent i = new Intent(this, UserVehiclesAddNewVehicleActivity.class);
			Bundle sendBundle = new Bundle();
			sendBundle.putString("source", m_strNextSource);
			if (m_strNextSource.compareTo("model")==0)
				sendBundle.putString("model", m_arChoices.get(nPos));
			if (m_strNextSource.compareTo("engine")==0)
			{
				// The model came in with this step's extras; only the engine is picked here.
				sendBundle.putString("model", m_strModel);
				sendBundle.putString("engine", m_arChoices.get(nPos));
			}
			i.putExtras(sendBundle);
			startActivity(i);
			finish();
		}
	}
}
