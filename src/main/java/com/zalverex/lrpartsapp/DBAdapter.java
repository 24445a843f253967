/*
 * Opens or creates a local SQLite database file and reads its table named port. The handle lives
 * in the static DbLib, so every instance and the static getAllTitles use whichever database the
 * last constructor or open call opened. open needs DB_PATH, which only the constructor sets, so an
 * instance must be constructed first.
 */
package com.zalverex.lrpartsapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * All instances share one static SQLiteDatabase; each constructor call or open() call closes and
 * replaces DbLib.
 */
public class DBAdapter
{
	private static final String DATABASE_NAME = "ferry.db";
	private static final int DATABASE_VERSION = 1;
	
	public static SQLiteDatabase DbLib;
	private static String DB_PATH;	// This app's databases directory, set by the constructor.
	public static Context context;
	public Cursor c;
	
	
	public String status="status";
	public String id="id";
	public String arrival="arrival";
	public String destination="destination";
	public String ferry="ferry";

	public class DatabaseHelper extends SQLiteOpenHelper		//Inheriting an SQLiteOpenHelper 
    {
         Context context;
         
         DatabaseHelper(Context context)						//constructor
         {                          
        
              super(context, DATABASE_NAME, null, DATABASE_VERSION);        
			  this.context=context;
         }
     
        @Override
        public void onCreate(SQLiteDatabase db)
        {
        }
                    
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }
        
    }
    
	public DBAdapter(Context context)
	{

		if(DbLib!=null)
			DbLib.close();
		DbLib=context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
		// Parent directory plus a trailing slash, so open() can append the file name.
		DB_PATH=context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		System.out.println("OpenOrCreateDB Done");
	}
	
	
/**
 * Flattens each row into five consecutive entries in column order status, id, arrival,
 * destination, ferry. Two rows give ten entries, with row r starting at index r * 5; an empty
 * table gives an empty list.
 */
public static ArrayList<String> getAllTitles()
{ ArrayList<String> port=new ArrayList<String>();
	Cursor c = DbLib.query("port", new String[]{"status", "id", "arrival","destination", "ferry"}, null, null, null, null, null);
	
	if(c!=null)
	{
		try
		{
			System.out.println("Cursor is NOT NULL");
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			{		
				port.add(c.getString(0));
				port.add(c.getString(1));
				port.add(c.getString(2));
				port.add(c.getString(3));
				port.add(c.getString(4));
			}
		}
		finally
		{		if (c!=null)
			c.close();
		}
	}
    return port;
}
	
		public void open()				//opens the database read-only.
	{		
		if(DbLib!=null)
			DbLib.close();
		// Reopens the same file the constructor created, read-only, at the path it recorded.
		DbLib=SQLiteDatabase.openDatabase(DB_PATH + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);	//to open existing database.
	}

	public Cursor getCursor(){
		return c;
	}
	
	
	/**
	 * Closes the shared handle, which affects every instance.
	 */
	public void close()				//closes a database.
	{DbLib.close();}

}
