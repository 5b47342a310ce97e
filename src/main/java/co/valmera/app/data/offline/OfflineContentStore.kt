package co.valmera.app.data.offline

import android.content.Context
import co.valmera.app.data.offline.model.ContentItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import javax.inject.Inject

/** The items downloaded for offline use, kept as JSON in the app's files (they outlive the session's cache). */
class OfflineContentStore @Inject constructor(context: Context) {

    private val file = File(context.applicationContext.filesDir, FILE_NAME)
    private val gson = Gson()

    @Synchronized
    fun all(): ArrayList<ContentItem> {
        if (!file.exists()) return ArrayList()
        return runCatching {
            gson.fromJson<ArrayList<ContentItem>>(file.readText(), object : TypeToken<ArrayList<ContentItem>>() {}.type)
        }.getOrNull() ?: ArrayList()
    }

    /** The items of one course (by name), or all when courseName is null. */
    fun of(courseName: String?): ArrayList<ContentItem> =
        if (courseName == null) all() else ArrayList(all().filter { it.courseName == courseName })

    /** Adds the item, or replaces the one with its id. */
    @Synchronized
    fun save(item: ContentItem) {
        val items = all()
        items.removeAll { it.id == item.id }
        if (item.downloadedAt == 0L) item.downloadedAt = System.currentTimeMillis()
        items.add(item)
        write(items)
    }

    @Synchronized
    fun remove(id: String): Boolean {
        val items = all()
        val removed = items.removeAll { it.id == id }
        if (removed) write(items)
        return removed
    }

    private fun write(items: List<ContentItem>) {
        file.writeText(gson.toJson(items))
    }

    companion object {
        const val FILE_NAME = "offline_downloads.json"
    }
}
