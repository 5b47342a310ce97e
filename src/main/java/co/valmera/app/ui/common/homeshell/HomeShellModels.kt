package co.valmera.app.ui.common.homeshell

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** An answer of the home shell's calls: the server's message and its data. */
class HomeShellResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** A page of notifications, and whether older ones follow. */
data class NotificationPage(
    @SerializedName("items") val items: List<NotificationItem>? = null,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("hasMore") val hasMore: Boolean = false
)

/** One notification; createdAt is in epoch milliseconds; deeplink, when given, is the screen a tap opens. */
data class NotificationItem(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("createdAt") val createdAt: Long = 0,
    @SerializedName("seen") val seen: Boolean = false,
    @SerializedName("deeplink") val deeplink: co.valmera.app.data.model.common.deeplink.DeeplinkModel? = null
)

/** A category or class of interest; selected marks the user's choice. */
data class InterestCategory(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("selected") val selected: Boolean = false
)

/** A piece of free study material and where it is. */
data class FreeResource(
    @SerializedName("id") val id: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("url") val url: String? = null,
    @SerializedName("description") val description: String? = null
)

/** A student found by mobile number; linked when the parent has them already. */
data class StudentMatch(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("linked") val linked: Boolean = false
)

/** The fee records the user may see, with what is paid and what is due in all. */
data class FeePayments(
    @SerializedName("records") val records: List<FeeRecord>? = null,
    @SerializedName("totalPaid") val totalPaid: Long = 0,
    @SerializedName("totalDue") val totalDue: Long = 0
)

/** One fee of a student; status is "PAID" or "DUE", dueDate "yyyy-MM-dd". */
data class FeeRecord(
    @SerializedName("id") val id: String? = null,
    @SerializedName("studentName") val studentName: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("amount") val amount: Long = 0,
    @SerializedName("status") val status: String? = null,
    @SerializedName("dueDate") val dueDate: String? = null
)
