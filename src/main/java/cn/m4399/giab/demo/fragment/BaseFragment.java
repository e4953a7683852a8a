/*
 * Gives every page the same view setup: onCreateView inflates the layout id that a subclass
 * returns and stores it in mRootView before calling initView, so subclasses can look up their
 * views there.
 */
package cn.m4399.giab.demo.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract public class BaseFragment extends Fragment {
    protected View mRootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        initView();

        return mRootView;
    }

    abstract protected int getLayoutId();

    abstract protected void initView();

    protected final <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }
}
