/*
 * Base activity for the app's screens. It checks connectivity at creation and supplies the shared
 * options menu, the top-bar buttons, the basket count label and helpers that start other screens.
 * Basket state lives in LRPSApplication, and every dependent spot reads getBasketLinesCount
 * afresh: menu visibility, the count label, and which listener the basket image gets. Those
 * listeners are fixed by the count at setup, so setClickListenersToTopButtons is rerun after
 * onPostCreate, onRestart and each added line. Web pages go through browseToURL, which passes a
 * "url" extra to GenericWebViewActivity. browseToReplyOf first fetches that URL on a worker thread
 * and hands it back to the UI thread.
 */
package com.zalverex.lrpartsapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

// Base for all.

public class LRPSActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
    // The dialog does not block, so subclasses still finish their onCreate. Only the Close button
    // ends the activity.
    if (isNetworkAvailable()==false) {
      String strPrompt = "A connection to the Internet is not available.\n\nThis application requires internet connection, please enable Mobile Network or connect to a Wi-Fi point.";
      new AlertDialog.Builder(this)  
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("No Internet connection!")  
        .setMessage(strPrompt)  
        .setNegativeButton("Close", new DialogInterface.OnClickListener() {  
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
            finish();
          }
        })  
      .show();
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
      
    refreshBasketCountUI();
    setClickListenersToTopButtons();
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.lrpsmenu, menu);
      return true;
  }

  /**
   * Event Handling for List Menu Items
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Each handled case still falls through to the superclass, and its return value is what the
    // menu receives.
    switch (item.getItemId()) {
      case R.id.checkout: {
        doCheckout();
        break;
      }
      case R.id.yourorders: {
        Intent i = new Intent(this, com.zalverex.lrpartsapp.OrdersHistoryLayout.class);
        startActivity(i);
        break;
      }
      case R.id.yourvehicles: {
        Intent i = new Intent(this, com.zalverex.lrpartsapp.UserVehiclesListActivity.class);
        startActivity(i);
        break;
      }
      case R.id.homescreen: {
        switchToHomeScreen();
        break;
      }
      case R.id.feedback:{
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.zalverex.lrpartsapp"));
        try { startActivity(intent); }
        catch (ActivityNotFoundException e) {}  // no app on the device opens the store link
        break;
      }
      case R.id.contactsupplier: {
        // These pages open inside the app's own web view through browseToURL, not in an external
        // browser.
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/contactform.php";
        browseToURL(strAbout);
        break;
      }  
      case R.id.aboutus: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/about.php";
        browseToURL(strAbout);
        break;
      }  
      case R.id.termsandconditions: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/terms.php";
        browseToURL(strAbout);
        break;
      }
      case R.id.keytosymbols: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/symbols.php";
        browseToURL(strAbout);
        break;
      }
      case R.id.qualitystatement: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/quality.php";
        browseToURL(strAbout);
        break;
      }
      case R.id.privacypolicy: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/privacy.php";
        browseToURL(strAbout);
        break;
      }
      case R.id.returnspolicy: {
        String strAbout = "http://www.parts-shop.example/en/ui/langIncludes/en/android/returns.php";
        browseToURL(strAbout);
        break;
      }
    }
    return super.onOptionsItemSelected(item);
  }
  
  @Override
  protected void onRestart() {
      super.onRestart();
      refreshBasketCountUI();
      setClickListenersToTopButtons();
  }

  /**
   * Items are addressed by position: index 0 must stay checkout and index 3 the home screen in the
   * lrpsmenu resource. Reordering the menu would hide the wrong items.
   */
  public boolean onPrepareOptionsMenu (Menu menu) {
      LRPSApplication app = ((LRPSApplication)getApplication());
      
      // Hide / show checkout:
      if (app.getBasketLinesCount()==0) {
        menu.getItem(0).setVisible(false);
      } else {
        menu.getItem(0).setVisible(true);
      }
      
      // Home screen:
      if (getClass().getName().compareTo(HomeScreenActivity.class.getName())==0) {
        menu.getItem(3).setVisible(false);
      } else {
        menu.getItem(3).setVisible(true);
      }
    return true;
  }
  
  protected boolean isNetworkAvailable() {
    NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    // getActiveNetworkInfo returns null when there is no default network, which counts as
    // unavailable.
    return info != null && info.isConnected();
  }

  public void switchToHomeScreen() {
    Intent intent = new Intent(this, com.zalverex.lrpartsapp.HomeScreenActivity.class);
    // Without FLAG_ACTIVITY_SINGLE_TOP, CLEAR_TOP closes everything above an existing home screen
    // and recreates it with this intent. Its onCreate therefore sees hidetip=true and skips the
    // tip.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("hidetip", true);
    startActivity(intent);
  }

  public void doCheckout() {
    LRPSApplication app = ((LRPSApplication)getApplication());
      
    if (app.getBasketLinesCount()==0) {
      String strPrompt = "Your basket is empty.\n\nPlease add one or more lines using the search or our browse facility.";
      new AlertDialog.Builder(this)  
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Empty basket")  
        .setMessage(strPrompt)  
        .setNegativeButton("OK", null)  
        .show();
    } else {
      Intent i = new Intent(this, com.zalverex.lrpartsapp.CheckoutSelectCountryActivity.class);
      startActivity(i);
    }
  }
  
  /**
   * Both buttons close the dialog and then, when bSwitchToHomeScreen is true, return home.
   * GenericWebViewActivity passes true for its lr_goback_home link.
   */
  public void requestFeedback(boolean bSwitchToHomeScreen) {
    new AlertDialog.Builder(this)  
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle("Like us!")  
      .setMessage("Please take a moment to rate your experience with our app on the Google Play page.")
      .setNegativeButton("Not now", new DialogInterface.OnClickListener() {  
          public void onClick(DialogInterface dialog, int whichButton) {
          dialog.cancel();
          if (bSwitchToHomeScreen) {
            switchToHomeScreen();
          }
        }
      })
      .setPositiveButton("OK", new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int whichButton) {
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse("market://details?id=com.zalverex.lrpartsapp"));
          try { startActivity(intent); }
          catch (ActivityNotFoundException e) {}  // no app on the device opens the store link
          dialog.cancel();
          if (bSwitchToHomeScreen) {
            switchToHomeScreen();
          }
        }
      })  
      .show();
  }
  
  // Asks the server off the UI thread, then browses to the URL it replies with.
  protected void browseToReplyOf(final WSHelper ws, final String strGET) {
    // ws.call runs on this new thread, off the UI thread. Its reply is posted back with
    // runOnUiThread, and browseToURL then starts the web view from there.
    new Thread(new Runnable() {
      public void run() {
        final String url = ws.call(strGET);
        runOnUiThread(new Runnable() {
          public void run() {
            browseToURL(url);
          }
        });
      }
    }).start();
  }

  protected void browseToURL(String url) {
    Intent i = new Intent(this, com.zalverex.lrpartsapp.GenericWebViewActivity.class);
    
    // Put a parameter in the execution context.
    Bundle sendBundle = new Bundle();
    // The key must match the "url" extra that GenericWebViewActivity reads in onCreate.
    sendBundle.putString("url", url);
    i.putExtras(sendBundle);
    
    startActivity(i);
  }

  protected void refreshBasketCountUI()
  {
    TextView basketCountUI = (TextView)findViewById(R.id.basketLinesTotal);
      
    if (basketCountUI!=null)
    {
      // Formats the application's line count with %d. For example, 3 lines shows "3". Layouts
      // without this label skip the update.
      basketCountUI.setText(String.format("%d", ((LRPSApplication)getApplication()).getBasketLinesCount()));
    }
  }
  
  protected void displayBasketContents() {
    LRPSApplication app = ((LRPSApplication)getApplication());
    
    // Same empty-basket check and message as doCheckout, so an empty basket never opens the
    // product list.
    if (app.getBasketLinesCount()==0) {
      String strPrompt = "Your basket is empty.\n\nPlease add one or more lines using the search or our browse facility.";
      new AlertDialog.Builder(this)  
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle("Empty basket")  
        .setMessage(strPrompt)  
        .setNegativeButton("OK", null)  
        .show();
    } else {
      Intent i = new Intent(this, com.zalverex.lrpartsapp.ProductsListActivity.class);
    
      // Put a parameter in the execution context.
      Bundle sendBundle = new Bundle();
      sendBundle.putString("source", "basket");
      sendBundle.putString("breadcrumb", "Your basket contents");
      i.putExtras(sendBundle);
    
      startActivity(i);
    }
  }
  
  
  /**
   * Reached only through the basket image listener set while the count was zero.
   */
  private void displayEmptyBasketMsg() {
    new AlertDialog.Builder(this)  
      .setTitle("Basket is empty")  
      .setMessage("Your basket is empty, please add one or more lines using search or by selecting a vehicle and other categories.")
      .setNegativeButton("Close", null)  
      .show();
  }
  
  public void alertServerError() {
    String strPrompt = "There was a problem connecting to the server, please try again later.";
    new AlertDialog.Builder(this)  
      .setIcon(android.R.drawable.ic_dialog_alert)
      .setTitle("Server error")  
      .setMessage(strPrompt)  
      .setNegativeButton("Close", new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialog, int whichButton) {
          dialog.cancel();
        }
      })
    .show();
  }
  
  private void setClickListenersToTopButtons() {

    // Only layouts that contain the basket image are wired. The count label, more and search views
    // are then looked up without null checks, so those layouts must include all of them.
    if (findViewById(R.id.basketImageView)!=null) {
      LRPSApplication app = ((LRPSApplication)getApplication());
      // The choice is made now and not rechecked on click. A stale listener would show the wrong
      // action until this method runs again.
      if (app.getBasketLinesCount() > 0) {
        findViewById(R.id.basketImageView).setOnClickListener(new View.OnClickListener() { 
          public void onClick(View v) { 
            displayBasketContents();
            }
          });
      } else {
        findViewById(R.id.basketImageView).setOnClickListener(new View.OnClickListener() { 
          public void onClick(View v) { 
            displayEmptyBasketMsg();
          }
        });
      }
      
      findViewById(R.id.basketLinesTotal).setOnClickListener(new View.OnClickListener() { 
        public void onClick(View v) { 
          displayBasketContents();
        }
      });

      // Show menu below the more button, after a small delay.
      findViewById(R.id.moreImageView).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          new Handler().postDelayed(new Runnable() {
            public void run() {
              openOptionsMenu();
            }
          }, 200);  
        }
      });
         
      // Handle the search request.
      findViewById(R.id.searchImageView).setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          onSearchRequested();
          }
        });
    }
  }
  
  // Shared by activities.
  public void addToBasketImpl(final String strPID, String strDescription, int nRecommended, final ImageView ivCartImageIcon) {
    final Dialog atbDialog = new Dialog(this); 

    atbDialog.setContentView(R.layout.addtobasketdialoglayout);
    atbDialog.setCancelable(true);
      
    TextView tvPid = (TextView)atbDialog.findViewById(R.id.textView1);
    tvPid.setText(strPID);

    TextView tvDescription = (TextView)atbDialog.findViewById(R.id.textView2);
    tvDescription.setText(strDescription);

    TextView tvRecommended = (TextView)atbDialog.findViewById(R.id.textView3);
    tvRecommended.setText(String.format("Recommended quantity: %d", nRecommended));

    // On focus change, select all. Careful about focus.
    EditText et = (EditText)atbDialog.findViewById(R.id.quantity);
    // Prefilled with the recommended value, e.g. 2 becomes "2". The focus listener selects all of
    // it, so typing replaces it.
    et.setText(String.format("%d", nRecommended));
    et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
          // Always show the soft keyboard.
          atbDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
          ((EditText)v).selectAll();
        }
      }
    });
      
    Button cancelButton = (Button)atbDialog.findViewById(R.id.button2);
    cancelButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        atbDialog.cancel();
      }
    });
      
    Button addButton = (Button)atbDialog.findViewById(R.id.button1);
    addButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        int nQuantity = 0;
          
        EditText text = (EditText)atbDialog.findViewById(R.id.quantity);
                
        try{
          // Empty or non-numeric text throws, and that input or a zero returns with the dialog
          // still open. Only these cases are turned away here.
          nQuantity = Integer.parseInt(text.getText().toString());
          if(nQuantity == 0)
            return;
        }catch(Exception e){return;}

        // Update the basket count label:
        LRPSApplication app = ((LRPSApplication)getApplication());
                
        app.addBasketLine(strPID, nQuantity);
        app.setBasketModifiedFlag();
        refreshBasketCountUI();
        if (ivCartImageIcon!=null) {
          ivCartImageIcon.setImageResource(R.drawable.cart_added);
        }
        
        // Re-set the top menu items click listeners, because they depend
        //  on whether the basket is empty:
        setClickListenersToTopButtons();

        // Closed only after a successful add, so rejected input leaves the user in the dialog to
        // correct it.
        atbDialog.cancel();
      }
    });
      
    atbDialog.show();
  }

}
