/*
 * Writes trip_table through the RoomDatabase it is given, using an insertion adapter for single
 * rows and a shared DELETE statement. Each write runs in its own transaction, which is marked
 * successful only after the write returns.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.SharedSQLiteStatement;

public class TripDao_Impl implements TripDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTrip;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TripDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrip = new EntityInsertionAdapter<Trip>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `trip_table`(`tripId`,`status`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Trip value) {
        // tripId binds to the first placeholder and status to the second, matching the column list
        // of the INSERT.
        stmt.bindString(1, value.getTripId());
        stmt.bindLong(2, value.getStatus());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `trip_table`";
      }
    };
  }

  @Override
  public void insert(Trip trip) {
    __db.beginTransaction();
    try {
      // OR REPLACE turns a key conflict into a replacement of the old row rather than an error. A
      // trip inserted again with status 1 after 0 therefore ends up with status 1.
      __insertionAdapterOfTrip.insert(trip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released after it ends, so the shared
    // statement can be reused whatever happens.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }
}
