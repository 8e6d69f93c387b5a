/*
 * Holds one banner read from a platform server response and decides whether it fits the current
 * screen orientation. setData fills the fields from a JSON object. isSameBannerType compares
 * bannerType with the orientation of RALVATIX's context, so the context must be set unless
 * bannerType is 15.
 */
package com.ralvatix.promotion;

import android.content.res.Configuration;

import com.ralvatix.interfaces.RALVATIX;

import org.json.JSONObject;

/**
* 배너 정보
*/
public class GPBanner {
    public String bannerID = "";
    public String bannerName = "";
    public String bannerURL = "";
    public String linkType = "";
    public String linkURL = "";
    public int bannerType = 0;
    public float showTime = 0f;
    public boolean showToday = false;
    public boolean isWebviewType = false;

    /**
    * 플랫폼 응답의 배너 객체 하나로 채우기
    */
    public void setData(JSONObject object) {
        // Each opt call falls back to the field's current value, so keys missing from the object
        // keep what an earlier setData stored.
        bannerID = object.optString("bannerID", bannerID);
        bannerName = object.optString("bannerName", bannerName);
        bannerURL = object.optString("bannerURL", bannerURL);
        linkType = object.optString("linkType", linkType);
        linkURL = object.optString("linkURL", linkURL);
        bannerType = object.optInt("bannerType", bannerType);
        showTime = (float) object.optDouble("showTime", showTime);
        showToday = object.optBoolean("showToday", showToday);
        isWebviewType = object.optBoolean("isWebviewType", isWebviewType);
    }

    /**
    * 배너 타입이 현재 화면 방향에 맞는지 (세로: 1, 2, 5, 6, 9, 11, 13 / 가로: 3, 4, 7, 8, 10, 12, 14 / 이벤트 15: 모두)
    */
    public boolean isSameBannerType() {
        if (bannerType == 15) {
            return true;
        }
        int orientation = RALVATIX.getContext().getResources().getConfiguration().orientation;
        switch (bannerType) {
            case 1: case 2: case 5: case 6: case 9: case 11: case 13:
                return orientation == Configuration.ORIENTATION_PORTRAIT;
            case 3: case 4: case 7: case 8: case 10: case 12: case 14:
                // Any orientation other than portrait counts here, undefined included: bannerType
                // 4 on a landscape screen gives true.
                return orientation != Configuration.ORIENTATION_PORTRAIT;
            default:
                // Unknown types such as 0 or 16 never match either orientation.
                return false;
        }
    }

    @Override
    public String toString() {
        return "GPBanner{bannerID=" + bannerID + ", bannerName=" + bannerName + ", bannerType=" + bannerType
                + ", bannerURL=" + bannerURL + ", linkType=" + linkType + ", linkURL=" + linkURL
                + ", showTime=" + showTime + ", showToday=" + showToday + ", isWebviewType=" + isWebviewType + "}";
    }
}
