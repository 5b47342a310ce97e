/*
 * Captures the ArrayList<String> type, so Gson can deserialize a list of strings.
 */
package co.valmera.app.ui.antmedia.ui.session.activities

import com.google.gson.reflect.TypeToken

class StringListTypeToken : TypeToken<ArrayList<String>>()
