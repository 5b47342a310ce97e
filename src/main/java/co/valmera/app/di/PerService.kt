package co.valmera.app.di

import javax.inject.Scope

/** Objects that live as long as the service they were made for. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerService
