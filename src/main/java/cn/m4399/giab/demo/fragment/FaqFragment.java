/*
 * Builds the FAQ page by inflating one question view and one answer view for each pair of entries
 * in the giab_demo_faq string array.
 */
package cn.m4399.giab.demo.fragment;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.giab.demo.R;

public class FaqFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_faq;
    }

    @Override
    public void initView() {
        ViewGroup container = (LinearLayout) mRootView.findViewById(R.id.ll_faq_container);

        String[] faqs = getResources().getStringArray(R.array.giab_demo_faq);
        // The array alternates question and answer, so i steps by 2 and reads i + 1. Six entries
        // give three pairs and nine child views, counting the blank TextView added after each pair
        // as a spacer.
        for (int i = 0; i < faqs.length; i += 2) {
            TextView question = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tv_faq_question, container, false);
            question.setText(faqs[i]);
            container.addView(question);

            TextView answer = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.tv_faq_answer, container, false);
            answer.setText(faqs[i + 1]);
            container.addView(answer);

            container.addView(new TextView(getActivity()));
        }
    }
}
