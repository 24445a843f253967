/*
 * A vehicle picker screen. On arrival it may show a short tip. Each onSelect method, called with
 * the clicked View, opens the engine list for one model and highlights only that model's image.
 * The tip is skipped when the "hidetip" extra is true, which LRPSActivity.switchToHomeScreen sets.
 * Otherwise a Runnable posted for 1200 ms later closes it. Image state is kept only in the six
 * ImageViews: resetImageResources sets all of them to their _norm drawables before the chosen one
 * gets its _down drawable.
 */
package com.zalverex.lrpartsapp;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

public class HomeScreenActivity extends LRPSActivity {
  
  /**
   * Stays null when the tip is hidden, so the delayed Runnable has nothing to dismiss.
   */
  private AlertDialog m_ad = null;  
  
  @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      
    setContentView(R.layout.main);

    Intent intent = getIntent();
    // Defaults to false, so a plain launch shows the tip, while a return through
    // switchToHomeScreen does not.
    boolean bHideTip = intent.getBooleanExtra("hidetip", false);
    if(bHideTip==false) {
      m_ad = new AlertDialog.Builder(this).create();
      m_ad.setMessage("Tip: touch a vehicle to continue.");
      m_ad.show();
      timerDelayRemoveDialog(1200);
    }
  }  

  /**
   * new Handler() binds to the calling thread's looper, the UI thread when called from onCreate,
   * so run() dismisses the dialog on that thread. The time is in milliseconds: 1200 gives about
   * 1.2 s.
   */
  public void timerDelayRemoveDialog(long time){
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
      try{
        if  (m_ad!=null) {
          m_ad.dismiss();
        }
      }
        catch (Exception e) { }
    }
    }, time);
  }

  /**
   * startActivity does not block, so the highlight below is applied while the engine list opens
   * and is still visible when the user comes back.
   */
  public void onSelectDefender(View v) {
    displayEngines("Defender");
    resetImageResources();
    changeHighlightedImage(R.id.imageView6,R.drawable.def_down);
  }

  public void onSelectDiscovery(View v) {
    displayEngines("Discovery");
    resetImageResources();
    changeHighlightedImage(R.id.imageView4,R.drawable.disc_down);
  }

  public void onSelectEvoque(View v) {
    displayEngines("Evoque");
    resetImageResources();
    changeHighlightedImage(R.id.imageView9,R.drawable.rre_down);
  }

  public void onSelectFreelander(View v) {
    displayEngines("Freelander");
    resetImageResources();
    changeHighlightedImage(R.id.imageView8,R.drawable.fr_down);
  }

  public void onSelectRangerover(View v) {
    // The model strings are passed exactly as written, e.g. "Range rover" and "Series III", as the
    // "model" extra.
    displayEngines("Range rover");
    resetImageResources();
    changeHighlightedImage(R.id.imageView5,R.drawable.rr_down);
  }

  public void onSelectSeries(View v) {
    displayEngines("Series III");
    resetImageResources();
    changeHighlightedImage(R.id.imageView10,R.drawable.srs_down);
  }

    
  private void displayEngines(String strModel) {
    Intent i = new Intent(this, com.zalverex.lrpartsapp.EnginesListActivity.class);
    
    // Put a parameter in the execution context.
    Bundle sendBundle = new Bundle();
    sendBundle.putString("model", strModel);
    i.putExtras(sendBundle);
    
    startActivity(i);
  }
  
  private void changeHighlightedImage(int idView, int idDrawable)
  {
    ImageView iv = (ImageView)findViewById(idView); 
    iv.setImageResource(idDrawable);
  }
  
  /**
   * Must list the same six view/drawable pairs as the onSelect handlers. A vehicle left out here
   * would keep its highlight after another one is picked.
   */
  private void resetImageResources(){
      changeHighlightedImage(R.id.imageView10,R.drawable.srs_norm);
     changeHighlightedImage(R.id.imageView5,R.drawable.rr_norm);
     changeHighlightedImage(R.id.imageView8,R.drawable.fr_norm);
     changeHighlightedImage(R.id.imageView9,R.drawable.rre_norm);
     changeHighlightedImage(R.id.imageView4,R.drawable.disc_norm);
     changeHighlightedImage(R.id.imageView6,R.drawable.def_norm);
  }
  
}
