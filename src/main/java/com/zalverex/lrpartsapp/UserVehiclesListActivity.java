/*
 * Lists the user's saved vehicles from the application object, followed by one extra row that
 * opens the add-vehicle screens. Three parallel lists hold the model, engine and year for each
 * index. init reloads them, appends an "add_vehicle" marker to the models list and rebuilds the
 * adapter. It runs again on restart and after each removal, so the list reflects changes.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class UserVehiclesListActivity extends LRPSActivity {
	/**
	 * Index i of all three lists is one vehicle; only m_arModels gets the trailing marker.
	 */
	private ArrayList<String> m_arModels = new ArrayList<String>();
	private ArrayList<String> m_arEngines = new ArrayList<String>();
	private ArrayList<String> m_arYears = new ArrayList<String>();
	
	protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.uservehicleslistactivitylayout);
		super.onCreate(savedInstanceState);
		
		init();
	}
	
	/**
	 * Returning from the add-vehicle screens restarts this activity, so the list is rebuilt to
	 * show a newly saved vehicle.
	 */
	protected void onRestart()
	{
		init();
		super.onRestart();
	}
	
	private void init()
	{
		LRPSApplication app = (LRPSApplication)getApplication();
		app.getUserVehicles(m_arModels, m_arEngines, m_arYears);
		m_arModels.add("add_vehicle");

        ListView lv = (ListView)findViewById(R.id.listView1);
		// The array holds only nulls and just sets the row count, while getView reads the lists.
		// With two saved vehicles it has three slots: rows 0 and 1 are vehicles, and row 2 is the
		// add row.
		UserVehiclesListArrayAdapter adapter = new UserVehiclesListArrayAdapter(UserVehiclesListActivity.this, new String[m_arModels.size()]);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(
        		    AdapterView<?> parent,
        		    View view,
        		    int nPos,
        		    long id)
        		{
        		  // Only the add row is tagged -1; vehicle rows carry their position, so tapping
        		  // them does nothing here.
        		  if ((Integer)view.getTag()==-1)
        		  {
        			  Intent i = new Intent(getApplicationContext(), UserVehiclesAddNewVehicleActivity.class);
  					Bundle sendBundle = new Bundle();
  					sendBundle.putString("source", "init");
  					i.putExtras(sendBundle);
  					startActivity(i);
        		  }
        		}		            	
        	});
	}
	
	class UserVehiclesListArrayAdapter extends ArrayAdapter<String>
	{
		public UserVehiclesListArrayAdapter(Activity context, String[] strXML) {
			super(context, R.layout.uservehicleslistactivitylayout, strXML);
		}
		
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView;
			if (m_arModels.get(pos).compareTo("add_vehicle")==0)
			{
				rowView = inflater.inflate(R.layout.uservehiclesaddnewvehiclerowlayout, parent, false);
				rowView.setTag(new Integer(-1));
			}
			else
			{
				rowView = inflater.inflate(R.layout.uservehicleslistrowlayout, parent, false);
				rowView.setTag(new Integer(pos));
				TextView wndModel = (TextView)rowView.findViewById(R.id.uvModel);
				TextView wndEngine = (TextView)rowView.findViewById(R.id.uvEngineAndYear);
				wndModel.setText(m_arModels.get(pos));
				wndEngine.setText(m_arYears.get(pos) + " " + m_arEngines.get(pos));
				
				// The delete icon gets its own position tag because its listener reads the
				// position from the clicked view.
				rowView.findViewById(R.id.imageView1).setTag(new Integer(pos));
				rowView.findViewById(R.id.imageView1).setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// Remove this car from the db.
						int nPos = ((Integer)v.getTag()).intValue();
						LRPSApplication app = (LRPSApplication)getApplication();
						app.removeUserVehicle(m_arModels.get(nPos), m_arEngines.get(nPos), m_arYears.get(nPos));
						init();
					}
					});
			}
			
			return rowView;
		}
	}
}
