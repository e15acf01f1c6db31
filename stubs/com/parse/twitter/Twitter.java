/*
 * Stand-in for the Parse backend (see com.parse.Backend): the app's Twitter keys with the
 * signed-in user's tokens and screen name.
 */
package com.parse.twitter;

/**
 * Only holds the keys and tokens, unlike Parse's class, which can also sign HTTP requests with
 * them.
 */
public class Twitter {
    private final String consumerKey;
    private final String consumerSecret;
    private final String authToken;
    private final String authTokenSecret;
    private final String screenName;

    public Twitter(String consumerKey, String consumerSecret, String authToken, String authTokenSecret, String screenName) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.authToken = authToken;
        this.authTokenSecret = authTokenSecret;
        this.screenName = screenName;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }
}
