/*
 * Collects the billing address, and optionally a separate delivery address, for a checkout whose
 * destination country arrives in the launching Intent, then submits them with the basket to the
 * server. Field values are restored from and saved to this activity's private preferences under
 * checkout_b* and checkout_d* keys. The delivery dialog writes the d keys directly, or the
 * sameAsBilling box makes the submit step copy billing into them. continueToPayment validates on
 * the UI thread, shows a progress dialog and hands off to a worker thread. The worker makes the
 * web service calls in a fixed order and posts every dialog change or navigation back through
 * runOnUiThread.
 */
package com.zalverex.lrpartsapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class CheckoutAddressEntryActivity extends LRPSActivity
{
	public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
  		      .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
  					  "\\@" +
  					  "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
  					  "(" +
  					  "\\." +
  					  "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
  					  ")+");
	
	/**
	 * Created by continueToPayment on the UI thread; whichever runnable ends the worker's path
	 * dismisses it and sets it back to null.
	 */
	private ProgressDialog m_progressDialog = null;
	/**
	 * Written by the worker thread from the iscustomcarriagerequired reply and read on the UI
	 * thread by displayCCMessage as the opening of its message.
	 */
	private String m_strCCResponse = "";
	
	protected String m_strDA1;
	protected String m_strDA2;
	protected String m_strDState;
	protected String m_strDFN;
	protected String m_strDLN;
	protected String m_strDPos;
	
	/**
	 * Feeds the destination label, the setcustomercountryforcheckout call and both country values
	 * in getCheckoutNVPs.
	 */
	private String m_strCustomerCountry;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{        
	    setContentView(R.layout.checkout_addressentrylayout);
	    super.onCreate(savedInstanceState);
	    
	    // getExtras returns null when the Intent has no extras, so launchers must supply a bundle
	    // with "customer_country", as CheckoutSelectCountryActivity.continueToPayment does.
	    m_strCustomerCountry = getIntent().getExtras().getString("customer_country");
	    
	    loadSavedValues();
	}
	
	/**
	 * Missing keys default to empty strings, so on a first visit the fields are blank; the country
	 * label comes from the Intent value, not from preferences.
	 */
	private void loadSavedValues()
	{
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 
		 String strTemp = preferences.getString("checkout_bFN", ""); 
		 ((TextView)findViewById(R.id.billingFN)).setText(strTemp);
		 
		 strTemp = preferences.getString("checkout_bLN", ""); 		 
		 ((TextView)findViewById(R.id.billingLN)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bA1", ""); 		 
		 ((TextView)findViewById(R.id.billingAddress1)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bA2", ""); 		 
		 ((TextView)findViewById(R.id.billingAddress2)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bState", ""); 		 
		 ((TextView)findViewById(R.id.billingState)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bPhone", ""); 		 
		 ((TextView)findViewById(R.id.billingPhone)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bCity", ""); 		 
		 ((TextView)findViewById(R.id.billingCity)).setText(strTemp);		 
		 strTemp = preferences.getString("checkout_bPost", "");
		 ((TextView)findViewById(R.id.billingPost)).setText(strTemp);
		 strTemp = preferences.getString("checkout_bEmail", ""); 		 
		 ((TextView)findViewById(R.id.billingEmail)).setText(strTemp);

		 ((TextView)findViewById(R.id.billingCountry)).setText("Destination: "+m_strCustomerCountry);
	}
	
	/**
	 * Each value is committed in its own edit. The nine billing keys are always rewritten from the
	 * views; delivery name, address, city, state and postcode are copied from billing only when
	 * the box is checked.
	 */
	private void saveBillingAndDeliveryInfo()
	{
		 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		 preferences.edit().putString("checkout_bFN", ((TextView)findViewById(R.id.billingFN)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bLN", ((TextView)findViewById(R.id.billingLN)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bA1", ((TextView)findViewById(R.id.billingAddress1)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bA2", ((TextView)findViewById(R.id.billingAddress2)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bCity", ((TextView)findViewById(R.id.billingCity)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bPhone", ((TextView)findViewById(R.id.billingPhone)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bState", ((TextView)findViewById(R.id.billingState)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bPost", ((TextView)findViewById(R.id.billingPost)).getText().toString()).commit();
		 preferences.edit().putString("checkout_bEmail", ((TextView)findViewById(R.id.billingEmail)).getText().toString()).commit();
		 
		 CheckBox cb = (CheckBox)findViewById(R.id.sameAsBilling);
		 // When unchecked, the delivery keys keep whatever the delivery dialog last saved;
		 // continueToPayment goes no further when it saved none.
		 if(cb.isChecked())
		 {
		 	preferences.edit().putString("checkout_dFN", ((TextView)findViewById(R.id.billingFN)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dLN", ((TextView)findViewById(R.id.billingLN)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dA1", ((TextView)findViewById(R.id.billingAddress1)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dA2", ((TextView)findViewById(R.id.billingAddress2)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dCity", ((TextView)findViewById(R.id.billingCity)).getText().toString()).commit();
			 preferences.edit().putString("checkout_bPhone", ((TextView)findViewById(R.id.billingPhone)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dState", ((TextView)findViewById(R.id.billingState)).getText().toString()).commit();
			 preferences.edit().putString("checkout_dPost", ((TextView)findViewById(R.id.billingPost)).getText().toString()).commit();
		 }
	}
	
	/**
	 * Validation failures stop here with an alert; otherwise the network work moves to a new
	 * thread so the UI thread stays free while the progress dialog is shown.
	 */
	public void continueToPayment(View v)
	{
		CheckBox cb = (CheckBox)findViewById(R.id.sameAsBilling);
		// Unless delivery is the billing address, the delivery dialog must have saved one.
		if(validateBillingUserInput()==false || (!cb.isChecked() && getPreferences(MODE_PRIVATE).getString("checkout_dA1", "").length() == 0))
			alertInvalidEntry();
		else
		{		
			m_progressDialog = ProgressDialog.show(this, 
					"Validating your data securely", 
					   "Please wait, while we check whether you a shipment is available for you or you need a custom quote.");			
			
			m_progressDialog.show();		
			// The worker must not touch views or dialogs directly; each of its exits posts back
			// through runOnUiThread.
			new Thread(new Runnable() {
		        public void run() 
		        {
		        	_continueToPayment();
		        }
			}).start();
		}		
	}
	
	/**
	 * Server calls run in this order: set country, upload basket, upload user details, ask about
	 * custom carriage. There are three outcomes: a server error alert, the custom carriage
	 * message, or the shipment selector.
	 */
	private void _continueToPayment()
	{
		// Must run first because getCheckoutNVPs reads the saved preferences, not the views, so
		// the NVPs reflect what was just stored.
		saveBillingAndDeliveryInfo();

		try
		{
			WSHelper ws = WSHelper.getInstance();
			
			String strGET = "?api=setcustomercountryforcheckout&ap=true&c=" +
					URLEncoder.encode(m_strCustomerCountry, "UTF-8");			
			// The reply to the country call is what gets passed to addOrderToHistory.
			String strOrderNo = ws.call_s(strGET);
			LRPSApplication app = (LRPSApplication) getApplication();
			app.addOrderToHistory(strOrderNo);
			
			// upload basket to server					
			String strBasket = app.getBasketXML();
			// The whole basket XML travels URL-encoded as the single b parameter of a GET query.
			strGET = String.format( "?api=setbasketitems&b=%s", URLEncoder.encode(strBasket, "UTF-8"));
			ws.call_s(strGET);
		
			// upload the checkout parameters 
			String strNVP = getCheckoutNVPs();
			// strNVP already begins with "&", so it is appended straight after the api name.
			strGET = "?api=setcheckoutuserdetails" + strNVP;
			String strResult = ws.call_s(strGET);
			
			// Anything other than an exact "success" (different case or trailing whitespace
			// included) counts as failure and ends the flow before the carriage check.
			if(strResult.compareTo("success") !=0)
			{
				runOnUiThread(new Runnable(){
		        	public void run(){
			        	 alertServerError();
			        	 m_progressDialog.dismiss();
			        	 m_progressDialog = null;	        	
		        	}});
				return;
			}
				
			// Any reply except the exact text "notneeded" means custom carriage is needed, and
			// that reply text becomes the first line of the message shown to the user.
			m_strCCResponse = ws.call_s("?api=iscustomcarriagerequired");			
			if(m_strCCResponse.compareTo("notneeded")!=0)
			{
				// The emails are requested before the message appears, and the return skips the
				// shipment selector.
				ws.call_s("?api=sendccemails");
				runOnUiThread(new Runnable(){
		        	public void run(){
		        	 m_progressDialog.dismiss();
		        	 m_progressDialog = null;
		        	 displayCCMessage();
		        	}});
				return;
			}
			

		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Reached only when user details were accepted and the carriage reply was "notneeded", or
		// after an encoding exception.
		runOnUiThread(new Runnable(){
         	public void run(){	          	 
		         m_progressDialog.dismiss();
	        	 m_progressDialog = null;
	        	 
	        	 Intent i = new Intent(getApplicationContext(), CheckoutShipmentSelectorActivity.class);
	 			 startActivity(i);
	        	}});
	}
	
	/**
	 * Closing the message goes to the home screen, empties the basket and finishes this activity,
	 * so checkout does not continue to the shipment selector.
	 */
	private void displayCCMessage()
	{
		AlertDialog fDlg = new AlertDialog.Builder(this).create();
	 	fDlg.setIcon(android.R.drawable.ic_dialog_info);
	 	fDlg.setTitle("Custom carriage required");
	 	fDlg.setMessage(m_strCCResponse + 
	 			"\n\nWe will email you once a quote is available" +
	 			" along with a payment link." + 
	 			"\n\nThank you for your order.");
	 	fDlg.setButton("Close", new DialogInterface.OnClickListener() {
	 		@Override
	 		public void onClick(DialogInterface dialog, int which) {
	 			dialog.cancel();
	 			
	 			switchToHomeScreen();
	 			LRPSApplication app = (LRPSApplication) getApplication();	 			
	 			app.emptyBasket();
	 			finish();
	   		}
	 	   });
	 	fDlg.show();
	}
	
	
	/**
	 * Builds the query fragment for setcheckoutuserdetails from saved preferences, URL-encoding
	 * each value as UTF-8; for example a first name "Ann Marie" becomes "Ann+Marie". The customer
	 * country fills both DeliveryCountry and BillingCountry, CustomerVAT is fixed at NA, and
	 * IsDeliverySame is YES or NO from the checkbox. If anything throws, the empty initial string
	 * is returned, so the call is sent with no fields.
	 */
	private String getCheckoutNVPs()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		String strNVP = "";
		try 
		{		
			CheckBox cb = (CheckBox) findViewById(R.id.sameAsBilling);
			String strDeliverySame = "NO";
			if(cb.isChecked())
				strDeliverySame  = "YES";
			
			// now create the NVP data
			strNVP = String.format( "&BillingFirstnames=%s&BillingSurname=%s&BillingAddress1=%s&BillingAddress2=%s&BillingCity=%s&BillingState=%s&BillingPostCode=%s&CustomerEMail=%s&BillingPhone=%s&DeliveryFirstnames=%s&DeliverySurname=%s&DeliveryAddress1=%s&DeliveryAddress2=%s&DeliveryCity=%s&DeliveryState=%s&DeliveryPostCode=%s&DeliveryCountry=%s&BillingCountry=%s&CustomerVAT=NA&IsDeliverySame=%s&DeliveryPhone=%s",
					    URLEncoder.encode(preferences.getString("checkout_bFN", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bLN", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bA1", ""),"UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bA2", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bCity", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bState", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bPost", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bEmail", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_bPhone", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dFN", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dLN", ""),"UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dA1", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dA2", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dCity", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dState", ""), "UTF-8"),
		    			URLEncoder.encode(preferences.getString("checkout_dPost", ""), "UTF-8"),
		    			URLEncoder.encode(m_strCustomerCountry,"UTF-8"),
		    			URLEncoder.encode(m_strCustomerCountry,"UTF-8"),
		    			 strDeliverySame,
		    			URLEncoder.encode(preferences.getString("checkout_bPhone", ""),"UTF-8"));
			
			
		}
		catch (Exception e) {}
		return strNVP;
	}
	
	/**
	 * Shared by billing and delivery validation; it names no field, and the OK button only
	 * dismisses it.
	 */
	private void alertInvalidEntry()
	{
		
		String strPrompt = "There was a problem with your input, please" + 
		" provide accurate values." + 
		"\n" +
		"\n" +
		"This will enable us to process your order quickly.";
		
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle("Input error")
		.setMessage(strPrompt)    	    
		.setNegativeButton("OK", null).show();		
	}
		

	
	/**
	 * A null target makes matcher throw NullPointerException, which is caught and reported as
	 * false.
	 */
	public static final boolean isValidEmail(CharSequence target) 
	{
		boolean bRet = false;
		try
		{
			bRet = EMAIL_ADDRESS_PATTERN.matcher(target).matches();
		}
		catch (NullPointerException exception)
		{
			bRet = false;
		}
		return bRet;
	}
	
	/**
	 * Returns false at the first billing field that is blank after trimming; Address2 is optional.
	 * The email is not trimmed, so a leading or trailing space fails the pattern.
	 */
	private boolean validateBillingUserInput()
	{
		boolean bRet = true;
		String strTemp = ((TextView)findViewById(R.id.billingFN)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;
		
		strTemp = ((TextView)findViewById(R.id.billingLN)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;

		strTemp = ((TextView)findViewById(R.id.billingAddress1)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;		

		strTemp = ((TextView)findViewById(R.id.billingCity)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				
		
		strTemp = ((TextView)findViewById(R.id.billingPhone)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

		strTemp = ((TextView)findViewById(R.id.billingState)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

		strTemp = ((TextView)findViewById(R.id.billingPost)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

		strTemp = ((TextView)findViewById(R.id.billingEmail)).getText().toString();
		bRet = isValidEmail(strTemp);
			
		return bRet;
	}
	

	/**
	 * Reads from the dialog's own views rather than the activity's; the same required fields as
	 * billing apart from phone and email, with Address2 optional.
	 */
	private boolean validateDeliveryUserInput(Dialog dDialog)
	{
		boolean bRet = true;
		String strTemp = ((TextView)dDialog.findViewById(R.id.deliveryFN)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;
		
		strTemp = ((TextView)dDialog.findViewById(R.id.deliveryLN)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;

		strTemp = ((TextView)dDialog.findViewById(R.id.deliveryAddress1)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;		

		strTemp = ((TextView)dDialog.findViewById(R.id.deliveryCity)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

		strTemp = ((TextView)dDialog.findViewById(R.id.deliveryState)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

		strTemp = ((TextView)dDialog.findViewById(R.id.deliveryPost)).getText().toString();
		if(strTemp.trim().length() == 0)
			return false;				

			
		return bRet;
	}
		
	/**
	 * Does nothing while sameAsBilling is checked. Otherwise it opens a dialog prefilled from the
	 * saved d keys; button1 validates and saves them, and button2 falls back to the billing
	 * address.
	 */
	public void displayDeliveryAddressEntryDialog(View v)
	{
		final CheckBox cb = (CheckBox) findViewById(R.id.sameAsBilling);
		if(cb.isChecked() == true)
			return;
		
		final Dialog dDialog = new Dialog(this);
		
		dDialog.setContentView(R.layout.checkout_deliveryaddressdialoglayout);
		dDialog.setCancelable(true);
		
		((TextView)dDialog.findViewById(R.id.deliveryCountry)).setText("Destination: "+ m_strCustomerCountry);
		
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		
		// set delivery info from saved
		
		((TextView)dDialog.findViewById(R.id.deliveryFN)).setText( preferences.getString("checkout_dFN", ""));
		((TextView)dDialog.findViewById(R.id.deliveryLN)).setText( preferences.getString("checkout_dLN", ""));
		((TextView)dDialog.findViewById(R.id.deliveryAddress1)).setText(preferences.getString("checkout_dA1", ""));
		((TextView)dDialog.findViewById(R.id.deliveryAddress2)).setText(preferences.getString("checkout_dA2", ""));
		((TextView)dDialog.findViewById(R.id.deliveryCity)).setText( preferences.getString("checkout_dCity", ""));
		((TextView)dDialog.findViewById(R.id.deliveryState)).setText( preferences.getString("checkout_dState", ""));
		((TextView)dDialog.findViewById(R.id.deliveryPost)).setText( preferences.getString("checkout_dPost", ""));
		
		Button button = (Button) dDialog.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			  // On failure the alert is shown over the dialog, which stays open with its input.
			  if(validateDeliveryUserInput(dDialog) == false)
				  alertInvalidEntry();
			  else
			  {
				 SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				 preferences.edit().putString("checkout_dFN",((TextView) dDialog.findViewById(R.id.deliveryFN)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dLN", ((TextView)dDialog.findViewById(R.id.deliveryLN)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dA1", ((TextView)dDialog.findViewById(R.id.deliveryAddress1)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dA2", ((TextView)dDialog.findViewById(R.id.deliveryAddress2)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dCity", ((TextView)dDialog.findViewById(R.id.deliveryCity)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dState", ((TextView)dDialog.findViewById(R.id.deliveryState)).getText().toString()).commit();
				 preferences.edit().putString("checkout_dPost", ((TextView)dDialog.findViewById(R.id.deliveryPost)).getText().toString()).commit();
				
				 
				 // Closed only after all seven keys are committed, which is what continueToPayment
				 // checks through checkout_dA1.
				 dDialog.cancel();
			  }			  				
		   }
		});		
		
		Button cbutton = (Button) dDialog.findViewById(R.id.button2);
		// Checking the box means continueToPayment will accept an empty checkout_dA1, and the
		// submit step copies billing into delivery.
		cbutton.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {  cb.setChecked(true);dDialog.cancel();		  } });		
		
		dDialog.show();			
	}
	
}
