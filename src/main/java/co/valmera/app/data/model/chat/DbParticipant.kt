package co.valmera.app.data.model.chat

import co.valmera.app.data.model.base.JsonParcelable

/** Whom a conversation is with, as its header shows: id, name and picture. */
class DbParticipant : JsonParcelable() {
    var userId: Int = -1
    var name: String? = null
    var imageUrl: String? = null

    companion object {
        @JvmField
        val CREATOR = creator(DbParticipant::class.java)
    }
}
