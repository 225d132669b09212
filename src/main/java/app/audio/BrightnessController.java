/*
 * Saves the screen brightness level and mode, then holds the screen at brightness 0 in manual mode
 * until told to put the saved values back. storeAndControlBrightness reads both settings into
 * fields and calls controlBrightness; uncontrolBrightness writes them back and clears the
 * controlled flag. saveState and the constructor's bundle carry the saved values and the flag
 * across recreation. Every settings write is guarded by the static canWriteSettings flag that
 * checkCanWrite refreshes.
 */
package app.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import logging.Logger2;

public class BrightnessController {
    /**
     * Static, so one permission result is shared by all instances, and each constructor refreshes
     * it.
     */
    protected static boolean canWriteSettings;
    private ContentResolver resolver;
    Context context;
    private int savedBrightness;	// old, saved brightness
    private int savedBrightnessMode = 0;

    private int storedValue = 0;
    boolean brightnessControlled = false;
    
    public BrightnessController(final ContentResolver resolver, Context context, Bundle savedInstanceState) {
        this.resolver = resolver;
        this.context = context;
        checkCanWrite(this.context);
        // The permission check runs before restoring, so a restored controlled state is paired
        // with a current permission flag.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }
    public static boolean checkCanWrite(Context context)
    {
    	// From API 23 on, writing system settings needs a user grant that Settings.System.canWrite
    	// reports; older versions are treated as allowed.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		canWriteSettings = Settings.System.canWrite(context);
    	}
    	else canWriteSettings = true;
    	return canWriteSettings;
    }
	/**
	 * retrieve brightness states from a bundle
	 */
	private void restoreState(Bundle savedInstanceState) {
		// Keys must match those written in saveState, or the fields fall back to 0 and false.
		savedBrightness = savedInstanceState.getInt("m_brightness");
		savedBrightnessMode = savedInstanceState.getInt("m_brightnessMode");
		brightnessControlled = savedInstanceState.getBoolean("mBrightnessIsControlled");
	}
	
	/**
	 * return, if brightness is currently controlled by this BrightnessController
	 */
	public boolean isBrightnessControlled() {
		return brightnessControlled;
	}
	
	/**
	 * control brightness via code
	 */
	public void controlBrightness() {
		// While controlled, repeat calls do nothing, so brightness is not written again.
		if(brightnessControlled) {
			return;
		}
		Logger2.ErrorLog.log("Brightness", "controlBrightness");
		if(canWriteSettings) {
			// set the brightness to 0 then...

			// set the screen brightness
			setSystemBrightness(0);
			// If the mode was never read, the field's default 0 equals manual mode, so the mode
			// setting is left untouched.
			if(savedBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
				// activate manual mode, till we are finished
				Settings.System.putInt(this.resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			}
			// Set only when writing is allowed; otherwise the flag stays false and
			// uncontrolBrightness returns at once.
			brightnessControlled = true;
		} else {
			Logger2.ErrorLog.log("Error", "Not allowed to write settings (system brightness mode)");
		}
	}
	
	/**
	 * return current system brightness setting, or -1 if it cannot be read
	 */
	public int readSystemBrightness() {
		int b = -1;
		try {
			b = Settings.System.getInt(this.resolver,
					Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			Logger2.ErrorLog.log("Error", "Cannot access system brightness");
		}
		return b;
	}
	
	public int getSavedBrightness() {
		return savedBrightness;
	}
	
	public void saveState(Bundle out) {
		out.putInt("m_brightness", savedBrightness);
		out.putInt("m_brightnessMode", savedBrightnessMode);
		out.putBoolean("mBrightnessIsControlled", brightnessControlled);
	}

	/**
	 * sets system brightness to b
	 */
	public void setSystemBrightness(int b) {
		if(canWriteSettings) {
			boolean ret = false;
			
			try {
				 // A false return and a caught exception both leave ret false, so either failure
				 // is logged the same way.
				 ret = Settings.System.putInt(this.resolver,
						Settings.System.SCREEN_BRIGHTNESS, b);
			} catch (Exception e){
			}
			if(!ret) {
	    		Logger2.ErrorLog.log("Error", "Cannot set system brightness");
			}
		} else {
			Logger2.ErrorLog.log("Error", "Not allowed to write settings (system brightness)");
		}
	}

	/**
	 * stores current system brightness setting and brightness mode setting and
	 * controls system brightness till a call to uncontrolBrightness
	 */
	public void storeAndControlBrightness() {
		// Without this return, a second call would save the lowered brightness 0 over the user's
		// real value.
		if(brightnessControlled) {
			return;
		}
        Logger2.ErrorLog.log("Brightness", "storeAndControlBrightness");
        
		try {
			// The mode is read first; if it is missing, neither saved field changes and control is
			// not taken.
			savedBrightnessMode = Settings.System.getInt(this.resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE);
			savedBrightness = readSystemBrightness();
			Logger2.ErrorLog.log("Brightness", "m_brightnessMode:"+savedBrightnessMode+" Brightness value stored: "+savedBrightness);
			controlBrightness();
		} catch (Settings.SettingNotFoundException e) {
			Logger2.ErrorLog.log("Error", "Cannot access system brightness mode");
		}
	}

	/**
	 * restores previous system brightness setting and brightness mode setting
	 * (before a call to storeAndControlBrightness)
	 */
	public void uncontrolBrightness() {
		if(!brightnessControlled) {
			return;
		}
        Logger2.ErrorLog.log("Brightness", "uncontrolBrightness");
		// restore brightness mode
		if(savedBrightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
			if(canWriteSettings) {
				Settings.System.putInt(this.resolver,
					Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
				Logger2.ErrorLog.log("Brightness", "BrightnessMode Automatic restored");
				Logger2.ErrorLog.log("Brightness", "Brightness value before restore:"+readSystemBrightness());

				// restore the brightness value after a short delay
				Handler handler = new Handler(Looper.getMainLooper());
				// In automatic mode the level is written 500 ms after the mode on the main looper,
				// so the read-back logged just below still shows the value from before this write.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setSystemBrightness(savedBrightness);
					}
				}, 500);
	
				// check again
				try {
					Logger2.ErrorLog.log("Brightness", "Brightness Value restored:"+savedBrightness+" read back:"+readSystemBrightness()+" automatic: "+Settings.System.getInt(this.resolver,
							Settings.System.SCREEN_BRIGHTNESS_MODE));
				} catch (Settings.SettingNotFoundException e) {
					Logger2.ErrorLog.log("Error", "Cannot access system brightness mode");
				}
			} else {
				Logger2.ErrorLog.log("Error", "Not allowed to write settings (system brightness mode)");
			}
		} else {
			// In manual mode the level is written at once and the mode stays manual.
			setSystemBrightness(savedBrightness);
			Logger2.ErrorLog.log("Brightness", "Brightness Value restored:"+savedBrightness+" read back:"+readSystemBrightness());
		}
		// Cleared even when writes were refused, so the next store call reads fresh values.
		brightnessControlled = false;
	}

}
