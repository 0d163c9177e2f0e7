/*
 * Builds and shows three centered modal dialogs: one to choose a music entry's loop points, one to
 * rename an entry, and one to name a saved playlist. Each builder first dismisses whatever dialog
 * the class last showed, inflates a layout, and sizes its panel from the shorter screen side. It
 * then wires check and click listeners that report the user's choice to a callback, shows the
 * dialog, and records it as the last dialog. The static last-dialog field is shared state across
 * all three builders, so at most one of them is normally visible at a time.
 */
package com.ixrotro.loop.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrotro.loop.R;
import com.ixrotro.loop.entity.Music;
import com.ixrotro.loop.entity.OggLoopInfo;
import com.ixrotro.loop.listener.OnChangeLoopInfoListener;
import com.ixrotro.loop.listener.OnChangeNameListener;
import com.ixrotro.loop.listener.OnSaveListListener;
import com.ixrotro.loop.ui.BorderEditView;
import com.ixrotro.loop.ui.SkinCheckedTextView;

/**
 * Stateless helpers apart from two static fields, so every dialog is built and shown through a
 * static call and no instance is ever needed.
 */
public class DialogUtils {

    /**
     * Overwritten by each builder with the window manager of the caller's context and only read
     * right after, inside the same call.
     */
    private static WindowManager mWindowManager;

    /**
     * Holds the most recent dialog any builder showed, so the next builder call can dismiss it
     * first and only one of these dialogs stays on screen.
     */
    private static Dialog mLastDialog = null;

    /**
     * Divides a pixel count by the default display's density and rounds half up by adding 0.5
     * before the int cast, using the application context's window manager rather than the static
     * field.
     */
    private static int px2dip(Context context, float pxValue) {
        WindowManager wm = (WindowManager) context.getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        final float scale = dm.density;
        // Example at density 3.0 with 19 px: 19 / 3 = 6.33, plus 0.5 is 6.83, truncated to 6.
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Shows a loop-point dialog with three mutually exclusive choices: keep the entry's stored
     * info, enter PCM sample offsets, or enter seconds. On confirm it hands the updated Music to
     * the listener, and it returns the dialog already showing.
     */
    public static Dialog getLoopInfoDialog(final Context context, final Music music, final OnChangeLoopInfoListener listener) {
    	
    	// Dismisses a dialog left open by any of the three builders before a new one replaces it
    	// as the last dialog.
    	if(mLastDialog != null && mLastDialog.isShowing()){
    		mLastDialog.dismiss();
    	}
        
        // Captured once when the dialog opens, so the prefill logic below always reads the info
        // the entry had at that moment, not any value set later by confirm.
        final OggLoopInfo oggLoopInfo = music.getOggLoopInfo();
        final Dialog dialog = new Dialog(context, R.style.CenterDialog);
        final View layout = View.inflate(context, R.layout.layout_dialog_loop_info, null);

        LinearLayout dialogLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
        // Panel width is the shorter screen side minus twice the converted 19 px margin. For
        // example, on a 1080 x 1920 display at density 3.0 this gives 1080 - 6 * 2 = 1068.
        layoutParams.width = ((width <= height ? width : height) - px2dip(context, 19) * 2);
        dialogLayout.setLayoutParams(layoutParams);
        final TextView title = (TextView) layout.findViewById(R.id.title);
        final LinearLayout noChangeLayout = (LinearLayout) layout.findViewById(R.id.noChangeLayout);
        final SkinCheckedTextView noChange = (SkinCheckedTextView) layout.findViewById(R.id.noChange);
        final LinearLayout inputPcmLayout = (LinearLayout) layout.findViewById(R.id.inputPcmLayout);
        final SkinCheckedTextView inputPcm = (SkinCheckedTextView) layout.findViewById(R.id.inputPcm);
        final TextView pcmText = (TextView) layout.findViewById(R.id.pcmText);
        final LinearLayout pcmLayout = (LinearLayout) layout.findViewById(R.id.pcmLayout);
        final BorderEditView pcmStart = (BorderEditView) layout.findViewById(R.id.pcmStart);
        final BorderEditView pcmLength = (BorderEditView) layout.findViewById(R.id.pcmLength);
        final LinearLayout inputSecondLayout = (LinearLayout) layout.findViewById(R.id.inputSecondLayout);
        final SkinCheckedTextView inputSecond = (SkinCheckedTextView) layout.findViewById(R.id.inputSecond);
        final TextView secondText = (TextView) layout.findViewById(R.id.secondText);
        final LinearLayout secondLayout = (LinearLayout) layout.findViewById(R.id.secondLayout);
        final BorderEditView secondStart = (BorderEditView) layout.findViewById(R.id.secondStart);
        final BorderEditView secondLength = (BorderEditView) layout.findViewById(R.id.secondLength);
        final TextView confirm = (TextView) layout.findViewById(R.id.dialog_common_confirm);
        final TextView cancel = (TextView) layout.findViewById(R.id.dialog_common_cancel);

        title.setText(music.getShowName());
        // A single listener serves all three check boxes and tells them apart by view id. Each
        // branch unchecks the other two, shows their summary text, hides their input rows and
        // reveals the inputs for the chosen mode.
        SkinCheckedTextView.OnCheckListener onCheckedChangeListener = new SkinCheckedTextView.OnCheckListener() {

            @Override
            public void onChecked(SkinCheckedTextView checkedTextView) {
                // The noChange branch only hides both input rows and leaves their text as it is,
                // so values typed earlier stay in the hidden fields.
                switch (checkedTextView.getId()) {
                    case R.id.noChange:
                        inputPcm.setChecked(false);
                        pcmLayout.setVisibility(View.GONE);
                        pcmText.setVisibility(View.VISIBLE);
                        inputSecond.setChecked(false);
                        secondLayout.setVisibility(View.GONE);
                        secondText.setVisibility(View.VISIBLE);
                        break;
                    case R.id.inputPcm:
                    	noChange.setChecked(false);
                        inputSecond.setChecked(false);
                        secondLayout.setVisibility(View.GONE);
                        secondText.setVisibility(View.VISIBLE);
                        pcmText.setVisibility(View.GONE);
                        pcmLayout.setVisibility(View.VISIBLE);
                        // Prefills the PCM fields from the current info: PCM values are shown
                        // directly, second values go through second2Pcm, and any other info type
                        // clears both fields.
                        if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM) {
                            pcmStart.setText(String.valueOf(oggLoopInfo.getOggLoopStartPcmOffset()));
                            pcmLength.setText(String.valueOf(oggLoopInfo.getOggLoopPcmLength()));
                        } else if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.SECOND) {
                            // Converts the stored seconds so that switching modes shows the same
                            // loop points in the other unit.
                            pcmStart.setText(String.valueOf(OggLoopInfo.second2Pcm(oggLoopInfo.getOggLoopStartSecond())));
                            pcmLength.setText(String.valueOf(OggLoopInfo.second2Pcm(oggLoopInfo.getOggLoopSecondLength())));
                        } else {
                            pcmStart.setText("");
                            pcmLength.setText("");
                        }
                        break;
                    case R.id.inputSecond:
                    	noChange.setChecked(false);
                        inputPcm.setChecked(false);
                        pcmLayout.setVisibility(View.GONE);
                        pcmText.setVisibility(View.VISIBLE);
                        secondText.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.VISIBLE);
                        // Mirrors the PCM branch: second values are shown directly, PCM values are
                        // converted with pcm2Second, and any other type leaves empty fields.
                        if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.SECOND) {
                            secondStart.setText(String.valueOf(oggLoopInfo.getOggLoopStartSecond()));
                            secondLength.setText(String.valueOf(oggLoopInfo.getOggLoopSecondLength()));
                        } else if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM) {
                            secondStart.setText(String.valueOf(OggLoopInfo.pcm2Second(oggLoopInfo.getOggLoopStartPcmOffset())));
                            secondLength.setText(String.valueOf(OggLoopInfo.pcm2Second(oggLoopInfo.getOggLoopPcmLength())));
                        } else {
                            secondStart.setText("");
                            secondLength.setText("");
                        }
                        break;
                }
            }
        };
        noChange.setOnCheckListener(onCheckedChangeListener);
        inputPcm.setOnCheckListener(onCheckedChangeListener);
        inputSecond.setOnCheckListener(onCheckedChangeListener);
        // One click handler serves the three option rows and both buttons. Row clicks only ever
        // check their box, and both buttons always end by dismissing the dialog.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves focus to the title before handling any click, which takes focus away from
                // whichever edit field held it.
                title.requestFocus();
                title.requestFocusFromTouch();
                switch (v.getId()) {
                    case R.id.noChangeLayout:
                        // Checks the box only when it is not already checked, so clicking the
                        // current choice again does not re-run its prefill and overwrite typed
                        // values.
                        if (!noChange.isChecked()) {
                            noChange.setChecked(true);
                        }
                        break;
                    case R.id.inputPcmLayout:
                        if (!inputPcm.isChecked()) {
                            inputPcm.setChecked(true);
                        }
                        break;
                    case R.id.inputSecondLayout:
                        if (!inputSecond.isChecked()) {
                            inputSecond.setChecked(true);
                        }
                        break;
                    case R.id.dialog_common_confirm:
                        if (listener != null) {
                            // With a null listener nothing is reported and confirm just dismisses,
                            // the same as cancel.
                            if (noChange.isChecked()) {
                            	// Keeping the stored info re-reads it on a background thread; the
                            	// listener gets the Music on the UI thread after the read, which
                            	// is after the dialog has already been dismissed below.
                            	new AsyncTask<Music, Void, Music>() {

        							@Override
        							protected Music doInBackground(Music... params) {
        								// Works on the captured music, not on the params array,
        								// and returns that same object to onPostExecute.
        								ThxmlParser.getLoopInfo(music);
         			                    return music;
        							}

        							@Override
        							protected void onPostExecute(Music music) {
        								listener.onChangeLoopInfo(music);
        							}
        						}.execute(music);
                            	
                            } else if (inputPcm.isChecked()) {
                                // Fields are read at confirm time, so they hold whatever the user
                                // typed after the prefill.
                                String pcmStartString = pcmStart.getText().toString();
                                String pcmLengthString = pcmLength.getText().toString();
                                long pcmStartValue = 0;
                                long pcmLengthValue = 0;
                                // Empty or non-numeric text leaves the value at 0. For example, a
                                // start of "abc" and a length of "44100" produce an info of (0,
                                // 44100).
                                try {
                                    pcmStartValue = Long.parseLong(pcmStartString);
                                } catch (NumberFormatException e) {

                                }
                                try {
                                    pcmLengthValue = Long.parseLong(pcmLengthString);
                                } catch (NumberFormatException e) {

                                }
                                // A fresh info object marked as custom replaces the old one, so
                                // the next time the dialog opens it preselects the PCM option for
                                // this entry.
                                OggLoopInfo newOggLoopInfo = new OggLoopInfo(pcmStartValue, pcmLengthValue);
                                newOggLoopInfo.setCustomInfo(true);
                                // The file name is set again to its own value with the flag true
                                // before the new loop info is stored and the listener is told.
                                music.setFileName(music.getFileName(), true);
                                music.setOggLoopInfo(newOggLoopInfo);
                                listener.onChangeLoopInfo(music);
                            } else if (inputSecond.isChecked()) {
                                String secondStartString = secondStart.getText().toString();
                                String secondLengthString = secondLength.getText().toString();
                                // Same fallback as the PCM path, parsed as doubles. For example,
                                // "1.5" gives 1.5, and a blank length gives 0.0.
                                double secondStartValue = 0;
                                double secondLengthValue = 0;
                                try {
                                    secondStartValue = Double.parseDouble(secondStartString);
                                } catch (NumberFormatException e) {

                                }
                                try {
                                    secondLengthValue = Double.parseDouble(secondLengthString);
                                } catch (NumberFormatException e) {

                                }
                                // The double overload builds info from seconds. Marking it custom
                                // makes the dialog preselect the seconds option the next time it
                                // opens.
                                OggLoopInfo newOggLoopInfo = new OggLoopInfo(secondStartValue, secondLengthValue);
                                newOggLoopInfo.setCustomInfo(true);
                                music.setFileName(music.getFileName(), true);
                                music.setOggLoopInfo(newOggLoopInfo);
                                listener.onChangeLoopInfo(music);
                            }
                        }
                        // Dismissal runs after either confirm path, including the background one,
                        // and any Throwable from dismiss is only printed, so the click never
                        // crashes.
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.dialog_common_cancel:
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        noChangeLayout.setOnClickListener(onClickListener);
        inputPcmLayout.setOnClickListener(onClickListener);
        inputSecondLayout.setOnClickListener(onClickListener);
        confirm.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        // The initial choice follows the stored info. Non-custom info selects noChange, custom PCM
        // or SECOND selects the matching input, and custom info of any other type leaves all three
        // unchecked. The listeners were registered above, so any callback raised by these
        // setChecked calls finds them in place.
        if (!oggLoopInfo.isCustomInfo()) {
            noChange.setChecked(true);
        } else {
            if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.PCM) {
                inputPcm.setChecked(true);
            } else if (oggLoopInfo.getInfoType() == OggLoopInfo.InfoType.SECOND) {
                inputSecond.setChecked(true);
            }
        }

        dialog.setContentView(layout);
        // Back-press or outside cancellation ends in an explicit dismiss, guarded the same way as
        // the buttons.
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // Both the window and its decor view are checked for null before the touch listener is
        // attached.
        if (dialog.getWindow() != null) {
            if (dialog.getWindow().getDecorView() != null) {
                // Any touch event this decor-view listener receives dismisses the dialog.
                dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        // Returning false leaves the event unconsumed, so normal touch handling
                        // continues after the dismiss.
                        return false;
                    }
                });
            }
        }
        // The dialog is shown inside this call, so callers get back a dialog that is already
        // visible rather than one they must show.
        dialog.show();
        
        // Recorded only after show, so the next builder call dismisses this dialog if it is still
        // showing.
        mLastDialog = dialog;
        
        return dialog;
    }

    /**
     * Shows a rename dialog with two choices, keep the entry's own name or type a custom one, and
     * reports the result through the listener as a name plus a flag telling which choice was made.
     */
    public static Dialog getNameDialog(final Context context, final Music music, final OnChangeNameListener listener) {
    	
    	if(mLastDialog != null && mLastDialog.isShowing()){
    		mLastDialog.dismiss();
    	}
        
        // Both names are read once at open time. The custom name being null is what decides the
        // initial choice and the prefill below.
        final String oldName = music.getName();
        final String customName = music.getCustomName();
        final Dialog dialog = new Dialog(context, R.style.CenterDialog);
        final View layout = View.inflate(context, R.layout.layout_dialog_name, null);

        LinearLayout dialogLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
        layoutParams.width = ((width <= height ? width : height) - px2dip(context, 19) * 2);
        dialogLayout.setLayoutParams(layoutParams);
        final TextView title = (TextView) layout.findViewById(R.id.title);
        final LinearLayout noChangeLayout = (LinearLayout) layout.findViewById(R.id.noChangeLayout);
        final SkinCheckedTextView noChange = (SkinCheckedTextView) layout.findViewById(R.id.noChange);
        final LinearLayout inputNameLayout = (LinearLayout) layout.findViewById(R.id.inputNameLayout);
        final SkinCheckedTextView inputCustom = (SkinCheckedTextView) layout.findViewById(R.id.inputCustom);
        final TextView nameText = (TextView) layout.findViewById(R.id.nameText);
        final BorderEditView name = (BorderEditView) layout.findViewById(R.id.name);
        final TextView confirm = (TextView) layout.findViewById(R.id.dialog_common_confirm);
        final TextView cancel = (TextView) layout.findViewById(R.id.dialog_common_cancel);

        title.setText(music.getShowName());
        // The shared check listener keeps the two choices exclusive and swaps between the plain
        // name text and the edit field.
        SkinCheckedTextView.OnCheckListener onCheckedChangeListener = new SkinCheckedTextView.OnCheckListener() {

            @Override
            public void onChecked(SkinCheckedTextView checkedTextView) {
                switch (checkedTextView.getId()) {
                    case R.id.noChange:
                        inputCustom.setChecked(false);
                        name.setVisibility(View.GONE);
                        nameText.setVisibility(View.VISIBLE);
                        break;
                    case R.id.inputCustom:
                        noChange.setChecked(false);
                        nameText.setVisibility(View.GONE);
                        name.setVisibility(View.VISIBLE);
                        // Prefills the edit field with the existing custom name, or with the plain
                        // name when none is set, so the user edits from a sensible start.
                        if (customName != null) {
                            name.setText(customName);
                        } else {
                            name.setText(oldName);
                        }
                        break;
                }
            }
        };
        noChange.setOnCheckListener(onCheckedChangeListener);
        inputCustom.setOnCheckListener(onCheckedChangeListener);
        // The row clicks check their box only if it is unchecked, and both buttons end by
        // dismissing after focus moves to the title.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                title.requestFocus();
                title.requestFocusFromTouch();
                switch (v.getId()) {
                    case R.id.noChangeLayout:
                        if (!noChange.isChecked()) {
                            noChange.setChecked(true);
                        }
                        break;
                    case R.id.inputNameLayout:
                        if (!inputCustom.isChecked()) {
                            inputCustom.setChecked(true);
                        }
                        break;
                    case R.id.dialog_common_confirm:
                        if (listener != null) {
                            // Keeping the name reports the name captured at open time with false;
                            // the custom path reports the field text with true.
                            if (noChange.isChecked()) {
                                listener.onChangeName(oldName, false);
                            } else if (inputCustom.isChecked()) {
                                // The text is passed on as typed, so an empty field reaches the
                                // listener as an empty string with the flag true.
                                String newCustomName = name.getText().toString();
                                listener.onChangeName(newCustomName, true);
                            }
                        }
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.dialog_common_cancel:
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        noChangeLayout.setOnClickListener(onClickListener);
        inputNameLayout.setOnClickListener(onClickListener);
        confirm.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        // A null custom name starts on noChange; any custom name, even an empty one, starts on the
        // custom choice with that name prefilled.
        if (customName == null) {
            noChange.setChecked(true);
        } else {
            inputCustom.setChecked(true);
        }

        dialog.setContentView(layout);
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // The same outside-touch dismissal as the loop dialog: any event the decor view receives
        // dismisses, and the event is left unconsumed.
        if (dialog.getWindow() != null) {
            if (dialog.getWindow().getDecorView() != null) {
                dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }
        dialog.show();

        mLastDialog = dialog;
        
        return dialog;
    }

    /**
     * Shows a playlist-name prompt prefilled with defaultName and leaves it to the listener
     * whether confirm closes the dialog.
     */
    public static Dialog getSaveDialog(final Context context, String defaultName, final OnSaveListListener listener) {
    	
    	if(mLastDialog != null && mLastDialog.isShowing()){
    		mLastDialog.dismiss();
    	}
        
        final Dialog dialog = new Dialog(context, R.style.CenterDialog);
        final View layout = View.inflate(context, R.layout.layout_dialog_save, null);

        LinearLayout dialogLayout = (LinearLayout) layout.findViewById(R.id.dialog_layout);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = mWindowManager.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
        layoutParams.width = ((width <= height ? width : height) - px2dip(context, 19) * 2);
        dialogLayout.setLayoutParams(layoutParams);
        final TextView title = (TextView) layout.findViewById(R.id.title);
        final BorderEditView name = (BorderEditView) layout.findViewById(R.id.name);
        final TextView confirm = (TextView) layout.findViewById(R.id.dialog_common_confirm);
        final TextView cancel = (TextView) layout.findViewById(R.id.dialog_common_cancel);

        // The title is a fixed prompt string set in code rather than taken from a resource.
        title.setText("请输入播放列表保存名称");
        
        // A null default leaves the field with whatever text the inflated layout gives it.
        if(defaultName != null){
        	name.setText(defaultName);
        }
        
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                title.requestFocus();
                title.requestFocusFromTouch();
                switch (v.getId()) {
                    case R.id.dialog_common_confirm:
                        if (listener != null) {
                            // The dialog is handed to the listener, and it is dismissed here only
                            // when onSave returns true. On false it stays open, so the listener
                            // can reject a name and let the user edit it.
                            if (listener.onSave(name.getText().toString(), dialog)) {
                                try {
                                    dialog.dismiss();
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no listener there is nobody to accept the name, so confirm
                            // simply closes the dialog.
                            try {
                                dialog.dismiss();
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case R.id.dialog_common_cancel:
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        confirm.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);

        dialog.setContentView(layout);
        dialog.setOnCancelListener(new Dialog.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });

        // The same touch rule applies here, so any event reaching the decor view closes the prompt
        // even while onSave would still keep it open on rejection.
        if (dialog.getWindow() != null) {
            if (dialog.getWindow().getDecorView() != null) {
                dialog.getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        try {
                            dialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                });
            }
        }
        dialog.show();

        // Stored as the last dialog, so opening any of the three dialogs next will dismiss this
        // prompt if it is still showing.
        mLastDialog = dialog;
        
        return dialog;
    }
}
