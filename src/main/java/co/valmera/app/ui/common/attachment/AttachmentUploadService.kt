/*
 * Each start request becomes one chain. The image upload runs first if there is one, its answer
 * goes into the JSON body, and only then is the create or edit call made. A failure in either step
 * reaches the same error handler. All chains share one CompositeDisposable, and each chain stops
 * only its own start id.
 */
package co.valmera.app.ui.common.attachment

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Base64
import android.widget.Toast
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.notifications.create.NotificationsApi
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Sends a notification in the background once the screen has closed: uploads its picked image
 * (PARAM_PHOTOS, a local path), then creates the notification or edits PARAM_ID as PARAM_API_TAG says,
 * from PARAM_JSON_OBJECT; all in the PARAM_BUNDLE extra.
 */
class AttachmentUploadService : Service() {

    private val disposables = CompositeDisposable()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing bundle ends this start at once, and with START_NOT_STICKY it
        // is not redelivered.
        val bundle = intent?.getBundleExtra("PARAM_BUNDLE") ?: run {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        val dataManager = (application as ValmeraApplication).appComponent.dataManager()
        val api = dataManager.api(NotificationsApi::class.java)
        val json = JsonParser.parseString(bundle.getString("PARAM_JSON_OBJECT") ?: "{}").asJsonObject
        // Only the first picked path is sent. A null or empty list skips the upload and sends the
        // JSON as it is.
        val photo = bundle.getStringArrayList("PARAM_PHOTOS")?.firstOrNull()
        // The file is read inside the chain, on the io thread chosen below, so a missing or
        // unreadable file fails the Single and shows the toast.
        val withImage: Single<JsonObject> = if (photo == null) Single.just(json) else Single.fromCallable { File(photo) }
            .flatMap { file ->
                val upload = JsonObject().apply {
                    addProperty("fileName", file.name)
                    addProperty("data", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                }
                api.uploadImage(dataManager.bearer(), upload).map { answer ->
                    json.apply {
                        // If the answer has no "url", Gson stores a JSON null under imageUrl
                        // instead of leaving the key out.
                        addProperty("imageUrl", answer.data?.get("url")?.asString)
                        addProperty("imageName", file.name)
                    }
                }
            }
        // Only the exact tag "API_CREATE_EDIT_NEW_NOTIFICATION" edits PARAM_ID. Any other tag, or
        // a missing one, creates.
        val send = withImage.flatMap { body ->
            if (bundle.getString("PARAM_API_TAG") == "API_CREATE_EDIT_NEW_NOTIFICATION") api.edit(dataManager.bearer(), bundle.getString("PARAM_ID"), body)
            else api.create(dataManager.bearer(), body)
        }
        // stopSelf(startId) stops the service only if no later start has come in, so one finished
        // send does not end another that is still running.
        disposables.add(
            send.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ stopSelf(startId) }, { error ->
                    Toast.makeText(this, RetrofitException.from(error).errorMessage, Toast.LENGTH_LONG).show()
                    stopSelf(startId)
                })
        )
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }
}
