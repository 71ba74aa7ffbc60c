package unnamed;

/**
 * Receives the results of the client initialization.
 */
public interface SessionListener {

    /**
     * Called after the initialization process has completed without errors.
     * @param client The initialized IdentityClient instance.
     */
    public void onInitialized(IdentityClient client);

    /**
     * Called when an error occurs during the initialization process or a token request.
     */
    public void onError(Error error);


    // To handle token expiry delays like when OAuth2 refresh has to be performed
    static interface TokenCallback {
        // Called when a valid access token is available
        public void onSuccess();

        // Called when no access token could be obtained
        public void onFailure();
    }

    // To handle entitlement check
    static interface PermissionCallback {
        /**
         * Called only when the reply's data.granted is true.
         */
        public void onGranted();

        /**
         * Also called when no token could be obtained, the request fails, or the reply cannot be
         * parsed.
         */
        public void onDenied();
    }
}
