/*
 * Updates the home-screen widget in the background. Each start registers for one pressure reading,
 * and the first sensor event unregisters the listener, draws both hands and stops the service. The
 * reading, plus a stored calibration offset, is added to a time-keyed map serialized in the app's
 * private data directory. Entries older than an hour are pruned and the rest are averaged to place
 * the red reference hand. The face image and the angle scale share the widgetmbar centre written
 * by rescaleBarometer, which runs again whenever the mbar preference changes.
 */
package zentario.android.antiquebarometer;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BaroLoggerService extends Service implements SensorEventListener
{ 
	RemoteViews remoteViews;
	RemoteViews lockRemoteViews;
	AppWidgetManager appWidgetManager;
	int[] allWidgetIds;
	boolean lockWidgetExists;
	SharedPreferences prefs;
	
	int backgroundImage;
	FileInputStream inputStream;
	FileOutputStream outputStream;
	Intent serviceIntent;
	
	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	
	String filename = "referencemap";
	long lastTime = 0;
	/**
	 * Half the span of one face in millibars; with this value, millibarToAngle works out to one
	 * millibar per nick.
	 */
	static float unitDelta = 30;
	
	/**
	 * Five faces indexed by the bucket from rescaleBarometer, which clamps the bucket to 0 through
	 * 4 to stay inside this array.
	 */
	public static final Integer[] imageResIds = 
		{
	        R.drawable.face940,
	        R.drawable.face960,
	        R.drawable.face980,
	        R.drawable.face1000,
	        R.drawable.face1020,
    	};
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		
	}

	@Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		serviceIntent = intent;
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    	sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
    	// Sensor events are delivered to the main thread, which is still running this method, so
    	// the widget ids and RemoteViews set below exist before onSensorChanged reads them.
    	sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    	
    	appWidgetManager = AppWidgetManager.getInstance(this.getApplicationContext());
		ComponentName thisWidget = new ComponentName(this.getApplicationContext(), BarometerAppWidgetProvider.class);
		allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		remoteViews = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.widgetlayout);
		prefs = getApplicationContext().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
		backgroundImage = rescaleBarometer(prefs);
		// The face is set on the RemoteViews here, but it reaches the widgets only when
		// onSensorChanged calls updateAppWidget.
		remoteViews.setImageViewResource(R.id.face, imageResIds[backgroundImage]);
		
		Intent clickIntent = new Intent(this.getApplicationContext(),AntiqueBarometerActivity.class);
		// Tapping anywhere on the widget layout opens the main activity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, clickIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_rel_layout, pendingIntent);
		
		
		
    	super.onStartCommand(intent, flags, startId);
    	// START_STICKY asks the system to recreate the service if it is killed, yet the service
    	// still ends itself with stopSelf after one reading.
    	return START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}
	
	@Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onSensorChanged(SensorEvent event)
	{
	    // Unregistering first means only one reading is handled per start, whatever the sensor
	    // rate.
	    sensorManager.unregisterListener(this);
	    
	    
	    
	    prefs = getApplicationContext().getSharedPreferences("zentario.android.antiquebarometer", Context.MODE_PRIVATE);
	    float currentCenter = prefs.getFloat("mbar",1000.0f);
	    // The backup defaults to 0, so the first run always rescales; after that, the face changes
	    // only when mbar differs from the last value stored here.
	    float previousCenter = prefs.getFloat("mbarBackup", 0.0f);
	    
	    if(currentCenter != previousCenter)
    	{
    		backgroundImage = rescaleBarometer(prefs);
    		prefs.edit().putFloat("mbarBackup", currentCenter).commit();
    		remoteViews.setImageViewResource(R.id.face, imageResIds[backgroundImage]);
    	}
	    
	    
	    float pressureReading = event.values[0];
	    float referencePressureSum = 0;
	    int refPressureNumber = 0;
	    
        
	    long timeNow = System.currentTimeMillis();
	    // An unset lastTime is taken as now, so the first event always passes the ten-second check
	    // below.
	    if (lastTime == 0)
        {
            lastTime = timeNow;
        }
        if ((timeNow - lastTime) < 10000L)
        {
            // The map starts empty, so a missing or unreadable file restarts the history instead
            // of stopping the update.
            Map<Long,Float> referencePressureMap = new HashMap<Long,Float>();
            File file = new File(getDir("data", Context.MODE_PRIVATE), "map");
            try
            {
                ObjectInputStream inputStream = new ObjectInputStream(new FileInputStream(file));
                // The cast is unchecked; the only write to this file, below, stores a map of this
                // same type.
                referencePressureMap = (Map<Long,Float>) inputStream.readObject();
                inputStream.close();
            }
            catch (StreamCorruptedException e)
            {
                e.printStackTrace();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
            
            // Drop readings older than an hour and average the rest
            Iterator<Map.Entry<Long, Float>> it = referencePressureMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Long,Float> pairs = it.next();
                long mapTime = pairs.getKey();
                if((timeNow - mapTime) > 3600000L)
                {
                	it.remove();
                }
                else
                {
                    // Example: readings of 1010 and 1012 stored 10 and 50 minutes ago give a sum
                    // of 2022 over 2, so the reference is 1011, while a reading from 70 minutes
                    // ago is removed.
                    referencePressureSum += pairs.getValue();
                    refPressureNumber ++;
                }
            }
            
            
            lastTime = timeNow;
            
            float calibrationOffset = getPressureCalibration();
            float referencePressure;
            if(refPressureNumber != 0)
            {
                // The average leaves out the reading taken now, because that reading is put into
                // the map only after this step.
                referencePressure = referencePressureSum/refPressureNumber;
            }
            else
            {
                // With no history, the reference hand lands exactly on the main hand.
                referencePressure = pressureReading + calibrationOffset;
            }
            
            // Each reading is stored with the calibration already added, so later averages are
            // already calibrated.
            referencePressureMap.put(timeNow, pressureReading + calibrationOffset);
            
            file = new File(getDir("data", Context.MODE_PRIVATE), "map");
            try {
                ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
                outputStream.writeObject(referencePressureMap);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            
            Bitmap hand = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.blackhandnew322);
            Bitmap scaledHand = rotateHandBitmap(millibarToAngle(prefs, pressureReading + calibrationOffset), hand);
            // The source bitmaps are recycled once rotated copies exist, and are not used after
            // this. At 0° createBitmap hands back the source itself, which must stay.
            if (scaledHand != hand) hand.recycle();
            
            Bitmap refHand = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.redhandnew322);
            Bitmap scaledRefHand = rotateHandBitmap(millibarToAngle(prefs, referencePressure), refHand);
            if (scaledRefHand != refHand) refHand.recycle();
            
            // The same RemoteViews, carrying the face, the click intent and both hands, is pushed
            // to every widget instance.
            for (int widgetId : allWidgetIds)
            {
            	remoteViews.setImageViewBitmap(R.id.ref_hand, scaledRefHand);
            	remoteViews.setImageViewBitmap(R.id.main_hand, scaledHand);
            
                appWidgetManager.updateAppWidget(widgetId, remoteViews);
            }
            
            // The service ends after one update, and the widget provider's repeating alarm starts
            // it again.
            stopSelf();
        }
	}
	
	@Override
	public void onDestroy() {
	}

	/**
	 * Rotates the hand about the bitmap's centre, then crops the enlarged result back to the
	 * source size. Example: a 100 by 100 hand rotated 45° becomes about 141 by 141, so the crop
	 * starts at offset 20 on each axis and keeps the central 100 by 100.
	 */
	public Bitmap rotateHandBitmap(float angleToRotate, Bitmap hand)
	{
		int prewidth = hand.getWidth();
		int preheight = hand.getHeight();
		
		Matrix matrix = new Matrix();        
		matrix.setRotate(angleToRotate, hand.getWidth()/2, hand.getHeight()/2);
		Bitmap rotatedHand = Bitmap.createBitmap(hand, 0, 0, hand.getWidth(), hand.getHeight(), matrix, false);
		
		// Crop the rotated bitmap back to the original size around its centre
		int postwidth = rotatedHand.getWidth();
		int postheight = rotatedHand.getHeight();
		return Bitmap.createBitmap(rotatedHand, (postwidth-prewidth)/2, (postheight-preheight)/2, prewidth, preheight);
	}
	
	/**
	 * Converts a pressure into degrees of rotation away from the face's centre value. Example with
	 * centre 1000: unitsPerNick = (30/6*20)/100 = 1 and degreesPerNick = 3.6, so 1010 mbar gives
	 * 36° and 995 gives -18°.
	 */
	static float millibarToAngle(SharedPreferences prefs, float millibar)
	{
		float centerMillibar = prefs.getFloat("widgetmbar", 1000.0f);
        float minMillibars = centerMillibar - unitDelta;

        int totalNicks = 100;
        float degreesPerNick = 360.0f/totalNicks;
        // centerMillibar minus minMillibars always equals unitDelta, so the scale depends only on
        // unitDelta, not on the centre.
        float unitsPerNick = (((centerMillibar-minMillibars)/6)*20)/100;
        
        return (millibar-centerMillibar)/(unitsPerNick)*degreesPerNick;
	}
	
	/**
	 * Reads through the prefs field, so it relies on prefs having been assigned earlier in
	 * onSensorChanged.
	 */
	private float getPressureCalibration()
    {
        return prefs.getFloat("calibration", 0);
    }
	
	/**
	 * Rounds the mbar preference to the nearest of the face centres 940, 960, 980, 1000 and 1020
	 * and returns that centre's index. Example: 1013 gives 73/20 + 0.5 = 4.15, so bucket 4 and
	 * centre 1020; 1009 gives 3.95, so bucket 3 and centre 1000; 900 falls below zero and is
	 * clamped to 0.
	 */
	static int rescaleBarometer(SharedPreferences prefs)
    {
        float pressure = prefs.getFloat("mbar", 1000.0f);
        float bucketWidth = 20.0f;
        float minGlobalPressure = 940.0f;
        
        float bucketFloat = (pressure - minGlobalPressure)/bucketWidth + 0.5f;
        
        int bucket = (int)Math.floor(bucketFloat);
        
        if(bucket < 0)
        {
            bucket = 0;
        }
        if(bucket > 4)
        {
            bucket = 4;
        }
        
        float newCentre = minGlobalPressure+bucket*bucketWidth;
        
        // Persists the centre so that millibarToAngle uses the same face as the image chosen here.
        prefs.edit().putFloat("widgetmbar", newCentre).commit();
        return bucket;
    }
}
