package co.valmera.app.utils.events

/** Sent on the app's bus when a tutor has deleted a store course, for lists that show it. */
class CourseDeletedEvent
