/*
 * Shows the user's past orders with their totals and payment state, filled from a web service call
 * made for each stored order number. onCreate and onRestart show a progress dialog and run init on
 * a worker thread. init reads the numbers saved by LRPSApplication, fetches and parses each
 * order's details, then goes back to the UI thread to attach the list adapter and close the
 * dialog. Tapping a row, or the pay text on unpaid orders, sends a payment query through
 * browseToReplyOf.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class OrdersHistoryLayout extends LRPSActivity {

	/**
	 * Four parallel lists with one entry per order that loaded; getView reads entry pos of each,
	 * so they must always grow together.
	 */
	private ArrayList<String> m_arOrderNos = new ArrayList<String>();
	private ArrayList<String> m_arOrderTotals = new ArrayList<String>();
	private ArrayList<String> m_arOrderStatus = new ArrayList<String>();
	
	private ArrayList<String> m_arOrderDescriptions = new ArrayList<String>();
	
	private ProgressDialog	  m_progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ordershistorylayout);
		
		
		m_progressDialog = ProgressDialog.show(OrdersHistoryLayout.this, "Loading your order history", "Please wait...");
		m_progressDialog.show();
		
		// init runs off the UI thread and posts the adapter setup back to it when every order has
		// been tried.
		Runnable aRunn = new Runnable() {
			@Override
			public void run() {
				init();
			}
		};
		
		Thread th = new Thread(aRunn);
		th.start();
		
		super.onCreate(savedInstanceState);
	}
	
	private void init() {		
		LRPSApplication app = (LRPSApplication)getApplication();			
		ArrayList<String> arOrderNumbers = new ArrayList<String>();
		app.getOrdersHistory(arOrderNumbers);
		
		WSHelper ws = WSHelper.getInstance();
		
		// One request per stored order, in newest-first order. An order whose request or parsing
		// throws is silently skipped and not listed.
		for(int nIndex = 0; nIndex < arOrderNumbers.size(); nIndex ++) {
			String strXML = "", strGET = "?api=getorderdetails&ono=";
			strGET += arOrderNumbers.get(nIndex);
			strXML = ws.call(strGET);
			try {
				Document xmlDoc = ws.XMLfromString(strXML);
				// The root of the reply must have at least four children, in the order total,
				// time, line count, status, each holding a text node.
				NodeList nl = xmlDoc.getFirstChild().getChildNodes();
				
				String strTotal = nl.item(0).getFirstChild().getNodeValue();
				String strTime = nl.item(1).getFirstChild().getNodeValue();
				String strLines = nl.item(2).getFirstChild().getNodeValue();
				String strStatus = nl.item(3).getFirstChild().getNodeValue();
				
				// A number stored twice in the history is shown once; its first occurrence wins.
				boolean bFound = false;
				for(int nIndex1 = 0; nIndex1 < m_arOrderNos.size(); nIndex1 ++) {
					if(m_arOrderNos.get(nIndex1).compareTo(arOrderNumbers.get(nIndex)) == 0) {
						bFound = true;
						break;
					}
				}				
				if(!bFound) {
					m_arOrderNos.add(arOrderNumbers.get(nIndex));
					// Example: lines "3" and time T give "3 line(s) on T".
					m_arOrderDescriptions.add(strLines + " line(s) on " + strTime);
					m_arOrderTotals.add(strTotal);
					m_arOrderStatus.add(strStatus);
				}
			
			}
			catch(Exception e) {				
			}
			
		}
		
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				onSetAdapters();
				m_progressDialog.dismiss();
			}
		});
	}
	
	private void onSetAdapters() {
		// The array only sets the row count; its entries stay null because getView reads the
		// member lists by position.
		OrderListAdapter adapter = new OrderListAdapter(this, new String[m_arOrderNos.size()]);		
		ListView lv = (ListView)findViewById(R.id.listOrders);
		lv.setClickable(false);
		lv.setAdapter(adapter);		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int nPos, long id) {
				// The tag is the row position set in getView, used to look up the order number.
				Integer nTag = (Integer)view.getTag();

				String strGET = "?api=orderpaymentweblink&no=";
				strGET += m_arOrderNos.get(nTag);
				
				browseToReplyOf(new WSHelper(), strGET);
			}
		});
	}
	
	/**
	 * nPos is the row position stored in TextView1's tag by getView.
	 */
	protected void onPayNowClicked(Integer nPos) {
		browseToReplyOf(new WSHelper(), "?api=getpaypalurlforpayment&ono=" + m_arOrderNos.get(nPos));
	}
	
	@Override
	protected void onRestart() {
		m_progressDialog = ProgressDialog.show(OrdersHistoryLayout.this, "Loading your order history", "Please wait...");
		m_progressDialog.show();	
		
		// Clearing first keeps the reload from doubling the rows. The old adapter goes first, so
		// no row reads the lists while they refill.
		((ListView)findViewById(R.id.listOrders)).setAdapter(null);
		m_arOrderNos.clear();		
		m_arOrderDescriptions.clear();
		m_arOrderTotals.clear();
		m_arOrderStatus.clear();
		
		// The web calls run off the UI thread, as in onCreate.
		new Thread(new Runnable() {
			@Override
			public void run() {
				init();
			}
		}).start();
		
		super.onRestart();
	}
	
	// *****************************************************************************
	class OrderListAdapter extends ArrayAdapter<String> {
		public OrderListAdapter(Activity context, String[] arPIDs) {
			super(context, R.layout.ordershistorylayout, arPIDs);			
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {			
			// A new row is inflated on every call without reusing convertView, so a listener or
			// text from another row never carries over.
			LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.ordershistoryrowlayout, parent, false);
			
			TextView wndONO 	= (TextView) rowView.findViewById(R.id.orderNo);
			TextView wndDesc	= (TextView) rowView.findViewById(R.id.orderDescription);
			TextView wndTotal 	= (TextView) rowView.findViewById(R.id.orderTotal);						
			
			wndONO.setText(m_arOrderNos.get(pos));
			wndDesc.setText(m_arOrderDescriptions.get(pos));
			wndTotal.setText(m_arOrderTotals.get(pos));
			
			String strStatus = m_arOrderStatus.get(pos);
			rowView.findViewById(R.id.TextView1).setTag(new Integer(pos));
			rowView.setTag(new Integer(pos));
			
			// Only pending or failed payments get a clickable, underlined TextView1. The next two
			// checks replace its text for paid or quoted orders, and any other status keeps the
			// layout's text with no listener.
			if( (strStatus.compareTo("PAYMENTPENDING") == 0) || (strStatus.compareTo("PAYMENTFAILED") == 0)) {
				((TextView) rowView.findViewById(R.id.TextView1)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onPayNowClicked((Integer)v.getTag());
					}
				});				
				
				TextView textview = (TextView) rowView.findViewById(R.id.TextView1); // TextView you wish to underline
				SpannableString content = new SpannableString(textview.getText().toString());
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				textview.setText(content);				
				
			}
			
			if( (strStatus.compareTo("PAYMENTCOMPLETE") == 0) ||
					(strStatus.compareTo("ORDERSHIPPED") == 0) ||
					(strStatus.compareTo("ORDERPICKING") == 0)    ) {
				((TextView) rowView.findViewById(R.id.TextView1)).setText("Its Paid");
			}
			
			if(strStatus.compareTo("INCUSTOMQUOTATION") == 0)
				((TextView) rowView.findViewById(R.id.TextView1)).setText("Awaiting quote");			
			
			return rowView;
		}
	}
}
