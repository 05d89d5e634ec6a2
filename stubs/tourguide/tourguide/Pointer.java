// Replacement for the tour-guide library (no registry has it): the pointer draws nothing;
// the tool tip alone marks the view.
package tourguide.tourguide;

public class Pointer {
}
