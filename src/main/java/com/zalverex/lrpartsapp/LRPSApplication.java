/*
 * Keeps the app's shopping basket, order history and saved vehicles in three SQLite files
 * (basket.db, orders.db, uservehicles.db), each reached through an inner SQLiteOpenHelper. Every
 * public method opens a new helper, does one operation and closes it, on the caller's thread. The
 * basket is also mirrored in three parallel in-memory lists. Each basket write reloads the lists
 * once it is done, and getBasketContents and getBasketLinesCount read only those lists. Order
 * numbers pass through a shared list that the history helper fills and getOrdersHistory copies
 * out.
 */
package com.zalverex.lrpartsapp;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Vibrator;

import java.util.ArrayList;

public class LRPSApplication extends Application {	
	/**
	 * Starts true and is changed only by the two methods below; within this class only
	 * isBasketModified reads it.
	 */
	private boolean				m_bBasketModified = true;
	private boolean				m_bBasketInitComplete = false;
	/**
	 * While true, constructing TBLRPSBasket skips loadBasketTable. The write methods raise it
	 * around their work because each inner write reloads the table itself after changing it.
	 */
	protected boolean           m_bDoNotLoadBasket = false;

	
	/**
	 * Parallel lists filled only by loadBasketTable: entry i of each comes from the same row. Rows
	 * arrive in SQLite's order (no ORDER BY), so m_arIndices keeps each row's POS.
	 */
	protected ArrayList<String> 	m_arPIDs = new ArrayList<String>();
	protected ArrayList<Integer>	m_arQuantities = new ArrayList<Integer>();
	protected ArrayList<Integer>	m_arIndices = new ArrayList<Integer>();
	
	/**
	 * Filled by TBLRPSOrdersHistory.readFromDB, newest order first.
	 */
	protected ArrayList<String> 	m_arOrderHistoryNumbers = new ArrayList<String>();	
	
	public void setBasketModifiedFlag() {
		m_bBasketModified = true;
	}
	public void resetBasketModifiedFlag() {
		m_bBasketModified = false;
	}
	public boolean isBasketModified() {
		return m_bBasketModified;
	}
	
	/**
	 * The helper reloads the in-memory lists after the insert; the device then vibrates for 300
	 * ms. A null quantity fails with NullPointerException when it is unboxed for the inner int
	 * parameter.
	 */
	public void addBasketLine(String strPID, Integer iQuantity) {						
		m_bDoNotLoadBasket = true;
		
		TBLRPSBasket dbBasket = new TBLRPSBasket(getApplicationContext());
		dbBasket.addBasketLine(strPID, iQuantity);
		dbBasket.close();
		
		m_bDoNotLoadBasket = false;
		((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}
	public void addBasketLine(String strPID, int nQuantity) {
		addBasketLine(strPID, new Integer(nQuantity));
	}	
	
	/**
	 * nPosition is a 1-based POS value, as handed out in arPositions by getBasketContents, not a
	 * list index.
	 */
	public void removeBasketLine(int nPosition) {
		m_bDoNotLoadBasket = true;
		
		TBLRPSBasket dbBasket = new TBLRPSBasket(getApplicationContext());		
		dbBasket.removeBasketLine(nPosition);
		dbBasket.close();	
		
		m_bDoNotLoadBasket = false;
	}
	public void emptyBasket() {		
		m_bDoNotLoadBasket = true;
		
		TBLRPSBasket dbBasket = new TBLRPSBasket(getApplicationContext());		
		dbBasket.emptyBasket();
		dbBasket.close();	
		
		m_bDoNotLoadBasket = false;
	}
	
	/**
	 * Clears the caller's lists and copies the in-memory ones into them without touching the
	 * database, so the result reflects the last load. Calling getBasketLinesCount first ensures at
	 * least one load has happened.
	 */
	public void getBasketContents(	ArrayList<String> arPIDs, 
									ArrayList<Integer> arQuantities, 
									ArrayList<Integer> arPositions)
	{
		arPIDs.clear();
		arQuantities.clear();
		arPositions.clear();
		
		arPIDs.addAll(m_arPIDs);
		arQuantities.addAll(m_arQuantities);
		arPositions.addAll(m_arIndices);
	}
	
	/**
	 * readFromDB refills the shared history list from orders.db; the caller then receives a copy,
	 * newest first.
	 */
	public void getOrdersHistory(ArrayList<String> arOrderNumbers) {		
		arOrderNumbers.clear();		
		
		TBLRPSOrdersHistory dbHistory = new TBLRPSOrdersHistory(getApplicationContext());
		dbHistory.readFromDB();
		arOrderNumbers.addAll(m_arOrderHistoryNumbers);		
		dbHistory.close();
	}
	
	public void addOrderToHistory(String strOrderNo) {
		TBLRPSOrdersHistory dbHistory = new TBLRPSOrdersHistory(getApplicationContext());
		dbHistory.addOrderToHistory(strOrderNo);
		
		dbHistory.readFromDB();
		dbHistory.close();
	}	
	
	public void initBasketDB() {
		// Opening the helper loads the basket table into memory.
		TBLRPSBasket dbBasket = new TBLRPSBasket(getApplicationContext());
		// Lets later getBasketLinesCount calls skip the database.
		m_bBasketInitComplete = true;
		dbBasket.close();
	}
	
	/**
	 * Behaves the same as initBasketDB: with m_bDoNotLoadBasket false, constructing the helper
	 * re-reads the whole table.
	 */
	public void reloadBasketDB() {
		initBasketDB();
	}	
	
	public int getBasketLinesCount() {
		if(!m_bBasketInitComplete)
			initBasketDB();
		
		return m_arPIDs.size();
	}
	
	public String getBasketXML() {
		TBLRPSBasket dbBasket = new TBLRPSBasket(getApplicationContext());
		String strRet = dbBasket.getBasketXML();
		dbBasket.close();
		
		return strRet;
	}
	
	// *****************************************************************************
	// Init part.
	
	class TBLRPSBasket extends SQLiteOpenHelper {
		/**
		 * The load reaches getReadableDatabase, which runs onCreate if basket.db does not yet
		 * exist.
		 */
		public TBLRPSBasket(Context con) {
			super(con, "basket.db", null, 1);
			
			if(!m_bDoNotLoadBasket)
				loadBasketTable();
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {			
			String sql = "CREATE TABLE TB_BASKET ( _id INTEGER PRIMARY KEY AUTOINCREMENT, PID VARCHAR(64), QUANTITY INTEGER, POS INTEGER );";
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		// *****************************************************************************
		// read from DB
		
		public void loadBasketTable() {
			// Columns are read by index following the CREATE TABLE order: 1 is PID, 2 is QUANTITY,
			// 3 is POS, and 0 is _id. The lists are cleared even when the table is empty, so an
			// emptied basket reports zero lines.
			String sql = "SELECT * FROM TB_BASKET;";
			Cursor c = getReadableDatabase().rawQuery(sql, null);

			m_arPIDs.clear();
			m_arQuantities.clear();
			m_arIndices.clear();
			if(c.getCount() != 0) {
				c.moveToFirst();
				for (int nIndex = 0; nIndex < c.getCount(); nIndex++) {
					m_arPIDs.add(c.getString(1));
					m_arQuantities.add(new Integer(c.getInt(2)));
					m_arIndices.add(new Integer(c.getInt(3)));
					c.moveToNext();
				}
			}
			c.close();
		}
		
		// *****************************************************************************
		
		public void addBasketLine(String strPID, int nQuantity) {	
			String sql = "SELECT * FROM TB_BASKET;";
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			// A new line takes POS equal to the row count plus one, so positions stay 1-based and
			// contiguous while removals renumber. With 2 rows, the new line gets POS 3.
			int nPosition = c.getCount() + 1;	
			c.close();
			
			// Quantity and position are ints formatted into the SQL; the PID is bound as a
			// parameter.
			String mysql = String.format("INSERT INTO TB_BASKET ( PID, QUANTITY, POS ) VALUES ( ?, %d, %d );", nQuantity, nPosition);		
			getWritableDatabase().execSQL(mysql, new Object[] { strPID });
			
			loadBasketTable();
		}		
		
		// *****************************************************************************
		
		public void removeBasketLine(int nPosition) {		
			String sql = String.format("DELETE FROM TB_BASKET WHERE POS = %d;", nPosition);			
			getWritableDatabase().execSQL(sql);
		
			// Update positions.
			sql = "SELECT * FROM TB_BASKET;";
			Cursor c = getReadableDatabase().rawQuery(sql, null);
			// After the delete, every later line moves down by one. Example: POS 1,2,3 and remove
			// 2: two rows remain, so nTotal is 3 and nIndex starts at 3. The loop runs once,
			// turning POS 3 into 2, which leaves 1,2.
			int nIndex = nPosition + 1;
			int nTotal = c.getCount() + 1;
			c.close();
			
			while(nIndex <= nTotal) {
				sql = String.format("UPDATE TB_BASKET SET POS = %d WHERE POS = %d;", nIndex - 1, nIndex);
				getWritableDatabase().execSQL(sql);
				nIndex ++;
			}
			loadBasketTable();
		}	
		
		public void emptyBasket() {
			getWritableDatabase().execSQL("DELETE FROM TB_BASKET;");
			// VACUUM rebuilds the file to reclaim the space freed by the delete.
			getWritableDatabase().execSQL("VACUUM;");
			
			loadBasketTable();
		}
		
		public String getBasketXML() {
			loadBasketTable();
			// Example: one line with PID A1 and quantity 2 gives <basket><part pid="A1"
			// quantity="2" /></basket>; an empty basket gives <basket></basket>.
			String strRet = "<basket>";
			for(int nIndex = 0; nIndex < m_arPIDs.size(); nIndex ++) {
				String strPID = m_arPIDs.get(nIndex), strTag;
				int nQuantity = m_arQuantities.get(nIndex);
				
				strTag = String.format("<part pid=\"%s\" quantity=\"%d\" />", strPID, nQuantity);
				strRet += strTag;
			}			
			strRet += "</basket>";
			
			return strRet;
		}
	}	
	
	// *****************************************************************************
	
	class TBLRPSOrdersHistory extends SQLiteOpenHelper {
		public TBLRPSOrdersHistory(Context con) {
			super(con, "orders.db", null, 1);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {			
			String sql = "CREATE TABLE TB_ORDERS ( _id INTEGER PRIMARY KEY AUTOINCREMENT, ORDER_NO VARCHAR(120) );";
			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		// *****************************************************************************
		// read from DB
		
		public void readFromDB() {
			// Rows come newest first by _id. The list is cleared only when rows exist, so on an
			// empty table it keeps whatever it held before.
			String sql = "SELECT * FROM TB_ORDERS ORDER BY _id DESC;";
			Cursor c = getReadableDatabase().rawQuery(sql, null);			
			
			if(c.getCount() != 0) {
				m_arOrderHistoryNumbers.clear();
				
				c.moveToFirst();
				for(int nIndex = 0; nIndex < c.getCount(); nIndex ++) {
					m_arOrderHistoryNumbers.add(c.getString(1));
					c.moveToNext();
				}
			}
			c.close();
		}
		
		
		// *****************************************************************************
		
		public void addOrderToHistory(String strOrderNo) {	
			String sql = "INSERT INTO TB_ORDERS ( ORDER_NO ) VALUES ( ? );";
			getWritableDatabase().execSQL(sql, new Object[] { strOrderNo });
		}
	}
	
	
	// *****************************************************************************
	
	class TBUserVehicles extends SQLiteOpenHelper {
		public TBUserVehicles(Context con) {
			super(con, "uservehicles.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql = "CREATE TABLE TB_USERVEHICLES ( _id INTEGER PRIMARY KEY AUTOINCREMENT, MODEL VARCHAR(64), ENGINE VARCHAR(64), YEAR INTEGER );";			
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
		// *****************************************************************************
		
		public void insertUserVehicle(String strModel, String strEngine, String strYear) {
			// Integer.parseInt throws NumberFormatException for a non-numeric year.
			insertUserVehicle(strModel, strEngine, Integer.parseInt(strYear));
		}
		public void insertUserVehicle(String strModel, String strEngine, int nYear) {
			String sql = String.format("INSERT INTO TB_USERVEHICLES (MODEL, ENGINE, YEAR) VALUES ( ?, ?, %d);", 
					nYear);
			getWritableDatabase().execSQL(sql, new Object[] { strModel, strEngine });
		}
		
		// *****************************************************************************
		// read from DB
		
		public void readFromDB(ArrayList<String> arModels, ArrayList<String> arEngines, ArrayList<String> arYears) {
			arModels.clear();
			arEngines.clear();
			arYears.clear();
			
			String sql = "SELECT * FROM TB_USERVEHICLES;";
			Cursor c = getReadableDatabase().rawQuery(sql, null);

			if(c.getCount() == 0) {
				c.close();
				return;
			}
			c.moveToFirst();
			for(int nIndex = 0; nIndex < c.getCount(); nIndex ++) {
				arModels.add(c.getString(1));
				arEngines.add(c.getString(2));
				// YEAR is returned as its decimal string, the form removeUserVehicle takes back.
				arYears.add(String.format("%d", c.getInt(3)));
				
				c.moveToNext();
			}
			
			c.close();
		}
		
		// *****************************************************************************
		
		public void removeUserVehicle(String strModel, String strEngine, String strYear) {
			// Every row matching all three values is deleted, so duplicate vehicles are removed
			// together.
			String sql = "DELETE FROM TB_USERVEHICLES WHERE MODEL=? AND ENGINE = ? AND YEAR = ?;";
			getWritableDatabase().execSQL(sql, new Object[] { strModel, strEngine, strYear });
		}
	}
	
	public void insertUserVehicle(String strModel, String strEngine, int nYear) {
		TBUserVehicles dbVehicles = new TBUserVehicles(getApplicationContext());
		dbVehicles.insertUserVehicle(strModel, strEngine, nYear);
		
		dbVehicles.close();
	}
	
	public void getUserVehicles(ArrayList<String> arModels, ArrayList<String> arEngines, ArrayList<String> arYears) {
		TBUserVehicles dbVehicles = new TBUserVehicles(getApplicationContext());
		dbVehicles.readFromDB(arModels, arEngines, arYears);
		
		dbVehicles.close();
	}	
	
	public void removeUserVehicle(String strModel, String strEngine, String strYear) {
		TBUserVehicles dbVehicles = new TBUserVehicles(getApplicationContext());
		dbVehicles.removeUserVehicle(strModel, strEngine, strYear);
		
		dbVehicles.close();		
	}	
}
