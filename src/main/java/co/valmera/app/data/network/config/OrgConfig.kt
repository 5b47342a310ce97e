package co.valmera.app.data.network.config

/**
 * The org this app serves and where its backend is, read from the environment setting
 * (EnvironmentStore), which ValmeraApplication hands over at start.
 */
class OrgConfig {
    companion object {
        /** The application id this build is published under; the splash refuses any other. */
        const val expectedPackageName = "com.example.app"
        const val clientIdString = "1"
        const val clientKey = "valmera-android"

        @JvmStatic
        lateinit var store: EnvironmentStore

        @JvmStatic
        fun getOrgId(): String = store.config.orgId

        @JvmStatic
        fun getOrgCode(): String = store.config.orgCode

        @JvmStatic
        fun baseUrl(): String = store.selectedItem.url(EnvironmentStore.VERTICAL_API).orEmpty()

        @JvmStatic
        fun getConfigUrl(): String = baseUrl() + "v1/org/url-config"

        /** The user state a push resets the session to: none. */
        @JvmStatic
        fun getDefaultState(): Int = 0
    }
}
