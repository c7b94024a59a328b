/*
 * Fetches a post page with Jsoup and pulls media URLs out of the JSON embedded in one of its
 * script tags. The result is returned as DownloadItem entries inside one InstaDownloadItem. A
 * video post yields one item for the video, plus a content image URL taken from the first display
 * resource. An image post yields one item per display resource. Network and JSON errors are
 * recorded through ExceptionUtils, and the item is returned either way, possibly with no list set.
 */
package com.pelmebex.utils;

import android.content.Context;

import com.pelmebex.R;
import com.pelmebex.model.DownloadItem;
import com.pelmebex.model.InstaDownloadItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class DownloaderUtils {

    public static InstaDownloadItem getFromInstagram(Context context, String url) {
        InstaDownloadItem instaDownloadItem = new InstaDownloadItem();
        List<DownloadItem> list = new ArrayList<>();

        Document document;
        try {
            // 20-second timeout with a short browser-style user agent; a connection or HTTP
            // failure raises IOException, caught below.
            document = Jsoup.connect(url).timeout(20000).userAgent("Mozilla").get();
            String html = document.html();
            // Without the shared-data script marker nothing is parsed, and an empty item is
            // returned.
            if (html.contains("<script type=\"text/javascript\">window._sharedData = ")) {
                // Cuts from the marker and skips two '=' signs, the one in type= and the
                // assignment. It then drops the character just before </script> and everything
                // after it.
                String json = html.substring(html.indexOf("<script type=\"text/javascript\">window._sharedData = "));
                json = json.substring(json.indexOf("=") + 1);
                json = json.substring(json.indexOf("=") + 1);
                json = json.substring(0, json.indexOf("</script>") - 1);

                JSONObject entryData = new JSONObject(new JSONObject(json).getString("entry_data"));
                // PostPage is an array. Its text loses the outer brackets, so only a single
                // element parses as one object.
                String postPage = entryData.getJSONArray("PostPage").toString().substring(1);
                postPage = postPage.substring(0, postPage.length() - 1);
                JSONObject obj = new JSONObject(postPage);
                JSONObject graphql = new JSONObject(obj.getString("graphql"));
                JSONObject shortcode_media = new JSONObject(graphql.getString("shortcode_media"));
                boolean isVideo = shortcode_media.getBoolean("is_video");
                // source type 1 is video, 2 is image
                if (isVideo) {
                    instaDownloadItem.setSourceType(1);
                    DownloadItem downloadItem = new DownloadItem();
                    String downloadUrl = shortcode_media.getString("video_url");
                    downloadItem.setUrl(downloadUrl);
                    // Output names carry a MMddHHmmss stamp, e.g. 14:05:09 on 3 March gives
                    // "0303140509".
                    String time = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
                    downloadItem.setOutputName(context.getResources().getString(R.string.label_video_file) + "_" + time);
                    downloadItem.setSourceType(1);
                    list.add(downloadItem);
                    instaDownloadItem.setDownloadItemList(list);
                    String displayResources = shortcode_media.getString("display_resources");
                    JSONArray jsonArray = new JSONArray(displayResources);
                    String imageUrl = jsonArray.getJSONObject(0).getString("src");
                    instaDownloadItem.setContentImageUrl(imageUrl);
                } else {
                    // One item per entry, each named with its width, height and timestamp. An
                    // entry missing src, config_width or config_height throws and ends the loop.
                    JSONArray json_array = new JSONArray(shortcode_media.getString("display_resources"));
                    for (int i = 0; i < json_array.length(); i++) {
                        JSONObject json_obj = json_array.getJSONObject(i);
                        DownloadItem downloadItem = new DownloadItem();
                        downloadItem.setSourceType(2);
                        String downloadUrl = json_obj.getString("src");
                        String config_width = json_obj.getString("config_width");
                        String config_height = json_obj.getString("config_height");
                        downloadItem.setUrl(downloadUrl);
                        if (isVideo) {
                            downloadItem.setOutputName(context.getResources().getString(R.string.label_cover_image) + " " + config_width + "x" + config_height);
                        } else {
                            String time = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
                            downloadItem.setOutputName(
                                    context.getResources().getString(R.string.label_image) + "_" + config_width + "x" + config_height + "_" + time);
                        }
                        list.add(downloadItem);
                    }
                    instaDownloadItem.setDownloadItemList(list);
                    instaDownloadItem.setSourceType(2);
                }
            }
        } catch (IOException e) {
            // Both failures record the exception with its own tag and the url, then call
            // sendErrorLog.
            ExceptionUtils.saveToDatabase(context, e, "getFromInstagram1", url);
            ExceptionUtils.sendErrorLog(context);
        } catch (JSONException e) {
            ExceptionUtils.saveToDatabase(context, e, "getFromInstagram2", url);
            ExceptionUtils.sendErrorLog(context);
        }
        return instaDownloadItem;
    }


}
