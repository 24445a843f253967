/*
 * Draws rows for a list of fitments, each showing a model, an engine, and years with a note. The
 * values are read by position from four parallel lists supplied through setArrayLists, which must
 * be called before any row is drawn. The array given to the constructor only sets the row count.
 * Every row is disabled, so none respond to clicks.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

//lists fitments: model, engine, years and notes per row
class FitmentsListArrayAdapter extends ArrayAdapter<String>
{
	private Context m_objContext;				//context used to inflate the rows
	private ArrayList<String> m_arModels = null;
	private ArrayList<String> m_arEngines = null;
	private ArrayList<String> m_arYears = null;
	private ArrayList<String> m_arQTexts = null;
	private boolean m_bSetRowViewTextColorToBlack = false;

	/**
	 * Each list must hold at least as many entries as arEngines has elements.
	 */
	public FitmentsListArrayAdapter(Activity context, String[] arEngines)
	{
		super(context, R.layout.fitmentslistview, arEngines);
		m_objContext = context;
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
	    return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return false;
	}

	/**
	 * Affects only rows drawn after the call.
	 */
	public void setRowViewTextColorToBlack()
	{
		//draw the text of the rowViews in black
		m_bSetRowViewTextColorToBlack = true;
	}
	
	/**
	 * The lists are kept by reference, not copied.
	 */
	public void setArrayLists(ArrayList<String> arModels, ArrayList<String> arEngines, ArrayList<String> arYears, ArrayList<String> arQTexts)
	{
		m_arModels = arModels;
		m_arEngines = arEngines;
		m_arYears = arYears;
		m_arQTexts = arQTexts;
	}

	//called for each row to construct the view
	@Override
	public View getView(int pos, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) m_objContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call; convertView is not reused.
		View rowView = inflater.inflate(R.layout.fitmentsrowlayout, parent, false);
		TextView tv = (TextView)rowView.findViewById(R.id.textView1);
    	tv.setText( m_arModels.get(pos) );
    	if( m_bSetRowViewTextColorToBlack )
    	{
    		tv.setTextColor(Color.BLACK);
    	}
    	
		TextView tv1 = (TextView)rowView.findViewById(R.id.textView3);
    	tv1.setText( m_arEngines.get(pos) );
    	if( m_bSetRowViewTextColorToBlack )
    	{
    		tv1.setTextColor(Color.BLACK);
    	}
    	
		// Year and note are joined by a tab, so "A" and "B" give "A\tB".
		String strYearQtext = m_arYears.get(pos) + "\t" + m_arQTexts.get(pos);
		TextView tv2 = (TextView)rowView.findViewById(R.id.textView2);
    	tv2.setText( strYearQtext );
    	if( m_bSetRowViewTextColorToBlack )
    	{
    		tv2.setTextColor(Color.BLACK);
    	}
		
		return rowView;
	}
}
