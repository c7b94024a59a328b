/*
 * Fragments extending this class attach through the context MultiLanguageUtil returns, and can
 * check external storage access and optionally request it.
 */
package com.pelmebex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelmebex.features.common.language.MultiLanguageUtil;
import com.pelmebex.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(MultiLanguageUtil.attachBaseContext(context));
    }

    /**
     * Returns true only when read access is already granted. Otherwise it returns false, and if
     * isRequest is set it also asks for both permissions, with the answer arriving under
     * CommonUtils.REQUEST_ID_MULTIPLE_PERMISSIONS.
     */
    public boolean checkAndRequestPermissions(Activity activity, boolean isRequest) {
        int storagePermissionRead = ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        List<String> permissionList = new ArrayList<String>();
        // Only read access is tested; write access is requested alongside it but is never checked
        // on its own.
        if (storagePermissionRead != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionList.isEmpty()) {
            if (isRequest) {
                requestPermissions(
                        permissionList.toArray(new String[permissionList.size()]),
                        CommonUtils.REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
            return false;
        }
        return true;
    }

}
