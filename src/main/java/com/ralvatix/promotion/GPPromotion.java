/*
 * Chooses and launches promotional banner popups and plain web views, each shown through a
 * BannerActivity started by an Intent. showBanner maps a position name to a numeric type, asks
 * GPPlatformAPI for banner data, fills the shared static bannerList and hands over to
 * showBannerPopup, which shows the head of that list. When nothing is shown, each path reports the
 * banner name or message to the main listener through didFinishedBanner. The static bannerActivity
 * field is what closeBanner, isOpenedBanner and sendMessageForBanner use to reach an open popup;
 * null means no popup is reachable.
 */
package com.ralvatix.promotion;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.ralvatix.core.GPUtil;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.GPPlatformAPI;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.layout.BannerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPPromotion {
    /**
     * Set to null at the start of every showBanner call and never assigned a non-null value in
     * this class; each reader treats null as "no popup open" and does nothing.
     */
    static public BannerActivity bannerActivity = null;

    static public String TAG = "GPPromotion";

    /**
     * Queue of candidate banners in which index 0 is the next to show; showBannerPopup drops the
     * head when it was already seen today.
     */
    static public List<GPBanner> bannerList = new ArrayList<GPBanner>();

    static public void showBanner(final String position) {
        GPLog.pushLog("showBanner - name : " + position);
        // Matching ignores case, so "Shop" gives 3, while an unknown name such as "lobby" keeps
        // the default 2, the same as "main".
        int bannerType = 2;
        if (position.toLowerCase().equals("login"))
            bannerType = 1;
        else if (position.toLowerCase().equals("main"))
            bannerType = 2;
        else if (position.toLowerCase().equals("shop"))
            bannerType = 3;
        else if (position.toLowerCase().equals("end"))
            bannerType = 4;
        else if (position.toLowerCase().equals("ingame"))
            bannerType = 5;
        else if (position.toLowerCase().equals("eventauto"))
            bannerType = 6;
        else if (position.toLowerCase().equals("eventmanual"))
            bannerType = 7;

        bannerActivity = null;
        // A final copy is needed because the anonymous listener below reads it after showBanner
        // has returned.
        final int showType = bannerType;
        // Types 6 and 7 go to the event endpoint, which returns a single object; every other type
        // goes to requestBanner, which returns an array.
        if (bannerType == 6 || bannerType == 7) {
            GPPlatformAPI.requestEventBanner(bannerType, new RALVATIX.GPCommonResopnseMessageListener() {
                public void didReceivedResponse(String response, String msg) {
                    GPLog.pushLog("showBanner - response : " + response);
                    GPLog.pushLog("showBanner - msg : " + msg);
                    // Cleared before any check, so an early exit here leaves no banner from an
                    // earlier call behind.
                    bannerList.clear();

                    if (response == null || response.length() <= 0) {
                        RALVATIX.getMainListener().didFinishedBanner(msg);
                        return;
                    }

                    try {
                        JSONObject objValue = new JSONObject(response);
                        JSONObject dataObj = objValue.getJSONObject("data");

                        // A missing field throws JSONException, which the catch below turns into
                        // didFinishedBanner(msg).
                        String direction = dataObj.getString("direction");
                        String linkUrl = dataObj.getString("linkUrl");
                        int isShowAuto = dataObj.getInt("showAuto");

                        GPLog.pushLog("showBanner - direction : " + direction);
                        GPLog.pushLog("showBanner - linkUrl : " + linkUrl);
                        GPLog.pushLog("showBanner - isShowAuto : " + isShowAuto);

                        /*
                        isShowAuto: (2:1일 1회 노출 / 3:노출 안함) (int 타입)
                         */

                        if (showType == 6)
                            linkUrl = linkUrl + "&auto=true";
                        else
                            linkUrl = linkUrl + "&auto=false";

                        // By now the URL ends in &auto=true for type 6 or &auto=false for type 7.
                        // Only type 6 is limited: showAuto 2 allows one show per day and showAuto
                        // 3 never shows, while type 7 always goes on.
                        if (isShowAuto == 2 && showType == 6) {
                            String currDateStr = GPUtil.getCurrentDate();
                            String cacheDateStr = GPUtil.getCacheDataString("event_banner");
                            if (cacheDateStr.equals(currDateStr)) {
                                GPLog.pushLog("[showBanner] It's already showed event banner for today.");
                                RALVATIX.getMainListener().didFinishedBanner(msg);
                                return;
                            }
                        } else if (isShowAuto == 3 && showType == 6) {
                            // Don't show if banner type is 3(Don't show).
                            GPLog.pushLog("[showBanner] It's not showing banner type.");
                            RALVATIX.getMainListener().didFinishedBanner(msg);
                            return;
                        }

                        // bannerName carries msg so that didFinishedBanner can report it when this
                        // banner is skipped.
                        GPBanner tmpBanner = new GPBanner();
                        tmpBanner.bannerType = 15;
                        tmpBanner.bannerURL = linkUrl;
                        tmpBanner.bannerName = msg;
                        bannerList.add(tmpBanner);

                        GPLog.pushLog("banner : " + tmpBanner.toString());

                        GPBanner resultBanner = bannerList.get(0);
                        // Today's date is saved before the popup opens, so a second type-6 request
                        // on the same day stops at the check above.
                        if (showType == 6)
                            GPUtil.setCacheDataString("event_banner", GPUtil.getCurrentDate());

                        // showBannerPopup ignores this argument except for logging and always
                        // reads bannerList.get(0).
                        showBannerPopup(resultBanner.bannerType);
                    } catch (JSONException e) {
                        RALVATIX.getMainListener().didFinishedBanner(msg);
                        e.printStackTrace();
                    }
                }
            });
        } else {
            GPPlatformAPI.requestBanner(bannerType, new RALVATIX.GPCommonResopnseMessageListener() {
                public void didReceivedResponse(String response, String msg) {
                    GPLog.pushLog("showBanner - response : " + response);

                    try {
                        JSONObject objValue = new JSONObject(response);
                        // data is read with getString and parsed again as an array.
                        JSONArray bannerArray = new JSONArray(objValue.getString("data"));

                        GPLog.pushLog("showBanner - array : " + bannerArray);
                        if (bannerArray.length() <= 0) {
                            // When nothing can be shown, a message of "end" is reported as
                            // "end_none"; the two later exits below do the same.
                            String tmpMsg = msg.equals("end") ? "end_none" : msg;
                            RALVATIX.getMainListener().didFinishedBanner(tmpMsg);
                            return;
                        }

                        bannerList.clear();

                        for (int i = 0; i < bannerArray.length(); i++) {
                            JSONObject jsonObj = bannerArray.getJSONObject(i);

                            GPBanner tmpBanner = new GPBanner();
                            tmpBanner.setData(jsonObj);
                            tmpBanner.bannerName = msg;
                            GPLog.pushLog("banner : " + tmpBanner.toString());

                            // Only entries for which isSameBannerType returns true are kept, in
                            // response order, so the first match is shown first.
                            if (tmpBanner.isSameBannerType())
                                bannerList.add(tmpBanner);
                        }

                        GPLog.pushLog("banner size : " + bannerList.size());
                        if (bannerList.size() > 0) {
                            GPBanner resultBanner = bannerList.get(0);
                            showBannerPopup(resultBanner.bannerType);
                        } else {
                            String tmpMsg = msg.equals("end") ? "end_none" : msg;
                            RALVATIX.getMainListener().didFinishedBanner(tmpMsg);
                        }
                    } catch (JSONException e) {
                        String tmpMsg = msg.equals("end") ? "end_none" : msg;
                        RALVATIX.getMainListener().didFinishedBanner(tmpMsg);
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the head of bannerList, skipping banners already seen today. For a list [A seen today,
     * B], A is reported with didFinishedBanner, removed, and the method calls itself again, which
     * shows B. The recursion ends when the list is empty. It also returns at once if there is no
     * Context.
     */
    static public void showBannerPopup(int type) {
        GPLog.pushLog("showBannerPopup - type : " + type);

        Context context = RALVATIX.getContext();
        if (context == null) return;

        if (bannerList.size() <= 0) return;
        GPBanner banner = bannerList.get(0);

        if (banner == null) return;

        // Each banner ID has its own cache key; ID 12 gives "banner_12".
        String _key = String.format("banner_%s", banner.bannerID);
        String currDateStr = GPUtil.getCurrentDate();
        String cacheDateStr = GPUtil.getCacheDataString(_key);
        if (cacheDateStr.equals(currDateStr)) {
            GPLog.pushLog(String.format("[%s] banner is not showing for today.", _key));
            RALVATIX.getMainListener().didFinishedBanner(banner.bannerName);
            if (bannerList.size() <= 0) return;
            bannerList.remove(0);
            showBannerPopup(type);
            return;
        }

        // The flag is raised before the activity starts.
        RALVATIX.isShowActivity = true;
        // BannerActivity receives every banner field as an Intent extra.
        Intent intent = new Intent(context, BannerActivity.class);
        intent.putExtra("bannerID", banner.bannerID);
        intent.putExtra("bannerName", banner.bannerName);
        intent.putExtra("bannerType", banner.bannerType);
        intent.putExtra("bannerURL", banner.bannerURL);
        intent.putExtra("showTime", banner.showTime);
        intent.putExtra("linkType", banner.linkType);
        intent.putExtra("linkURL", banner.linkURL);
        intent.putExtra("showToday", banner.showToday);

        context.startActivity(intent);
    }

    static public void closeBanner() {
        if (bannerActivity == null) return;
        bannerActivity.pushClose();
    }

    /**
     * True only while a BannerActivity reference is held.
     */
    static public boolean isOpenedBanner() {
        if (bannerActivity != null) return true;
        return false;
    }

    /**
     * Opens a URL in BannerActivity without any server request. The type comes from orientation
     * and isAlternate: portrait gives 9 (11 if alternate), and anything else gives 10 (12 if
     * alternate).
     */
    static public void ShowWebview(String url, boolean isAlternate) {
        if (url == null || url.length() <= 0) {
            GPLog.pushLog("[showWebView] url is not valid.");
            return;
        }

        Context context = RALVATIX.getContext();
        if (context == null) return;

        // A fresh GPBanner is used, so every field that is not set below keeps its default value.
        GPBanner banner = new GPBanner();
        RALVATIX.isShowActivity = true;

        // Every value other than ORIENTATION_PORTRAIT, including undefined, takes the landscape
        // branch.
        int orientation = RALVATIX.getContext().getResources().getConfiguration().orientation;
        GPLog.pushLog("[showWebView] orientation : " + orientation);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isAlternate) banner.bannerType = 11;
            else banner.bannerType = 9;
        } else {
            if (isAlternate) banner.bannerType = 12;
            else banner.bannerType = 10;
        }

        banner.bannerURL = url;
        banner.isWebviewType = true;
        GPLog.pushLog("[showWebView] banner : " + banner);

        Intent intent = new Intent(context, BannerActivity.class);
        intent.putExtra("bannerID", banner.bannerID);
        intent.putExtra("bannerName", banner.bannerName);
        intent.putExtra("bannerType", banner.bannerType);
        intent.putExtra("bannerURL", banner.bannerURL);
        intent.putExtra("showTime", banner.showTime);
        intent.putExtra("linkType", banner.linkType);
        intent.putExtra("linkURL", banner.linkURL);
        intent.putExtra("showToday", banner.showToday);
        // Unlike showBannerPopup, this path also passes isWebviewType, set to true.
        intent.putExtra("isWebviewType", banner.isWebviewType);

        context.startActivity(intent);
    }

    /**
     * Forwards msg to the open popup; it is dropped when bannerActivity is null.
     */
    static public void sendMessageForBanner(String msg) {
        if (bannerActivity == null) return;
        bannerActivity.sendMessageForBanner(msg);
    }
}
