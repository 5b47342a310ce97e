package co.valmera.app.utils.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** An app-wide bus: a screen sends an event and every screen listening receives it. */
class AppEventBus {

    private val subject = PublishSubject.create<Any>().toSerialized()

    fun send(event: Any) = subject.onNext(event)

    fun toObservable(): Observable<Any> = subject
}
