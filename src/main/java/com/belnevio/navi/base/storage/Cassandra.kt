/*
 * Declares the Room database behind StorageHelper as abstract accessors, one write interface and
 * one read interface per table. StorageHelper wraps multi-table writes in runInTransaction so a
 * trip's rows change together or not at all.
 */
package com.belnevio.navi.base.storage

import android.arch.persistence.room.RoomDatabase

/**
 * The Room database of the trip and payment state. Cassandra_Impl holds its schema (version 1); each table has a
 * Dao (writes) and a Queries (reads).
 */
abstract class Cassandra : RoomDatabase() {
    /**
     * The current trip's row; StorageHelper reads its id whenever a lookup takes no trip id, and
     * finishStartTrip empties it.
     */
    abstract fun currentTripDao(): CurrentTripDao

    abstract fun tripDao(): TripDao

    abstract fun driverDao(): DriverDao

    abstract fun expectedPaymentDao(): ExpectedPaymentDao

    abstract fun actualPaymentDao(): ActualPaymentDao

    abstract fun logDao(): LogDao

    abstract fun cashPaymentDao(): CashPaymentDao

    abstract fun creditPaymentDao(): CreditPaymentDao

    abstract fun giftPaymentDao(): GiftPaymentDao

    abstract fun giftCardDao(): GiftCardDao

    abstract fun currentTripQueries(): CurrentTripQueries

    abstract fun tripQueries(): TripQueries

    abstract fun driverQueries(): DriverQueries

    abstract fun expectedPaymentQueries(): ExpectedPaymentQueries

    abstract fun actualPaymentQueries(): ActualPaymentQueries

    abstract fun logQueries(): LogQueries

    abstract fun cashPaymentQueries(): CashPaymentQueries

    abstract fun creditPaymentQueries(): CreditPaymentQueries

    abstract fun giftPaymentQueries(): GiftPaymentQueries

    abstract fun giftCardQueries(): GiftCardQueries
}
