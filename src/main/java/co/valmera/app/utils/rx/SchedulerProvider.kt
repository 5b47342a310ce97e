/*
 * Supplies io, main-thread and computation Rx schedulers through open methods that a subclass may
 * override.
 */
package co.valmera.app.utils.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton

/** The Rx schedulers presenters subscribe and observe on. */
@Singleton
open class SchedulerProvider @Inject constructor() {
    open fun io(): Scheduler = Schedulers.io()

    /**
     * Work observed here runs on the Android main thread.
     */
    open fun ui(): Scheduler = AndroidSchedulers.mainThread()

    open fun computation(): Scheduler = Schedulers.computation()
}
