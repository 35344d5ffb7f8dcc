/*
 * Blanks the screen during a call when something is near the proximity sensor. While active, a
 * near reading shows a full-screen black dialog, and a far reading dismisses it and briefly holds
 * a wake lock to turn the display back on. setActive(true) starts listening; setActive(false)
 * stops listening, dismisses the dialog and wakes the screen.
 */
package com.welrarel.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;

import com.welrarel.bdcall.R;

/**
 * Covers or uncovers the screen by proximity sensor.
 * 
 */
public final class ProximitySensorController implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor proximitySensor;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private float maxRange;
    private Dialog blackScreenDialog;

    private final double highSentinel = 50000;
    private final double lowSentinel = -50000;
    private boolean active = false;
    private double maxReading = -50000;
    private double minReading = 50000;

    public ProximitySensorController(Activity activity) {
        blackScreenDialog = new Dialog(activity,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        blackScreenDialog.setContentView(R.layout.proximity_layout);
        blackScreenDialog.setTitle(null);

        sensorManager = (SensorManager) activity
                .getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager
                .getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // 10000 is used when the device has no proximity sensor; otherwise the sensor's own
        // maximum range is the far threshold.
        maxRange = 10000.0f;

        if (proximitySensor != null) {
            maxRange = proximitySensor.getMaximumRange();
        }

        powerManager = (PowerManager) activity
                .getSystemService(Context.POWER_SERVICE);
        try {
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP switches the screen on when acquired, and
            // ON_AFTER_RELEASE keeps it on a little after release. Creation failures are ignored.
            wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                            | PowerManager.ON_AFTER_RELEASE,
                    "exampledialer");
        } catch (Exception ex) {
        }
    }

    /**
     * The flag is stored first, so onSensorChanged ignores events once deactivated even before the
     * listener is removed.
     */
    public final void setActive(boolean active) {
        this.active = active;
        if (!active) {
            try {
                stopListening();
                turnOnScreen();
            } catch (Exception ex) {
            }
        } else {
            try {
                sensorManager.registerListener(this, proximitySensor,
                        SensorManager.SENSOR_DELAY_UI);
            } catch (Exception ex) {
            }
        }
    }

    public final void stopListening() {
        try {
            sensorManager.unregisterListener(this);
        } catch (Exception ex) {
        }
        if (blackScreenDialog != null) {
            blackScreenDialog.dismiss();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public final void dismissDialog() {
        if (blackScreenDialog != null) {
            blackScreenDialog.dismiss();
        }
    }
    
	public final void turnOnScreen() {
		try {

			// The lock is acquired only to force the screen on and is released straight after the
			// dialog is dismissed. The isHeld checks avoid acquiring twice or releasing a lock
			// that is not held.
			if (!wakeLock.isHeld()) {
				wakeLock.acquire();
			}
			try {
				blackScreenDialog.dismiss();
			} catch (Exception ex) {
			}
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		} catch (Exception ex) {
		}
	}

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (active) {
            // Many proximity sensors report only 0 or their maximum range, so a reading at the
            // maximum counts as far and anything lower as near.
            if (event.values[0] >= maxRange) {
                turnOnScreen();
            } else {
                try {
                    if (active) {
                        blackScreenDialog.show();
                    }
                } catch (Exception ex) {
                }
            }
        }
    }
}
