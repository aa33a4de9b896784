/*
 * Writes current_trip_table: insert stores a CurrentTripId row with the trip id and the time it
 * was marked started, and deleteAll empties the table. StorageHelper.finishStartTrip clears it and
 * markTripStarted then inserts the new trip, whose id the reads without a trip id use.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public class CurrentTripDao_Impl implements CurrentTripDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCurrentTripId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public CurrentTripDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCurrentTripId = new EntityInsertionAdapter<CurrentTripId>(__db) {
      @Override
      public String createQuery() {
        // On a key clash OR REPLACE overwrites the old row instead of failing.
        return "INSERT OR REPLACE INTO `current_trip_table`(`tripId`,`date`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CurrentTripId value) {
        stmt.bindString(1, value.getTripId());
        // date is bound as a long, the millisecond clock value StorageHelper passes.
        stmt.bindLong(2, value.getDate());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `current_trip_table`";
      }
    };
  }

  @Override
  public void insert(CurrentTripId currentTripId) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfCurrentTripId.insert(currentTripId);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if marked successful; the statement goes back for reuse either
      // way.
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
