// Stand-in for the tour library guide.tour.view (not served), written from this app's calls:
// one step of a tour, a short text shown over the activity beside a target view.
package guide.tour.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourStep {

    private final Activity activity;
    private final View target;
    private final String contentText;
    private final int delay;
    private final String id;

    private TourStep(Builder builder) {
        this.activity = builder.activity;
        this.target = builder.target;
        this.contentText = builder.contentText;
        this.delay = builder.delay;
        this.id = builder.id;
    }

    int getDelay() {
        return delay;
    }

    /**
     * True when this step has an id and was dismissed before.
     */
    boolean isUsed() {
        return id != null && prefs().getBoolean(id, false);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("tour_steps", Context.MODE_PRIVATE);
    }

    /**
     * Adds the text to the activity's content frame below the target, or above it when there is
     * no room below. A tap removes it, records the id as used, then runs onDismiss.
     */
    void show(final Runnable onDismiss) {
        final FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        if (root == null || activity.isFinishing()) {
            return;
        }
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                activity.getResources().getDisplayMetrics());
        final TextView text = new TextView(activity);
        text.setText(contentText);
        text.setTextColor(Color.WHITE);
        text.setBackgroundColor(0xCC000000);
        text.setPadding(pad, pad, pad, pad);
        text.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Target position relative to the content frame; without a target the text goes top-left.
        int[] rootPos = new int[2];
        int[] targetPos = new int[2];
        root.getLocationInWindow(rootPos);
        int targetHeight = 0;
        if (target != null) {
            target.getLocationInWindow(targetPos);
            targetHeight = target.getHeight();
        } else {
            targetPos = rootPos.clone();
        }
        int left = targetPos[0] - rootPos[0];
        int top = targetPos[1] - rootPos[1] + targetHeight;
        if (top + text.getMeasuredHeight() > root.getHeight()) {
            top = targetPos[1] - rootPos[1] - text.getMeasuredHeight();
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, Math.min(left, root.getWidth() - text.getMeasuredWidth()));
        params.topMargin = Math.max(0, top);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                root.removeView(text);
                if (id != null) {
                    prefs().edit().putBoolean(id, true).apply();
                }
                onDismiss.run();
            }
        });
        root.addView(text, params);
    }

    public static class Builder {

        private final Activity activity;
        private View target = null;
        private String contentText = "";
        private int delay = 0;
        private String id = null;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTarget(View target) {
            this.target = target;
            return this;
        }

        public Builder setContentText(String contentText) {
            this.contentText = contentText;
            return this;
        }

        public Builder setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        public Builder singleUse(String id) {
            this.id = id;
            return this;
        }

        public TourStep build() {
            return new TourStep(this);
        }
    }
}
