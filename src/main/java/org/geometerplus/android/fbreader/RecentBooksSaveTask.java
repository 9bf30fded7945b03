/*
 * Replaces the RecentBooks rows with the given ids: deletes every row, then binds each id as
 * parameter 1 of the database's shared insertStatement and executes it in list order.
 */
package org.geometerplus.android.fbreader;

import java.util.List;

class RecentBooksSaveTask implements Runnable {
  
	final SQLiteBooksDatabase database;
	final List bookIds;
    
    RecentBooksSaveTask(SQLiteBooksDatabase database, List bookIds) {
        this.database = database;
        this.bookIds = bookIds;
    }

    public void run() {       
        database.sqlDatabase.delete("RecentBooks", null, null);
        for (Object id : bookIds) {
        	
            // Each element must be a Long, or this cast throws.
            database.insertStatement.bindLong(1, ((Long)id).longValue());
            database.insertStatement.execute();
        }
    }
}
