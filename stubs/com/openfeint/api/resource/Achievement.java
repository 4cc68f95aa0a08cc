// Stand-in for an OpenFeint achievement: keeps the unlocked ids in memory.
package com.openfeint.api.resource;

import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class Achievement {
    private static final Set<String> unlocked = new HashSet<String>();
    private final String id;

    public Achievement(String id) {
        this.id = id;
    }

    public void unlock(UnlockCB cb) {
        if (id.isEmpty()) {
            cb.onFailure("no achievement has an empty id");
            return;
        }
        Log.i("OpenFeint", "achievement " + id + " unlocked");
        // Answers at once on the caller's thread; OpenFeint answers only after its server replies.
        cb.onSuccess(unlocked.add(id));
    }

    public abstract static class UnlockCB {
        public abstract void onSuccess(boolean newUnlock);

        public abstract void onFailure(String exceptionMessage);
    }
}
