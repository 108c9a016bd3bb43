// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.pay;

import android.content.Intent;

import ru.rustore.sdk.pay.model.SdkTheme;

public final class IntentInteractor {
    IntentInteractor() {}

    // No payment flow is ever pending, so there is nothing for an intent to resume.
    public void proceedIntent(Intent intent, SdkTheme theme) {}
}
