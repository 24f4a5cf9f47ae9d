/*
 * Drives a PIN entry screen. An on-screen Keyboard feeds key codes to keyListener, which builds
 * the typed PIN and checks one radio-button dot per digit. Once the PIN reaches pinLength, it
 * hashes the PIN with the stored token and moves to a SetPinActivity step, MainActivity or
 * StartActivity, depending on mode. mode, dotStyle, pinLength and dotIds are static, so all
 * instances share them. Call setPinLength and setDotStyle, then createDots, before the first digit
 * arrives, because onKey finds each dot through dotIds.
 */
package com.galmetra.periodtracker;

import android.app.Activity;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

public class PinPadController {
    protected Activity activity;
    protected ProgressBar progressBar;

    /**
     * Changed by setMode. With any other value, a full PIN starts nothing.
     */
    protected static int mode = 1; //1-set PIN; 2-repeat PIN; 999-enter pass
    protected static int dotStyle = 0; //style resource of the PIN dots
    protected static int pinLength = 4;
    /**
     * Holds the dots' view ids in digit order, and each entry stays 0 until createDots fills it.
     */
    protected static int[] dotIds = new int[pinLength];
    protected LinearLayout dotsContainer;

    /**
     * Null until the first digit is typed. The clear key resets it to an empty string, not to
     * null.
     */
    protected String enteredPin = null;
    private KeyboardViewFix keyboardView;
    //key codes of the PIN keyboard layout
    protected int deleteKey = -1;
    protected int clearKey = 28;

    public PinPadController(Activity activity, int idKeyboardView, int idKeyboard, int idDotsContainer){
        KeyboardViewFix.active = false;
        this.activity = activity;
        this.dotsContainer = (LinearLayout) this.activity.findViewById(idDotsContainer);
        // Built from the keyboard XML resource whose id the caller passes in.
        Keyboard keyboard = new Keyboard(this.activity, idKeyboard);

        keyboardView = (KeyboardViewFix) this.activity.findViewById(idKeyboardView);
        keyboardView.setKeyboard(keyboard);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(keyListener);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor registers it.
     */
    public KeyboardView.OnKeyboardActionListener keyListener =  new KeyboardView.OnKeyboardActionListener() {

        @Override public void onPress(int key) { }
        @Override public void onRelease(int key) { }
        @Override public void swipeLeft()  {  }
        @Override public void swipeRight()  { }
        @Override public void swipeUp()  { }
        @Override public void swipeDown()  { }
        @Override public void onText(CharSequence text) { }

        @Override
        public void onKey(int keyCode, int[] keyCodes) {
            if(keyCode == deleteKey){
                // Removes the last digit and unchecks the dot at the same index, e.g. "123"
                // becomes "12" and the third dot clears. Nothing happens on an empty PIN.
                if(enteredPin!=null && enteredPin.length() >=1 ) {
                    int pos = enteredPin.length() -1;
                    enteredPin = enteredPin.substring(0, pos);
                    RadioButton r = (RadioButton)dotsContainer.findViewById(dotIds[pos]);
                    r.setChecked(false);
                }
            }
            else if(keyCode == clearKey){
                if(enteredPin!=null && enteredPin.length() > 0 ) {
                    for(int i=0; i<enteredPin.length(); i++) {
                        // Only positive ids are looked up. createDots assigns ids from 1 upward,
                        // so a 0 entry means no dot was created there.
                        if(dotIds[i] > 0) {
                            RadioButton r = (RadioButton)dotsContainer.findViewById(dotIds[i]);
                            r.setChecked(false);
                        }
                    }
                    enteredPin = "";
                }
            }
            else {
                // A digit key's code is appended as its decimal text, e.g. code 7 turns "12" into
                // "127", and the dot at the new last index is checked.
                if(enteredPin == null || enteredPin.length() < pinLength ){
                    if(enteredPin == null)
                        enteredPin = "";

                    enteredPin += keyCode;
                    RadioButton r = (RadioButton)dotsContainer.findViewById(dotIds[enteredPin.length()-1]);
                    r.setChecked(true);
                }
                else
                    return; //the PIN is complete and its check has run
                // The check runs only on the keystroke that fills the PIN. enteredPin is not reset
                // afterwards, so further digits stay ignored until delete or clear.
                if(enteredPin.length() == pinLength) {

                    Intent intent;

                    if(mode == 1){ //установка PIN
                        // The digits plus the stored token are hashed with PinStore.hash and saved
                        // as the first value, then step 2 asks for the PIN again.
                        String hash = PinStore.hash(enteredPin + PinStore.values.get(AppConstants.keyToken));
                        PinStore.saveValue(AppConstants.keyValue, hash);
                        intent = new Intent(activity, SetPinActivity.class);
                        intent.putExtra("step", 2);
                        activity.startActivity(intent);
                    }
                    else if(mode == 2){ //повтор установки PIN
                        String hash = PinStore.hash(enteredPin + PinStore.values.get(AppConstants.keyToken));
                        // The repeat counts only if its hash equals the step-1 hash. On a
                        // mismatch, the first hash is cleared and setup restarts at step 1.
                        if(hash.equals(PinStore.values.get(AppConstants.keyValue))){
                            PinStore.saveValue(AppConstants.keyValueRepeat, hash);
                            intent = new Intent(activity, SetPinActivity.class);
                            intent.putExtra("step", 3);
                            activity.startActivity(intent);
                        }
                        else{
                            Toast.makeText(activity, R.string.different_password, Toast.LENGTH_SHORT).show();
                            PinStore.saveValue(AppConstants.keyValue, AppConstants.nullDefault);
                            intent = new Intent(activity, SetPinActivity.class);
                            intent.putExtra("step", 1);
                            activity.startActivity(intent);
                        }
                    }
                    else if(mode == 999) {
                        String hash = PinStore.hash(enteredPin + PinStore.values.get(AppConstants.keyToken));
                        // On a match, the keyboard is hidden and the progress bar, if bound, is
                        // shown while MainActivity starts. A wrong PIN restarts StartActivity with
                        // wrongPass set.
                        if(hash.equals(PinStore.values.get(AppConstants.keyValue))){
                            keyboardView.setVisibility(View.GONE);
                            if(progressBar!=null)
                                progressBar.setVisibility(View.VISIBLE);

                            intent = new Intent(activity, MainActivity.class);
                            activity.startActivity(intent);
                        }
                        else{
                            Toast.makeText(activity, R.string.wrong_pin, Toast.LENGTH_SHORT).show();

                            intent = new Intent(activity, StartActivity.class);
                            intent.putExtra("wrongPass", true);
                            activity.startActivity(intent);
                        }
                    }
                }
            }
        }
    };

    protected void createDots(){
        for(int i=0; i<pinLength; i++){
            RadioButton radioButton = new RadioButton(new ContextThemeWrapper(activity, dotStyle), null, dotStyle);
            // Ids run from 1 to pinLength, e.g. 1 to 4 for the default length, so they are always
            // positive for the clear-key check.
            radioButton.setId(i+1);
            ViewGroup.LayoutParams lparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            radioButton.setLayoutParams(lparams);
            // Dots are neither clickable nor focusable, so only onKey changes their state.
            radioButton.setClickable(false);
            radioButton.setFocusable(false);
            dotsContainer.addView(radioButton);
            dotIds[i] = radioButton.getId();
        }
    }

    /**
     * Replaces dotIds with a fresh zeroed array of the new length, so it must be called before
     * createDots. Calling it afterwards loses the ids of the dots already created.
     */
    protected static void setPinLength(int len){
        pinLength = len;
        dotIds = new int[pinLength];
    }

    protected static void setDotStyle(int resId){
        dotStyle = resId;
    }

    /**
     * Static, so the new mode applies to every controller at once.
     */
    protected static void setMode(int mode){
        PinPadController.mode = mode;
    }

    /**
     * Optional. Without it, a correct PIN in mode 999 only hides the keyboard before MainActivity
     * starts.
     */
    protected void bindProgressBar(int id){
        progressBar = (ProgressBar) activity.findViewById(id);
    }

}
