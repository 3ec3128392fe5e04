/*
 * Registered as SignInConstants.CLIENT_BUILDER for the public sign-in API. It takes SignInOptions
 * as its options object and builds the client from the context, the looper, the settings and both
 * connection listeners.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.ApiDefinition;

import telemetry.ClientConfig;

/**
 * Builds the sign-in client.
 */
final class SignInClientBuilder extends ApiDefinition.ClientBuilder {
    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, ClientConfig settings, Object obj, ApiClient.ConnectionListener connectionListener, ApiClient.ConnectionFailedListener failedListener) {
        SignInOptions options = (SignInOptions) obj;
        return new com.google.android.gms.signin.internal.a_2(context, looper, true, settings, com.google.android.gms.signin.internal.a_2.L(settings), connectionListener, failedListener);
    }
}
