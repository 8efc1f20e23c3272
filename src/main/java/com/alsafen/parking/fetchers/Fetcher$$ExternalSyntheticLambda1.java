package com.alsafen.parking.fetchers;

import com.alsafen.parking.views.ProgressSpinner;

/**
 * One Runnable serves two kinds of target. The cast in run depends on kind, so target must match
 * the constructor that was used.
 */
public final class Fetcher$$ExternalSyntheticLambda1 implements Runnable {
    // 0 handles a fetcher's network error, 1 runs the spinner's action
    public final int kind;
    public final Object target;

    public Fetcher$$ExternalSyntheticLambda1(Fetcher fetcher) {
        kind = 0;
        target = fetcher;
    }

    public Fetcher$$ExternalSyntheticLambda1(ProgressSpinner spinner) {
        kind = 1;
        target = spinner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Fetcher) this.target)._handleNce();
                return;
            default:
                ProgressSpinner.$r8$lambda$_JTrSvvxcQ9hKha084KgFrF870E((ProgressSpinner) this.target);
                return;
        }
    }
}
