// Replacement for the tour-guide library (no registry has it): shows a tool tip's title
// and description over the activity, by the view it is played on, until cleanUp().
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique { Click }

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay = new Overlay();
    private FrameLayout shown;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        TextView tip = new TextView(activity);
        tip.setText(toolTip.title + "\n" + toolTip.description);
        tip.setTextColor(Color.WHITE);
        tip.setBackgroundColor(Color.DKGRAY);
        // An overlay that is not clickable lets every touch through to the screen below it.
        shown = new FrameLayout(activity);
        shown.setClickable(overlay.clicksDisabled);
        shown.addView(tip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) activity.getWindow().getDecorView()).addView(shown,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tip.post(() -> {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            tip.setY(Math.max(0, location[1] - tip.getHeight()));
        });
        return this;
    }

    public void cleanUp() {
        ((ViewGroup) activity.getWindow().getDecorView()).removeView(shown);
    }
}
