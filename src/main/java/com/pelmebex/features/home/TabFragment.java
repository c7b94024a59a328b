/*
 * Fragment that shows one centered text. newInstance stores the text in the arguments bundle and
 * onCreateView reads it back; arguments survive the framework recreating the fragment.
 */
package com.pelmebex.features.home;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class TabFragment extends Fragment {

  public static final String CONTENT = "content";

  private TextView mTextView;

  /**
   * Creates the fragment with the arguments onCreateView needs: the text it shows.
   */
  public static TabFragment newInstance(String content) {
    Bundle bundle = new Bundle();
    bundle.putString(CONTENT, content);
    TabFragment fragment = new TabFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mTextView = new TextView(getActivity());
    mTextView.setGravity(Gravity.CENTER);

    Bundle bundle = getArguments();
    // Requires creation through newInstance: with no arguments set, getArguments() returns null
    // and this line throws.
    String content = bundle.getString(CONTENT);

    mTextView.setText(content);
    return mTextView;
  }
}
