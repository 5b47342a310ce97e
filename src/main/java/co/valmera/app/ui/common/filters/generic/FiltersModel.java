/*
 * Gson shape of the filters response: data.filters carries the FilterItem list, and either level
 * is null when the JSON lacks it.
 */
package co.valmera.app.ui.common.filters.generic;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** The filters the backend offers for a list. */
public class FiltersModel {
    @SerializedName("data") private Data data;

    public Data getData() { return data; }

    public static class Data {
        @SerializedName("filters") private ArrayList<FilterItem> filters;

        public ArrayList<FilterItem> getFilters() { return filters; }
    }
}
