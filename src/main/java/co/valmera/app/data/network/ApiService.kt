package co.valmera.app.data.network

/** The backend's endpoints, as Retrofit calls them. */
interface ApiService
