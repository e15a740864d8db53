/*
 * A horizontal bar showing the share of inbox resources downloaded, read from static counters on
 * InboxService. It refreshes on construction, on each INBOX_UPDATED broadcast, and when reattached
 * after a detach. It hides itself when there is nothing to download or everything is done. The
 * receiverRegistered flag keeps registration and unregistration paired across attach and detach
 * cycles.
 */
package com.lorvafen.airmobility.client.android.ui;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvafen.airmobility.client.R;
import com.lorvafen.airmobility.client.android.service.InboxService;

public class DownloadProgressView extends ConstraintLayout {
    LinearLayout barContainer;
    LinearLayout bar;
    /**
     * The ratio shown on the last visible update, used only to decide between animating and
     * snapping the bar.
     */
    double lastAmount = 0;
    private BroadcastReceiver receiver;
    /**
     * Prevents a second registration on attach and an unregister of a receiver that is not
     * registered, which Context rejects with an IllegalArgumentException.
     */
    private boolean receiverRegistered = false;

    public DownloadProgressView(Context context) {
        super(context);
        init(context);
    }

    public DownloadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.download_progress_view, this);

        barContainer = findViewById(R.id.bar_container);
        bar = findViewById(R.id.bar);

        // Captured so the anonymous receiver can call back into this view.
        DownloadProgressView self = this;
        // The receiver is registered on the given context from construction until the view
        // detaches, and again when it reattaches, so updates arrive whenever that context gets the
        // broadcast.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                self.updateData();
            }
        };
        // Registered on the construction context. The detach path unregisters through
        // getContext(), which returns the same context handed to super.
        context.registerReceiver(receiver, new IntentFilter("com.lorvafen.airmobility.INBOX_UPDATED"));
        receiverRegistered = true;

        // Runs before layout, so barContainer may still report width 0 and the bar starts at zero
        // width.
        updateData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On the first attach after construction the receiver is already registered, so this step
        // is skipped.
        if (!receiverRegistered) {
            getContext().registerReceiver(receiver, new IntentFilter("com.lorvafen.airmobility.INBOX_UPDATED"));
            receiverRegistered = true;
            updateData();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistered before super so no broadcast reaches a view that is leaving the window.
        if (receiverRegistered) {
            getContext().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
        super.onDetachedFromWindow();
    }

    private void updateData() {
        double total = InboxService.resourceCount;
        double completed = InboxService.downloadedResourceCount;
        // Guarding zero avoids 0/0 giving NaN. For example, 3 of 12 downloaded gives 0.25.
        double amount = total == 0 ? 0 : (completed / total);

        // The threshold treats a ratio within floating-point rounding of 1 as complete; for
        // example, 12 of 12 gives 1.0 and hides the bar.
        if (total == 0 || amount > 0.99999) {
            setVisibility(View.GONE);
        } else {
            // Progress is compared with the last visible ratio so that only increases are
            // animated.
            boolean increasing = amount > lastAmount;
            lastAmount = amount;

            setVisibility(View.VISIBLE);

            // Bar width in pixels; for example, 0.25 of a 400 px container gives 100 px.
            int newWidth = (int)(amount * barContainer.getWidth());
            if (increasing) {
                // Animate an increase; otherwise snap the bar into place.
                ValueAnimator widthAnimator = ValueAnimator.ofInt(bar.getWidth(), newWidth);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (int) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
                        layoutParams.width = val;
                        bar.setLayoutParams(layoutParams);
                    }
                });
                // Each increase animates over 200 ms from the bar's current width to the new one.
                widthAnimator.setDuration(200);
                widthAnimator.start();
            } else {
                // An equal or lower ratio sets the width immediately.
                ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
                layoutParams.width = newWidth;
                bar.setLayoutParams(layoutParams);
            }
        }
    }

}
