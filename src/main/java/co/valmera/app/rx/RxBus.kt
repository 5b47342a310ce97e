package co.valmera.app.rx

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Events one screen sends for others to hear; one bus for the app. */
class RxBus private constructor() {

    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun toObservable(): Observable<Any> = subject

    companion object {
        @JvmStatic
        val instance = RxBus()
    }
}
