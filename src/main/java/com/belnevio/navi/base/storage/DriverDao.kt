package com.belnevio.navi.base.storage

/** Nothing in the app calls this table's writes yet; Cassandra_Impl hands it out. */
interface DriverDao
