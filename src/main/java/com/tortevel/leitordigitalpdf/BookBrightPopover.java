/*
 * Popover with a seek bar that sets the brightness of the activity's window only and leaves the
 * system setting unchanged. When shown, it reads the system brightness into mBrightnessLevel and
 * places the bar there. From then on, each change the user makes on the bar writes a new window
 * brightness.
 */
package com.tortevel.leitordigitalpdf;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.SeekBar;

public class BookBrightPopover extends PopoverView implements PopoverView.PopoverViewDelegate {

    protected static final int MIN_BRIGHTNESS_LEVEL = 5;
    protected static final int MAX_BRIGHTNESS_LEVEL = 100;


    private Activity mContext;
    private static LayoutInflater inflater = null;
    private int mBrightnessLevel = 0;

    public BookBrightPopover(Activity mContext, int id) {

        super(mContext, id);

        this.mContext = mContext;

        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setDelegate(this);
    }

    @Override
    public void popoverViewWillShow(PopoverView view) {
    }

    @Override
    public void popoverViewDidShow(PopoverView view) {
        mBrightnessLevel = getBrightnessLevel();

        SeekBar skBrightness = view.findViewById(R.id.seekbar);
        // The bar runs from 0 to 95, and MIN_BRIGHTNESS_LEVEL is added back when the value is
        // applied, so the window never goes below 5 percent.
        skBrightness.setMax(MAX_BRIGHTNESS_LEVEL - MIN_BRIGHTNESS_LEVEL);
        skBrightness.setProgress(mBrightnessLevel);
        skBrightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mBrightnessLevel = progress;
                    // Only changes made by the user are applied. Progress maps to the 0 to 1
                    // window scale; for example, 45 becomes (45 + 5) * 0.01 = 0.5.
                    float brightness = (seekBar.getProgress() + MIN_BRIGHTNESS_LEVEL) * 0.01F;
                    setBrightnessLevel(brightness);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    @Override
    public void popoverViewWillDismiss(PopoverView view) {
    }

    @Override
    public void popoverViewDidDismiss(PopoverView view) {
    }

    private void setBrightnessLevel(float brightness) {
        WindowManager.LayoutParams layout = mContext.getWindow().getAttributes();

        // A negative value hands control back to the system brightness. Otherwise the value
        // overrides it for this window.
        if(brightness < 0)
            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        else
            layout.screenBrightness = brightness;

        mContext.getWindow().setAttributes(layout);
    }

    private int getBrightnessLevel() {
        int brightness = 0;

        try {
            brightness = Settings.System.getInt(
                    mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);

            // Rescales the system's 0 to 255 setting to a percentage using integer division, so
            // 128 becomes 50. The method returns 0 when the setting cannot be read.
            brightness = (100 * brightness) / 255;
        } catch (Settings.SettingNotFoundException e) {
        }

        return brightness;
    }
}
