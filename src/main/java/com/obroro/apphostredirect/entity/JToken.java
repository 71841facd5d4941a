/*
 * Holds one secret string. The no-argument constructor leaves it null, and nothing sets it later.
 */
package com.obroro.apphostredirect.entity;

public class JToken {
    private String secret;

    public JToken() {

    }

    public JToken(String secret) {
        this.secret = secret;
    }

    public String getSecret() {
        return secret;
    }
}
