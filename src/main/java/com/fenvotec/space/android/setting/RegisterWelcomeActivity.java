/*
 * Registration screen: it reads name, email and phone from three fields, checks them, and sends a
 * registration request with the device id. Success is handled by responseCallback, which then
 * opens RegisteredActivity. A global layout listener detects the soft keyboard through the height
 * change of the scroll view. While the keyboard is up, shouldHideUI fades the header views and
 * slides the form upward. The privacy line is built from an HTML string resource, and its links
 * are replaced with spans that open an in-app web view action instead of the default URL handling.
 */
package com.fenvotec.space.android.setting;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvotec.space.android.Device;
import com.fenvotec.space.android.R;
import com.fenvotec.space.android.activity.AbstractSpaceActivity;
import com.fenvotec.space.android.utility.SpaceLog;
import com.fenvotec.space.android.webapi.ProductRegistrationRequestCalls;
import com.fenvotec.space.android.webapi.SpaceJSONObject;
import com.fenvotec.space.android.webapi.SpaceVolleyError;
import com.fenvotec.space.android.widget.SpaceEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterWelcomeActivity extends AbstractSpaceActivity {
    
    private static final String  TAG            = RegisterWelcomeActivity.class.getName();
    /**
     * A 500 reply whose error text equals this sentence exactly is still treated as a successful
     * registration; any change in wording on either side breaks that match.
     */
    private static final String  SERVER_ERROR_EXCEPTION = "Your Spacepack product has been registered successfully, but the confirmation email cannot be sent now.";
    private ScrollView mRootView = null;
    private View mContainerView = null;
    private SpaceEditText mNameEdit = null;
    private SpaceEditText mEmailEdit = null;
    private SpaceEditText mPhoneEdit = null;
    private TextView mPravicyView = null;
    private ImageView mSpaceIcon = null;
    private TextView mLetsStartTextView = null;
    private TextView mRegisterBenefitsTextView = null;
    private TextView mRegisterButton = null;
    private String mServiceUrl;
    private String mPravicyUrl;
    private String mName;
    private String mEmail;
    private String mPhone;

    /**
     * Runs on every layout pass. When the soft keyboard shrinks the window, the scroll view gets
     * shorter while the root view keeps its size. For example, root 1920 and scroll view 1100
     * gives 820, which is above 200, so the UI is hidden. A result of 0 with no keyboard restores
     * it. Because it fires repeatedly, shouldHideUI is re-entered and restarts animations toward
     * the same targets.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
            if (heightDiff > 200) { // if more than 200 pixels, its probably a keyboard...
                shouldHideUI(true);
            } else {
                shouldHideUI(false);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_welcome);
        // Both extras are formatted into the accept_privacy resource below; an absent extra comes
        // back as null.
        mPravicyUrl = getIntent().getStringExtra("privacy");
        mServiceUrl = getIntent().getStringExtra("service");
        mRootView = (ScrollView)findViewById(R.id.scrollView);
        mContainerView = findViewById(R.id.containerView);
        mNameEdit = (SpaceEditText)findViewById(R.id.fullname_edit);
        mEmailEdit = (SpaceEditText)findViewById(R.id.email_edit);
        mPhoneEdit = (SpaceEditText)findViewById(R.id.phone_edit);
        mPravicyView = (TextView)findViewById(R.id.accept_privacy);
        mSpaceIcon = (ImageView)findViewById(R.id.imageView);
        mLetsStartTextView = (TextView)findViewById(R.id.lets_start_text);
        mRegisterBenefitsTextView = (TextView)findViewById(R.id.register_text);
        mRegisterButton = (TextView)findViewById(R.id.register_button);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        
        // Registering here, after mRootView is found, is what drives the keyboard-based hide and
        // show behaviour.
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        
        String htmlLinkText = getString(R.string.accept_privacy,mPravicyUrl,mServiceUrl);
        mPravicyView.setText(Html.fromHtml(htmlLinkText));
        // Without a movement method, taps on the spans would never reach ClickableSpan.onClick.
        mPravicyView.setMovementMethod(LinkMovementMethod.getInstance());
        
        CharSequence spannedHtmlText = mPravicyView.getText();        
        Spannable mySpannable = null;
        // Html.fromHtml normally returns a Spannable. The text is copied, and clearSpans strips
        // every span (styling included). Then each original URLSpan's exact start and end range
        // gets a MyURLSpan, so a tap launches the web view intent rather than a plain URL view.
        if (spannedHtmlText instanceof Spannable) {
            int end =  spannedHtmlText.length();        
            mySpannable = (Spannable) mPravicyView.getText();

            URLSpan[] urls = mySpannable.getSpans(0, end, URLSpan.class);        
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(spannedHtmlText);            
            spannableStringBuilder.clearSpans();
            for (URLSpan url : urls) {
                MyURLSpan myURLSpan = new MyURLSpan(url.getURL());
                spannableStringBuilder.setSpan(myURLSpan, mySpannable.getSpanStart(url),mySpannable.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            mPravicyView.setText(spannableStringBuilder);
        }
        
    }
    /**
     * The keyboard is hidden first, which lets the layout listener restore the header.
     * Connectivity is checked before validation, so an offline user sees only the disconnect
     * toast, even with bad input.
     */
    public void onClickRegister(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(focusedView
                    .getWindowToken(), 0);
        }
        mName = mNameEdit.getEditTextString();
        mEmail = mEmailEdit.getEditTextString();
        mPhone = mPhoneEdit.getEditTextString();
        if (Device.getInstance().isConnected()) {
            if (isValidRegistrationForm()) {
                String deviceId = Device.getInstance().getDeviceId();
                register(mEmail, mName, mPhone, deviceId);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.disconnect_msg,
                    Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Checks run in order: name present, then email present, then email format. Only the first
     * failure is shown as a toast. The phone number is never checked, so it may be empty.
     */
    private boolean isValidRegistrationForm() {
        boolean isValid = false;

        if (!TextUtils.isEmpty(mName)) {
            if (!TextUtils.isEmpty(mEmail)) {
                if (checkEmail(mEmail)) {
                    isValid = true;
                } else {
                    Toast.makeText(getApplicationContext(), R.string.invalid_email,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.email_required,
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.name_required,
                    Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }
    private boolean checkEmail(String email) {
        boolean flag;
        try {
            String check = "^[a-z0-9A-Z_+]+([-|\\.][a-z0-9A-Z_+]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(email);
            flag = matcher.matches();
        } catch (Exception e) {
            SpaceLog.e(TAG, e.toString());
            flag = false;
        }
        return flag;
    }
    /**
     * Opens links through an implicit intent on the WEBVIEW action, passing the link under the
     * "url" extra.
     */
    private class MyURLSpan extends ClickableSpan {

        private String mUrl;

        MyURLSpan(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent i = new Intent("com.fenvotec.space.android.setting.WEBVIEW");
            i.putExtra("url", mUrl);
            startActivity(i);
        }
    }
    private void register(String email, String name, String phone, String deviceId) {
        // Shown here and hidden again at the top of responseCallback, whatever the result. The
        // activity is passed twice as the context and the response receiver.
        setProgressBarVisible(true);
        ProductRegistrationRequestCalls.registerDevice(email, name, phone, deviceId, this, this);
    }
    /**
     * Heights are read before the animations start. The container moves up by the icon's height.
     * Each form field, the privacy line and the button move up by the two header texts' combined
     * height. For example, an icon of 150 and texts of 60 and 90 shift the container by -150 and
     * the fields by -150.
     */
    private void shouldHideUI(boolean shouldHide) {
        if (shouldHide) {
            float mHeightToMove1 = mSpaceIcon.getHeight();
            float mHeightToMove2 = mLetsStartTextView.getHeight() + mRegisterBenefitsTextView.getHeight();
            mSpaceIcon.animate().alpha(0);
            mLetsStartTextView.animate().alpha(0);
            mRegisterBenefitsTextView.animate().alpha(0);
            
            
            mContainerView.animate().translationY(-mHeightToMove1).setListener(new AnimatorListenerAdapter() {  
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Once the container has finished moving, the scroll position resets to the
                    // top so the shifted form starts in view.
                    mRootView.smoothScrollTo(0, 0);
                }
            });
            
            mNameEdit.animate().translationY(-mHeightToMove2);
            mEmailEdit.animate().translationY(-mHeightToMove2);
            mPhoneEdit.animate().translationY(-mHeightToMove2);
            mPravicyView.animate().translationY(-mHeightToMove2);
            mRegisterButton.animate().translationY(-mHeightToMove2);
            
            
        } else {
            // Returns every view to full opacity and zero offset, undoing the hide branch.
            mSpaceIcon.animate().alpha(1);
            mLetsStartTextView.animate().alpha(1);
            mRegisterBenefitsTextView.animate().alpha(1);
            
            mContainerView.animate().translationY(0);
            mNameEdit.animate().translationY(0);
            mEmailEdit.animate().translationY(0);
            mPhoneEdit.animate().translationY(0);
            mPravicyView.animate().translationY(0);
            mRegisterButton.animate().translationY(0);
        }
    }
    @Override
    public void selectAllThumbnails() {

    }
    @Override
    public void deselectAllThumbnails() {

    }
    /**
     * A 200 reply, or a 500 reply carrying exactly SERVER_ERROR_EXCEPTION, counts as success. Any
     * other code, or a 500 reply with different or null text, leaves the user on the form with
     * only the progress bar hidden.
     */
    @Override
    public void responseCallback(int httpCode, SpaceJSONObject response,
            SpaceVolleyError error) {
        super.responseCallback(httpCode, response, error);

        setProgressBarVisible(false);
        if (httpCode == 200) {
            registerSuccess();
        } else if (httpCode == 500) {
            String stringError = error.retrieveStringError();
            if (stringError != null) {
                if (stringError.equals(SERVER_ERROR_EXCEPTION)) {
                    registerSuccess();
                }
            }
        }       
    }
    /**
     * finish removes this screen so Back does not return to the filled-in form.
     */
    private void registerSuccess() {
        Intent intent = new Intent(this, RegisteredActivity.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    
}
