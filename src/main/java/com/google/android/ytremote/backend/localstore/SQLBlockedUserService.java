/*
 * Keeps an in-memory set of blocked usernames backed by LocalStorage, loading it once in the
 * background and writing later changes to both. Every storage access runs as a task on one
 * single-thread executor, so the initial load runs before any block or unblock task, and those
 * tasks run in submission order. Reads wait on a one-shot latch until the load has assigned the
 * set.
 */
package com.google.android.ytremote.backend.localstore;

import com.google.android.ytremote.backend.logic.LocalStorage;
import com.google.android.ytremote.logic.BlockedUserService;
import com.google.android.ytremote.model.Username;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SQLBlockedUserService implements BlockedUserService {

    private final LocalStorage localStorage;
    /**
     * One worker thread; tasks queued here run one at a time, in order of submission.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Set<Username> blockedUsers;
    private final CountDownLatch initLatch = new CountDownLatch(1);

    public SQLBlockedUserService(LocalStorage localStorage) {
        this.localStorage = localStorage;
        blockedUsers = null;
        // Loading starts here; the latch opens once the set has been assigned, empty if loading fails.
        asyncLoadBlockedUsers();
    }

    public void block(final Username username) {
        // Waits for the initial load, then skips queuing when the name is already in the set;
        // otherwise storage and set are updated later on the worker thread.
        if (!getBlockedUsers().contains(username)) {
            executor.execute(new Runnable() {
                public void run() {
                    awaitInitalization();
                    localStorage.addBlockedUser(username);
                    blockedUsers.add(username);
                }
            });
        }
    }

    public Set<Username> getBlockedUsers() {
        awaitInitalization();
        // Returns the same set object that the worker thread later changes, not a copy.
        return blockedUsers;
    }

    public boolean isBlocked(Username username) {
        awaitInitalization();
        return blockedUsers.contains(username);
    }

    public void unblock(final Username username) {
        // Queued even if the name is not currently blocked; removal from storage and set happens
        // on the worker thread.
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
                try {
                    blockedUsers = localStorage.getBlockedUsers();
                } finally {
                    if (blockedUsers == null) {
                        blockedUsers = new HashSet<Username>();
                    }
                    initLatch.countDown();
                }
            }
        });
    }

    /**
     * Waits until the initial load has finished. An interrupt does not end the wait early; the
     * thread's interrupt flag is restored before returning.
     */
    private void awaitInitalization() {
        boolean interrupted = false;
        while (true) {
            try {
                initLatch.await();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
