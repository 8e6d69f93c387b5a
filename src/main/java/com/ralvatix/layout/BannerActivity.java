/*
 * Shows one promotional banner per launch as a full-screen activity, picking a layout and WebView
 * from the integer banner type in the intent and loading the banner URL into it. The head of
 * GPPromotion.bannerList is the banner on screen. Closing goes through pushCloseBanner, which
 * animates slide banners out and then runs pushClose to restore the previous RALVATIX context and
 * finish, followed by showNextBanner to drop the head and ask GPPromotion for the next popup. Page
 * script reaches the activity through the bridge registered as "Android", and sendMessageForBanner
 * sends messages back to the page. isShowBanner and isAnimating gate showing and closing so that
 * neither runs twice during a transition.
 */
package com.ralvatix.layout;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvatix.R;
import com.ralvatix.core.GPUtil;
import com.ralvatix.interfaces.GPLog;
import com.ralvatix.interfaces.RALVATIX;
import com.ralvatix.promotion.GPPromotion;

public class BannerActivity extends Activity {

    /**
     * Static so the SSL dialog can reach the live activity; it is set in onCreate and cleared in
     * pushClose, so it is null once the banner has closed.
     */
    private static Context mContext;
    public static Context getContext() {return mContext;}

    private WebView webviewMain;
    private RelativeLayout layoutSlideTop;
    private RelativeLayout layoutSlideBottom;
    private RelativeLayout layoutBigBasic;
    private RelativeLayout layoutBigFull;
    private RelativeLayout layoutEndingVertical;
    private RelativeLayout layoutEndingHorizontal;
    private RelativeLayout layoutEvent;

    private TextView buttonBannerClose;

    /**
     * True while a show or hide transition is running; showBanner, pushCloseBanner and onResume
     * all return early while it is set.
     */
    private boolean isAnimating = false;
    /**
     * True from showBanner until pushCloseBanner starts the hide. Closing is ignored while it is
     * false, so repeated close taps do nothing.
     */
    private boolean isShowBanner = false;
    /**
     * Toggled by the today checkboxes; if it is true when the banner closes, the current date is
     * cached under banner_ plus the banner ID.
     */
    private boolean isTodayOn = false;
    /**
     * Set when the bridge opens a link externally, so the next resume is not treated as a close
     * and the auto-close timer leaves the banner open.
     */
    private boolean isTouchedBanner = false;

    /**
     * Layout selector from the intent. 1 and 3 slide from the top, 2 and 4 slide from the bottom,
     * 5, 7, 9 and 10 use the basic big layout, 6, 8, 11 and 12 use the full big layout, 13 and 14
     * are the vertical and horizontal ending layouts, and 15 is the event layout. The default -1
     * matches none of them.
     */
    private int bannerType = -1;
    /**
     * Seconds the banner stays before closing itself; zero or less disables the auto-close timer.
     */
    private float showTime = 0;

    private boolean showToday = false;

    private String bannerID = "";
    private String bannerName = "";
    private String bannerURL = "";
    private String linkType = "";
    private String linkURL = "";

    /**
     * When true, display follows page load after 10 ms instead of 300 ms, and pushClose finishes
     * without reporting didFinishedBanner.
     */
    private boolean isWebviewType = false;

    /**
     * Milliseconds for each slide animation. It also paces the close-button reveal (twice this
     * value) and the delay before pushClose runs after a close.
     */
    private long durationBannerAni = 300;

    /**
     * RALVATIX context that was in force before this activity took over; pushClose puts it back.
     */
    private Context mContextOld = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        this.setContentView(R.layout.activity_banner);

        Intent intentOld = getIntent();

        isAnimating = false;
        isShowBanner = false;

        bannerID = intentOld.getStringExtra("bannerID");
        bannerName = intentOld.getStringExtra("bannerName");
        bannerType = intentOld.getIntExtra("bannerType", -1);
        showTime = intentOld.getFloatExtra("showTime", 0f);

        bannerURL = intentOld.getStringExtra("bannerURL");
        linkType = intentOld.getStringExtra("linkType");
        linkURL = intentOld.getStringExtra("linkURL");

        showToday = intentOld.getBooleanExtra("showToday", false);

        isWebviewType = intentOld.getBooleanExtra("isWebviewType", false);

        // initControls must run first because it assigns the layout fields that initAllBanners
        // hides. bannerType is already read at this point, so the event type can hide the X
        // button.
        initControls();

        // Every layout starts invisible; only showBanner, reached from the page-load path, reveals
        // one.
        initAllBanners();

        // 배너 URL 있으면 웹뷰 로딩
        loadWebview();

        // Marks a banner activity as in front; pushClose resets it.
        RALVATIX.isShowActivity = true;

        if(RALVATIX.mUnityPlayer != null) {
            RALVATIX.mUnityPlayer.resume();
        }

        // Swaps the shared RALVATIX context to this activity and remembers the previous one, so
        // pushClose can restore it.
        mContext = this;
        mContextOld = RALVATIX.getContext();
        RALVATIX.setContext(mContext);

        GPPromotion.bannerActivity = this;

        GPLog.pushLog("[onCreate] RALVATIX.isShowActivity : " + RALVATIX.isShowActivity);
    }

    // 현재 화면 회전 방향으로 고정
    private void lockSceenOrientation() {
        // Does nothing outside Unity builds.
        if(RALVATIX.isUnityBuild == false) {
            return;
        }

        getRequestedOrientation();

        // Maps the current display rotation to the matching fixed orientation; for example,
        // ROTATION_90 gives SCREEN_ORIENTATION_LANDSCAPE, and any value other than 0, 90 or 180
        // falls through to reverse landscape.
        Display display =
                ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        setRequestedOrientation(rotation == Surface.ROTATION_0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : (rotation == Surface.ROTATION_90 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : (rotation == Surface.ROTATION_180 ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)));
    }

    @Override
    public void onBackPressed() {
        GPLog.pushLog("[onBackPressed]");

        // For ending banners, back counts as cancel: the head banner is renamed end_cancel, and
        // pushClose reports that name through didFinishedBanner when it is the last banner.
        // Nothing happens unless a banner is shown and idle, because pushCloseBanner checks those
        // flags.
        if((bannerType == 13 || bannerType == 14) && GPPromotion.bannerList.size() > 0) {
            GPPromotion.bannerList.get(0).bannerName =  "end_cancel";
        }

        pushCloseBanner();
    }

    @Override
    public void onResume() {
        super.onResume();

        GPLog.pushLog("[onResume]");

        // A resume while a banner is shown and idle means the user came back from elsewhere.
        // Unless that was the external link opened by the bridge, the banner closes and the next
        // one is requested a second later. The first resume after onCreate returns here because
        // nothing is shown yet.
        if(isShowBanner == false) {
            return;
        }

        if(isAnimating == true) {
            return;
        }

        if(isTouchedBanner == true) {
            isTouchedBanner = false;
            return;
        }

        // pushClose finishes this activity, but the runnable posted below still runs on the main
        // looper and advances the queue.
        pushClose();

        // 다음 배너 보여줌.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showNextBanner();

            }
        }, 1000);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // API 26 에서는 방향 요청을 무시함.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    private void initControls() {
        // 닫기
        buttonBannerClose = findViewById(R.id.button_banner_close);

        if(buttonBannerClose != null) {
            // 공지사항의 경우 배너 X 버튼 숨김.
            if(bannerType == 15) {
                buttonBannerClose.setVisibility(View.INVISIBLE);
            }

            buttonBannerClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The X button does nothing while the head banner is named end, and also for
                    // any type of 5 or above, so in practice it only closes slide banners 1 to 4.
                    int sizeBanners = GPPromotion.bannerList.size();
                    if(sizeBanners > 0) {
                        String curBannerName = GPPromotion.bannerList.get(0).bannerName;
                        if(curBannerName.equals("end")) {
                            return;
                        }
                    }

                    if(bannerType >= 5) {
                        return;
                    }
                    pushCloseBanner();
                }
            });
        }

        // The event close button starts hidden and is revealed only by showBannerWeb for type 15.
        // It calls pushClose directly, which skips the animation and does not advance to the next
        // banner.
        Button buttonEvnetClose = findViewById(R.id.banner_event_close);

        if(buttonEvnetClose != null) {
            buttonEvnetClose.setVisibility(View.INVISIBLE);
            buttonEvnetClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushClose();
                }
            });
        }

        // 배너 영역 터치가 아래로 전달되지 않도록 빈 리스너 등록.
        layoutSlideTop = findViewById(R.id.layout_banner_slide_top);

        if(layoutSlideTop != null) {
            layoutSlideTop.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutSlideBottom = findViewById(R.id.layout_banner_slide_bottom);

        if(layoutSlideBottom != null) {
            layoutSlideBottom.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutBigBasic = findViewById(R.id.layout_banner_big_basic);

        if(layoutBigBasic != null) {
            layoutBigBasic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutBigFull = findViewById(R.id.layout_banner_big_full);

        if(layoutBigFull != null) {
            layoutBigFull.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutEndingVertical = findViewById(R.id.layout_banner_ending_vertical);

        if(layoutEndingVertical != null) {
            layoutEndingVertical.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutEndingHorizontal = findViewById(R.id.layout_banner_ending_horizontal);

        if(layoutEndingHorizontal != null) {
            layoutEndingHorizontal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        layoutEvent = findViewById(R.id.layout_banner_big_event);

        if(layoutEvent != null) {
            layoutEvent.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        TextView textSlideTopClose = findViewById(R.id.button_slide_top_close);
        TextView textSlideBottomClose= findViewById(R.id.button_slide_bottm_close);

        ImageView imageSlideTopClose = findViewById(R.id.banner_slide_top_close);
        if(imageSlideTopClose != null) {
            imageSlideTopClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        ImageView imageSlideBottomClose = findViewById(R.id.banner_slide_bottom_close);
        if(imageSlideBottomClose != null) {
            imageSlideBottomClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        ImageView imageBigBasicClose = findViewById(R.id.banner_big_basic_close);
        if(imageBigBasicClose != null) {
            imageBigBasicClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        ImageView imageBigFulClose = findViewById(R.id.banner_big_full_close);
        if(imageBigFulClose != null) {
            imageBigFulClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        // The X and cancel controls of the ending layouts rename the head banner end_cancel before
        // closing, while the OK buttons close with the name unchanged. That name is what
        // didFinishedBanner receives if this is the last banner.
        ImageView imageEndVerticalClose = findViewById(R.id.banner_ending_vertical_close);
        if(imageEndVerticalClose != null) {
            imageEndVerticalClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(GPPromotion.bannerList.size() > 0) {
                        GPPromotion.bannerList.get(0).bannerName = "end_cancel";
                    }

                    pushCloseBanner();
                }
            });
        }

        ImageView imageEndHorizontalClose = findViewById(R.id.banner_ending_horizontal_close);
        if(imageEndHorizontalClose != null) {
            imageEndHorizontalClose.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(GPPromotion.bannerList.size() > 0) {
                        GPPromotion.bannerList.get(0).bannerName = "end_cancel";
                    }
                    pushCloseBanner();
                }
            });
        }

        Button buttonEndCancelVertical = findViewById(R.id.banner_button_cancel_vertical);
        if(buttonEndCancelVertical != null) {
            buttonEndCancelVertical.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(GPPromotion.bannerList.size() > 0) {
                        GPPromotion.bannerList.get(0).bannerName = "end_cancel";
                    }
                    pushCloseBanner();
                }
            });
        }

        Button buttonEndOkVertical = findViewById(R.id.banner_button_ok_vertical);
        if(buttonEndOkVertical != null) {
            buttonEndOkVertical.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        Button buttonEndCancelHorizontal = findViewById(R.id.banner_button_cancel_horizontal);
        if(buttonEndCancelHorizontal != null) {
            buttonEndCancelHorizontal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(GPPromotion.bannerList.size() > 0) {
                        GPPromotion.bannerList.get(0).bannerName = "end_cancel";
                    }
                    pushCloseBanner();
                }
            });
        }

        Button buttonEndOkHorizontal = findViewById(R.id.banner_button_ok_horizontal);
        if(buttonEndOkHorizontal != null) {
            buttonEndOkHorizontal.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushCloseBanner();
                }
            });
        }

        // 오늘 하루 그만 보기
        CheckBox checkBoxTodayBasic = findViewById(R.id.checkbox_today_basic);

        if(checkBoxTodayBasic != null) {
            // The checkbox and its label appear only when the intent set showToday.
            checkBoxTodayBasic.setVisibility((showToday == true ? View.VISIBLE : View.INVISIBLE));

            checkBoxTodayBasic.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each click flips isTodayOn. Turning it on closes the banner at once, and
                    // pushCloseBanner then stores today's date for this banner ID; turning it off
                    // does nothing further.
                    pushToday();
                }
            });
        }

        CheckBox checkBoxTodayFull = findViewById(R.id.checkbox_today_full);

        if(checkBoxTodayFull != null) {
            checkBoxTodayFull.setVisibility((showToday == true ? View.VISIBLE : View.INVISIBLE));

            checkBoxTodayFull.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    pushToday();
                }
            });
        }

        TextView textTodayBasic = findViewById(R.id.text_today_basic);

        if(textTodayBasic != null) {
            textTodayBasic.setVisibility((showToday == true ? View.VISIBLE : View.INVISIBLE));
            textTodayBasic.setText(R.string.notice_duration);
        }

        TextView textTodayFull = findViewById(R.id.text_today_full);

        if(textTodayFull != null) {
            textTodayFull.setVisibility((showToday == true ? View.VISIBLE : View.INVISIBLE));
            textTodayFull.setText(R.string.notice_duration);
        }
    }

    protected void loadWebview() {
        // Chooses the WebView inside the layout for bannerType, using the same grouping as
        // showBannerWeb. An unmatched type leaves webviewMain null and nothing loads.
        if(bannerType == 1 || bannerType == 3) {
            webviewMain = findViewById(R.id.webview_slide_top);
        } else if(bannerType == 2 || bannerType == 4) {
            webviewMain = findViewById(R.id.webview_slide_bottom);
        } else if(bannerType == 5 || bannerType == 7 || bannerType == 9 || bannerType == 10) {
            webviewMain = findViewById(R.id.webview_big_basic);
        } else if(bannerType == 6 || bannerType == 8 || bannerType == 11 || bannerType == 12) {
            webviewMain = findViewById(R.id.webview_big_full);
        } else if(bannerType == 13) {
            webviewMain = findViewById(R.id.webview_ending_vertical);
        } else if(bannerType == 14) {
            webviewMain = findViewById(R.id.webview_ending_horizontal);
        } else if(bannerType == 15) {
            webviewMain = findViewById(R.id.webview_big_event);
        }

        if(webviewMain == null) {
            return;
        }

        // Only http or https URLs load. Because showBanner is called only from this load path, an
        // empty or other-scheme URL leaves the activity up with every banner hidden.
        if(bannerURL.length() <= 0) {
            return;
        }

        if(isWebUrl(bannerURL) == false) {
            return;
        }

        runOnUiThread(new Runnable() {
            @SuppressLint({"NewApi", "JavascriptInterface"})
            public void run() {
                webviewMain.setVisibility(View.VISIBLE);
                webviewMain.setBackgroundColor(Color.WHITE);
                // Exposes AndroidWebviewBridge to page script as window.Android, with its close,
                // web and deep methods.
                webviewMain.addJavascriptInterface(new AndroidWebviewBridge(), "Android");
                webviewMain.setInitialScale(1);
                webviewMain.getSettings().setDomStorageEnabled(true);
                // With caching off, every launch fetches the banner page from the network.
                webviewMain.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webviewMain.getSettings().setJavaScriptEnabled(true);
                webviewMain.getSettings().setUseWideViewPort(true);
                webviewMain.loadUrl(bannerURL);

                // Types 9 to 12 are shown right away, before the page finishes; onPageFinished
                // skips them, and the isShowBanner guard in showBanner would also stop a second
                // show.
                if(bannerType == 9 || bannerType == 10 || bannerType == 11 || bannerType == 12) {
                    showBanner(bannerType);

                }
                webviewMain.setWebViewClient(new WebViewClient() {
                    public void onPageStarted(WebView view, String url) {
                    }

                    public void onPageFinished(WebView webview, String url) {
                        if(bannerType == 9 || bannerType == 10 || bannerType == 11 || bannerType == 12) {
                            return;
                        }

                        // 웹뷰 로딩 완료 후 딜레이를 두고 배너 표시
                        if(isWebviewType == true) {
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run(){
                                    showBanner(bannerType);
                                }
                            }, 10);
                        } else {
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run(){
                                    showBanner(bannerType);
                                }
                            }, 300);
                        }
                        GPLog.pushLog("url : " + url);
                    }

                    @Override
                    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                        // Uses the static context, which is null once pushClose has run. In that
                        // case the handler is never answered.
                        Context context = BannerActivity.getContext();
                        if(context == null) {
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
                        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                        // Both the yes and no buttons cancel the request, so the page load stops
                        // either way.
                        builder.setPositiveButton(R.string.string_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                        builder.setNegativeButton(R.string.string_no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                handler.cancel();
                            }
                        });
                        final AlertDialog dialog = builder.create();
                        dialog.show();

                        GPLog.pushLog("[onReceivedSslError] error " + error);
                    }

                });
            }
        });

        // Page console output is copied to GPLog. JavaScript alerts are logged and confirmed at
        // once, so no dialog appears and the script carries on.
        webviewMain.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                GPLog.pushLog("consoleMessage : " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                GPLog.pushLog("[onJsAlert] view : " + view + " url : " + url + " message : " + message + " result : " + result);
                result.confirm();
                return true;
            }
        });
    }

    /**
     * Ends the activity without an exit animation: it detaches from GPPromotion, restores the
     * previous context and finishes. For non-webview types it reports didFinishedBanner with the
     * head banner's name when exactly one banner remains, meaning this is the last. It does not
     * advance the queue; callers that want the next banner call showNextBanner themselves.
     */
    public void pushClose() {
        GPLog.pushLog("[BannerActivity] pushClose");
        // Context 원복.
        GPPromotion.bannerActivity = null;
        mContext = null;
        RALVATIX.setContext(mContextOld);

        if(isWebviewType == true) {
            RALVATIX.isShowActivity = false;
            finish();
            return;
        }

        // 마지막 배너를 닫으면 didFinishedBanner 처리.
        if(GPPromotion.bannerList.size() == 1) {
            RALVATIX.getMainListener().didFinishedBanner(GPPromotion.bannerList.get(0).bannerName);
        }

        RALVATIX.isShowActivity = false;

        // 액티비티 종료
        finish();

        // Zero resource IDs turn off the activity's exit transition.
        overridePendingTransition(0, 0);
    }

    private void pushTouchBanner() {
    }

    /**
     * Only a shown, idle banner closes. isShowBanner is cleared and isAnimating is set at once, so
     * further taps, back presses and the auto-close timer do nothing. Slide types animate off
     * screen; big, ending and event types have no animation but still wait durationBannerAni
     * before pushClose and showNextBanner run.
     */
    private void pushCloseBanner() {
        if(isShowBanner == false) {
            return;
        }

        if(isAnimating == true) {
            return;
        }

        GPLog.pushLog("[BannerActivity] pushCloseBanner : " + bannerType);

        if(bannerType == 1 || bannerType == 3) {
            if(layoutSlideTop != null) {
                layoutSlideTop.setVisibility(View.VISIBLE);

                // Moves from 0 to minus the layout's height; for example, a 200 px banner rises
                // 200 px over 300 ms. Fill-after keeps it off screen until the activity finishes.
                TranslateAnimation outSlideToTop = new TranslateAnimation( 0, 0, 0, -layoutSlideTop.getHeight());
                outSlideToTop.setDuration(durationBannerAni);
                outSlideToTop.setFillAfter(true);
                layoutSlideTop.startAnimation(outSlideToTop);
            }
        } else if(bannerType == 2 || bannerType == 4) {
            if(layoutSlideBottom != null) {
                layoutSlideBottom.setVisibility(View.VISIBLE);

                TranslateAnimation outSlideToBottom = new TranslateAnimation( 0, 0, 0, layoutSlideBottom.getHeight());
                outSlideToBottom.setDuration(durationBannerAni);
                outSlideToBottom.setFillAfter(true);
                layoutSlideBottom.startAnimation(outSlideToBottom);
            }
        }

        isAnimating = true;
        isShowBanner = false;

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                pushClose();

                // 닫기 버튼 숨김.
                if(buttonBannerClose != null) {
                    buttonBannerClose.setVisibility(View.INVISIBLE);

                }

                // 다음 배너 보여줌.
                showNextBanner();
            }
        }, durationBannerAni);

        // The date is cached at once, before the delayed close runs. The key always has the fixed
        // banner_ prefix, so it is never empty.
        if(isTodayOn == true) {
            String keyToday = String.format("banner_%s", bannerID);

            if(keyToday.length() > 0) {
                String valueToday = GPUtil.getCurrentDate();
                GPUtil.setCacheDataString(keyToday, valueToday);
            }
        }
    }

    private void pushToday() {
        // Flipped on every click, so a second click clears the request before any close has stored
        // it.
        isTodayOn = !isTodayOn;

        if(isTodayOn == true) {
            pushCloseBanner();
        }
    }

    // 배너 보여주기
    private void showBanner(int type) {
        // Ignored while animating or already shown, so the early show for types 9 to 12 and any
        // later call cannot stack.
        GPLog.pushLog("[showBanner] type : " + type);

        if(isAnimating == true) {
            return;
        }

        if(isShowBanner == true) {
            return;
        }

        // 모든 배너와 닫기 버튼 숨김.
        initAllBanners();

        // Saved here because pushCloseBanner, initAllBanners and showNextBanner all read the
        // current type.
        bannerType = type;

        if(type == 1 || type == 3) {
            showBannerSlide(true);
        } else if(type == 2 || type == 4) {
            showBannerSlide(false);
        } else if(type >= 5) {
            showBannerWeb(type);
        }

        // isAnimating stays true for two animation lengths (600 ms with the default 300). After
        // that the X button appears, and closing is blocked until then.
        isAnimating = true;
        isShowBanner = true;

        // 애니메이션 후 닫기 버튼 보여주기.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                isAnimating = false;

                // 닫기 버튼 보여줌.
                if(buttonBannerClose != null) {
                    buttonBannerClose.setVisibility(View.VISIBLE);

                }
            }
        }, durationBannerAni * 2);

        // The auto-close fires after twice durationBannerAni plus showTime in whole seconds. The
        // cast applies before the multiply, so a showTime of 2.5 gives 600 + 2000 = 2600 ms. A
        // banner whose link was opened externally stays open.
        if(showTime > 0) {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    isAnimating = false;

                    if(isTouchedBanner == false) {
                        pushCloseBanner();
                    }
                }
            }, (durationBannerAni * 2) + (long)showTime * 1000); // 초를 밀리초 변환.
        }
    }

    // 배너 모두 숨기기
    private void initAllBanners() {
        // 모든 애니메이션 삭제[시작]
        if(bannerType == 1 || bannerType == 3) {
            if(layoutSlideTop != null) {
                layoutSlideTop.clearAnimation();
            }
        } else if(bannerType == 2 || bannerType == 4) {
            if(layoutSlideBottom != null) {
                layoutSlideBottom.clearAnimation();
            }
        }
        //  모든 애니메이션 삭제[끝]

        // 모두 숨김.
        if(layoutSlideTop != null) {
            layoutSlideTop.setVisibility(View.INVISIBLE);
        }
        if(layoutSlideBottom != null) {
            layoutSlideBottom.setVisibility(View.INVISIBLE);
        }
        if(layoutBigBasic != null) {
            layoutBigBasic.setVisibility(View.INVISIBLE);
        }
        if(layoutBigFull != null) {
            layoutBigFull.setVisibility(View.INVISIBLE);
        }
        if(layoutEndingVertical != null) {
            layoutEndingVertical.setVisibility(View.INVISIBLE);
        }
        if(layoutEndingHorizontal != null) {
            layoutEndingHorizontal.setVisibility(View.INVISIBLE);
        }
        if(layoutEvent != null) {
            layoutEvent.setVisibility(View.INVISIBLE);
        }

        if(buttonBannerClose != null) {
            buttonBannerClose.setVisibility(View.INVISIBLE);
        }
    }

    // 슬라이드 배너 보여주기
    private void showBannerSlide(boolean isTop) {
        GPLog.pushLog("[showBannerSlide] isTop : " + isTop);

        // 슬라이드 애니메이션으로 배너 보여주기
        if(isTop == true) {
            if(layoutSlideTop != null) {
                layoutSlideTop.setVisibility(View.VISIBLE);

                // 위에서 밑으로 애니메이션
                TranslateAnimation inSlideFromTop = new TranslateAnimation( 0, 0, -layoutSlideTop.getHeight(), 0);
                inSlideFromTop.setDuration(durationBannerAni);
                inSlideFromTop.setFillAfter(true);
                layoutSlideTop.startAnimation(inSlideFromTop);

            }
        } else {
            if(layoutSlideBottom != null) {
                layoutSlideBottom.setVisibility(View.VISIBLE);

                // 밑에서 위로 애니메이션
                TranslateAnimation inSlideFromBottom = new TranslateAnimation( 0, 0, layoutSlideBottom.getHeight(), 0);
                inSlideFromBottom.setDuration(durationBannerAni);
                inSlideFromBottom.setFillAfter(true);
                layoutSlideBottom.startAnimation(inSlideFromBottom);
            }
        }
    }

    // 빅배너 보여주기
    private void showBannerWeb(int type) {
        GPLog.pushLog("[showBannerWeb] type : " + type);

        // 빅배너랑 공지사항은 애니메이션 없이 보여주기.
        if(type == 5 || type == 7 || type == 9 || type == 10) {
            if(layoutBigBasic != null) {
                layoutBigBasic.setVisibility(View.VISIBLE);
            }
        } else if(type == 6 || type == 8 || type == 11 || type == 12) {
            if(layoutBigFull != null) {
                layoutBigFull.setVisibility(View.VISIBLE);
            }
        } else if(type == 13) {
            if(layoutEndingVertical != null) {
                layoutEndingVertical.setVisibility(View.VISIBLE);
            }
        } else if(type == 14) {
            if(layoutEndingHorizontal != null) {
                layoutEndingHorizontal.setVisibility(View.VISIBLE);
            }
        } else if(type == 15) {
            // Type 15 also reveals the separate event close button that initControls hid.
            Button buttonEventClose = findViewById(R.id.banner_event_close);
            if(buttonEventClose != null) {
                buttonEventClose.setVisibility(View.VISIBLE);
            }

            if(layoutEvent != null) {
                layoutEvent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Accepts only the http and https schemes, ignoring case, so an upper-case HTTPS scheme
     * passes. Null, relative or other-scheme strings give false.
     */
    private static boolean isWebUrl(String url) {
        if(url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Drops the head of bannerList, which is the banner just closed, and asks GPPromotion to show
     * the next one with the current type. An empty list does nothing.
     */
    private void showNextBanner() {
        if(GPPromotion.bannerList.size() <= 0) {
            return;
        }

        GPPromotion.bannerList.remove(0);

        GPPromotion.showBannerPopup(bannerType);
    }

    // 배너 메시지 (js 로 보냄)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void sendMessageForBanner(final String message) {
        if(webviewMain == null) {
            return;
        }

        // JS 문자열 리터럴 안에 들어가도록 이스케이프
        final String escapedMessage = message == null ? null : message
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");

        // 웹뷰로 메시지 보내기
        webviewMain.post(() -> webviewMain.evaluateJavascript(String.format("window.mobileinterface.$emit('custom-message-to-dashboard', '%s')", escapedMessage), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                GPLog.pushLog("evaluateJavascript - result : " + s);
            }
        }));
    }

    /**
     * Page script calls these methods on a WebView background thread, so each one hops to the UI
     * thread before touching the activity.
     */
    private class AndroidWebviewBridge {

        @JavascriptInterface
        public void close() {
            runOnUiThread(new Runnable() {
                public void run() {
                    GPLog.pushLog("close");
                    pushClose();
                }
            });
        }

        @JavascriptInterface
        public void web(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    GPLog.pushLog("web - url : " + url);

                    if(url == null) {
                        return;
                    }

                    if(isWebUrl(url)) {
                        Context context = RALVATIX.getContext();
                        if(context == null) {
                            return;
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                        context.startActivity(intent);

                        isTouchedBanner = true;
                    }
                }
            });
        }

        @JavascriptInterface
        public void deep(final String url) {
            runOnUiThread(new Runnable() {
                public void run() {
                    GPLog.pushLog("deep - url : " + url);

                    // deep 링크 전달.
                    RALVATIX.getMainListener().didReceivedBannerLink(url);

                    if(bannerType == 15) {
                        return;
                    }

                    pushClose();
                }
            });
        }
    }

}
