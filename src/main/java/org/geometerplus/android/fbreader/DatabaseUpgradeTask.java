/*
 * Brings the books database up to schema version 19 by running the upgrade steps from a given
 * index onward inside a single transaction, then vacuums the file and records the new version. On
 * any failure it ends a still-open transaction uncommitted, removes the books.db file resolved by
 * the application and throws a new SQLiteException.
 */
package org.geometerplus.android.fbreader;

import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.syvorio.wowreader.WowReaderApplication;

class DatabaseUpgradeTask implements Runnable {
	
    /**
     * This is the index of the first upgrade step. For example, 0 runs all nineteen steps, 18 runs
     * only the last one, and any other value runs none but still vacuums and sets version 19.
     */
    final int operation;
    final SQLiteBooksDatabase database;
    
    DatabaseUpgradeTask(SQLiteBooksDatabase database, int operation) {
        this.database = database;
        this.operation = operation;
    }

    public void run() {       
        try {
        	database.sqlDatabase.beginTransaction();
      
        	// each case falls through so every later upgrade step also runs
        	switch(this.operation)
        	{
        		case 0:
        			database.upgradeStep0();
        		case 1:
        			database.upgradeStep1();
        		case 2:
        			database.upgradeStep2();
        		case 3:
        			database.upgradeStep3();
        		case 4:
        			database.upgradeStep4();
        		case 5:
        			database.upgradeStep5();
        		case 6:
        			database.upgradeStep6();
        		case 7:
        			database.upgradeStep7();
        		case 8:
        			database.upgradeStep8();           			             			          
        		case 9:
        			database.upgradeStep9();  
        		case 10:
        			database.upgradeStep10();
        		case 11:
        			database.upgradeStep11();
        		case 12:
        			database.upgradeStep12();
        		case 13:
        			database.upgradeStep13();
        		case 14:
        			database.upgradeStep14();
        		case 15:
        			database.upgradeStep15();
        		case 16:
        			database.upgradeStep16();
        		case 17:
        			database.upgradeStep17();
        		case 18:
        			database.upgradeStep18();     			
        	}
            // Marking success first is what makes the following endTransaction commit instead of
            // roll back.
            database.sqlDatabase.setTransactionSuccessful();
            database.sqlDatabase.endTransaction();
           
            // SQLite rejects VACUUM inside a transaction, so it has to follow endTransaction.
            database.sqlDatabase.execSQL("VACUUM");
            
            database.sqlDatabase.setVersion(19);
        } catch (Exception e) {
        	e.printStackTrace();
        	
        	Log.e("wowReader.SQLiteBooksDatabase", "widget exception happens!");
        	// This check is true when the failure came from inside the transaction; ending it here
        	// without the success mark undoes the upgrade steps.
        	if (database.sqlDatabase.inTransaction()) {
        		database.sqlDatabase.endTransaction();
        	}
        	try {
        		// A failure to delete the file is only logged, so the SQLiteException below is
        		// still thrown.
        		WowReaderApplication.getInstance().getDatabasePath("books.db").delete();
        	} catch (Exception ex) {
        		Log.e("SQLiteBooksDatabase", "ex[" + ex+"]"); 
        	}
        	// Only a bare SQLiteException reaches the caller; the original exception was printed
        	// above.
        	throw new SQLiteException();
        }
    }
}
