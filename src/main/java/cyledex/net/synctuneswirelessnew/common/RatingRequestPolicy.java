/*
 * Decides which rating prompt to show from the stored AppStats and records the user's answers.
 * askUser gives NONE until the run count reaches its target, the sync count passes SYNCTARGET and
 * no rating or feedback has been recorded. It then picks the prompt from the enjoying answer.
 * Declining to rate moves the run target 15 runs ahead and clears the enjoying answer, which
 * restarts the cycle.
 */
package cyledex.net.synctuneswirelessnew.common;

import java.util.Date;

public class RatingRequestPolicy {

    private static final int WANTRATE = 1;
    private static final int DOESNTWANTRATE = 2;
    private static final int ENJOYED = 1;
    private static final int NOT_ENJOYED = 2;
    private static final int UNSET = 0;
    /**
     * The sync count must be strictly greater than this, so 91 syncs is the minimum.
     */
    private static final int SYNCTARGET = 90;

    AppStats stats;

    public RatingRequestPolicy(AppStats stats) {
        this.stats = stats;
    }

    public enum AskType {
        ENJOYING(14), RATEUS(15), FEEDBACK(16), NONE(17);

        private final int value;

        AskType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface AppStats {
        void setTargetRuns(long val);
        long getTargetRuns();
        Date getInstallDate();
        void setUserRated(int val);
        int getUserRated();
        void setUserFeedback(int val);
        int getUserFeedback();
        void setUserEnjoying(int val);
        int getUserEnjoyingValue();
        long getRunCount();
        long getSyncCount();
    }

    public AskType askUser() {
        // Don't need to ask if we haven't yet synced any music
        if (stats.getSyncCount() <= 0)
            return AskType.NONE;

        // Example: runs 10, target 10, syncs 91, rated 0, feedback 0 and enjoying 0 give ENJOYING;
        // enjoying 1 gives RATEUS, and enjoying 2 gives FEEDBACK. Any other enjoying value falls
        // through to NONE.
        if (stats.getRunCount() >= stats.getTargetRuns()
                && stats.getSyncCount() > SYNCTARGET
                && stats.getUserRated() == UNSET
                && stats.getUserFeedback() == UNSET) {

            if(stats.getUserEnjoyingValue() == UNSET)
                return AskType.ENJOYING;
            else if(stats.getUserEnjoyingValue() == ENJOYED)
                return AskType.RATEUS;
            else if(stats.getUserEnjoyingValue() == NOT_ENJOYED)
                return AskType.FEEDBACK;
        }
        return AskType.NONE;
    }

    public void setUserEnjoying(int value) {
        stats.setUserEnjoying(value);
    }

    /**
     * Any nonzero value stored here fails the feedback check in askUser, so no prompt of any kind
     * is shown afterwards.
     */
    public void setUserFeedback(int value) {
        stats.setUserFeedback(value);
    }

    /**
     * WANTRATE stores 1, which stops all later prompts. DOESNTWANTRATE clears the rating and sets
     * the target 15 runs later: at run count 12 the target becomes 27, and the next prompt is
     * ENJOYING again. Other values change nothing.
     */
    public void setUserWantsToRate(int value) {
        if(value == WANTRATE) {
            stats.setUserRated(value);
        } else if (value == DOESNTWANTRATE) {
            stats.setUserRated(UNSET);
            long runCount = stats.getRunCount();
            stats.setTargetRuns(runCount + 15);
            stats.setUserEnjoying(UNSET);
        }
    }

}
