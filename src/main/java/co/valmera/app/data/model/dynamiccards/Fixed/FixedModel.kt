package co.valmera.app.data.model.dynamiccards.Fixed

/** The subscription block a tabs response hands to the home and grow pages. */
class FixedModel
