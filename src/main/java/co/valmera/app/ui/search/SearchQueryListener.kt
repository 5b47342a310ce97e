package co.valmera.app.ui.search

/** Told what the user types in a home's search box, and on which tab (the page title). */
interface SearchQueryListener {
    fun onQueryChanged(tab: String, query: String)
}
