// Stand-in for an OpenFeint score: keeps each leaderboard's best score in memory.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Score {
    private static final Map<String, Long> best = new HashMap<String, Long>();
    private final long score;

    public Score(long score) {
        this.score = score;
    }

    public void submitTo(Leaderboard leaderboard, SubmitToCB cb) {
        Long old = best.get(leaderboard.id);
        boolean newHighScore = old == null || score > old;
        if (newHighScore) best.put(leaderboard.id, score);
        Log.i("OpenFeint", "score " + score + " to leaderboard " + leaderboard.id + (newHighScore ? ": new high" : ": not a new high"));
        // Answers at once, and onFailure never fires here; OpenFeint answers after its server
        // replies.
        cb.onSuccess(newHighScore);
    }

    public abstract static class SubmitToCB {
        public abstract void onSuccess(boolean newHighScore);

        public abstract void onFailure(String exceptionMessage);
    }
}
