/*
 * Client contract for sign-in: it receives the finished sign-in result and can drop its sign-in
 * connection.
 */
package signin;

import api.ApiDefinition;

import signinresult.SignInResult;

public interface SignInClient extends ApiDefinition.Client {
    void onSignInComplete(SignInResult signInResult);
    void disconnectSignIn();
}
