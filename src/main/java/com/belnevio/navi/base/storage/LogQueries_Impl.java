/*
 * Implements LogQueries by holding the RoomDatabase it is given; it issues no query.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class LogQueries_Impl implements LogQueries {
  private final RoomDatabase __db;

  public LogQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
