/*
 * Holds the signed-in user's fields and mirrors them to GiabPref under six fixed keys. The
 * constructor loads the stored values, parseFromJson overlays a JSON response, store writes them
 * back, and isNull tells whether enough is present to act as a user.
 */
package cn.m4399.giab.demo.giab;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class UserProvider implements Serializable {
    public String id;
    public String name;
    public String nick;
    public String accessToken;
    public String code;
    public String state;

    public UserProvider() {
        id = GiabPref.get("giab_use_id", "");
        name = GiabPref.get("giab_use_name", "");
        nick = GiabPref.get("giab_use_nick", "");
        accessToken = GiabPref.get("giab_use_token", "");
        code = GiabPref.get("giab_use_code", "");
        state = GiabPref.get("giab_use_state", "");
    }

    /**
     * Starts from the stored values, so a null object returns them unchanged; with an object every
     * field is replaced, and a missing key becomes an empty string. The JSON names differ: uid
     * feeds id and username feeds name.
     */
    public static UserProvider parseFromJson(JSONObject jsonObj) {
        UserProvider user = new UserProvider();

        if (jsonObj != null) {
            user.state = jsonObj.optString("state", "");
            user.code = jsonObj.optString("code", "");
            user.name = jsonObj.optString("username", "");
            user.nick = jsonObj.optString("nick", "");
            user.id = jsonObj.optString("uid", "");
            user.accessToken = jsonObj.optString("access_token", "");
        }

        return user;
    }

    public boolean isNull() {
        // Only id and token count; an empty name or nick still yields a usable user.
        return TextUtils.isEmpty(id) || TextUtils.isEmpty(accessToken);
    }

    public void store() {
        GiabPref.set("giab_use_id", id);
        GiabPref.set("giab_use_name", name);
        GiabPref.set("giab_use_nick", nick);
        GiabPref.set("giab_use_token", accessToken);
        GiabPref.set("giab_use_code", code);
        GiabPref.set("giab_use_state", state);
    }

    @Override
    public String toString() {
        return "UserInfo{"
                + "uid='" + id + '\''
                + ", uname='" + name + '\''
                + ", nick='" + nick + '\''
                + ", accessToken='" + accessToken + '\''
                + ", code='" + code + '\''
                + ", state='" + state + '\''
                + '}';
    }
}
