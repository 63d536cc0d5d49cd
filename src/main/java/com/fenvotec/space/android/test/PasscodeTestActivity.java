/*
 * Builds a scrolling test screen for the device's passcode and recovery-email features: an email
 * field, old and new passcode fields, eight command buttons and a log view. All buttons share one
 * listener that reads the clicked button's tag and compares it, ignoring case, with the CMD labels
 * to pick the device call; each button's tag must therefore equal its label. Inputs are checked in
 * the listener before any device call, and each result is reported through sendLog, with a device
 * return of 0 shown as true. The helpers used for building views and logging come from
 * TestActivity.
 */
package com.fenvotec.space.android.test;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fenvotec.space.android.Device;

public class PasscodeTestActivity  extends TestActivity {

    Device mDevice;

    EditText mEditor1;
    EditText mEditor2;
    EditText mEditor3;

    /**
     * The labels double as dispatch keys in the listener, so renaming one changes both the button
     * text and the match.
     */
    private final String CMD_1 = "Get Email";
    private final String CMD_2 = "Set Email";
    private final String CMD_3 = "Find back";
    private final String CMD_4 = "Verify";
    private final String CMD_5 = "Disable";
    private final String CMD_6 = "Clear";
    private final String CMD_7 = "Set passcode";
    private final String CMD_8 = "Mount filesystem";

    private View.OnClickListener mListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A null tag matches no label and does nothing; a non-String tag throws
            // ClassCastException.
            String label = (String)v.getTag();
            sendLog("sendCommand: " + label);
            String content;

            // When the device is disconnected, every command stops here.
            if (!mDevice.isConnected()) {
                sendLog("Device connect fail.");
            } else if (CMD_1.equalsIgnoreCase(label)) {
                String email = mDevice.getEmail();
                sendLog("getEmail: " + email);
                if (mEditor1 != null) mEditor1.setText(email);
            } else if (CMD_2.equalsIgnoreCase(label)) {
                String email = null;

                if (mEditor1 != null) {
                    email = mEditor1.getText().toString();
                }
                if (TextUtils.isEmpty(email)) {
                    sendLog("Please enter recovery email.");
                } else if (email.contains("@")){
                    sendLog("setEmail: " + (mDevice.setEmail(email) == 0));
                } else {
                    sendLog("setEmail fail, not valid email.");
                }
            } else if (CMD_3.equalsIgnoreCase(label)) {
                // Uses the email stored on the device, not the text in the email field.
                String email = mDevice.getEmail();
                if (TextUtils.isEmpty(email)) {
                    sendLog("Recovery email not set. Can't find your passcode back.");
                } else {
                    sendLog("find passcode back." + mDevice.findBackPasscode(email));
                }
            } else if (CMD_4.equalsIgnoreCase(label)) {
                // Checks run in order: protection on, email set, field non-empty, printable ASCII,
                // at most 16 bytes. After the ASCII check each character is one byte, so the limit
                // is 16 characters.
                if (!mDevice.isPasscodeOn()) {
                    sendLog("Passcode protect is disabled.");
                }
                else if (!checkEmail()) {
                    sendLog("please set email first.");
                } else {
                    String oldpsw = null;
                    if (mEditor2 != null) {
                        oldpsw = ((EditText)mEditor2).getEditableText().toString();
                    }

                    if (TextUtils.isEmpty(oldpsw)) {
                        sendLog("Please enter old passcode.");
                    }
                    else if (!TextUtils.isPrintableAsciiOnly(oldpsw)) {
                        sendLog("There is unvalid chars.");
                    }
                    else {
                        byte[] passcode = oldpsw.getBytes();
                        if (passcode.length > 16) {
                            sendLog("The passcode is too long, Max bytes: 16");
                        } else {
                            sendLog("verifyPasscode: " + (mDevice.verifyPasscode(passcode) == 0));
                        }
                    }
                }
            } else if (CMD_5.equalsIgnoreCase(label)) {
                if (!mDevice.isPasscodeOn()) {
                    sendLog("Passcode protect is disabled.");
                }
                else if (mDevice.disablePasscode() == 0) {
                    sendLog("disablePasscode ok.");
                } else {
                    sendLog("disablePasscode fail.");
                    sendLog("please verify old passcode first.");
                }
            } else if (CMD_6.equalsIgnoreCase(label)) {
                // Clear calls resetPasscode with no check beyond the connection.
                sendLog("resetPasscode: " + (mDevice.resetPasscode() == 0));
            } else if (CMD_7.equalsIgnoreCase(label)) {
                // Needs a recovery email; the new passcode passes the same ASCII and 16-byte
                // checks as Verify.
                if (!checkEmail()) {
                    sendLog("please set email first.");
                } else {
                    String newpsw = null;
                    if (mEditor3 != null) {
                        newpsw = mEditor3.getEditableText().toString();
                    }

                    if (TextUtils.isEmpty(newpsw)) {
                        sendLog("Please enter new passcode.");
                    }
                    else if (!TextUtils.isPrintableAsciiOnly(newpsw)) {
                        sendLog("There is unvalid chars in new password");
                    } else {
                        byte[] new_passcode = newpsw.getBytes();
                        if (new_passcode.length > 16) {
                            sendLog("The new passcode is too long, Max bytes: 16");
                        } else {
                            String oldpsw = null;
                            if (mEditor2 != null) {
                                oldpsw = mEditor2.getEditableText().toString();
                            }

                            // The old passcode is used only if its field is non-empty and
                            // protection is on; it must verify before setPasscode is called.
                            // Otherwise null is passed as the old passcode, e.g. protection off
                            // with "1234" in the old field still sets the new one directly.
                            if (!TextUtils.isEmpty(oldpsw) && mDevice.isPasscodeOn()) {
                                if (!TextUtils.isPrintableAsciiOnly(oldpsw)) {
                                    sendLog("There is unvalid chars in old password");
                                } else {
                                    byte[] old_passcode = oldpsw.getBytes();
                                    if (old_passcode.length > 16) {
                                        sendLog("The old passcode is too long, Max bytes: 16");
                                    } else {
                                        if (mDevice.verifyPasscode(old_passcode) == 0){
                                            sendLog("setPasscode: " + (mDevice.setPasscode(old_passcode, new_passcode) == 0));
                                        } else {
                                            sendLog("verify old Passcode fail.");
                                        }
                                    }
                                }
                            } else {
                                sendLog("setPasscode: " + (mDevice.setPasscode(null, new_passcode) == 0));
                            }
                        }
                    } 
                }
            } else if (CMD_8.equalsIgnoreCase(label)) {
                // Mounts only when the filesystem is not already mounted, and logs mountFS's
                // return value.
                if (mDevice.isFSmounted()) {
                    sendLog("Filesystem mounted.");
                } else {
                    content = "Mount filesystem: " + mDevice.mountFS();
                    sendLog(content);
                }
            }
        }

    };

    /**
     * Lays out, top to bottom: email field, Get/Set/Find row, old passcode field,
     * Verify/Disable/Clear row, new passcode field, Set passcode/Mount row, then the log view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevice = Device.getInstance();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lp);

        LinearLayout.LayoutParams tv_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // mInfo is created first but added last, so the log sits below all the buttons.
        mInfo = new TextView(this);
        // tv_lp is shared by mInfo and both field labels, so all three get these margins.
        tv_lp.setMargins(10, 0, 10, 10);
        mInfo.setLayoutParams(tv_lp);
        mInfo.setTextSize(18.0f);

        // The email field starts with the email stored on the device when the screen opens.
        mEditor1 = newEditor(this, mDevice.getEmail());
        ll.addView(mEditor1);
        mEditor1.setHint("Please enter recovery email");

        Button cmd_1 = newButton(CMD_1, mListener);
        Button cmd_2 = newButton(CMD_2, mListener);
        Button cmd_3 = newButton(CMD_3, mListener);
        ll.addView(newGroup(cmd_1, cmd_2, cmd_3));

        TextView tv1 = new TextView(this);
        tv1.setLayoutParams(tv_lp);
        tv1.setText("Old passcode:");
        ll.addView(tv1);

        mEditor2 = newEditor(this, "");
        mEditor2.setHint("Please enter old passcode.");
        ll.addView(mEditor2);

        Button cmd_4 = newButton(CMD_4, mListener);
        Button cmd_5 = newButton(CMD_5, mListener);
        Button cmd_6 = newButton(CMD_6, mListener);
        ll.addView(newGroup(cmd_4, cmd_5, cmd_6));

        TextView tv2 = new TextView(this);
        tv2.setLayoutParams(tv_lp);
        tv2.setText("New passcode:");
        ll.addView(tv2);

        mEditor3 = newEditor(this, "");
        mEditor3.setHint("Please enter new passcode.");
        ll.addView(mEditor3);

        Button cmd_7 = newButton(CMD_7, mListener);
        Button cmd_8 = newButton(CMD_8, mListener);
        ll.addView(newGroup(cmd_7, cmd_8));
        ll.addView(mInfo);

        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(lp);
        scroll.addView(ll);
        setContentView(scroll);

        // Reports the protection state once at start-up; later changes appear only through command
        // results.
        sendLog(mDevice.isPasscodeOn() ? "Passcode is ON" : "Passcode is OFF");
    }

    /**
     * Queries the device on each call; true only if a non-empty recovery email is stored.
     */
    private boolean checkEmail() {
        String email = mDevice.getEmail();
        return !TextUtils.isEmpty(email);
    }
}
