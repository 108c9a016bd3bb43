package com.g5e.pgpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.CreatePasswordResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnknownException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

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
@Config(shadows = {PasswordManagerTest.ShadowPasswordManager.class, PasswordManagerTest.ShadowCredentialManager.class})
public class PasswordManagerTest {
    static final List<String> reports = new ArrayList<>();

    @Implements(PasswordManager.class)
    public static class ShadowPasswordManager {
        @Implementation public void OnLoadCredentials(String login, String password) { reports.add("loaded " + login + " " + password); }
        @Implementation public void OnSavedCredentials(boolean saved) { reports.add("saved " + saved); }
    }

    // The sign-in service: keeps one saved password; a save answers createError when one is set.
    @Implements(className = "androidx.credentials.CredentialManagerImpl")
    public static class ShadowCredentialManager {
        static PasswordCredential saved;
        static CreateCredentialException createError;
        static CountDownLatch answered;

        @Implementation
        protected void getCredentialAsync(Context c, GetCredentialRequest request, CancellationSignal s, Executor executor,
                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            answer(executor, () -> {
                if (saved != null)
                    callback.onResult(new GetCredentialResponse(saved));
                else
                    callback.onError(new NoCredentialException());
            });
        }

        @Implementation
        protected void createCredentialAsync(Context c, CreateCredentialRequest request, CancellationSignal s, Executor executor,
                CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
            answer(executor, () -> {
                if (createError != null) {
                    callback.onError(createError);
                } else {
                    CreatePasswordRequest create = (CreatePasswordRequest) request;
                    saved = new PasswordCredential(create.getId(), create.getPassword());
                    callback.onResult(new CreatePasswordResponse());
                }
            });
        }

        private static void answer(Executor executor, Runnable answer) {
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
        ShadowCredentialManager.saved = null;
        ShadowCredentialManager.createError = null;
        context = Launch.nativeContext(Launch.mainActivity(null).get());
    }

    interface Call { void run() throws Exception; }

    private static void await(Call call) throws Exception {
        ShadowCredentialManager.answered = new CountDownLatch(1);
        call.run();
        assertTrue(ShadowCredentialManager.answered.await(5, TimeUnit.SECONDS));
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
        ShadowCredentialManager.createError = new CreateCredentialUnknownException("service down");
        await(() -> PasswordManager.SaveCredentials(context, "ann", "secret"));
        ShadowCredentialManager.createError = new CreateCredentialCancellationException();
        await(() -> PasswordManager.SaveCredentials(context, "ann", "secret"));
        assertEquals(Arrays.asList("loaded  ", "saved false"), reports);
    }
}
