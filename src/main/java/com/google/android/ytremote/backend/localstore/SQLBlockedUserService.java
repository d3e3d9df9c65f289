package com.google.android.ytremote.backend.localstore;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.logic.BlockedUserService;
import com.google.android.ytremote.model.Username;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Keeps an in-memory set of blocked users that mirrors local storage. The load, blocks and
 * unblocks all run in submission order on one worker thread, so the initial load always runs
 * before any queued change.
 */
public class SQLBlockedUserService implements BlockedUserService {

    private final LocalStorage localStorage;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Set<Username> blockedUsers;
    private final CountDownLatch initLatch = new CountDownLatch(1);

    public SQLBlockedUserService(LocalStorage localStorage) {
        this.localStorage = localStorage;
        blockedUsers = null;
        // Loading starts here; the latch opens once the stored set has been assigned.
        asyncLoadBlockedUsers();
    }

    public void block(final Username username) {
        if (!getBlockedUsers().contains(username)) {
            executor.execute(new Runnable() {
                public void run() {
                    awaitInitalization();
                    // Storage is written first, then the cached set, both on the worker thread.
                    localStorage.addBlockedUser(username);
                    blockedUsers.add(username);
                }
            });
        }
    }

    public Set<Username> getBlockedUsers() {
        awaitInitalization();
        return blockedUsers;
    }

    public boolean isBlocked(Username username) {
        awaitInitalization();
        return blockedUsers.contains(username);
    }

    public void unblock(final Username username) {
        executor.execute(new Runnable() {
            public void run() {
                awaitInitalization();
                localStorage.removeBlockedUser(username);
                blockedUsers.remove(username);
            }
        });
    }

    private void asyncLoadBlockedUsers() {
        executor.execute(new Runnable() {

            public void run() {
                blockedUsers = localStorage.getBlockedUsers();
                initLatch.countDown();
            }
        });
    }

    /**
     * Waits at most one second for the initial load. On timeout or interrupt it returns silently,
     * and callers go on even if loading has not finished.
     */
    private void awaitInitalization() {
        try {
            initLatch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {

        }
    }
}
