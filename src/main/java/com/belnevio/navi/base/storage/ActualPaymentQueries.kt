package com.belnevio.navi.base.storage

/** Nothing in the app calls this table's reads yet; Cassandra_Impl hands it out. */
interface ActualPaymentQueries
