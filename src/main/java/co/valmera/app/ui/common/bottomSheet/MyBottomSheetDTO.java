package co.valmera.app.ui.common.bottomSheet;

/** An option of a bottom sheet: its label, icon and the id its listener gets back. */
public class MyBottomSheetDTO {

    private final String title;
    private final int icon;
    private final int optionId;

    public MyBottomSheetDTO(String title, int icon, int optionId) {
        this.title = title;
        this.icon = icon;
        this.optionId = optionId;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getOptionId() {
        return optionId;
    }
}
