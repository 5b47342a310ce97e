package co.valmera.app.ui.common.home

import co.valmera.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** An answer of the home tabs' calls: the server's message and its data. */
class HomeTabsResponse<T> : BaseResponseModel() {
    @SerializedName("data")
    var data: T? = null
}

/** A page of the store's courses on sale, and whether more follow. */
data class CoursePage(
    @SerializedName("items") val items: List<StoreCourse>? = null,
    @SerializedName("page") val page: Int = 1,
    @SerializedName("hasMore") val hasMore: Boolean = false
)

/** A course on sale: its price, the lower sale price when discounted, and whether the user (or a child) owns it. */
data class StoreCourse(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("category") val category: String? = null,
    @SerializedName("price") val price: Int = 0,
    @SerializedName("salePrice") val salePrice: Int? = null,
    @SerializedName("currencySymbol") val currencySymbol: String? = null,
    @SerializedName("isBundle") val isBundle: Boolean = false,
    @SerializedName("purchased") val purchased: Boolean = false
)

/** A piece of a tutor's marketing material: type is POSTER or VIDEO (a video template and its form). */
data class GrowMaterial(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("type") val type: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("videoUrl") val videoUrl: String? = null,
    @SerializedName("templateId") val templateId: Int? = null,
    @SerializedName("templateFormScreen") val templateFormScreen: String? = null
)

/** A tutor plan: its yearly price and what it offers. */
data class TutorPlan(
    @SerializedName("code") val code: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("price") val price: Int = 0,
    @SerializedName("currencySymbol") val currencySymbol: String? = null,
    @SerializedName("features") val features: List<String>? = null
)

/** The tutor's plan and the plans above it. */
data class PlanDetails(
    @SerializedName("current") val current: TutorPlan? = null,
    @SerializedName("upgrades") val upgrades: List<TutorPlan>? = null
)

/** The signed-in user's profile; role is TUTOR, STUDENT, PARENT or GUEST. */
data class UserProfile(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mobile") val mobile: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("role") val role: String? = null,
    @SerializedName("parents") val parents: List<UserProfile>? = null
)

/** An entry of the profile's options; screen is the deep link it opens, if any. */
data class ProfileOption(
    @SerializedName("title") val title: String? = null,
    @SerializedName("subtitle") val subtitle: String? = null,
    @SerializedName("screen") val screen: String? = null
)

/** A figure of the user's reports. */
data class ProfileReport(
    @SerializedName("title") val title: String? = null,
    @SerializedName("value") val value: String? = null
)

/** A setting the user can turn on or off. */
data class ProfileSetting(
    @SerializedName("key") val key: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("enabled") val enabled: Boolean = false
)

/** The user's settings, and the apps blocked while studying (a student with study mode on). */
data class ProfileSettings(
    @SerializedName("settings") val settings: List<ProfileSetting>? = null,
    @SerializedName("blockedPackages") val blockedPackages: List<String>? = null
)
