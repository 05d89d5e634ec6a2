// Replacement for the tour-guide library (no registry has it): a tool tip's texts.
package tourguide.tourguide;

public class ToolTip {

    String title = "";
    String description = "";

    public ToolTip setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }
}
