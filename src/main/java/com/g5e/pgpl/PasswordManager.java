package com.g5e.pgpl;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePasswordRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.GetPasswordOption;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.CreateCredentialCancellationException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.g5e.KDNativeContext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

/**
 * Credential Manager bridge whose results go to native code through the native methods below, each
 * called on a new instance and never returned to the caller.
 */
public class PasswordManager {

  /**
   * One thread runs the onResult and onError callbacks of every load and save.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Called with the saved id and password, or with two empty strings on any load error.
   */
  public native void OnLoadCredentials(String userLogin, String userPassword);
  /**
   * Gets true on success and false only on user cancellation; other save failures are logged and
   * this is never called.
   */
  public native void OnSavedCredentials(boolean is_saved);
  /*
  * Load the user credentials
  */
  public static void LoadCredentials(KDNativeContext context)
          throws PackageManager.NameNotFoundException, JSONException {

    // The activity is the context the credential picker is shown from.
    Activity activity = context.getActivity();

    CredentialManager credentialManager = CredentialManager.create(activity);

    // Retrieve saved password
    GetPasswordOption getPasswordOption = new GetPasswordOption();

    // Create the get credential request
    GetCredentialRequest getCredentialRequest =
            new GetCredentialRequest.Builder()
                    .addCredentialOption(getPasswordOption)
                    .build();

    // Initialize the callback to handle success and failure when calling getCredential()
    CredentialManagerCallback<GetCredentialResponse,GetCredentialException> callback =
            new CredentialManagerCallback<GetCredentialResponse,GetCredentialException>() {

              /*
              // Override the onResult callback from
              // CredentialManagerCallback<GetCredentialResponse,
              // GetCredentialException>
              */
              @Override
              public void onResult(GetCredentialResponse result) {
                // Only PasswordCredential is handled; any other credential type ends with no
                // native callback at all.
                Credential credential = result.getCredential();
                // Check if credential is of type PasswordCredential
                if (credential instanceof PasswordCredential) {
                  PasswordCredential passwordCredential = (PasswordCredential) credential;
                  // Retrieve the username (ID) and password
                  String id = passwordCredential.getId();
                  String password = passwordCredential.getPassword();
                  // Call the function to handle the successful sign-in
                  new PasswordManager().OnLoadCredentials(id, password);
                }
              }

              /*
              // Override the onError callback from
              // CredentialManagerCallback<GetCredentialResponse,
              // GetCredentialException>
              */
              @Override
              public void onError(GetCredentialException e) {
                // A missing credential or a cancellation, detected by "cancel" anywhere in the
                // message regardless of case, is not logged.
                if ((e instanceof NoCredentialException) ||
                  (e.getMessage() != null && e.getMessage().toLowerCase().contains("cancel"))) {
                  // pass
                } else {
                    Log.e("PasswordManager", "getCredentialAsync failed", e);
                }
                // Every error path reports empty strings, so native code always gets an answer.
                new PasswordManager().OnLoadCredentials("", "");
              }
            };

    // Retrieve the credential through CredentialManager
    credentialManager.getCredentialAsync(
            activity,
            getCredentialRequest,
            null,
            executor,
            callback);
  }

  /*
  * Save the user credentials
  */
  public static void SaveCredentials(KDNativeContext context,
                                     String user_id,
                                     String user_password)
          throws PackageManager.NameNotFoundException {

    // Initialize the CredentialManager instance
    CredentialManager credentialManager = CredentialManager.create(context.getActivity());

    // Create the request object with user data
    CreatePasswordRequest request =
        new CreatePasswordRequest(user_id, user_password);

    // Initialize the callback to handle success and failure when calling
    // createCredential()
    CredentialManagerCallback<CreateCredentialResponse,CreateCredentialException>
      callback =
        new CredentialManagerCallback<CreateCredentialResponse,CreateCredentialException>() {

      /*
      // Override the onResult callback from
      // CredentialManagerCallback<CreateCredentialResponse,
      // CreateCredentialException>
      */
      @Override
      public void onResult(CreateCredentialResponse response) {
        // Report the success to native code
        new PasswordManager().OnSavedCredentials(true);
      }

      /*
      // Override the onError callback from
      // CredentialManagerCallback<CreateCredentialResponse,
      // CreateCredentialException>
      */
      @Override
      public void onError(CreateCredentialException e) {
        // Handle the failure, you can get the reason from `e`
        if (e instanceof CreateCredentialCancellationException) {
            // Handle the error if the operation is canceled by the user
            new PasswordManager().OnSavedCredentials(false);
        } else {
            // Handle other exceptions
            Log.e("PasswordManager", "createCredentialAsync failed", e);
        }
      }
    };

    // Call createCredential() with the request and callback
    credentialManager.createCredentialAsync(
            context.getActivity(),
            request,
            // CancellationSignal
            null,
            executor,
            callback
      );
  }
}
