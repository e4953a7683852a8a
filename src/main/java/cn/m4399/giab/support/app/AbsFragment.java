/*
 * Base dialog fragment for the recharge screens; subclasses supply a layout and an initView step.
 * onCreateView first checks that ApiRecharge is ready, that initModel succeeds and that the host
 * activity is valid. On failure it shows a restore-error toast and finishes the activity. On
 * success it inflates the layout through GiabTheme's inflater into mRootView, then calls initView.
 * The view helpers all search mRootView, and giab() and order() read shared state from the
 * ApiRecharge singleton.
 */
package cn.m4399.giab.support.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.giab.R;
import cn.m4399.giab.api.Giab;
import cn.m4399.giab.main.ApiRecharge;
import cn.m4399.giab.main.GiabActivity;
import cn.m4399.giab.main.GiabTheme;
import cn.m4399.giab.order.OrderModel;
import cn.m4399.giab.support.AlChecker;
import cn.m4399.giab.support.AlCreator;

abstract public class AbsFragment extends DialogFragment {
    /**
     * Set only after the checks in onCreateView pass, so the helpers that read it must not run
     * before a successful onCreateView.
     */
    protected View mRootView;

    /**
     * AlCreator.newInstance may hand back null; arguments are attached only to a real instance,
     * and the caller gets the null as is.
     */
    static public AbsFragment create(Class<? extends AbsFragment> clazz,
                                     Bundle args) {

        AbsFragment f = AlCreator.newInstance(clazz);
        if (f != null)
            f.setArguments(args);

        return f;
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The && chain short-circuits, so initModel runs only once the singleton is ready, and the
        // activity check runs only after the model has loaded.
        boolean valid = ApiRecharge.singleton().isReady() && initModel()
                && AlChecker.isActivityValid(getActivity());
        if (!valid) {
            Toast.makeText(getActivity(), R.string.giab_msg_restore_error,
                    Toast.LENGTH_SHORT).show();
            finishActivity();
            // Falls back to the base implementation without inflating anything, so initView is not
            // called on this path.
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        // Inflating with no parent means the layout_ attributes on the layout's root element are
        // not applied.
        mRootView = GiabTheme.newLayoutInflater(getActivity()).
                inflate(getLayoutId(), null, false);
        mRootView.setClickable(true);// Intercept for all child views.

        initView();

        return mRootView;
    }

    protected boolean initModel() {
        return true;
    }

    abstract protected void initView();

    @LayoutRes
    abstract protected int getLayoutId();

    /**
     * Unchecked cast: the caller's target type decides T, so a mismatch fails with
     * ClassCastException where the result is used; an absent id yields null.
     */
    protected final <T extends View> T findViewById(@IdRes int id) {
        return (T) mRootView.findViewById(id);
    }

    @SuppressWarnings("SameParameterValue")
    protected final void setVisible(@IdRes int id, boolean vis) {
        View v = findViewById(id);
        if (v != null)
            v.setVisibility(vis ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks the view clickable and focusable as well, so the listener fires even on views such as
     * TextView that are not clickable by default; a missing id is ignored.
     */
    protected final void setAction(@IdRes int id, View.OnClickListener action) {
        View v = mRootView.findViewById(id);
        if (v != null) {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(action);
        }
    }

    protected final void setText(@IdRes int rid, final CharSequence text) {
        TextView v = (TextView) mRootView.findViewById(rid);
        if (v != null)
            v.setText(text);
    }

    protected final void setText(@IdRes int rid, @StringRes int textRes) {
        TextView v = (TextView) mRootView.findViewById(rid);
        if (v != null)
            v.setText(textRes);
    }

    /**
     * Requires the host to be a GiabActivity for the cast; a null fragment or detached activity is
     * ignored.
     */
    protected final void replaceFragment(Fragment fragment) {
        GiabActivity activity = (GiabActivity) getActivity();
        if (activity != null && fragment != null)
            activity.replaceFragment(fragment);
    }

    protected final void finishActivity() {
        if (getActivity() != null)
            getActivity().finish();
    }

    protected void onActivityBackPressed() {
        if (getActivity() != null)
            getActivity().onBackPressed();
    }

    /**
     * Empty hook for subclasses.
     */
    public void onActivityFinish() {

    }

    public boolean onBackPressed() {
        return false;
    }

    /**
     * Both accessors read the process-wide ApiRecharge singleton, so every fragment shares the
     * same Giab and OrderModel.
     */
    protected Giab giab() {
        return ApiRecharge.singleton().giab();
    }

    protected OrderModel order() {
        return ApiRecharge.singleton().orderModel();
    }
}
