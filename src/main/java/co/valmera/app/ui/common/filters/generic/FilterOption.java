package co.valmera.app.ui.common.filters.generic;

import com.google.gson.annotations.SerializedName;

/** One choice of a filter; a price range filter's last option is named "min,max". */
public class FilterOption {
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;

    public String getId() { return id; }
    public String getName() { return name; }
}
