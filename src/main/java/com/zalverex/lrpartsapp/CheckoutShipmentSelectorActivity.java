/*
 * Fetches the insurance cost and the shipment charge XML from the web service on a background
 * thread while a progress dialog is shown. It then, on the UI thread, parses the XML into three
 * parallel lists (names, charges, VAT) and fills the radio buttons and charge labels. The checked
 * radio button's text is matched back against the names list to pick the index used for every
 * total. Toggling insurance flips m_bShipmentInsured and recomputes the figures. The pay handler
 * repeats the same arithmetic and passes a query with the total, shipment name, charge and
 * insurance to browseToReplyOf.
 */
package com.zalverex.lrpartsapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CheckoutShipmentSelectorActivity extends LRPSActivity
{
	protected Context m_objContext;
	private final WSHelper m_ws = WSHelper.getInstance();
	
	private Document m_xmlShipmentDoc = null;		//shipment XML information document
	
	protected int m_nSelectedShipment = -1;					//shipment selection
	/**
	 * Basket total as the server sent it, taken from the text of the root's first child; it is
	 * parsed as a float each time a total is computed.
	 */
	private String m_strBasketCharge;
	/**
	 * Raw insurance cost text from the web service. It is shown on the insurance button and label,
	 * added to the total only while m_bShipmentInsured is true, and sent as the insurance
	 * parameter.
	 */
	private String m_strShipmentInsuranceCost;

	private boolean m_bShipmentInsured = false;
	
	private ProgressDialog m_progressDialog = null;
	
    /**
     * Parallel lists: entry i of each describes the same shipment option, in XML order. The radio
     * button text is matched against m_arShipmentNames to find i.
     */
    protected ArrayList<String> m_arShipmentNames = new ArrayList<String>();
    protected ArrayList<String> m_arShippingCharges = new ArrayList<String>();
    protected ArrayList<String> m_arVATCharges = new ArrayList<String>();

    
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.checkout_shipmentselectionlayout);
		// The dialog stays up until init's UI-thread step dismisses it. populateUIControls catches
		// its own exceptions, so that step still reaches dismiss when parsing fails.
		m_progressDialog = ProgressDialog.show(CheckoutShipmentSelectorActivity.this, "Loading shipment information", "Please wait...");
		m_progressDialog.show();
	
		// Network calls run off the main thread; init hands the UI work back with runOnUiThread.
		new Thread(new Runnable()
		{
			public void run()
			{
				init();
			}
		}).start();
	
		super.onCreate(savedInstanceState);
	}
	
	private void init()
	{
		invokeWebServices();
		
		// Views may only be touched on the main thread. The fields written by invokeWebServices
		// are read here only after that call has returned.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				populateUIControls();
				m_progressDialog.dismiss();
			}
		});
	}
	
	private void invokeWebServices()
	{
		// Both calls run in sequence on the background thread; the XML string is then parsed into
		// the DOM document that populateUIControls walks.
		m_strShipmentInsuranceCost = m_ws.call("?api=getshipmentinsurancecost");
		String strShipmentXML = m_ws.call("?api=getshipmentchargeinfo");
		m_xmlShipmentDoc = m_ws.XMLfromString( strShipmentXML );
	}
	
	private void populateUIControls()
	{
		try
		{
			// Children of the root are read by position. Child 0 holds the basket charge text and
			// child 1 is skipped. Each later child is a shipment whose first three children are
			// name, charge and VAT, so a root with four children yields two options.
			NodeList nl = m_xmlShipmentDoc.getFirstChild().getChildNodes();
			
			for(int nIndex = 0; nIndex < nl.getLength(); nIndex++)
			{
				Node nd = nl.item(nIndex);
				switch(nIndex)
				{
					case 0:		//basket charge
						m_strBasketCharge = nd.getFirstChild().getNodeValue(); 
					break;
					case 1:
					break;
					
					default:	//shipment information
					{
						String strShipmentName = nd.getChildNodes().item(0).getFirstChild().getNodeValue();
						String strShippingCharge = nd.getChildNodes().item(1).getFirstChild().getNodeValue();
						String strVAT = nd.getChildNodes().item(2).getFirstChild().getNodeValue();
						
						m_arShipmentNames.add(strShipmentName);
						m_arShippingCharges.add(strShippingCharge);
						m_arVATCharges.add(strVAT);
					}
					break;
				}
			}
			
			// The insurance texts are set first; setupRadioGroupButtons ends by computing the
			// displayed charges and total.
			updateShipmentInsurance();
			setupRadioGroupButtons();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Only one or two options are laid out; with any other count the radio texts stay as the
	 * layout defines them. The chosen option is resolved by its text in updateShippingInformation.
	 */
	private void setupRadioGroupButtons()
	{
		//text each radio button
		if( m_arShipmentNames.size() == 2)
		{
			RadioButton rbPF = (RadioButton)findViewById(R.id.radio0);
			RadioButton rbTNT = (RadioButton)findViewById(R.id.radio1);
			
			rbPF.setText( m_arShipmentNames.get(0) );
			rbTNT.setText( m_arShipmentNames.get(1) );
		}
		else if( m_arShipmentNames.size() == 1)		//if there is only one radio button only use that.
		{
			RadioButton rbPF = (RadioButton)findViewById(R.id.radio0);
			rbPF.setText( m_arShipmentNames.get(0) );
			
			//hide the other control
			findViewById(R.id.radio1).setVisibility(View.GONE);
		}
		
		//mark the first radiobutton as selected
		RadioButton rb = (RadioButton) findViewById(R.id.radio0);
		rb.setSelected( true );
		
		updateShippingInformation();	//update for first time
	}
	
	public void onChangeShipmentProvider(View v)
	{
		updateShippingInformation();
	}
	
	/**
	 * Finds the checked radio button and maps its text to a list index (0 if no name matches, the
	 * first match if names repeat), then fills the charge, VAT and total labels. Example: basket
	 * 100, shipment 10, insured at 5, VAT 20 gives a subtotal of 115 and a total of 115 + 115 * 20
	 * / 100 = 138.00.
	 */
	private void updateShippingInformation()
	{
		RadioGroup radioShipment = (RadioGroup) findViewById(R.id.radioGroup1);
		int selectedId = radioShipment.getCheckedRadioButtonId();
		RadioButton radioShipSel = (RadioButton) findViewById(selectedId);
		String strShipmentSel = radioShipSel.getText().toString();
		
		int nShipmentIndex = 0;
		for(int nIndex = 0; nIndex < m_arShipmentNames.size(); nIndex++)
		{
			if( 0 == m_arShipmentNames.get(nIndex).compareTo(strShipmentSel) )
			{
				nShipmentIndex = nIndex;
				break;
			}
		}
		
		//update UI
		TextView tv;
		tv = (TextView)findViewById(R.id.basketCharge);
		tv.setText( String.format("\u00A3 %s", m_strBasketCharge) );
		
		tv = (TextView)findViewById(R.id.shipmentCharge);
		tv.setText( String.format("\u00A3 %s", m_arShippingCharges.get(nShipmentIndex)) );

		//VAT
		tv = (TextView)findViewById(R.id.vatCharge);
		// VAT is a percentage, so "20" shows as "20.00 %".
		tv.setText( String.format("%.2f %%", Float.parseFloat(m_arVATCharges.get(nShipmentIndex)) ) );
		
		//order total - text it
		//tot = basket charge + shipment charge + insurance (if required) + vat.
		tv = (TextView)findViewById(R.id.orderTotal);
		float fBasket = Float.parseFloat( m_strBasketCharge );
		float fShipment = Float.parseFloat( m_arShippingCharges.get(nShipmentIndex) );
		float fVAT = Float.parseFloat( m_arVATCharges.get(nShipmentIndex) );
		float fTotal = fBasket + fShipment;
		
		if( m_bShipmentInsured )
		{
			fTotal += Float.parseFloat( m_strShipmentInsuranceCost );
		}
		
		float fOrderTotal = fTotal;
		// VAT applies to the subtotal including insurance; a value of zero or below leaves the
		// subtotal as the total.
		if( fVAT > 0.0f)
		{
			//order total + total * VAT / 100
			fOrderTotal = fTotal + fTotal * fVAT / 100.0f;
		}
		tv.setText(String.format("\u00A3 %.2f", fOrderTotal));
	}
	
	private void updateShipmentInsurance()
	{
		//if insurance is selected, display its cost, else display zero
		if( m_bShipmentInsured )
		{
			//button text
			Button b = (Button)findViewById(R.id.button2);
			b.setText("Uninsure");
			
			//text shipment insurance cost
			TextView tv = (TextView)findViewById(R.id.shipmentInsurance);
			tv.setText(String.format("\u00A3 %s", m_strShipmentInsuranceCost));
		}
		else
		{
			//button text
			Button b = (Button)findViewById(R.id.button2);
			// The button shows the raw cost string with no currency sign.
			b.setText("Add " + m_strShipmentInsuranceCost);
			
			//text shipment insurance cost
			TextView tv = (TextView)findViewById(R.id.shipmentInsurance);
			tv.setText("\u00A3 0.00");
		}
	}
	
	/**
	 * Flips the insurance flag, then refreshes the insurance texts and the total so both reflect
	 * it.
	 */
	public void onShipmentInsuranceButtonPressed(View v)
	{
		if( m_bShipmentInsured )
		{
			m_bShipmentInsured = false;
		}
		else
		{
			m_bShipmentInsured = true;
		}
		
		updateShipmentInsurance();
		updateShippingInformation();
	}
	
	//pay button
	public void onSelectPay(View v)
	{
		//we have maybe 2 radiobuttons on selection, get which one is selected
		RadioGroup radioShipment = (RadioGroup) findViewById(R.id.radioGroup1);
		// The index lookup and total arithmetic repeat updateShippingInformation. The two must
		// stay in step, or the amount sent differs from the one shown.
		int selectedId = radioShipment.getCheckedRadioButtonId();
		RadioButton radioShipSel = (RadioButton) findViewById(selectedId);
		String strShipmentSel = radioShipSel.getText().toString();
		
		//get the object index that corresponds to the selected shipment
		int nShipmentIndex = 0;
		for(int nIndex = 0; nIndex < m_arShipmentNames.size(); nIndex++)
		{
			if( 0 == m_arShipmentNames.get(nIndex).compareTo(strShipmentSel) )
			{
				nShipmentIndex = nIndex;
				break;
			}
		}
		
		/**
		 * construct URL to pull PayPal unique ID from the server.
		 * The URL composes of:
		 * - API referncing to getpaypalurl			(api=getpaypalurl)
		 * - shipment name, to reference on PayPal	(shipment=)
		 * - shipment cost							(shipment_charge=)
		 * - insurance								(insurance=)
		 * - total charge inc VAT					(t=)
		*/
		
		//total
		float fBasket = Float.parseFloat( m_strBasketCharge );
		float fShipment = Float.parseFloat( m_arShippingCharges.get(nShipmentIndex) );
		float fVAT = Float.parseFloat( m_arVATCharges.get(nShipmentIndex) );
		float fTotal = fBasket + fShipment;
		
		if( m_bShipmentInsured )
		{
			fTotal += Float.parseFloat( m_strShipmentInsuranceCost );
		}
		
		float fOrderTotal = fTotal;
		if( fVAT > 0.0f)
		{
			//order total + total * VAT / 100
			fOrderTotal = fTotal + fTotal * fVAT / 100.0f;
		}
		
		//shipment name
		String strShipment = m_arShipmentNames.get(nShipmentIndex);
		
		String strShippingCharge = m_arShippingCharges.get(nShipmentIndex);
		
		// The insurance parameter stays empty when not insured.
		String strInsurance = "";
		if( m_bShipmentInsured )
		{
			strInsurance = m_strShipmentInsuranceCost;
		}
		
		//build GET string and add to calling query
		String strGET = String.format("?api=getpaypalurl&t=%.2f&shipment=%s&shipment_charge=%s&insurance=%s", fOrderTotal, Uri.encode(strShipment), strShippingCharge, strInsurance);
		browseToReplyOf(m_ws, strGET);
	}
	
	public void onGoBack(View v)
	{
		finish();
	}
}
