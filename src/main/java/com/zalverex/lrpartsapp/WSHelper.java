/*
 * Talks to the web API and image server over HTTP GET. call and call_s append an already-built
 * query string to the plain or HTTPS endpoint and pass it to _call, which executes it on the
 * shared client and flattens the reply to one line. XMLfromString then turns that text into a DOM.
 * The image methods build a URL, re-encode it, read the response stream and decode it into a
 * Drawable. Network and parse failures come back as an empty string or null rather than
 * exceptions.
 */
package com.zalverex.lrpartsapp;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WSHelper {
	private static WSHelper m_objInstance = null;
	private HttpClient m_client;
	
	/**
	 * Creates the shared instance on first use; the public constructor still lets callers make
	 * their own, each with its own client.
	 */
	public static WSHelper getInstance()
	{
		if (m_objInstance == null)
		{
			m_objInstance = new WSHelper();
		}
		
		return (m_objInstance);
	}
	
	public WSHelper()
	{
		m_client = new DefaultHttpClient();		// HTTP client for the webapi.
	}
	
	public String call_s(String strRequest)		// Secure HTTP request to server.
	{
		// strRequest is appended unchanged, so it must begin with "?" and carry already encoded
		// values, e.g. "?api=getmodels".
		String url = "https://www.vehicle-spares.example/en/scripts/common/webapi.php" + strRequest;
		return _call(url);
	}
	
	public String call(String strRequest)		// Not secure HTTP request to server.
	{
		String url = "http://www.vehicle-spares.example/en/scripts/common/webapi.php" + strRequest;
		return _call(url);
	}
	
	public String _call(String url)
	{
		// The actual call to the webapi.
		
		String strReturn = "";
		
		try
		{
			HttpGet request = new HttpGet(url);
			HttpResponse response = m_client.execute (request);
			strReturn = HttpHelper.request(response);
		}
		catch (Exception e) {}
		
		// Any failure leaves the empty string. A multi-line reply becomes one line, so line breaks
		// never become text nodes in the parsed DOM.
		return strReturn.replace("\n", "");
	}
	
	public Document XMLfromString(String xml){
		 
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db;
 
        try
        {       
            db = dbf.newDocumentBuilder();
            // Escape the XML file. This is useful for example when the XML file
            // contains &.
            String clean = xml.replaceAll("&", "&amp;");
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(clean));
            // Malformed or empty text, such as the "" from a failed _call, fails here and yields
            // null.
            doc = db.parse(is);  
        }
        catch (ParserConfigurationException e)
        {
            System.out.println("XML parse error: " + e.getMessage());
            return null;
        }
        catch (SAXException e)
        {
            System.out.println("Wrong XML file structure: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
        catch (IOException e)
        {
            System.out.println("I/O exeption: " + e.getMessage());
            return null;
        }
 
        return doc;
    }
	
	public Drawable downloadPartImageForPartDetails(String strPID)
	{
		String urlStr = "http://www.vehicle-spares.example/ui/common/getimg.php?p=" + strPID + "&q=pp";
		return (downloadImage(urlStr));
	}
	
	public Drawable downloadPartImageThumbnail(String strPID)
	{
		// Thumbnail and details images differ only in the q parameter.
		String urlStr = "http://www.vehicle-spares.example/ui/common/getimg.php?p=" + strPID + "&q=pi";
		return (downloadImage(urlStr));
	}
	
	public Drawable downloadCatImage(String strCatText)
	{
		String urlStr = "http://www.vehicle-spares.example/images/icons/" + strCatText + ".png";
		return (downloadImage(urlStr));
	}
	
	private Drawable downloadImage(String urlStr)
	{
		Drawable d = null;
		
		try {
			URL url = new URL(urlStr);
			// The multi-argument URI constructor quotes illegal characters, so a category "Body
			// Parts" is requested as "Body%20Parts.png".
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
			Object content;
			// getContent must yield an InputStream; any other type fails the cast, and the final
			// catch returns null.
			content = fetch(uri.toURL().toString());
			d = Drawable.createFromStream((InputStream) content, "src");
			((InputStream) content).close();
		}
		catch (MalformedURLException e) { e.printStackTrace(); d = null; }
		catch (IOException e) { e.printStackTrace(); d = null; }
		catch (Exception e) {}
		
		return d;
	}
	
	private Object fetch(String address) throws MalformedURLException, IOException
	{
		URL url = new URL(address);
		Object content = url.getContent();
		return content;
	}
}
