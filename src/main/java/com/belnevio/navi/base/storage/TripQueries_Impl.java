/*
 * Implements TripQueries by holding the RoomDatabase it is given; it issues no query.
 */
package com.belnevio.navi.base.storage;

import android.arch.persistence.room.RoomDatabase;

public class TripQueries_Impl implements TripQueries {
  private final RoomDatabase __db;

  public TripQueries_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
