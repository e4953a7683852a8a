/*
 * Holds a user's id, name and access token, fixed at construction, with nick and server set later
 * by setters that return this so they chain. The no-argument constructor passes three empty
 * strings, so isNull() is true for it.
 */
package cn.m4399.giab.api;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * The user who makes the purchase. An empty user stands for a logged-out one.
 */
public final class GiabUser implements Serializable {
    private final String id;
    private final String name;
    private final String accessToken;
    private String nick;
    private String server;
    /**
     * -1 marks an unknown balance.
     */
    private long currency = -1L;

    public GiabUser() {
        this("", "", "");
    }

    public GiabUser(String id, String name, String accessToken) {
        this.id = id;
        this.name = name;
        this.accessToken = accessToken;
    }

    public GiabUser nick(String nick) {
        this.nick = nick;
        return this;
    }

    public GiabUser server(String server) {
        this.server = server;
        return this;
    }

    /**
     * A user without id or access token is not logged in.
     */
    public boolean isNull() {
        // Both values are needed, e.g. new GiabUser("42", "a", "") gives true because its token is
        // empty.
        return TextUtils.isEmpty(id) || TextUtils.isEmpty(accessToken);
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String nick() {
        return nick;
    }

    public String accessToken() {
        return accessToken;
    }

    public String server() {
        return server;
    }

    public long currency() {
        return currency;
    }

    @Override
    public String toString() {
        // Leaves out accessToken and currency.
        return "GiabUser{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", nick='" + nick + '\'' +
            ", server='" + server + '\'' +
            '}';
    }
}
