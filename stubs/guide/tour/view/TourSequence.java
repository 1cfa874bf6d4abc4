// Stand-in for the tour library guide.tour.view (not served), written from this app's calls:
// shows its steps one after another, skipping those already dismissed once.
package guide.tour.view;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TourSequence {

    private final List<TourStep> steps = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int next = 0;

    public TourSequence addStep(TourStep step) {
        steps.add(step);
        return this;
    }

    public void start() {
        showNext();
    }

    /**
     * Schedules the first step not yet used after its own delay; a tap on it leads to the next.
     */
    private void showNext() {
        while (next < steps.size() && steps.get(next).isUsed()) {
            next++;
        }
        if (next >= steps.size()) {
            return;
        }
        final TourStep step = steps.get(next++);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                step.show(new Runnable() {
                    @Override
                    public void run() {
                        showNext();
                    }
                });
            }
        }, step.getDelay());
    }
}
