/*
 * Watches for the device being lifted or touched and reports changes of that combined state.
 * Accelerometer events are low-pass filtered into static fields. A worker thread wakes every 500
 * ms, copies the filtered values into a five-slot ring and computes their variance to decide
 * whether the device is lifted. Touches reported by a small system overlay mark it as touched.
 * Both flags stay on until the idle timeout passes with no new activity. On each edge,
 * ProcessSensorsState logs an interaction row and, when the derived state differs from the stored
 * one, calls StateMachine. Static start, stop and isRunning wrap the service lifecycle.
 */
package com.ralvinia.smartcircle.client.idlearmed.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralvinia.smartcircle.client.constants.SensorConstants;
import com.ralvinia.smartcircle.client.constants.SettingsConstants;
import com.ralvinia.smartcircle.client.logging.InteractionsLog;
import com.ralvinia.smartcircle.client.logging.RuntimeLog;
import com.ralvinia.smartcircle.client.main.StateMachine;
import com.ralvinia.smartcircle.client.settings.SettingsFacade;
import com.ralvinia.smartcircle.client.utils.Device;

import java.util.List;

/**
 * One instance is its own sensor listener, touch listener and worker Runnable, so accelerometer
 * events, overlay touches and the Measure loop all meet here; most state is static and so outlives
 * a single instance.
 */
public class SensorsService extends Service implements SensorEventListener, View.OnTouchListener, Runnable
{
    // service state
    private static volatile boolean serviceRunning = false;
    /**
     * Set by run once its loop has exited; onDestroy polls it to wait for the worker to finish.
     */
    private static volatile boolean serviceStopped = false;
    /**
     * A non-null worker makes onStartCommand skip all setup, so only one listener, overlay and
     * loop exist per start.
     */
    private static Thread mThread = null;
    // the touch overlay this instance added to the window manager, removed at destroy
    private View mOverlay = null;
    
    // accelerometer
    public static volatile boolean mAccLifted = false;
    /**
     * Last state bits published by ProcessSensorsState; it starts at idle, and StateMachine is
     * called only when a new state differs from it.
     */
    public static volatile int State = SettingsConstants.APP_STATE_IDLE;
    private static SensorManager mSensorManager;
    private static Sensor mAccelerometer;
    /**
     * False until the first sensor event seeds the filter with raw values.
     */
    private static boolean mAccelerationInit = false;
    /**
     * Ring length, by which Measure also divides the sums.
     */
    private static final int mArrayAccelerationSize = 5;
    /**
     * Sensor timestamp in nanoseconds of the last accepted event, used as the filter's time base.
     */
    private static volatile long mAccelerationLastT = 0;
    /**
     * Filter output per axis; Measure samples these, not the raw readings.
     */
    private static volatile float mAccelerationLastX = 0;
    private static volatile float mAccelerationLastY = 0;
    private static volatile float mAccelerationLastZ = 0;
    private static volatile float mAccelerationRawX = 0;
    private static volatile float mAccelerationRawY = 0;
    private static volatile float mAccelerationRawZ = 0;
    /**
     * Mean of the three per-axis variances, tested against 0.1 in Measure; it stays 0 after a
     * start until enough rounds have passed.
     */
    private static volatile float mAccelerationDev = 0;
    private static volatile float mAccelerationDevX = 0;
    private static volatile float mAccelerationDevY = 0;
    private static volatile float mAccelerationDevZ = 0;
    /**
     * Counts Measure calls up to 6; the variance is published only once it exceeds the ring
     * length, that is from the seventh call, when all five slots hold samples from this run.
     */
    private static int mArrayAccelerationCount = 0;
    /**
     * Next slot to overwrite; after Measure advances it, it also points at the oldest sample.
     */
    private static int mArrayAccelerationIndex = 0;
    private static float mArrayAccelerationX[] = new float[mArrayAccelerationSize];
    private static float mArrayAccelerationY[] = new float[mArrayAccelerationSize];
    private static float mArrayAccelerationZ[] = new float[mArrayAccelerationSize];
    
    // touch
    public static volatile boolean mTouched = false;
    /**
     * Raised by onTouch and consumed by Measure on the worker thread, which turns it into a
     * timestamp; the volatile fields carry values between the two threads.
     */
    public static volatile boolean mTouchedAt = false;
    /**
     * Edge guards: while false, continued activity keeps its flag on without another report;
     * ProcessSensorsState sets them back to true once the matching activity has ended.
     */
    private boolean firstLifted = true;
    private boolean firstTouched = true;
    
    /**
     * Idle timeout in milliseconds, reloaded from settings on every Measure, touch and SetArmed.
     */
    private int mIdleTimeout = 0;
    /**
     * Wall-clock times of the last detected motion and the last consumed touch; at 0 the first
     * Measure already finds the timeout elapsed.
     */
    private long mAccTimestamp = 0, mTouchTimestamp = 0;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        // Started service only: returning null refuses binding.
        return null;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        super.onStartCommand(intent, flags, startId);

        // Repeated start requests find the worker already running and return without a second
        // listener or overlay.
        if (mThread == null)
        {
            try
            {
                serviceRunning = true;
                serviceStopped = false;
                // The fields are static, so this forces the next sensor event to reseed the filter
                // instead of filtering from values left by an earlier run, and the ring and the
                // variance to start empty again.
                mAccelerationInit = false;
                mArrayAccelerationCount = 0;
                mArrayAccelerationIndex = 0;
                mAccelerationDev = 0;
    
                // SENSOR_DELAY_FASTEST gives the filter as many samples as the device offers; the
                // filter uses each event's real time step, so the rate does not skew it.
                mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                TextView txt = new TextView(this);
                txt.setOnTouchListener(this);
                WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
                // TYPE_SYSTEM_ALERT places the wrap-content view over other apps,
                // FLAG_WATCH_OUTSIDE_TOUCH delivers touches elsewhere as ACTION_OUTSIDE events to
                // onTouch, and FLAG_NOT_FOCUSABLE keeps it from taking key input.
                WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
                wm.addView(txt, wlp);
                // Kept so onDestroy removes exactly this view.
                mOverlay = txt;
                // Started last: if any earlier step throws, mThread stays null and the next start
                // request runs the whole setup again.
                mThread = new Thread(this);
                mThread.start();
            }
            catch (Exception e)
            {
                RuntimeLog.append(e, this);
                
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy()
    {
        // Listener and overlay go first so no more events reach this instance while the worker
        // winds down.
        mSensorManager.unregisterListener(this);
        if (mOverlay != null)
        {
            ((WindowManager)getSystemService(WINDOW_SERVICE)).removeView(mOverlay);
            mOverlay = null;
        }
        
        // The flag alone would leave the worker asleep; the interrupt wakes it, from the initial
        // delay through the empty catch to the loop check, or from the 500 ms sleep by breaking
        // out.
        serviceRunning = false;
        if (mThread != null)
        {
            mThread.interrupt();
            // Waits in 100 ms steps for run to set serviceStopped; if this thread is itself
            // interrupted it stops waiting.
            while (serviceStopped == false)
                try
                {
                    Thread.sleep(100);
                }
                catch (InterruptedException e)
                {
                    break;
                }
            // Cleared so a later start sets everything up again.
            mThread = null;
        }
        super.onDestroy();
    }
    
    public void run()
    {
        try
        {
            // Five-second delay before the first round; an interrupt here is swallowed and the
            // loop condition then decides whether to go on.
            Thread.sleep(5000);
        }
        catch (InterruptedException e)
        {
        }
        while (serviceRunning)
        {
            try
            {
                // An exception in one round is printed and the loop continues; rounds come about
                // every 500 ms plus the time Measure takes.
                Measure();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        // Tells onDestroy that the worker has left the loop.
        serviceStopped = true;
    }
    
    protected void Measure()
    throws Exception
    {
        // The setting is in seconds and becomes milliseconds, e.g. 30 gives 30000; a read of -1
        // becomes -1000 and selects SensorConstants.DEFAULT_IDLE_TIMEOUT.
        mIdleTimeout = SettingsFacade.getIntSettingAsString(this, "sensorIdleTimeout") * 1000;
        if (mIdleTimeout == -1 * 1000)
        {
            mIdleTimeout = SensorConstants.DEFAULT_IDLE_TIMEOUT;
        }
        // variance of the filtered acceleration over the ring buffer
        mArrayAccelerationX[mArrayAccelerationIndex] = mAccelerationLastX;
        mArrayAccelerationY[mArrayAccelerationIndex] = mAccelerationLastY;
        mArrayAccelerationZ[mArrayAccelerationIndex] = mAccelerationLastZ;
        mArrayAccelerationIndex++;
        if (mArrayAccelerationIndex >= mArrayAccelerationSize)
        {
            mArrayAccelerationIndex = 0;
        }
        // For index 0..4, index minus 5 is always negative, so p1start equals the index of the
        // oldest sample. The two ranges then cover all five slots oldest first: for index 2 they
        // are [2,5) then [0,2), for index 0 they are [0,5) and an empty range.
        int p1start = mArrayAccelerationIndex - mArrayAccelerationSize;
        if (p1start < 0) { p1start += mArrayAccelerationSize; }
        int p1end;
        int p2start;
        int p2end;
        if (mArrayAccelerationSize - p1start < mArrayAccelerationSize)
        {
            p1end = mArrayAccelerationSize;
            p2start = 0;
            p2end = mArrayAccelerationSize - (mArrayAccelerationSize - p1start);
        }
        else
        {
            p1end = p1start + mArrayAccelerationSize;
            p2start = 0;
            p2end = 0;
        }
        float medX = 0, medY = 0, medZ = 0;
        for (int i = p1start; i < p1end; i++)
        {
            medX += mArrayAccelerationX[i];
            medY += mArrayAccelerationY[i];
            medZ += mArrayAccelerationZ[i];
        }
        for (int i = p2start; i < p2end; i++)
        {
            medX += mArrayAccelerationX[i];
            medY += mArrayAccelerationY[i];
            medZ += mArrayAccelerationZ[i];
        }
        medX /= mArrayAccelerationSize;
        medY /= mArrayAccelerationSize;
        medZ /= mArrayAccelerationSize;
        // Squared means let each slot add x² minus mean², whose sum over 5 gives the population
        // variance. E.g. X samples 0,0,0,0,1: mean 0.2, squared 0.04, sum 1 − 5·0.04 = 0.8,
        // variance 0.16.
        medX *= medX;
        medY *= medY;
        medZ *= medZ;
        float devX = 0, devY = 0, devZ = 0;
        for (int i = p1start; i < p1end; i++)
        {
            devX += mArrayAccelerationX[i] * mArrayAccelerationX[i] - medX;
            devY += mArrayAccelerationY[i] * mArrayAccelerationY[i] - medY;
            devZ += mArrayAccelerationZ[i] * mArrayAccelerationZ[i] - medZ;
        }
        for (int i = p2start; i < p2end; i++)
        {
            devX += mArrayAccelerationX[i] * mArrayAccelerationX[i] - medX;
            devY += mArrayAccelerationY[i] * mArrayAccelerationY[i] - medY;
            devZ += mArrayAccelerationZ[i] * mArrayAccelerationZ[i] - medZ;
        }
        // Until the seventh call only the count rises, and mAccelerationDev keeps its previous
        // value, 0 after a start.
        if (mArrayAccelerationCount > mArrayAccelerationSize)
        {
            mAccelerationDevX = devX / mArrayAccelerationSize;
            mAccelerationDevY = devY / mArrayAccelerationSize;
            mAccelerationDevZ = devZ / mArrayAccelerationSize;
            mAccelerationDev = (mAccelerationDevX + mAccelerationDevY + mAccelerationDevZ) / 3;
        }
        else
        {
            mArrayAccelerationCount++;
        }
        // A touch arrived since the last round: stamp it, mark touched, and report only the first
        // touch since the guard was re-armed.
        if (mTouchedAt == true)
        {
            mTouchTimestamp = System.currentTimeMillis();
            mTouchedAt = false;
            mTouched = true;
            if (firstTouched == true)
            {
                ProcessSensorsState();
                firstTouched = false;
            }
        }
        else
        {
            // No new touch: touched holds until the idle timeout has passed since the last touch,
            // then drops once with a report. E.g. timeout 30000 ms, last touch 20 s ago, still
            // touched; 31 s ago, cleared.
            if (System.currentTimeMillis() - mTouchTimestamp < mIdleTimeout)
            {
                mTouched = true;
            }
            else
            {
                if (mTouched == true)
                {
                    mTouched = false;
                    ProcessSensorsState();
                }
            }
        }
        // Variance above 0.1, in (m/s²)² for accelerometer values, counts as motion; each such
        // round refreshes the timestamp, so lifted holds until a full timeout passes at or below
        // 0.1.
        if (mAccelerationDev > 0.1f)
        {
            mAccTimestamp = System.currentTimeMillis();
            mAccLifted = true;
            if (firstLifted == true)
            {
                ProcessSensorsState();
                firstLifted = false;
            }
        }
        else
        {
            // Without motion, lifted stays true within the timeout; a timestamp set by SetArmed
            // turns it on this way without a report, while the later drop does report.
            if (System.currentTimeMillis() - mAccTimestamp < mIdleTimeout)
            {
                mAccLifted = true;
            }
            else
            {
                if (mAccLifted == true)
                {
                    mAccLifted = false;
                    ProcessSensorsState();
                }
            }
        }
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        mAccelerationRawX = event.values[0];
        mAccelerationRawY = event.values[1];
        mAccelerationRawZ = event.values[2];
        if (mAccelerationInit == true)
        {
            // Filters only when the timestamp moved forward by less than one second of
            // nanoseconds; an older, equal or much later timestamp reseeds from the raw reading.
            if (event.timestamp > mAccelerationLastT && event.timestamp - mAccelerationLastT < 1000000000L)
            {
                // low-pass filter
                float dT = (float)(event.timestamp - mAccelerationLastT) / 1000000000f;
                // Time constant k is 0.2 s, and alpha = dT/(k+dT) moves the output that share of
                // the way to the raw value. E.g. dT 0.02 s gives alpha ≈ 0.091, so from 0 toward
                // 9.81 the output becomes about 0.89.
                float k = 0.2f;
                float alpha = dT / (k + dT);
                float X = mAccelerationLastX + alpha * (event.values[0] - mAccelerationLastX);
                float Y = mAccelerationLastY + alpha * (event.values[1] - mAccelerationLastY);
                float Z = mAccelerationLastZ + alpha * (event.values[2] - mAccelerationLastZ);
                
                mAccelerationLastT = event.timestamp;
                mAccelerationLastX = X;
                mAccelerationLastY = Y;
                mAccelerationLastZ = Z;
            }
            else
            {
                mAccelerationLastT = event.timestamp;
                mAccelerationLastX = event.values[0];
                mAccelerationLastY = event.values[1];
                mAccelerationLastZ = event.values[2];
            }
        }
        else
        {
            // The first event after a start only seeds the filter.
            mAccelerationLastT = event.timestamp;
            mAccelerationLastX = event.values[0];
            mAccelerationLastY = event.values[1];
            mAccelerationLastZ = event.values[2];
            mAccelerationInit = true;
        }
    }
    
    /**
     * Reloads the timeout and stamps the motion time with now, so the following Measure rounds
     * hold lifted on for one idle timeout even without motion.
     */
    public void SetArmed()
    {
        mIdleTimeout = SettingsFacade.getIntSettingAsString(this, "sensorIdleTimeout") * 1000;
        if (mIdleTimeout == -1 * 1000)
        {
            mIdleTimeout = SensorConstants.DEFAULT_IDLE_TIMEOUT;
        }
        mAccTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Called from Measure on each rising or falling edge. Maps the flags to one state, with lifted
     * taking priority over touched, logs a row for it and notifies StateMachine only on a change.
     */
    private void ProcessSensorsState()
    {
        int newState = 0;
        // accLift decides the branch and the final StateMachine argument; the log rows read the
        // fields directly.
        boolean accLift = mAccLifted;
        boolean touched = mTouched;
        if (accLift == true)
        {
            newState |= SettingsConstants.APP_STATE_LIFTED;
            // Each known event name in LastEventOccurred becomes a 0/1 column of the row; the
            // fixed zero columns and the location, fixture and position ids complete it.
            String reason = SettingsFacade.getStringSetting(this, "LastEventOccurred");
            InteractionsLog.getInstance().append(
                InteractionsLog.getInstance().generateText(
                    Device.MACPlainUpper(this),
                    System.currentTimeMillis(),
                    !mAccLifted && !mTouched ? 1 : 0,
                    mAccLifted ? 1 : 0,
                    mTouched ? 1 : 0,
                    SettingsFacade.getBooleanSetting(this, "alarmMode") ? 1 : 0,
                    SettingsFacade.getBooleanSetting(this, "armedMode") ? 1 : 0,
                    SettingsFacade.getBooleanSetting(this, "sirenSoundEnabled") ? 1 : 0,
                    reason.equals("WiFiLost") ? 1 : 0,
                    reason.equals("SimRemoval") ? 1 : 0,
                    reason.equals("PowerRemoval") ? 1 : 0,
                    reason.equals("HeadPhonesRemoval") ? 1 : 0,
                    reason.equals("ManagerLock") ? 1 : 0,
                    0,
                    reason.equals("PinEnterSuccess") ? 1 : 0,
                    reason.equals("DeviceRestart") ? 1 : 0,
                    reason.equals("SmartPowerRemoval") ? 1 : 0,
                    0,
                    0,
                    0,
                    SettingsFacade.getIntSetting(this, "locationId"),
                    SettingsFacade.getIntSetting(this, "fixtureId"),
                    SettingsFacade.getIntSetting(this, "positionId")
                    ),
                    InteractionsLog.getInstance().getAppDir(this),
                    InteractionsLog.getInstance().generateFilePattern(this)
                    );
            // Lifted without a touch: re-arms the touch guard so the next touch is reported again.
            if (mTouched == false)
            {
                firstTouched = true;
            }
        }
        else
        {
            if (mTouched == true)
            {
                newState |= SettingsConstants.APP_STATE_INTERACTED;
                String reason = SettingsFacade.getStringSetting(this, "LastEventOccurred");
                InteractionsLog.getInstance().append(
                    InteractionsLog.getInstance().generateText(
                        Device.MACPlainUpper(this),
                        System.currentTimeMillis(),
                        !mAccLifted && !mTouched ? 1 : 0,
                        mAccLifted ? 1 : 0,
                        mTouched ? 1 : 0,
                        SettingsFacade.getBooleanSetting(this, "alarmMode") ? 1 : 0,
                        SettingsFacade.getBooleanSetting(this, "armedMode") ? 1 : 0,
                        SettingsFacade.getBooleanSetting(this, "sirenSoundEnabled") ? 1 : 0,
                        reason.equals("WiFiLost") ? 1 : 0,
                        reason.equals("SimRemoval") ? 1 : 0,
                        reason.equals("PowerRemoval") ? 1 : 0,
                        reason.equals("HeadPhonesRemoval") ? 1 : 0,
                        reason.equals("ManagerLock") ? 1 : 0,
                        0,
                        reason.equals("PinEnterSuccess") ? 1 : 0,
                        reason.equals("DeviceRestart") ? 1 : 0,
                        reason.equals("SmartPowerRemoval") ? 1 : 0,
                        0,
                        0,
                        0,
                        SettingsFacade.getIntSetting(this, "locationId"),
                        SettingsFacade.getIntSetting(this, "fixtureId"),
                        SettingsFacade.getIntSetting(this, "positionId")
                        ),
                        InteractionsLog.getInstance().getAppDir(this),
                        InteractionsLog.getInstance().generateFilePattern(this)
                        );
                // Touched only: re-arms the lift guard.
                if (mAccLifted == false)
                {
                    firstLifted = true;
                }
            }
            else
            {
                // Neither active: logs an idle row and re-arms both guards.
                if (accLift == false && mTouched == false)
                {
                    newState |= SettingsConstants.APP_STATE_IDLE;
                    String reason = SettingsFacade.getStringSetting(this, "LastEventOccurred");
                    InteractionsLog.getInstance().append(
                        InteractionsLog.getInstance().generateText(
                            Device.MACPlainUpper(this),
                            System.currentTimeMillis(),
                            !mAccLifted && !mTouched ? 1 : 0,
                            mAccLifted ? 1 : 0,
                            mTouched ? 1 : 0,
                            SettingsFacade.getBooleanSetting(this, "alarmMode") ? 1 : 0,
                            SettingsFacade.getBooleanSetting(this, "armedMode") ? 1 : 0,
                            SettingsFacade.getBooleanSetting(this, "sirenSoundEnabled") ? 1 : 0,
                            reason.equals("WiFiLost") ? 1 : 0,
                            reason.equals("SimRemoval") ? 1 : 0,
                            reason.equals("PowerRemoval") ? 1 : 0,
                            reason.equals("HeadPhonesRemoval") ? 1 : 0,
                            reason.equals("ManagerLock") ? 1 : 0,
                            0,
                            reason.equals("PinEnterSuccess") ? 1 : 0,
                            reason.equals("DeviceRestart") ? 1 : 0,
                            reason.equals("SmartPowerRemoval") ? 1 : 0,
                            0,
                            0,
                            0,
                            SettingsFacade.getIntSetting(this, "locationId"),
                            SettingsFacade.getIntSetting(this, "fixtureId"),
                            SettingsFacade.getIntSetting(this, "positionId")
                            ),
                            InteractionsLog.getInstance().getAppDir(this),
                            InteractionsLog.getInstance().generateFilePattern(this)
                            );
                    firstTouched = true;
                    firstLifted = true;
                }
            }
        }
        // Only a changed state reaches StateMachine, with true meaning neither lifted nor touched.
        // E.g. a change from lifted to touched-only calls it; a second report while still lifted
        // does not.
        if (State != newState)
        {
            State = newState;
            StateMachine.takeDecisionOnSensorStatusChanged(this, !mTouched && !accLift);
        }
    }
    
    /**
     * Runs for touches on the overlay and for ACTION_OUTSIDE events from touches elsewhere; it
     * only raises mTouchedAt, leaving the rest to Measure, and returns false so the event is not
     * consumed.
     */
    public boolean onTouch(View v, MotionEvent event)
    {
        mIdleTimeout = SettingsFacade.getIntSettingAsString(this, "sensorIdleTimeout") * 1000;
        if (mIdleTimeout == -1 * 1000)
        {
        	mIdleTimeout = SensorConstants.DEFAULT_IDLE_TIMEOUT;
        }
        if (mTouchedAt == false)
        {
            mTouchedAt = true;
        }
        return false;
    }
    
    /**
     * Exceptions from startService are logged, not thrown.
     */
    public static void start(Context ctx)
    {
        try
        {
            ctx.startService(new Intent(ctx, SensorsService.class));
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
    }
    
    public static void stop(Context ctx)
    {
        try
        {
            ctx.stopService(new Intent(ctx, SensorsService.class));
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
    }
    
    /**
     * Scans the services returned by getRunningServices for this class name; any exception is
     * logged and reported as not running.
     */
    public static boolean isRunning(Context ctx)
    {
        boolean running = false;
        try
        {
            ActivityManager activityManager = (ActivityManager)ctx.getSystemService(Service.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo s : services) 
            {
                if (SensorsService.class.getName().equals(s.service.getClassName())) 
                {
                    running = true;
                    break;
                }
            }
        }
        catch (Exception e)
        {
            RuntimeLog.append(e, ctx);
        }
        return running;
    }    
}
