/*
 * Static registry for the sign-in API. It holds two ApiDefinitions: a public one for SignInOptions
 * and an internal one for LeaseState. Each pairs a name with its builder and its own ClientKey
 * instance. PROFILE_SCOPE and EMAIL_SCOPE carry the scope names "profile" and "email".
 */
package signin;

import api.ApiDefinition;

import com.google.android.gms.common.api.Scope;

/**
 * Api for the SignIn API.
 */
public final class SignInConstants {
    public static final ApiDefinition.ClientKey<com.google.android.gms.signin.internal.a_2> CLIENT_KEY = new ApiDefinition.ClientKey<com.google.android.gms.signin.internal.a_2>();
    static final ApiDefinition.ClientKey<com.google.android.gms.signin.internal.a_2> INTERNAL_CLIENT_KEY = new ApiDefinition.ClientKey<com.google.android.gms.signin.internal.a_2>();
    public static final ApiDefinition.ClientBuilder<com.google.android.gms.signin.internal.a_2, SignInOptions> CLIENT_BUILDER = new SignInClientBuilder();
    static final ApiDefinition.ClientBuilder<com.google.android.gms.signin.internal.a_2, LeaseState> INTERNAL_CLIENT_BUILDER = new SignInInternalBuilder();
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");
    /**
     * Static fields start in declaration order, so the keys and builders above must stay ahead of
     * the definitions that use them; otherwise these definitions would get null.
     */
    public static final ApiDefinition<SignInOptions> API = new ApiDefinition<>("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
    static final ApiDefinition<LeaseState> INTERNAL_API = new ApiDefinition<>("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
