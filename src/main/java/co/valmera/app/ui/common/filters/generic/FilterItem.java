package co.valmera.app.ui.common.filters.generic;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A filter the backend offers for a list: its query key, title, type ("checkbox" or "range"),
 * options, and what the user chose in the filter sheet (option ids to names, or a range).
 */
public class FilterItem {
    /** The store's filter type (AllFiltersActivity pages its options); 0 for other lists' filters. */
    @SerializedName("id") private int id;
    @SerializedName("key") private String key;
    @SerializedName("title") private String title;
    @SerializedName("type") private String type;
    @SerializedName("options") private ArrayList<FilterOption> options;
    @SerializedName("minValue") private int minValue;
    @SerializedName("maxValue") private int maxValue;
    private transient LinkedHashMap<String, String> selectedItems;
    private transient int selectedMin;
    private transient int selectedMax;

    public int getId() { return id; }
    public String getKey() { return key; }
    public String getFilterKey() { return key; }
    public String getTitle() { return title; }
    public String getType() { return type; }
    public String getFilterType() { return type; }
    public ArrayList<FilterOption> getOptions() { return options; }
    public int getMinValue() { return minValue; }
    public int getMaxValue() { return maxValue; }
    public int getSelectedMin() { return selectedMin; }
    public int getMin() { return minValue; }
    public int getMax() { return maxValue; }
    public void setSelectedMin(int min) { selectedMin = min; }
    public void setSelectedMax(int max) { selectedMax = max; }
    /** The chosen options, id to name (the same map as getSelectedItems). */
    public LinkedHashMap<String, String> getSelectedValues() { return getSelectedItems(); }
    public LinkedHashMap<String, String> getSelectedOptions() { return getSelectedItems(); }
    public int getSelectedMax() { return selectedMax; }
    public void setSelectedRange(int min, int max) { selectedMin = min; selectedMax = max; }

    public LinkedHashMap<String, String> getSelectedItems() {
        if (selectedItems == null) selectedItems = new LinkedHashMap<>();
        return selectedItems;
    }
}
