package co.valmera.app.ui.common.ext

/** True when the text is null or holds nothing but whitespace. */
fun CharSequence?.isNullOrEmptyText(): Boolean = this == null || this.isBlank()
