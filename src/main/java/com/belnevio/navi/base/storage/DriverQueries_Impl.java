/*
 * Implements DriverQueries by holding the RoomDatabase it is given; it issues no query.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class DriverQueries_Impl implements DriverQueries {
  private final RoomDatabase __db;

  public DriverQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
