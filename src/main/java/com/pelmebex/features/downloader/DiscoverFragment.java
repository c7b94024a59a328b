/*
 * Builds a two-tab discover screen. The first onCreateView inflates the layout and caches it in
 * contentView, so later calls reuse the same view tree. findView then looks up the tab bar and the
 * pager, and if the pager exists, setupViewPager fills a MyViewPagerAdapter with two pages and
 * links the tabs to the pager.
 */
package com.pelmebex.features.downloader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.pelmebex.R;
import com.pelmebex.features.home.TabFragment;
import com.pelmebex.features.ringtone.RingtoneFragment;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.widget.tablayout.MyViewPagerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

public class DiscoverFragment extends Fragment {

  private MyViewPagerAdapter adapter;
  private TabLayout tabLayout;
  private ViewPager viewPager;

  private View contentView;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    if (contentView == null) {
      // Runs only while contentView is null, so findView and initClickListener assign fields once;
      // later calls skip straight to the log and return the cached view.
      contentView = inflater.inflate(R.layout.discover_main, container, false);
      findView();
      initClickListener();
    }
    // Sent on every call, including when the cached view is reused.
    ApiUtils.sendAccessLog("10_0_0_0_10", getContext());
    return contentView;
  }

  private void findView() {

    FloatingActionButton fab = contentView.findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show();
      }
    });

    // Must be assigned before setupViewPager, which calls setupWithViewPager on it.
    tabLayout = contentView.findViewById(R.id.tab_layout);
    viewPager = contentView.findViewById(R.id.pager);
    if (viewPager != null) {
      setupViewPager(viewPager);
    }
  }

  private void setupViewPager(ViewPager viewPager) {
    adapter = new MyViewPagerAdapter(getFragmentManager(), getContext());
    new TabFragment();
    // Tabs follow the addFragment order: the news page first, the ringtone page second.
    adapter.addFragment(TabFragment.newInstance("Page1"), getString(R.string.label_news));
    adapter.addFragment(new RingtoneFragment(), getString(R.string.label_ringtone));

    viewPager.setAdapter(adapter);
    tabLayout.setupWithViewPager(viewPager);
  }

  private void initClickListener() {
  }

}
