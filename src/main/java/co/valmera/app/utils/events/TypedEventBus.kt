package co.valmera.app.utils.events

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** A bus of one kind of event: a sender posts it and every screen listening receives it. */
class TypedEventBus<T : Any> {

    private val subject = PublishSubject.create<T>().toSerialized()

    fun send(event: T) = subject.onNext(event)

    fun toObservable(): Observable<T> = subject
}
