// Stand-in for the ad service, which this game does not include: it shows no ad and reports
// none loaded.
package app.engine.core.runtime;

public final class AdManager {

    /**
     * The ad status; 0, none loaded.
     */
    public static int getStatus() {
        return 0;
    }

    public static void showLevelAd() {
    }

    public static void showGameOverAd() {
    }
}
