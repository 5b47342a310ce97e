package co.valmera.app.data.model.videostore.course

/** An emblem shown on a course card. */
class Label
