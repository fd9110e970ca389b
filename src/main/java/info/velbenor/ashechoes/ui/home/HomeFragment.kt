package info.velbenor.ashechoes.ui.home

/**
 * A top-level const, so any file can import it directly.
 */
const val baseUrl = "https://api.example"
