/*
 * Decides whether to show a rate-the-app dialog and shows it, usually finishing the calling
 * Activity afterwards. A counter row read and advanced by needRatingPopup through
 * BaseConfigDAOImpl gates each showing. The same row holds a no-prompt marker, written by
 * updateToNoPrompt when the user opts out or the store cannot be opened. Both public methods cast
 * the Context to Activity, so callers must pass one.
 */
package com.pelmebex.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelmebex.R;
import com.pelmebex.database.BaseConfigDAOImpl;
import com.pelmebex.model.BaseConfig;

public class RateUtil {

    /**
     * Config row id shared by needRatingPopup and updateToNoPrompt; its value is either a decimal
     * count or NO_PROMPT.
     */
    private static final String RATING_CONFIG_KEY = "rating_key_2019";
    /**
     * Stored value meaning the user opted out; compared ignoring case.
     */
    private static final String NO_PROMPT = "no_prompt";

    /**
     * A positive result goes on to the counter check; zero or a negative result finishes the
     * Activity at once and leaves the counter unchanged.
     */
    public static void showRatingDialog(Context context, int result) {
        if (result > 0) {
            showRatingDialog(context);
        } else {
            ((Activity) context).finish();
        }
    }

    public static void showRatingDialog(Context mContext) {
        // This check runs before any view is built and advances the stored counter on each call,
        // shown or not.
        if (!needRatingPopup(mContext)) {
            ((Activity) mContext).finish();
            return;
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View scoreDialog = inflater.inflate(R.layout.popup_score_guide_dialog, null);
        ImageView star1 = scoreDialog.findViewById(R.id.star_1);
        ImageView star2 = scoreDialog.findViewById(R.id.star_2);
        ImageView star3 = scoreDialog.findViewById(R.id.star_3);
        ImageView star4 = scoreDialog.findViewById(R.id.star_4);
        ImageView star5 = scoreDialog.findViewById(R.id.star_5);
        RelativeLayout scoreLayout = scoreDialog.findViewById(R.id.score_relativeLayout);
        ImageView handUp = scoreDialog.findViewById(R.id.ic_hand_up);
        Button noPromptButton = scoreDialog.findViewById(R.id.no_prompt_button);
        Button rateButton = scoreDialog.findViewById(R.id.rate_button);
        builder.setView(scoreDialog);
        final AlertDialog scoreDialogInterface = builder.create();
        scoreDialogInterface.show();

        createAniamtor(mContext, star1, star2, star3, star4, star5, handUp);

        // Only the fourth and fifth stars get listeners; both open the store page, as the rate
        // button does.
        star4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPlayStore(mContext);
                scoreDialogInterface.cancel();
                ((Activity) mContext).finish();
            }
        });

        star5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPlayStore(mContext);
                scoreDialogInterface.cancel();
                ((Activity) mContext).finish();
            }
        });

        // Storing NO_PROMPT makes needRatingPopup return false on every later call.
        noPromptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateToNoPrompt(mContext);
                scoreDialogInterface.cancel();
                ((Activity) mContext).finish();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPlayStore(mContext);
                scoreDialogInterface.cancel();
                ((Activity) mContext).finish();
            }
        });

        // Unlike the other controls, tapping the score area only thanks the user and closes the
        // dialog, leaving the Activity running.
        scoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(mContext, mContext.getResources().getString(R.string.thx_message), Toast.LENGTH_SHORT).show();
                scoreDialogInterface.cancel();
            }
        });

        ImageView cancel_btn = scoreDialog.findViewById(R.id.cancel_imageView);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scoreDialogInterface.cancel();
                ((Activity) mContext).finish();
            }
        });
    }

    /**
     * Scales the hand icon to nothing and back on both axes together; one repeat with a 1000 ms
     * duration gives two one-second pulses.
     */
    private static void createAniamtor(Context mContext, ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5, ImageView handUp) {
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(handUp, "scaleX", 1, 0, 1);
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(handUp, "scaleY", 1, 0, 1);
        AnimatorSet animatorSet = new AnimatorSet();


        objectAnimator1.setRepeatCount(1);
        objectAnimator2.setRepeatCount(1);
        animatorSet.play(objectAnimator1).with(objectAnimator2);

        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    private static void goPlayStore(Context mContext) {
        String appPackageName = mContext.getPackageName();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            mContext.startActivity(intent);
        } catch (Exception e) {
            updateToNoPrompt(mContext);
        }
    }

    /**
     * Returns true only for a stored count of 1, 3, 5, 7 or 10. From no row: the first call stores
     * 1 and returns false, then calls see 1 (show), 2, 3 (show), 4, 5 (show), 6, 7 (show), 8, 9,
     * 10 (show), 11 (stores 1), and that eleven-call cycle repeats.
     */
    private static boolean needRatingPopup(Context mContext) {
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(mContext);
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(RATING_CONFIG_KEY);
        if (baseConfig == null) {
            baseConfig = new BaseConfig();
            baseConfig.setConfigId(RATING_CONFIG_KEY);
            baseConfig.setConfigValue("1");
            baseConfigDAO.insertBaseConfig(baseConfig);
            return false;
        }
        boolean needRating = false;
        if (NO_PROMPT.equalsIgnoreCase(baseConfig.getConfigValue())) {
            needRating = false;
        } else {
            // Any value other than NO_PROMPT must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException.
            int count = Integer.parseInt(baseConfig.getConfigValue());
            if (count == 1 || count == 3 || count == 5 || count == 7 || count == 10) {
                needRating = true;
                baseConfig.setConfigValue(String.valueOf(count + 1));
                baseConfigDAO.updateBaseConfig(baseConfig);
            } else {
                if (count > 10) {
                    count = 0;
                }
                baseConfig.setConfigValue(String.valueOf(count + 1));
                baseConfigDAO.updateBaseConfig(baseConfig);
                needRating = false;
            }
        }
        return needRating;
    }

    /**
     * Overwrites the existing row; needRatingPopup creates it before any dialog can appear, so it
     * exists on the dialog's paths.
     */
    private static void updateToNoPrompt(Context mContext) {
        BaseConfigDAOImpl baseConfigDAO = new BaseConfigDAOImpl(mContext);
        BaseConfig baseConfig = baseConfigDAO.queryBaseConfigById(RATING_CONFIG_KEY);
        baseConfig.setConfigValue(NO_PROMPT);
        baseConfigDAO.updateBaseConfig(baseConfig);
    }

}
