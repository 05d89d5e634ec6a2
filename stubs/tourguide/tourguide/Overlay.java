// Replacement for the tour-guide library (no registry has it): whether the overlay keeps
// clicks from the screen below it.
package tourguide.tourguide;

public class Overlay {

    boolean clicksDisabled;

    public Overlay disableClick(boolean disable) {
        clicksDisabled = disable;
        return this;
    }
}
