/*
 * 폰 대역(stand-in): 실제 기기 대신 Robolectric 이 런처 intent 로 MainActivity 를 띄우고
 * 생성→시작→재개→일시정지→종료를 거치며 사람이 보게 될 것을 출력한다.
 * 시작: mvn -q test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false
 */
package kr.renvotia.docs;

import android.content.Intent;
import android.view.WindowManager.LayoutParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void run() {
        PhoneKeyStore.install();   // 폰의 키스토어
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("kr.renvotia.docs", MainActivity.class.getName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = c.get();
        ShadowWebView w = shadowOf(a.web);
        System.out.println("URL: " + w.getLastLoadedUrl());
        System.out.println("UA: " + a.web.getSettings().getUserAgentString());
        System.out.println("FLAG_SECURE: " + ((a.getWindow().getAttributes().flags & LayoutParams.FLAG_SECURE) != 0));
        System.out.println("ImjaAndroid: " + w.getJavascriptInterface("ImjaAndroid").getClass().getName());
        c.pause().stop().destroy();
        System.out.println("종료 시 JS: " + w.getLastEvaluatedJavascript());
    }
}
