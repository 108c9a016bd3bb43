/*
 * Checks that PasswordManager saves a login and password through CredentialManager and reads them
 * back. Its engine callbacks OnLoadCredentials and OnSavedCredentials are shadowed to append to
 * reports. CredentialManager is shadowed by a service that keeps the last saved credential bundle
 * in a static and answers on the executor the caller passes. Every call goes through await, which
 * arms a fresh latch that the service counts down after the callback has run, so assertions see
 * the asynchronous answer. setUp clears the statics, which outlive each test.
 */
package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import com.g5e.KDNativeContext;
import com.g5e.Launch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PasswordManagerTest.ShadowPasswordManager.class, PasswordManagerTest.ShadowCredentialService.class})
public class PasswordManagerTest {
    // Static because shadow instances cannot reach the test; setUp clears it.
    static final List<String> reports = new ArrayList<>();

    @Implements(PasswordManager.class)
    public static class ShadowPasswordManager {
        /**
         * A load with nothing saved is expected to give empty strings, hence "loaded  " with two
         * spaces.
         */
        @Implementation public void OnLoadCredentials(String login, String password) { reports.add("loaded " + login + " " + password); }
        @Implementation public void OnSavedCredentials(boolean saved) { reports.add("saved " + saved); }
    }

    // The system's credential service (the sign-in service, not rebuilt): keeps one saved password; a save
    // answers createError when one is set.
    @Implements(CredentialManager.class)
    public static class ShadowCredentialService {
        /**
         * The credential data of the last successful save, handed back as a password credential;
         * null makes getCredential answer TYPE_NO_CREDENTIAL.
         */
        static Bundle saved;
        /**
         * When set, every save fails with this exception and nothing is stored.
         */
        static CreateCredentialException createError;
        /**
         * Replaced by await before each call and counted down once per answer.
         */
        static CountDownLatch answered;

        @Implementation
        protected void getCredential(Context c, GetCredentialRequest request, CancellationSignal s, Executor executor,
                OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
            answer(executor, () -> {
                if (saved != null)
                    callback.onResult(new GetCredentialResponse(new Credential(Credential.TYPE_PASSWORD_CREDENTIAL, saved)));
                else
                    callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL));
            });
        }

        @Implementation
        protected void createCredential(Context c, CreateCredentialRequest request, CancellationSignal s, Executor executor,
                OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
            answer(executor, () -> {
                if (createError != null) {
                    callback.onError(createError);
                } else {
                    // Kept exactly as PasswordManager built it, so the later load gets back the
                    // same login and password.
                    saved = request.getCredentialData();
                    callback.onResult(new CreateCredentialResponse(new Bundle()));
                }
            });
        }

        private static void answer(Executor executor, Runnable answer) {
            // Runs on the caller's executor, and counts down only after the callback returns, so
            // await cannot pass before the callback's reports are in.
            executor.execute(() -> {
                answer.run();
                answered.countDown();
            });
        }
    }

    private KDNativeContext context;

    @Before
    public void setUp() {
        reports.clear();
        ShadowCredentialService.saved = null;
        ShadowCredentialService.createError = null;
        context = Launch.nativeContext(Launch.mainActivity(null).get());
    }

    // Unlike Runnable, lets the lambdas throw checked exceptions.
    interface Call { void run() throws Exception; }

    private static void await(Call call) throws Exception {
        ShadowCredentialService.answered = new CountDownLatch(1);
        call.run();
        // Fails the test if the service has not answered within 5 s, for instance when the call
        // never reached it.
        assertTrue(ShadowCredentialService.answered.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void savedCredentialsAreLoaded() throws Exception {
        await(() -> PasswordManager.SaveCredentials(context, "ann", "secret"));
        await(() -> PasswordManager.LoadCredentials(context));
        assertEquals(Arrays.asList("saved true", "loaded ann secret"), reports);
    }

    @Test
    public void errorsAndCancellation() throws Exception {
        await(() -> PasswordManager.LoadCredentials(context));
        ShadowCredentialService.createError = new CreateCredentialException(CreateCredentialException.TYPE_UNKNOWN, "service down");
        // A failed save is expected to report "saved false". The user-cancelled save after it must
        // report nothing, so the list ends with two entries.
        await(() -> PasswordManager.SaveCredentials(context, "ann", "secret"));
        ShadowCredentialService.createError = new CreateCredentialException(CreateCredentialException.TYPE_USER_CANCELED);
        await(() -> PasswordManager.SaveCredentials(context, "ann", "secret"));
        assertEquals(Arrays.asList("loaded  ", "saved false"), reports);
    }
}
