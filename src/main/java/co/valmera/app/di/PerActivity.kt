package co.valmera.app.di

import javax.inject.Scope

/** One instance per screen. */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class PerActivity
