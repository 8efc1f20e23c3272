package com.alsafen.parking.spans;

import kotlin.jvm.functions.Function0;

/**
 * Function0 over one LmSpan. Id 0 selects the first static method, and any other id selects the
 * second. invoke returns that method's result.
 */
public final /* synthetic */ class LmSpan$$ExternalSyntheticLambda1 implements Function0 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ LmSpan f$0;

    public /* synthetic */ LmSpan$$ExternalSyntheticLambda1(LmSpan lmSpan, int i) {
        this.$r8$classId = i;
        this.f$0 = lmSpan;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                return LmSpan.$r8$lambda$TGMIjyzd3DaCBotF8XcSQ3XkYYE(this.f$0);
            default:
                return LmSpan.$r8$lambda$ew_76jI4awz9WEcF9RagcmJXta4(this.f$0);
        }
    }
}
