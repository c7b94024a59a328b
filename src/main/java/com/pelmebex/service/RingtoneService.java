/*
 * Downloads one page of ringtone records as a JSON array over HTTP and turns each object into a
 * Ringtone. IO and JSON errors are saved through ExceptionUtils instead of being thrown, so the
 * caller always gets a list, which may be empty or partly filled.
 */
package com.pelmebex.service;

import android.content.Context;

import com.pelmebex.model.Ringtone;
import com.pelmebex.utils.ExceptionUtils;
import com.pelmebex.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RingtoneService {

    public static ArrayList<Ringtone> getRingtoneList(Context context, int page) {
        ArrayList<Ringtone> ringtoneList = new ArrayList<Ringtone>();
        // The page number is added to the request as a query parameter.
        String url = "https://api.ringtones.example/app/getRingtone?page=" + page;
        try {
            JSONArray jArray = HttpUtils.getJSONArrayFromURL(url);

            // A null array, for example when no data came back, gives an empty list.
            if (jArray == null) {
                return ringtoneList;
            }
            for (int i = 0; i < jArray.length(); i++) {
                // Each getInt or getString throws JSONException if its key is missing, which ends
                // the loop; Ringtones added before that stay in the returned list.
                JSONObject jObject = (JSONObject) jArray.get(i);
                int id = jObject.getInt("id");
                String duration = jObject.getString("duration");
                String createTime = jObject.getString("createTime");
                String fileSize = jObject.getString("fileSize");
                String countryCode = jObject.getString("countryCode");
                String downloadUrl = jObject.getString("downloadUrl");
                String title = jObject.getString("title");
                String userId = jObject.getString("userId");
                String fileType = jObject.getString("fileType");
                String status = jObject.getString("status");
                int downloadAmount = jObject.getInt("downloadAmount");
                String flag = jObject.getString("flag");

                Ringtone ringtone = new Ringtone();
                ringtone.setId(id);
                ringtone.setDuration(duration);
                ringtone.setFileSize(fileSize);
                ringtone.setDownloadUrl(downloadUrl);
                ringtone.setTitle(title);
                ringtone.setUserId(userId);
                ringtone.setFileType(fileType);
                ringtone.setStatus(status);
                ringtone.setFlag(flag);
                ringtone.setDownloadAmount(downloadAmount);
                ringtone.setCreateTime(createTime);
                ringtone.setCountryCode(countryCode);
                ringtoneList.add(ringtone);
            }

        } catch (IOException e) {
            // Both exception types are logged the same way, with no task payload, and the method
            // then returns the list as far as it was built.
            ExceptionUtils.saveToDatabase(context, e, "getRingtoneList", "");
        } catch (JSONException e) {
            ExceptionUtils.saveToDatabase(context, e, "getRingtoneList", "");
        }
        return ringtoneList;
    }
}
