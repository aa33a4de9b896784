package com.belnevio.navi.base.util

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

object RxUtils {

    /** Runs the work (storage, router) off the caller's thread. */
    @JvmStatic
    fun <T> wrap(single: Single<T>): Single<T> = single.subscribeOn(Schedulers.io())

    /** Runs [first], then the Completable that [next] gives; an error of [first] skips [next]. */
    @JvmStatic
    fun completeWith(first: Completable, next: () -> Completable): Completable = first.andThen(Completable.defer { next() })
}
