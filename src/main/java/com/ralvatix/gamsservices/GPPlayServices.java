package com.ralvatix.gamsservices;

import android.app.Activity;
import android.content.Context;

import com.ralvatix.authentication.GPGooglePlay;
import com.ralvatix.interfaces.GPManager;
import com.ralvatix.interfaces.RALVATIX;

/**
*
*  구글 플레이 게임 서비스 클래스
* - 업적, 리더보드 지원
*/
public class GPPlayServices {
    public static boolean isLogined = false;

    /**
    * 구글플레이 게임 서비스 로그인
    */
    public static void login() {
        if (RALVATIX.getContext() == null) {
            return;
        }

        // isLogined reads false from here until finishSignIn sets it.
        isLogined = false;
        GPGooglePlay googlePlay = GPManager.getGooglePlay();
        if (googlePlay == null) {
            return;
        }

        // With a null listener, a successful sign-in only sets isLogined; nobody is called back.
        googlePlay.loginForGameServices(null);
    }

    /**
    * 업적 완료하기
    *
    * @param achievementID
    *            업적을 구분하는 아이디
    */
    public static void unlockAchievement(String achievementID){
        if (RALVATIX.getContext() == null) {
            return;
        }
        
        // Every call here returns silently when the context or GPManager's GPGooglePlay is null,
        // with no callback to the game.
        GPGooglePlay googlePlay = GPManager.getGooglePlay();
        if (googlePlay == null) {
            return;
        }
        googlePlay.unlockAchievement(achievementID);

    }

    /**
    * 업적 초기화 (현재 아무 동작도 하지 않음)
    *
    * @param achievementID
    *            업적을 구분하는 아이디
    */
    public static void resetAchievement(String achievementID){
        if (RALVATIX.getContext() == null) {
            return;
        }
    }

    /**
    * 리더보드 점수 기록
    *
    * @param leaderboardID
    *            리더보드 아이디
    * @param score
    *            점수
    */
    public static void updateLeaderboardScore(String leaderboardID, long score) {
        if (RALVATIX.getContext() == null) {
            return;
        }
        
        GPGooglePlay googlePlay = GPManager.getGooglePlay();
        if (googlePlay == null) {
            return;
        }
        googlePlay.submitScoreToLeaderboard(leaderboardID, score);
    }

    /**
    * 업적 전체 목록 화면 보기
    */
    public static void showAchievementBoard() {
        Context context = RALVATIX.getContext();
        if (context == null) {
            return;
        }
        
        GPGooglePlay googlePlay = GPManager.getGooglePlay();
        if (googlePlay == null) {
            return;
        }
        // The cast requires RALVATIX's context to be an Activity; any other Context throws
        // ClassCastException.
        googlePlay.openAchievementUI((Activity)context);
    }

    /**
    * 리더보드 전체 목록 화면 보기
    */
    public static void showLeaderBoard() {
        Context context = RALVATIX.getContext();
        if (context == null) {
            return;
        }
        
        GPGooglePlay googlePlay = GPManager.getGooglePlay();
        if (googlePlay == null) {
            return;
        }
        googlePlay.openLeaderboarUI((Activity)context);
    }
}
