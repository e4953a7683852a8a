package cn.m4399.giab.main;

/**
 * Hosts a single page, such as an HtmlFragment, in an activity of its own. Unlike GiabActivity,
 * finishing it leaves the recharge in progress alone.
 */
public class GiabSaberActivity extends AbsActivity {
}
