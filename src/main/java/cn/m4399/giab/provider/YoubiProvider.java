/*
 * Caches the current user's youbi balance, with -1 marking it unknown. feed starts a fetch for a
 * user id unless a known balance for that id is cached. provide() returns the cached value at
 * once, and provide(listener, forceRefresh) answers from the cache or fetches again. Each request
 * is built from the current Giab's user and the union of the current pay config.
 */
package cn.m4399.giab.provider;

import cn.m4399.giab.api.GiabUser;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.support.AlListener;
import cn.m4399.giab.support.AlLog;
import cn.m4399.giab.support.AlResult;
import cn.m4399.giab.support.JSONLint;
import cn.m4399.giab.support.network.Request;
import cn.m4399.giab.support.network.ResponseModel;

import org.json.JSONObject;

class YoubiProvider {
    private static final double BALANCE_UNKNOWN = -1;
    private static final double BALANCE_ZERO = 0;
    private String uid;
    private Balance balance = new Balance();

    private Request newRequest() {
        // Precondition: the current Giab, its user and the pay config must all be set when this is
        // called. The uid and token come from that user, not from the uid given to feed.
        final GiabUser user = ApiRecharge.singleton().giab().user();

        return Request.post().api(ApiProvider.GIAB_BASE)
                .body("ac", "amount")
                .body("uid", user.id())
                .body("token", user.accessToken())
                .body("game_union", GiabProvider.get().payConfig().appUnion);
    }

    void feed(String uid) {
        // uid must not be null. A cached balance is kept only for the same uid and only while it
        // is known.
        if (uid.equals(this.uid) && balance.value != BALANCE_UNKNOWN) {
            AlLog.v("Use cached youbi balance: %s", balance.value);
            return;
        }

        // Update uid and clear balance.
        this.uid = uid;
        // Resetting to unknown first means provide() returns -1 until the reply arrives.
        balance = new Balance();

        AlListener<Balance> internal = new AlListener<Balance>() {
            @Override
            public void onFinished(AlResult<Balance> result) {
                // A late reply for an earlier uid is dropped.
                if (result.success() && uid.equals(YoubiProvider.this.uid)) {
                    balance = result.data();
                }
            }
        };

        newRequest().execute(Balance.class, internal);
    }

    double provide() {
        return balance.value;
    }

    void provide(final AlListener<Double> listener, boolean forceRefresh) {
        // The balance is reset to unknown before the fetch, so another call that arrives during
        // the fetch starts its own request.
        if (balance.value == BALANCE_UNKNOWN || forceRefresh) {
            AlListener<Balance> internal = new AlListener<Balance>() {
                @Override
                public void onFinished(AlResult<Balance> result) {
                    if (result.success()) {
                        balance = result.data();
                    }

                    // On failure the listener still gets a value, -1, along with the status of the
                    // failed result.
                    listener.onFinished(new AlResult<>(result, balance.value));
                }
            };

            balance = new Balance();
            newRequest().execute(Balance.class, internal);
        } else {
            // A known balance is returned synchronously with OK.
            listener.onFinished(new AlResult<>(AlResult.OK, balance.value));
        }
    }

    static class Balance implements ResponseModel {
        double value = BALANCE_UNKNOWN;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            // Success needs HTTP 200 and a JSONLint check of the stat field against "success".
            return code == 200 && new JSONLint().same("success", "stat").on(json);
        }

        @Override
        public void parse(JSONObject json) {
            // With no amount object the balance reads as zero; if the object is present but lacks
            // the field, the balance stays -1.
            JSONObject jo = json.optJSONObject("amount");
            if (jo != null) {
                value = jo.optDouble("u_avallable_amount", BALANCE_UNKNOWN);
            } else {
                value = BALANCE_ZERO;
            }
        }
    }
}
