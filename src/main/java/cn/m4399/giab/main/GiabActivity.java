/*
 * Hosts the recharge fragments and ends itself whenever ApiRecharge is not ready, checking at
 * model setup, on resume and when fragments resume. On finish it tells the visible fragment,
 * returns the order status code as the activity result, and plays the configured closing animation
 * outside the game box. It then clears ApiRecharge's request.
 */
package cn.m4399.giab.main;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import cn.m4399.giab.api.Giab;
import cn.m4399.giab.api.GiabConfig;
import cn.m4399.giab.api.GiabResult;
import cn.m4399.giab.order.status.OrderStatus;
import cn.m4399.giab.support.ActivityResizeHelper;
import cn.m4399.giab.support.App;
import cn.m4399.giab.support.app.AbsFragment;

import java.util.List;

/**
 * The recharge screen: an AbsActivity that lives only while a recharge is in progress.
 */
public class GiabActivity extends AbsActivity {

    /**
     * Stays false until content is set, so window attribute changes before then do not install the
     * resize helper.
     */
    private boolean mContentChanged = false;
    /**
     * Non-null once the keyboard resize helper is installed, which limits it to one install.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener;

    @Override
    protected boolean initModel() {
        return super.initModel() && ApiRecharge.singleton().isReady();
    }

    private boolean isSoftInputAdjustResize() {
        WindowManager.LayoutParams params = getWindow().getAttributes();

        // Masking keeps only the adjust bits, so other soft input flags do not affect the
        // comparison.
        return (params.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Ends the recharge too, then finishes as AbsActivity does, skipping this class's finish().
     */
    @Override
    protected void onAborted() {
        ApiRecharge.singleton().finish();
        super.onAborted();
    }

    private void resolveHeightOnAdjustResize() {
        if (mOnGlobalLayoutListener == null && isSoftInputAdjustResize()) {
            mOnGlobalLayoutListener = ActivityResizeHelper.resolveHeightOnKeyboardShow(this);
        }
    }

    @Override
    public void finish() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Because of the break, only the first AbsFragment that is visible, or the only fragment
        // present, is told.
        for (Fragment fragment : fragments) {
            if (fragment instanceof AbsFragment
                    && (fragment.isVisible() || fragments.size() == 1)) {
                ((AbsFragment) fragment).onActivityFinish();
                break;
            }
        }

        ApiRecharge impl = ApiRecharge.singleton();
        OrderStatus status = impl.orderStatus();
        // With no status, the activity result is CANCELLED.
        setResult(status != null ? status.code : GiabResult.CANCELLED);

        Giab giab = impl.giab();
        if (App.notGameBox() && giab != null) {  // 游戏盒场景下不需要关闭动画；giab 可能为 null
            GiabConfig config = giab.config();
            overridePendingTransition(config.finishEnterAnim(), config.finishExitAnim());
        }

        // Runs after status and giab are read, because it clears giab.
        impl.finish();

        super.finish();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        mContentChanged = true;
        resolveHeightOnAdjustResize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A request cleared while this screen was in the background ends the screen on return.
        if (!ApiRecharge.singleton().isReady()) {
            onAborted();
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // onResume may have aborted already.
        if (!isFinishing() && !ApiRecharge.singleton().isReady()) {
            onAborted();
        }
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);

        // Window attributes can change after content is set, so the resize check runs again then.
        if (mContentChanged) {
            resolveHeightOnAdjustResize();
        }
    }

    public static Launcher Launcher(Activity activity) {
        return Launcher(activity, GiabActivity.class);
    }

}
