package com.alsafen.parking.spans;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer;
import com.google.firebase.installations.FirebaseInstallations;
import com.helger.commons.collection.impl.ICommonsMap;
import com.helger.commons.equals.EqualsImplementationRegistry;
import com.helger.commons.hashcode.HashCodeImplementationRegistry;
import com.alsafen.parking.cmd.SendCmdHandler;
import com.alsafen.parking.feed.MailFeedControllerBase;
import com.alsafen.parking.fetchers.AudioburstDataFetcher;
import com.alsafen.parking.model.QueryInterpretation;
import com.alsafen.parking.model.Understanding;
import com.alsafen.parking.twitter.TwitterPlayer;
import com.alsafen.parking.utils.GuiThread;

import java.net.URL;

/**
 * Runnable whose action is chosen by $r8$classId. Each constructor fixes the id from its argument
 * type and stores the argument in f$0.
 */
public final /* synthetic */ class LmSpan$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    /**
     * run() casts this field to the type that matches the id. Both are final and set together, so
     * they always agree.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(WorkInitializer initializer) {
        this.$r8$classId = 1;
        this.f$0 = initializer;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(FirebaseInstallations installations) {
        this.$r8$classId = 2;
        this.f$0 = installations;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(ICommonsMap map) {
        this.$r8$classId = 3;
        this.f$0 = map;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(EqualsImplementationRegistry registry) {
        this.$r8$classId = 4;
        this.f$0 = registry;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(HashCodeImplementationRegistry registry) {
        this.$r8$classId = 5;
        this.f$0 = registry;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(SendCmdHandler handler) {
        this.$r8$classId = 6;
        this.f$0 = handler;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(MailFeedControllerBase base) {
        this.$r8$classId = 7;
        this.f$0 = base;
    }

    /**
     * Ids 8 and 9 are not assigned in constructor order. Understanding is 9 and URL is 8.
     */
    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(Understanding understanding) {
        this.$r8$classId = 9;
        this.f$0 = understanding;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(LmSpan span) {
        this.$r8$classId = 0;
        this.f$0 = span;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(TwitterPlayer player) {
        this.$r8$classId = 10;
        this.f$0 = player;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(Runnable runnable) {
        this.$r8$classId = 11;
        this.f$0 = runnable;
    }

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda0(URL url) {
        this.$r8$classId = 8;
        this.f$0 = url;
    }

    private final void runAudioburstFetch() {
        AudioburstDataFetcher.$r8$lambda$JfbE55oqBmKnHIx1mmIAc5b2AE8((URL) this.f$0);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Id 3 clears the map, 7 calls readNext and 10 calls coutinueReading. The remaining ids
        // call the static method named for them. Id 11, and any id not listed, treats f$0 as a
        // Runnable.
        switch (this.$r8$classId) {
            case 0:
                LmSpan.$r8$lambda$fORtUgjxS5qW4Ks_pynSus9ODxc((LmSpan) this.f$0);
                return;
            case 1:
                WorkInitializer.$r8$lambda$IZdbY5oNmKQf7_hQvjCC3nA27Mo((WorkInitializer) this.f$0);
                return;
            case 2:
                FirebaseInstallations.$r8$lambda$eaLCK67D8Fb7nKlx6_m7igW5oxM((FirebaseInstallations) this.f$0);
                return;
            case 3:
                ((ICommonsMap) this.f$0).clear();
                return;
            case 4:
                EqualsImplementationRegistry.$r8$lambda$ua4hLqAmFAx6s_yfDpDdjSisyg8((EqualsImplementationRegistry) this.f$0);
                return;
            case 5:
                HashCodeImplementationRegistry.$r8$lambda$Zy_Ckn46x31WCAdzaz4ivV7NJ8k((HashCodeImplementationRegistry) this.f$0);
                return;
            case 6:
                SendCmdHandler.$r8$lambda$FRgaxwNwRWxs1CpG_kkmKk_ESWc((SendCmdHandler) this.f$0);
                return;
            case 7:
                ((MailFeedControllerBase) this.f$0).readNext();
                return;
            case 8:
                runAudioburstFetch();
                return;
            case 9:
                QueryInterpretation.$r8$lambda$JH4pL3qnK98njOLpGL7pYYWpd9E((Understanding) this.f$0);
                return;
            case 10:
                ((TwitterPlayer) this.f$0).coutinueReading();
                return;
            default:
                GuiThread.$r8$lambda$ea1A39D6zokJztkjJKrg_Gb00sw((Runnable) this.f$0);
                return;
        }
    }
}
