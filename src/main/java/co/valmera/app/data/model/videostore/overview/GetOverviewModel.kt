/*
 * Gives Gson the JSON shape of a course overview answer. The path runs from data to course, then
 * to nested blocks for details, metadata, price, installments, states, share links, categories,
 * creator and shipment address. Each nested class maps one JSON object. A key missing from the
 * answer leaves its field at the Kotlin initializer: null for most fields, and the stated value
 * for the few non-null or pre-set ones. SharedPermission is Parcelable and writes and reads its
 * three fields in one fixed order; InstallmentAlert is Serializable.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/** A store course's overview as the backend answers it: "data" holds the course. Amounts are in hundredths. */
class GetOverviewModel {
    /**
     * Null when the answer carries no "data" object, so every read goes through a null check down
     * to the course.
     */
    @SerializedName("data")
    var data: OverViewModel? = null

    class OverViewModel {
        @SerializedName("course")
        var overViewCourseModel: OverViewCourseModel? = null
    }

    /** The course: its details, what the viewer may do with it, its price, installments, states and share links. */
    class OverViewCourseModel {
        @SerializedName("details")
        var details: OverviewCourseDetailModel? = null

        @SerializedName("metadata")
        var metadata: MetaData? = null

        @SerializedName("priceDetails")
        var priceDetails: PriceDetails? = null

        @SerializedName("installments")
        var installments: Installments? = null

        @SerializedName("states")
        var states: ArrayList<States>? = null

        @SerializedName("socialLinks")
        var socialLinks: SocialLinks? = null

        /**
         * Reuses the CategoryResponse type of the categories package for each category entry.
         */
        @SerializedName("categories")
        var categories: ArrayList<CategoryResponseModel.CategoryResponse>? = null

        @SerializedName("createdBy")
        var createdBy: CreatedBy? = null

        @SerializedName("userShipmentAddress")
        var userShipmentAddress: ShipmentAddress? = null
    }

    class ShipmentAddress {
        @SerializedName("deliveryAddressId") var deliveryAddressId: Int? = null
    }

    class OverviewCourseDetailModel {
        @SerializedName("id")
        var id: Int = 0

        @SerializedName("name")
        var name: String? = null

        @SerializedName("description")
        var description: String? = null

        @SerializedName("thumbnail")
        var thumbnail: String? = null

        @SerializedName("discount")
        var discount: Float? = null

        /**
         * Both label and tag resolve to this file's nested Label (text and icon URL), not to the
         * empty Label of the course package, because the nested class is in scope here.
         */
        @SerializedName("label")
        var label: Label? = null

        @SerializedName("tag")
        var tag: Label? = null
    }

    class Label {
        @SerializedName("text")
        var text: String? = null

        @SerializedName("iconUrl")
        var iconUrl: String? = null
    }

    /** Flags are 1 (yes) or 0 (no). */
    class MetaData {
        @SerializedName("isPurchased") var isPurchased: Int? = null
        @SerializedName("isPublished") var isPublished: Int? = null
        /**
         * Unlike the other flags, isFeatured is a plain Int defaulting to 0, so a missing key
         * reads as not featured rather than unknown.
         */
        @SerializedName("isFeatured") var isFeatured: Int = 0
        @SerializedName("isOwn") var isOwn: Int? = null
        @SerializedName("isReselling") var isReselling: Int? = null
        @SerializedName("canPublishCourse") var canPublishCourse: Int? = null
        @SerializedName("canEditCourse") var canEditCourse: Int? = null
        @SerializedName("canDeleteCourse") var canDeleteCourse: Int? = null
        @SerializedName("canMarkAsFeatured") var canMarkAsFeatured: Int? = null
        @SerializedName("canEditPermissions") var canEditPermissions: Int? = null
        @SerializedName("isMoreOptionEnabled") var isMoreOptionEnabled: Int? = null
        @SerializedName("singlePaymentLink") var singlePaymentLink: String? = null
        @SerializedName("tncUrl") var tncUrl: String? = null
        @SerializedName("hasCoupon") var hasCoupon: Int? = null
        @SerializedName("hasViewed") var hasViewed: Int? = null
        /**
         * This price is a Double, apart from the Long amounts in PriceDetails, and nothing here
         * converts between the two.
         */
        @SerializedName("price") var price: Double? = null
        @SerializedName("isPmsEnabled") var isPmsEnabled: Int? = null
        @SerializedName("isTbTest") var isTbTest: Int? = null
        @SerializedName("toShowShareObjects") var toShowShareObjects: Int? = null
        @SerializedName("showRecommendBundle") var showRecommendBundle: Int? = null
        @SerializedName("isRecommendedCourseAvailable") var isRecommendedCourseAvailable: Int? = null
    }

    class PriceDetails {
        @SerializedName("coursePrice") var coursePrice: Long? = null
        /** The price before the sale; -1 when there is none. */
        @SerializedName("totalAmount") var totalAmount: Long? = null
        /**
         * Non-null with a default of 0, so an answer without this key reads as 0 hundredths
         * payable. For example, a course at 49900 shows 499.00.
         */
        @SerializedName("totalPayableAmount") var totalPayableAmount: Long = 0
        @SerializedName("isPreview") var isPreview: Int? = null
    }

    class Installments {
        /** -1 when the course has no installment plan. */
        @SerializedName("installmentId") var installmentId: Int? = -1
        /** The installment plan's kind; null or 0 when the course is paid at once. */
        @SerializedName("installmentType") var installmentType: Int? = null
        @SerializedName("activeInstallmentId") var activeInstallmentId: Long? = null
        @SerializedName("purchasedViaInstallment") var purchasedViaInstallment: Int? = null
        @SerializedName("installmentAlertState") var installmentAlertState: Int? = null
        @SerializedName("installmentAlert") var installmentAlert: InstallmentAlert? = null
        @SerializedName("installmentPaymentData") var installmentPaymentData: InstallmentPaymentData? = null
        @SerializedName("paidInstallmentSummary") var paidInstallmentSummary: PaidInstallmentSummary? = null
    }

    class InstallmentAlert : Serializable {
        @SerializedName("heading") var heading: String? = null
        @SerializedName("subText") var subText: String? = null
        @SerializedName("amount") var amount: Long? = null
    }

    class InstallmentPaymentData {
        @SerializedName("purchaseAmount") var purchaseAmount: Double? = null
    }

    class PaidInstallmentSummary {
        @SerializedName("installmentNumbers") var installmentNumbers: ArrayList<Int>? = null
        @SerializedName("successfulPaymentInfo") var successfulPaymentInfo: SuccessfulPaymentInfo? = null
    }

    class SuccessfulPaymentInfo {
        @SerializedName("heading") var heading: String? = null
        @SerializedName("subText") var subText: String? = null
        /**
         * Keeps the snake_case name of its JSON key, unlike the other fields.
         */
        @SerializedName("button_text") var button_text: String? = null
    }

    /** A state the buyer lives in (taxes follow it); an empty name means none is chosen. */
    class States {
        @SerializedName("key") var key: String? = null
        /**
         * Defaults to an empty string rather than null when the key is absent, but an explicit
         * JSON null still gives null.
         */
        @SerializedName("name") var name: String? = ""
    }

    class SocialLinks {
        @SerializedName("copyUrl") var copyUrl: String? = null
        @SerializedName("moreAppsText") var moreAppsText: String? = null
        @SerializedName("links") var links: ArrayList<Links>? = null
    }

    /** A share target: type is an AppConstants.ShareType name. */
    class Links {
        @SerializedName("type") var type: String? = null
        @SerializedName("shareUrl") var shareUrl: String? = null
        @SerializedName("shareText") var shareText: String? = null
    }

    class CreatedBy {
        @SerializedName("name") var name: String? = null
        @SerializedName("sharedPermissions") var sharedPermissions: ArrayList<SharedPermission>? = null
    }

    /** One thing a reseller of the course may do, on (1) or off (0). */
    class SharedPermission() : android.os.Parcelable {
        /**
         * Parcelable lets a permission be carried in an Intent or Bundle, alongside the Gson
         * mapping used for the JSON answer.
         */
        @SerializedName("key") var key: String? = null
        @SerializedName("name") var name: String? = null
        @SerializedName("value") var value: Int = 0

        /**
         * Reads key, name, then value, the same order writeToParcel writes them. Changing one
         * order without the other would shift data into the wrong fields.
         */
        constructor(parcel: android.os.Parcel) : this() {
            key = parcel.readString()
            name = parcel.readString()
            value = parcel.readInt()
        }

        override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
            parcel.writeString(key)
            parcel.writeString(name)
            parcel.writeInt(value)
        }

        /**
         * Returns 0 because the parcel holds no file descriptors.
         */
        override fun describeContents() = 0

        /**
         * The companion is named CREATOR so Kotlin exposes the static CREATOR field that Android
         * looks up to rebuild the object from a Parcel.
         */
        companion object CREATOR : android.os.Parcelable.Creator<SharedPermission> {
            override fun createFromParcel(parcel: android.os.Parcel) = SharedPermission(parcel)
            /**
             * Returns an array of nulls of the asked size, which the framework then fills.
             */
            override fun newArray(size: Int) = arrayOfNulls<SharedPermission>(size)
        }
    }
}
