/*
 * Holds the single GPGooglePlay, created lazily. It returns null while RALVATIX has no context and
 * tries creation again on the next call.
 */
package com.ralvatix.interfaces;

import com.ralvatix.authentication.GPGooglePlay;

public class GPManager {
    private static GPGooglePlay googlePlay = null;

    /**
    * 구글플레이 로그인 객체 (컨텍스트가 있을 때 처음 사용 시 생성)
    */
    public static GPGooglePlay getGooglePlay() {
        if (googlePlay == null && RALVATIX.getContext() != null) {
            googlePlay = new GPGooglePlay();
        }
        return googlePlay;
    }
}
