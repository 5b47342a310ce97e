package co.valmera.app.ui.common.notifications.landing;

import co.valmera.app.data.model.base.JsonParcelable;

/** The screen a notification opens when tapped: its name, its deep-link screen and the item chosen on it, if any. */
public class LandingModel extends JsonParcelable {

    public static final Creator<LandingModel> CREATOR = creator(LandingModel.class);

    private String screenName;
    private String screen;
    private Item selectedItem;

    public String getScreenName() {
        return screenName;
    }

    public String getScreen() {
        return screen;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    /** An item of the landing screen (a batch, a course). */
    public static class Item {
        private String name;
        private String id;

        public String getName() {
            return name;
        }
    }
}
