/*
 * Registers a proximity listener for each landmark in the "buddylocator" landmark store and keeps
 * those landmarks for lookup by coordinates. Starting the thread runs run(), which fills the
 * landmarks Vector and registers the one shared listener at a 50 meter radius around each
 * landmark. findLandmarkName searches that Vector, so run must have begun first; until then
 * landmarks is null. stopProximityListening unregisters the same listener on a new thread.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.location.Coordinates;
import javax.microedition.location.Landmark;
import javax.microedition.location.LandmarkStore;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.ProximityListener;

public class LandmarkProximityThread extends Thread
{
    public LandmarkProximityThread(final ProximityListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Checks and adds proximity listeners for landmarks.
     */
    public void run()
    {
        _logger.debug("ProximityLocationThread.run()");

        // A fresh Vector on each run; a failure part way leaves it holding only the landmarks
        // added before the exception.
        this.landmarks = new Vector();
        
        try
        {
            final LandmarkStore store = LandmarkStore.getInstance("buddylocator"); //NOI18N

            // A null store or a null enumeration leaves the list empty and registers nothing.
            if (store != null)
            {
                _logger.debug("Found landmark store.");
                
                final Enumeration elements = store.getLandmarks();

                if (elements != null)
                {
                    while (elements.hasMoreElements())
                    {
                        final Landmark landmark = (Landmark) elements.nextElement();
                        this.landmarks.addElement(landmark);

                        // Radius is 50 meters. An exception here ends the loop; the landmarks
                        // already handled stay registered and in the list.
                        LocationProvider.addProximityListener(
                                this.listener, landmark.getQualifiedCoordinates(), 50);
                    }

                    _logger.debug("Added ["+this.landmarks.size()+"] landmarks for proximity comparsion.");
                }
            }
        }
        catch (final Exception e)
        {
            _logger.error("Exception in ProximityLocationThread.run()," //NOI18N
                                + "msg:" + e.getMessage() + ",cls:" //NOI18N
                                + e.getClass(), e);
        }
    }

    /**
     * Finds Landmark name from specified coordinates.
     *
     * @param coordinates coordinates of interest
     * @return landmark name or null if no landmark found
     */
    public final String findLandmarkName(final Coordinates coordinates)
    {
        String name = null;

        // Linear scan; the first landmark whose qualified coordinates equal the argument wins, so
        // a later landmark at equal coordinates is never returned.
        for (int n = 0; n < this.landmarks.size(); n++)
        {
            if (coordinates.equals(((Landmark) this.landmarks.elementAt(n))
                                   .getQualifiedCoordinates()))
            {
                name = ((Landmark) this.landmarks.elementAt(n)).getName();
                break;
            }
        }

        return name;
    }

    /**
     * Removes the proximity listener on a separate thread.
     */
    public final void stopProximityListening()
    {
        // Runs on its own thread so the caller does not wait for the removal.
        new Thread()
        {
            public void run()
            {
                // Unregisters the shared listener that run() added once per landmark.
                LocationProvider.removeProximityListener(listener);
                _logger.info("Proximity listener removed."); //NOI18N
            }
        }
        .start();
    }
    
    /** References positioning listener which will be added for each landmark. */
    public ProximityListener listener;

    /** Collection containing the current landmarks. */
    public Vector landmarks;

    private static final Logger _logger = new Logger(LandmarkProximityThread.class
                                                                     .getName(), 0);
}
