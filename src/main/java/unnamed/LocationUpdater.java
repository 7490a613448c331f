/*
 * Registers a JSR-179 location listener on its own thread and removes it later from a helper
 * thread. run() asks for a provider that meets a 50 m horizontal accuracy criterion and attaches
 * the listener given to the constructor. stopLocationListener() starts a second thread that first
 * joins this one, so removal only happens after run() has finished registering. The two threads
 * share the locationProvider field: run() sets it, and the stop helper clears it.
 */
package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;

public class LocationUpdater extends Thread {

    public static final Logger log = new Logger(LocationUpdater.class.getName(), 0);

    public LocationProvider locationProvider;
    public LocationListener locationListener;

    public LocationUpdater(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    public void run() {
        log.debug("LocalLocationThread.run()");

        try {
            // Request location with 50 m horizontal accuracy
            Criteria criteria = new Criteria();
            criteria.setHorizontalAccuracy(50);
            locationProvider = LocationProvider.getInstance(criteria);
            // The interval of 5 seconds, with timeout and maximum age of -1, makes the provider
            // push an update about every five seconds and use its own default timeout and age.
            locationProvider.setLocationListener(locationListener, 5, -1, -1);
        } catch (Exception ex) {
            log.logException("Exception in LocalLocationThread.run():"+ex.toString(), ex);
        }

    }

    public final void stopLocationListener() {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Waits for run to register the listener, so that this removes it.
                    LocationUpdater.this.join();
                } catch (InterruptedException ex) {
                }
                // If run() threw before getting a provider, the field stays null and there is
                // nothing to remove.
                if (locationProvider != null) {
                    try {
                        // A null listener detaches the current one from the provider.
                        locationProvider.setLocationListener(null, -1, -1, -1);
                        locationProvider = null;
                        log.info("Location listening stopped.");
                    } catch (Exception ex) {
                        log.logException("Exception in LocalLocationThread.stopLocationListener()", ex);
                    }
                }
            }
        };
        t.start();
    }

}
