/*
 * Hosts a bottom bar of tabs and swaps the matching fragment into the content frame whenever a tab
 * is picked. onCreate builds the bar items from three index-aligned resource arrays, fills a
 * fragment list in the same order, shows tab 0, and then attaches the selection listener. The
 * fragment instances stay in the list for the activity's lifetime, so a tab shown again reuses the
 * same object.
 */
package com.pelmebex.features.home;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelmebex.BaseActivity;
import com.pelmebex.R;
import com.pelmebex.features.downloader.DiscoverFragment;
import com.pelmebex.features.downloader.DownloaderFragment;
import com.pelmebex.features.me.MeFragment;
import com.pelmebex.utils.DeviceUtil;
import com.chaychan.library.BottomBarItem;
import com.chaychan.library.BottomBarLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Four-tab host: tools (HomeFragment), downloader (DownloaderFragment), discover
 * (DiscoverFragment) and me (MeFragment).
 */
public class MainActivity extends BaseActivity {

  private BottomBarLayout mBottomBarLayout;
  private FrameLayout mFlContent;

  /**
   * This array, mSelectedIconIds and mTitleIds are read by the same index, so all three must match
   * mFragmentList in length and order.
   */
  private int[] mNormalIconIds = new int[]{
      R.drawable.ic_tools_inactive, R.drawable.ic_downloader_inactive,
      R.drawable.ic_discover_inactive, R.drawable.ic_me_inactive};

  private int[] mSelectedIconIds = new int[]{
      R.drawable.ic_tools_active, R.drawable.ic_downloader_active,
      R.drawable.ic_discover_active, R.drawable.ic_me_active};

  private int[] mTitleIds = new int[]{R.string.label_home, R.string.label_downloader,
      R.string.label_discover, R.string.label_me};

  /**
   * Index i holds the fragment for bar item i, and changeFragment looks positions up here
   * directly.
   */
  private List<Fragment> mFragmentList = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dynamic_add_item);
    DeviceUtil.fullScreen(this);
    initView();
    initData();
    initListener();
  }

  private void initView() {
    mFlContent = findViewById(R.id.fl_content);
    mBottomBarLayout = findViewById(R.id.bbl);
  }

  private void initData() {
    // 将按钮添加到BottomBarLayout中去
    for (int i = 0; i < mTitleIds.length; i++) {
      BottomBarItem bottomBarItem = createBottomBarItem(i);
      mBottomBarLayout.addItem(bottomBarItem);
    }

    // 初始化数据
    mFragmentList.add(new HomeFragment());
    mFragmentList.add(new DownloaderFragment());
    mFragmentList.add(new DiscoverFragment());
    mFragmentList.add(new MeFragment());
    // 进入系统起始显示第一个界面
    changeFragment(0);

  }

  /**
   * Takes entry i from each of the three arrays. The title id is resolved to a string here, while
   * the colors are passed as resource ids.
   */
  private BottomBarItem createBottomBarItem(int i) {
    BottomBarItem bottomBarItem = new BottomBarItem.Builder(this)
        .titleTextSize(8)
        .titleNormalColor(R.color.tab_normal_color)
        .titleSelectedColor(R.color.tab_selected_color)
        .create(mNormalIconIds[i], mSelectedIconIds[i], getString(mTitleIds[i]));
    return bottomBarItem;
  }

  private void initListener() {
    // 为mBottomBarLayout设置监听器以监听按钮切换事件
    mBottomBarLayout.setOnItemSelectedListener(new BottomBarLayout.OnItemSelectedListener() {
      @Override
      public void onItemSelected(BottomBarItem bottomBarItem, int previousPosition, int currentPosition) {
        Log.i("MainActivity", "position: " + currentPosition);
        changeFragment(currentPosition);
      }
    });
  }

  /**
   * replace removes whatever fragment is in fl_content and adds the chosen one. commit is
   * asynchronous, so the swap happens on a later main-loop pass.
   */
  private void changeFragment(int currentPosition) {
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fl_content, mFragmentList.get(currentPosition));
    transaction.commit();
  }

}
