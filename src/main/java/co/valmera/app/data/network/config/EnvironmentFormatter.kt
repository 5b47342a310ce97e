package co.valmera.app.data.network.config

/** The lines the environment setting screen shows for the selected environment's URLs. */
object EnvironmentFormatter {

    private const val NONE = "none"

    /** The backend endpoint: the selected URL of the "api" vertical. */
    @JvmStatic
    fun formatEndpoint(item: EnvironmentItem): String =
        "Endpoint: ${item.url(EnvironmentStore.VERTICAL_API) ?: NONE}"

    /** The base URL selected for each vertical, one "name: url" line each. */
    @JvmStatic
    fun formatBase(item: EnvironmentItem): String =
        if (item.verticals.isEmpty()) "Base: $NONE"
        else item.verticals.joinToString("\n", prefix = "Base:\n") { "${it.name}: ${it.selectedUrl ?: NONE}" }

    /** The environment's name with the host of its selected endpoint, e.g. "staging (api.example.com)". */
    @JvmStatic
    fun formatLabel(item: EnvironmentItem): String {
        val url = item.url(EnvironmentStore.VERTICAL_API)
        val host = url?.substringAfter("://")?.substringBefore('/')?.takeIf { it.isNotEmpty() }
        return if (host == null) item.name else "${item.name} ($host)"
    }
}
