/*
 * Builds the tools home screen, where each feature has an icon and a label that log an access code
 * and open that feature's activity, plus a privacy link and a banner ad. The inflated view is
 * cached in a field, so when MainActivity shows this same instance again it returns the same view,
 * and onDestroyView first detaches that view from its old parent. The screen is wired in initUI
 * only once checkAndRequestPermissions returns true, either straight away or later from
 * onRequestPermissionsResult. initUI finds the views, attaches the listeners, then posts message 1
 * so the ad load and error-log upload run after the view is returned.
 */
package com.pelmebex.features.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelmebex.BaseFragment;
import com.pelmebex.R;
import com.pelmebex.features.audio.AudioCutterGalleryActivity;
import com.pelmebex.features.audio.AudioManagerActivity;
import com.pelmebex.features.audio.AudioMergerGalleryActivity;
import com.pelmebex.features.common.BrowserActivity;
import com.pelmebex.features.common.language.MultiLanguageUtil;
import com.pelmebex.features.converter.BatchConverterGalleryActivity;
import com.pelmebex.features.converter.SingleConverterGalleryActivity;
import com.pelmebex.features.music.MusicPlayerGalleryActivity;
import com.pelmebex.features.trimmer.VideoTrimmerGalleryActivity;
import com.pelmebex.utils.AdsUtils;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.ExceptionUtils;
import com.google.android.gms.ads.AdView;

public class HomeFragment extends BaseFragment {

  /**
   * Cached root view. Non-null means the layout was already inflated, so onCreateView returns this
   * object instead of inflating again.
   */
  View view = null;
  private ImageView singleConvertImageView;
  private ImageView batchConvertImageView;
  private ImageView videoTrimmerImageView;
  private ImageView musicPlayerImageView;
  private ImageView audioCutterImageView;
  private ImageView audioMergerImageView;
  private ImageView audioManagerImageView;

  private TextView singleConvertTextView;
  private TextView batchConvertTextView;
  private TextView videoTrimmerTextView;
  private TextView musicPlayerTextView;
  private TextView audioCutterTextView;
  private TextView audioMergerTextView;
  private TextView audioManagerTextView;

  private TextView privacyTextView;

  /**
   * Read when message 1 is handled, so findView must have filled it before startSubThread posts
   * that message.
   */
  private AdView mAppIndexAdView;

  /**
   * Built with the no-argument constructor, so it is bound to the looper of the thread that
   * creates the fragment. That is the main thread here, since MainActivity creates the fragment in
   * onCreate. Handled messages can therefore touch views.
   */
  private Handler subHandler = new Handler() {
    public void handleMessage(android.os.Message msg) {
      super.handleMessage(msg);
      // 1: UI is ready, show ads and upload pending error logs
      if (msg.what == 1) {
        AdsUtils.showAds(mAppIndexAdView);
        ExceptionUtils.sendErrorLog(getContext());
      }
    }
  };

  @Override
  public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
    // Only the first call inflates and wires the view. Later calls, after MainActivity replaces
    // this fragment and brings the same instance back, skip to the access log and return the
    // cached view.
    if (view == null) {
      // The null parent keeps the view unattached; the fragment manager adds the returned view to
      // the container itself.
      view = inflater.inflate(R.layout.fragment_a, null);
      // init multi language
      MultiLanguageUtil.attachBaseContext(this.getContext());

      // When this is false, initUI is deferred to onRequestPermissionsResult, and the views have
      // no listeners until then.
      if (checkAndRequestPermissions(getActivity(), true)) {
        // execute when permission is ok
        initUI();
      }
    }

    // send access log
    ApiUtils.sendAccessLog("10_0_0_0_1", this.getContext());
    // The access log above is sent on every call, including when the cached view is reused, so
    // each return to this tab is logged again.
    return view;
  }

  /**
   * The order matters: findView fills the fields that setOnClickListener dereferences and that
   * message 1 reads for the ad view.
   */
  private void initUI() {
    findView();
    setOnClickListener();
    startSubThread();
  }

  /**
   * Every lookup goes through the cached view, so this must run after the inflate in onCreateView.
   * An id that is missing from the layout leaves its field null, and the listener setup then fails
   * on it.
   */
  private void findView() {
    batchConvertImageView = view.findViewById(R.id.batch_convert_imageView);
    singleConvertTextView = view.findViewById(R.id.single_convert_textView);
    batchConvertTextView = view.findViewById(R.id.batch_convert_textView);
    singleConvertImageView = view.findViewById(R.id.single_convert_imageView);
    videoTrimmerImageView = view.findViewById(R.id.video_trimmer_imageView);
    videoTrimmerTextView = view.findViewById(R.id.video_trimmer_textView);
    audioCutterImageView = view.findViewById(R.id.audio_cut_imageView);
    audioCutterTextView = view.findViewById(R.id.audio_cut_textView);
    musicPlayerTextView = view.findViewById(R.id.music_player_textView);
    musicPlayerImageView = view.findViewById(R.id.music_player_imageView);
    audioMergerImageView = view.findViewById(R.id.audio_merger_imageView);
    audioMergerTextView = view.findViewById(R.id.audio_merger_textView);
    audioManagerImageView = view.findViewById(R.id.audio_manager_imageView);
    audioManagerTextView = view.findViewById(R.id.audio_manager_textView);
    privacyTextView = view.findViewById(R.id.privacy_textView);


    mAppIndexAdView = view.findViewById(R.id.app_index_adView);
  }

  /**
   * Each feature's image and text do the same thing: they send the same access code and start the
   * same activity. A change to one listener should be mirrored in its partner.
   */
  private void setOnClickListener() {
    singleConvertImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_2", getContext());


        Intent activityIntent =
            new Intent(getContext(), SingleConverterGalleryActivity.class);
        startActivity(activityIntent);
      }
    });

    singleConvertTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_2", getContext());

        Intent activityIntent =
            new Intent(getContext(), SingleConverterGalleryActivity.class);
        startActivity(activityIntent);
      }
    });

    batchConvertImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_3", getContext());

        startActivity(new Intent(getContext(), BatchConverterGalleryActivity.class));
      }
    });

    batchConvertTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_3", getContext());

        startActivity(new Intent(getContext(), BatchConverterGalleryActivity.class));
      }
    });

    videoTrimmerImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_6", getContext());

        startActivity(new Intent(getContext(), VideoTrimmerGalleryActivity.class));
      }
    });

    videoTrimmerTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_6", getContext());

        startActivity(new Intent(getContext(), VideoTrimmerGalleryActivity.class));
      }
    });

    audioCutterImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_7", getContext());

        startActivity(new Intent(getContext(), AudioCutterGalleryActivity.class));
      }
    });

    audioCutterTextView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_7", getContext());

        startActivity(new Intent(getContext(), AudioCutterGalleryActivity.class));
      }
    });

    audioMergerImageView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_9", getContext());

        startActivity(new Intent(getContext(), AudioMergerGalleryActivity.class));
      }
    });

    audioMergerTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_9", getContext());

        startActivity(new Intent(getContext(), AudioMergerGalleryActivity.class));
      }
    });

    musicPlayerImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_4", getContext());

        startActivity(new Intent(getContext(), MusicPlayerGalleryActivity.class));
      }
    });

    musicPlayerTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_0_4", getContext());

        startActivity(new Intent(getContext(), MusicPlayerGalleryActivity.class));
      }
    });

    audioManagerImageView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_2_0", getContext());

        startActivity(new Intent(getContext(), AudioManagerActivity.class));
      }
    });

    audioManagerTextView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        ApiUtils.sendAccessLog("10_0_0_2_0", getContext());

        startActivity(new Intent(getContext(), AudioManagerActivity.class));
      }
    });

    privacyTextView.setOnClickListener(new View.OnClickListener(){
      @Override
      public void onClick(View view) {
        startActivity(new Intent(getContext(), BrowserActivity.class));
      }
    }
    );
  }


  /**
   * Posts message 1 instead of calling the work directly, so showAds and sendErrorLog run on a
   * later pass of the main looper, after onCreateView has returned.
   */
  private void startSubThread() {
    Message msg = subHandler.obtainMessage();
    msg.what = 1;
    subHandler.sendMessage(msg);
  }

  /**
   * Only the first entry of grantResults is checked. PackageManager.PERMISSION_GRANTED is 0 and
   * PERMISSION_DENIED is -1, so a value of 0 or more means granted. An empty array, as when the
   * request is interrupted, falls through to the no-permission dialog.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
      @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    if (grantResults != null && grantResults.length > 0) {
      if (grantResults[0] >= 0) {
        // execute when permission is ok
        initUI();
        return;
      }
    }
    // permission denied
    CommonUtils.showNoPermissionDialog(getActivity());
  }


  /**
   * A view can have only one parent, and adding one that still has a parent throws
   * IllegalStateException. Removing it here lets the next onCreateView hand the cached view to a
   * fresh container.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    if (view != null && view.getParent() != null) {
      ((ViewGroup) view.getParent()).removeView(view);
    }
  }
}
