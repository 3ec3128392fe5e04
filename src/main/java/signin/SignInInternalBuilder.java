/*
 * Registered as INTERNAL_CLIENT_BUILDER for the internal sign-in API, whose options object is
 * LeaseState; callers pass that object as the obj argument.
 */
package signin;

import android.content.Context;
import android.os.Looper;

import api.ApiClient;
import api.ApiDefinition;

import telemetry.ClientConfig;

final class SignInInternalBuilder extends ApiDefinition.ClientBuilder {

    @Override
    public final ApiDefinition.Client buildClient(Context context, Looper looper, ClientConfig settings, Object obj, ApiClient.ConnectionListener connectionListener, ApiClient.ConnectionFailedListener failedListener) {
        LeaseState state = (LeaseState) obj;
        int value = com.google.android.gms.signin.internal.a_2.L;
        // Building this client is not supported.
        throw null;
    }

}
