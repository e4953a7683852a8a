/*
 * Fills a page of text views with device facts. Screen size and density come from DeviceProvider;
 * model, ABIs, release name and API level come from android.os.Build. Each value is formatted
 * through a string resource.
 */
package cn.m4399.giab.demo.fragment;

import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.TextView;

import cn.m4399.giab.demo.R;

public class DeviceFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_device_info;
    }

    @Override
    public void initView() {
        TextView screenInfo = mRootView.findViewById(R.id.textView6);
        DisplayMetrics metrics = DeviceProvider.getScreenInfo(requireActivity());
        // Size is built as width*height, for example "1080*1920". Density is cast to int, which
        // truncates, so 2.75 shows as 2.
        screenInfo.setText(getString(R.string.info_screen, (metrics.widthPixels + "*" + metrics.heightPixels), (int) metrics.density));

        TextView modelInfo = mRootView.findViewById(R.id.textView8);
        modelInfo.setText(getString(R.string.info_model, Build.MODEL));

        TextView abiInfo = mRootView.findViewById(R.id.textView9);
        abiInfo.setText(getString(R.string.info_abi, Build.CPU_ABI, Build.CPU_ABI2));

        TextView systemVersionInfo = mRootView.findViewById(R.id.textView10);
        systemVersionInfo.setText(getString(R.string.info_system_version, Build.VERSION.RELEASE));

        TextView apiInfo = mRootView.findViewById(R.id.textView11);
        apiInfo.setText(getString(R.string.info_api, Build.VERSION.SDK_INT));
    }
}
