package com.ixtenix.funnetworks.grid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.view.View;

/**
 * Decides when the grid is downloaded, and drives the grid button and the ready callback.
 */
public class GridSetup {
    private final GridManager gridManager;

    public GridSetup(GridManager gridManager) {
        this.gridManager = gridManager;
    }

    /**
     * Downloads when forced, when no grid was downloaded yet, when the check interval (the debug
     * one for debuggable builds) passed since lastGridDownload, or when the stored nextGridTs has
     * come; otherwise only shows the grid button. pit is not used.
     */
    public void checkGrid(boolean forceShow, String cbd, boolean pit) {
        Activity activity = gridManager.activity;
        SharedPreferences prefs = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long interval = GridManager.GRID_DEBUG && (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
                ? GridManager.gridCheckIntervalMillisDebug : GridManager.GRID_CHECK_INTERVAL_MILLIS;
        long lastGridDownload = prefs.getLong("lastGridDownload", 0);
        String nextGridTs = prefs.getString("nextGridTs", null);
        if (forceShow || lastGridDownload == 0 || now - lastGridDownload >= interval
                || (nextGridTs != null && now >= Long.parseLong(nextGridTs))) {
            gridManager.setupGrid(forceShow, cbd);
        } else {
            showGridButton();
        }
    }

    public void downloadFinished() {
        gridManager.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridManager.OnGridReadyCallback callback = gridManager.getOnGridReadyCallback();
                if (callback != null) callback.onGridReady();
            }
        });
    }

    /**
     * Shows the grid button when stored buttons exist, and hides it otherwise.
     */
    public void showGridButton() {
        final Activity activity = gridManager.activity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View button = activity.findViewById(gridManager.gridButtonId);
                if (button != null) {
                    boolean hasButtons = activity.getSharedPreferences(GridManager.PREFS, Context.MODE_PRIVATE).contains("buttons");
                    button.setVisibility(hasButtons ? View.VISIBLE : View.GONE);
                }
            }
        });
    }
}
