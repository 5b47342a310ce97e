package co.valmera.app.utils

import android.content.Context
import co.valmera.app.data.DataManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.io.File

/**
 * Keeps rows that were not yet synced when the user logs out. They are written as JSON to a file
 * of their own (set up by init), apart from the data layer's database, so that clearing that
 * database at logout does not lose them; before init they are kept in memory only.
 */
object DbHelper {

    const val FILE_NAME = "pending_rows.json"

    private val gson = Gson()
    private val lock = Any()
    private var file: File? = null
    private var inMemory = JsonArray()

    /** Puts the kept rows in the app's no-backup folder; rows kept in memory so far are written there too. */
    @JvmStatic
    fun init(context: Context) {
        synchronized(lock) {
            val target = File(context.applicationContext.noBackupFilesDir, FILE_NAME)
            val pending = inMemory
            file = target
            inMemory = JsonArray()
            if (pending.size() > 0) write(read().apply { addAll(pending) })
        }
    }

    /**
     * Adds the rows the data layer still had pending (dataManager.getPendingData) to the kept
     * ones; a null or empty list keeps nothing new. Answers false when they could not be written.
     */
    @JvmStatic
    fun saveAll(dataManager: DataManager?, rows: List<*>?): Boolean {
        if (rows.isNullOrEmpty()) return true
        synchronized(lock) {
            val kept = read()
            rows.forEach { row -> kept.add(gson.toJsonTree(row)) }
            if (!write(kept)) return false
        }
        Logger.d("DbHelper", "Kept ${rows.size} pending rows")
        return true
    }

    /** The rows kept so far, oldest first; empty when none are kept or the file is damaged. */
    @JvmStatic
    fun getSaved(): JsonArray = synchronized(lock) { read().deepCopy() }

    @JvmStatic
    fun clear() {
        synchronized(lock) {
            inMemory = JsonArray()
            file?.delete()
        }
    }

    private fun read(): JsonArray {
        val target = file ?: return inMemory
        if (!target.exists()) return JsonArray()
        return try {
            JsonParser.parseString(target.readText()).takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            JsonArray()
        }
    }

    private fun write(rows: JsonArray): Boolean {
        val target = file
        if (target == null) {
            inMemory = rows
            return true
        }
        return try {
            target.parentFile?.mkdirs()
            target.writeText(rows.toString())
            true
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            false
        }
    }
}
