package com.zalverex.lrpartsapp;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GenericWebViewActivity extends LRPSActivity {

  private String m_strURL;		
  /**
   * Null whenever no dialog is held. alertUser sets it, and onPageFinished or the next alertUser
   * call clears it.
   */
  private ProgressDialog m_progressDialog = null;
  
  public class GenericWebViewClient extends WebViewClient {
    
    @Override
    public boolean shouldOverrideUrlLoading(WebView  view, String url) {
      boolean bSuccess = false;
          
      if (url.compareTo("lrp://lr_goback_home")==0) {
        requestFeedback(true);
        bSuccess = true;
      } else if (url.compareTo("lrp://lr_goback")==0) {
        finish();
        bSuccess = true;
      }

      return bSuccess;
    }

    @Override
    public void onPageStarted(WebView  view, String url, Bitmap favicon) {

      // Redirects also start pages, so each hop replaces the dialog with one that shows the new
      // URL.
      alertUser(url);
      
      super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      try {
        if (m_progressDialog!=null) {
          if (m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
            m_progressDialog = null;
          }
        }
      } catch (Exception e) {}
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      setContentView(R.layout.genericwebviewlayout);
    super.onCreate(savedInstanceState);
      
    WebView webView = (WebView)findViewById(R.id.webView1);
    
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setBuiltInZoomControls(true);         
    settings.setSupportZoom(true);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
    webView.setWebViewClient(new GenericWebViewClient());
    if (webView.getScrollY() + webView.getHeight() > webView.getContentHeight())
    {
      webView.scrollTo(0, webView.getContentHeight() - webView.getHeight());
    }    

    // Filled by LRPSActivity.browseToURL under the same "url" key.
    m_strURL = getIntent().getExtras().getString("url");
    webView.loadUrl(m_strURL);
    
    // Covers the time before onPageStarted fires, which then swaps in its own dialog.
    alertUser(m_strURL);
  }
  
  private void alertUser(String url){
    try {
      if (m_progressDialog!=null) {
        if (m_progressDialog.isShowing()) {
          m_progressDialog.dismiss();
          m_progressDialog = null;
        }
      }
    
      m_progressDialog = ProgressDialog.show(this,"Loading web page",url);
      m_progressDialog.show();
    } catch(Exception e) {}
  }  
}
