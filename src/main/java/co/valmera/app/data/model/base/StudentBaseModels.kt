package co.valmera.app.data.model.base

import co.valmera.app.data.model.contact.ContactModel

/** A contact added to a batch, as a student of it: its name and mobile. */
fun StudentBaseModel(contact: ContactModel): StudentBaseModel = StudentBaseModel().apply {
    name = contact.name
    mobile = contact.mobile
}
