/*
 * Plays a one-shot splash animation from the splash_animation.json asset, waits 800 ms after it
 * ends, then closes itself with a fade. LoginActivity starts it after a successful sign-in when
 * OAuthManager.allowAnimationLogin is set.
 */
package com.rensatec.login;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.airbnb.lottie.LottieAnimationView;

public class InternalAnimation extends AppCompatActivity {

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_animation);
        // Bound to the main looper, so the delayed continueApp call runs on the UI thread
        // alongside the activity's other view work.
        handler = new Handler(Looper.getMainLooper());

        LottieAnimationView animationView = findViewById(R.id.lottie_animation_view);
        animationView.setAnimation("splash_animation.json");
        animationView.playAnimation();
        animationView.loop(false);

        animationView.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    // The 800 ms delay keeps the last frame on screen before closing. Only the end
                    // event schedules the close; a cancel leaves the activity open.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            continueApp();
                        }
                    }, 800);
                } catch (Exception e) {
                    Log.e("LoginLib", "onAnimationEnd:" + e.getMessage());
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void continueApp(){
        finish();
        // Replaces the default close transition with a fade, the same pair LoginActivity uses.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
