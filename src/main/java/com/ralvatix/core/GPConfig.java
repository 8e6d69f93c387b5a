package com.ralvatix.core;

/**
* SDK 설정 값
*/
public class GPConfig {
    /** 게임 플랫폼 서버 주소 (게임이 설정) */
    public static String serverURL = "";
    /** true 이면 원스토어, false 이면 구글 플레이 */
    public static boolean useOneStore = false;

    /** 구글 플레이 결제 응답 코드(0..8)별 메시지 */
    public static final String[] EIAPResponseMessage = {
        "OK",
        "User canceled",
        "Service unavailable",
        "Billing unavailable",
        "Item unavailable",
        "Developer error",
        "Error",
        "Item already owned",
        "Item not owned"
    };
}
