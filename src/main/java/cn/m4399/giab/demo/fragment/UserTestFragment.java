/*
 * When the view is built, fills four text fields from a UserProvider. On save, it reads them back
 * trimmed, stores them as the user and toasts whether that user counts as logged in.
 */
package cn.m4399.giab.demo.fragment;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.giab.demo.R;
import cn.m4399.giab.demo.giab.UserProvider;

/**
 * Sets the test user by hand; the pay tabs use the stored user, as after a login.
 */
public class UserTestFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.demo_fragment_user_test;
    }

    @Override
    protected void initView() {
        // This instance is local to initView; the click listener builds its own.
        UserProvider user = new UserProvider();
        ((TextView) findViewById(R.id.demo_edt_uid)).setText(user.id);
        ((TextView) findViewById(R.id.demo_edt_uname)).setText(user.name);
        ((TextView) findViewById(R.id.demo_edt_nick)).setText(user.nick);
        ((TextView) findViewById(R.id.demo_edt_token)).setText(user.accessToken);

        findViewById(R.id.demo_btn_save_user).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps code and state of the stored user.
                UserProvider user = new UserProvider();
                user.id = text(R.id.demo_edt_uid);
                user.name = text(R.id.demo_edt_uname);
                user.nick = text(R.id.demo_edt_nick);
                user.accessToken = text(R.id.demo_edt_token);
                // store() runs before the toast, so the message describes the values just saved.
                user.store();
                // Picks between the two strings by the saved user's isNull().
                Toast.makeText(requireActivity(), user.isNull()
                        ? R.string.user_in_logout : R.string.user_in_login, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Trims the field, so "  42 " gives "42" and a field of only spaces gives an empty string.
     */
    private String text(int id) {
        return ((TextView) findViewById(id)).getText().toString().trim();
    }
}
