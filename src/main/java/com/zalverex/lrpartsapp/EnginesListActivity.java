package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EnginesListActivity extends LRPSActivity
{
	protected Activity m_objContext;

	/**
	 * m_arListItemTexts holds headings and engines in display order, and this list holds the
	 * indexes that are headings. For example, models A(e1, e2) and B(e3) give [A, e1, e2, B, e3]
	 * and [0, 3].
	 */
	protected ArrayList<Integer> m_arHeadingPositions = new ArrayList<Integer>();		//stores the row index which containns the heading
    protected ArrayList<String> m_arListItemTexts = new ArrayList<String>();
    protected int m_nCurrentModel = 0;
    protected int m_nCurrentEngine = 0;
	protected String m_strEnginesXML;
	protected String m_strModel;
	
	private ProgressDialog m_progressDialog = null;
    
    
    //entry point to this activity
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enginesview);
		
		m_progressDialog = ProgressDialog.show(EnginesListActivity.this, "Loading engines", "Please wait...");
		m_progressDialog.show();

		new Thread(new Runnable()
		{
			public void run()
			{
		    	initEnginesList();
			}
		}).start();

	}
	
	private void initEnginesList()
	{
    	//get the 'model' field passed from the previous view
    	Intent intentProducts = getIntent();
    	Bundle b = intentProducts.getExtras();
    	// Requires the "model" extra; it is URL-encoded as UTF-8 before being appended as the key.
    	m_strModel = b.getString("model");
    	
    	String strEngines = "?api=getengines&key=";
    	
		final WSHelper helper = WSHelper.getInstance();
		// Network and parsing run on the worker thread. Any exception there, including one from
		// populateRowElements, shows the error dialog instead of the list.
		try
		{
			//make call to api of which returns the engines list for this model
			strEngines = strEngines + URLEncoder.encode(m_strModel, "UTF-8");
			m_strEnginesXML = helper.call(strEngines);
			
			// The lists are filled before the adapter is created on the UI thread, which reads
			// them when drawing rows.
			populateRowElements();				//populate the rows for the ListView
	    	
	    	//perform actions on the UI thread
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						setEnginesListAdapter();
						m_progressDialog.dismiss();
					}
					catch( Exception e ){}
				}
			});
		}
		catch (Exception e)
		{			
			//perform actions on the UI thread
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					alertError();
				}
			});
		}
	}
	
	/**
	 * The progress dialog is dismissed only if it is still showing. Closing the alert finishes
	 * this activity.
	 */
	private void alertError()
	{
		try
		{
			if( m_progressDialog != null )
			{
				//close progress dialog if connection fails
				if( m_progressDialog.isShowing() )
				{
					m_progressDialog.dismiss();
				}
			}

			//notify problem if there was a problem connecting with the web services
			new AlertDialog.Builder( this )
			.setIcon( android.R.drawable.ic_dialog_alert )
			.setTitle( "Error occured" )
			.setMessage("There was a problem communicating with the server, please try later or contact us if the problem persists.\n\nApologies for the inconvenience caused here, vendor-site.example.")
			.setPositiveButton( "Close", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					finish();
				}
			}).show();
		}
		catch( Exception e ){}
	}
	
	private void setEnginesListAdapter()
	{
		//set the ListView items: model headings followed by their engines
		EnginesListArrayAdapter adapter = new EnginesListArrayAdapter(this, new String[m_arListItemTexts.size()]);
		ListView lv = (ListView) findViewById(R.id.EnginesListView);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {   
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int nPos, long id)
        	{
       			// Taps on heading rows do nothing.
       			if( !isNumberFoundOnArray(nPos, m_arHeadingPositions) )
       			{
       				displayCategoriesList(nPos);
       			}
       			else
       			{
       				//header clicked
       			}
        	}
        });
	}
	
	private void displayCategoriesList(int nPos)
	{
    	String strEngine = m_arListItemTexts.get(nPos);
    	
    	Intent i = new Intent(this, CategoriesListActivity.class);

    	//get model name
    	int nIndex = nPos;
    	String strModel = null;
    	// Walks back from the tapped row to the nearest heading above it, which is the engine's
    	// model. For example, position 4 in [A, e1, e2, B, e3] gives B.
    	for(; nIndex >= 0; nIndex-- )
    	{
    		if( isNumberFoundOnArray(nIndex, m_arHeadingPositions) )
    		{
    			strModel = m_arListItemTexts.get(nIndex);
    			break;
    		}
    	}
    	
		//sends list of strings to startActivity
    	Bundle sendBundle = new Bundle();
    	sendBundle.putString("model", strModel);
    	sendBundle.putString("engine", strEngine);
		sendBundle.putInt("listtodisplay", 1);	//specify to show categories list
					
		i.putExtras(sendBundle);		//added bundle to intent
		startActivity(i);
	}

	private void populateRowElements()
	{
		WSHelper helper = WSHelper.getInstance();
		Document doc = helper.XMLfromString(m_strEnginesXML);
		Node nd = doc.getFirstChild();
		NodeList nl = nd.getChildNodes();
		String strPreviousModel = "";
		
		// The first three children of the root are skipped. Each later child has the model as its
		// first child and the engine as that node's next sibling. A heading is added whenever the
		// model differs from the previous record, so records must arrive grouped by model; a model
		// that reappears later gets a second heading.
		for(int nIndex = 3; nIndex < nl.getLength(); nIndex++)	//records start at index 3
		{
			Node child = nl.item(nIndex);
			Node childModel = child.getFirstChild();
			Node childEngine = childModel.getNextSibling();
			
			String strModel = childModel.getFirstChild().getNodeValue();
			String strEngine = childEngine.getFirstChild().getNodeValue();
			
			if( strPreviousModel.compareTo(strModel) != 0 )		//if model changed to another model
			{
				//store, thenb display the model title (a heading)
				m_arHeadingPositions.add(m_arListItemTexts.size());
				m_arListItemTexts.add( strModel );
				strPreviousModel = strModel;
			}
			m_arListItemTexts.add( strEngine );
		}
	}
	
	private boolean isNumberFoundOnArray(int nNumberToSearch, ArrayList<Integer> arIntegerArray)
	{
    	boolean bFound = false;
    	
    	for(int nIndex = 0; nIndex < arIntegerArray.size(); nIndex++ )
    	{
    		int nTemp = arIntegerArray.get(nIndex);
    		if( nTemp == nNumberToSearch )
    		{
    			bFound = true;
    			break;
    		}
    	}

    	return bFound;
	}
		
	class EnginesListArrayAdapter extends ArrayAdapter<String>
	{
		public EnginesListArrayAdapter(Activity context, String[] strXML)
		{
			super(context, R.layout.enginesview, strXML);
			// Sets the outer activity's m_objContext, which getView uses to get the inflater.
			m_objContext = context;
		}

		//called for each row to construct the view
		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			//draw views for each element but add the Heading elements
			LayoutInflater inflater = (LayoutInflater) m_objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.enginelistrowlayout, parent, false);		//instantiate an object from xml file
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			
    		//set each element
			if( !isNumberFoundOnArray(pos, m_arHeadingPositions) )
			{
				//set normal image
				imageView.setImageResource(R.drawable.engineicon);
				rowView.getLayoutParams().height = 90;
			}
			else
			{
				//set no image and different color
				imageView.setImageDrawable(null);
				rowView.getLayoutParams().height = 90;
				
				//hide progress control
				View pb = rowView.findViewById(R.id.activityindicator);
				pb.setVisibility(View.INVISIBLE);

				textView.setTextColor(Color.WHITE);
				rowView.setBackgroundResource(R.color.listitemheaderbackground);
				
				rowView.setClickable(false);		//disable the click
			}
			
			//text the entry
			textView.setText(m_arListItemTexts.get(pos));
			return rowView;
		}
	}
}
