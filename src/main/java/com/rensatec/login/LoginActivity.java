/*
 * Shows a sign-in screen titled with the app's label and, on a button press, starts the sign-in
 * intent from OAuthManager and handles its result. A static ListenerSignin, set beforehand through
 * setListenerSignin, receives the signed-in account, or a cancel on back press. With
 * OAuthManager.allowAnimationLogin set, the content fades out on click, fades back on failure, and
 * success hands over to InternalAnimation; otherwise the screen just fades away. Failures show an
 * alert chosen by network state and result status.
 */
package com.rensatec.login;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class LoginActivity extends AppCompatActivity {
    /**
     * Static, so it is shared by every instance and outlives this activity. It must be set before
     * launch, or success and cancel reach no one.
     */
    public static ListenerSignin mlistenerSigning ;
    private ImageView mBBVALogo;
    private TextView mTitleText;
    private Button mBtnSignin;
    private View contentView;
    public static void setListenerSignin(ListenerSignin listenerSignin) {
            mlistenerSigning = listenerSignin;
    }
    /**
     * Ties the result in onActivityResult to the sign-in intent started from the button.
     */
    private static final int RC_SIGN_IN = 9003;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        contentView = findViewById(R.id.contentLogin);

        mBBVALogo = findViewById(R.id.imageLogo);
        mTitleText = findViewById(R.id.textTitle);
        mBtnSignin = findViewById(R.id.btnSignin);
        mBtnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OAuthManager.allowAnimationLogin) {
                    // Fades the content out while sign-in runs; the failure branch of
                    // onActivityResult fades it back to full opacity.
                    contentView.animate()
                            .alpha(0f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                }

                // Started for a result, so the outcome comes back to onActivityResult under
                // RC_SIGN_IN.
                Intent signInIntent = OAuthManager.getInstance().singIn(LoginActivity.this);
                startActivityForResult(signInIntent,RC_SIGN_IN);
            }
        });

        Context contextApp =  getApplicationContext();
        try {
            // If the package lookup throws NameNotFoundException, the title falls back to the
            // fixed text below.
            contextApp.getPackageManager().getPackageInfo(contextApp.getPackageName(), 0);
            String name = getApplicationInfo().loadLabel(getPackageManager()).toString();
            mTitleText.setText(name);
        }
        catch (PackageManager.NameNotFoundException e) {
            mTitleText.setText("Application");
        }
    }

    /**
     * With animation on, opens InternalAnimation with a fade transition and finishes this screen;
     * otherwise it finishes with a fade override.
     */
    private void showAnimationFinish() {
        if (OAuthManager.allowAnimationLogin) {
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out);
            Bundle bundle = options.toBundle();
            Intent intent = new Intent(this, InternalAnimation.class);
            startActivity(intent, bundle);
            finish();
        }else {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the sign-in Intent.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // No result intent, or one that cannot be parsed, gives null: a failed sign-in.
            if (result == null) result = new GoogleSignInResult(null, Status.RESULT_INTERNAL_ERROR);
            if (result.isSuccess()) {
                // runOnUiThread runs the action at once on the UI thread, where onActivityResult
                // is called, so the screen is already finishing when the listener gets the
                // account.
                runOnUiThread(new Runnable() {
                   public void run() {
                       showAnimationFinish();
                   }
                });
                // With no listener set, success still closes the screen, but the account is passed
                // to no one.
                if (mlistenerSigning!=null) {
                    // The signed in account is stored in the result.
                    GoogleSignInAccount googleAccount = result.getSignInAccount();
                    mlistenerSigning.onSignin(googleAccount);
                }
            } else {
                // Sign failed messages.
                if (OAuthManager.allowAnimationLogin) {
                    // Undoes the fade-out from the button press so the user can try again.
                    contentView.animate()
                            .alpha(1f)
                            .setDuration(500)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                }
                            });
                }

                // Alerts are chosen in order: no network first, then any status message, then no
                // dialog for ERROR or 12501, then a generic sign-in alert. For example, offline
                // with a status message still shows the connection alert.
                if (!Tool.isNetworkAvailable(this)) {
                    String alertErrorConnection = getString(R.string.alert_ErrorConnection);
                    String alertErrorConnectionMessage = getString(R.string.alert_ErrorConnectionMessage);
                    ShowMessageError(this, alertErrorConnection, alertErrorConnectionMessage);
                } else if (result.getStatus().getStatusMessage()!=null) {
                    String alertErrorSignin =  getString(R.string.alert_ErrorSignin);
                    ShowMessageError(this, alertErrorSignin, result.getStatus().getStatusMessage());
                }else if ((result.getStatus().getStatusCode()==CommonStatusCodes.ERROR) || (result.getStatus().getStatusCode()==12501)){
                  //Sin error
                } else {
                    String alertErrorSignin =  getString(R.string.alert_ErrorSignin);
                    String alertErrorSigninMessage =  getString(R.string.alert_ErrorSigninMessage);
                  ShowMessageError(this, alertErrorSignin, alertErrorSigninMessage);
                }
            }
        }
    }

    /**
     * Callbacks for the host app: onSignin gets the account after a successful result, and
     * onCancel runs when the back button closes the screen.
     */
    public interface ListenerSignin {
        void onSignin(GoogleSignInAccount googleSignInAccount);
        void onCancel();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen even when no listener is set; the listener hears of the cancel
        // afterwards.
        finish();
        if (mlistenerSigning!=null)
            mlistenerSigning.onCancel();
    }

    /**
     * Shows a modal alert that neither back nor an outside tap dismisses; only the accept button,
     * which cancels the dialog, closes it, and the screen stays open.
     */
    private void ShowMessageError( Context context, String title , String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialogBlue);
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alert_aceptar),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog  alertDialog = builder.create();
        alertDialog.show();
    }
}
