/*
 * Tells the overlay closing controller that viewing is done when run. The activity given to the
 * constructor is not kept.
 */
package com.WelreNex.postitial.obfuscated;

import com.WelreNex.activities.behindoverlay.OverlayClosingController;
import com.WelreNex.postitial.activity.backing.AdViewingActivityImpl;

public final class CloseOverlayRunnable implements Runnable {
    private OverlayClosingController controller;

    public CloseOverlayRunnable(final AdViewingActivityImpl activity,
                                final OverlayClosingController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The controller has no null check here, so it must be non-null when the task runs.
        controller.doneViewing();

    }

}
