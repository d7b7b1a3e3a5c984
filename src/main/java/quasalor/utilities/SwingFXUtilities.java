package quasalor.utilities;

import com.sun.javafx.application.PlatformImpl;

/**
 * JavaFX and Swing compatibility utilities.
 *
 */
public final class SwingFXUtilities {
    /** Listener necessary for JavaFX runtime */
    private static PlatformImpl.FinishListener finishListener;
    
    /**
     * Initialize JavaFX runtime
     */
    public static void initialize() {
        // Make sure we need to initialize and run only once
        if(finishListener == null) {
            // Create listener
            finishListener = new PlatformImpl.FinishListener() {
                @Override
                public void idle(boolean _implicitExit) { }

                @Override
                public void exitCalled() { }
            };
            
            // Startup JavaFX
            PlatformImpl.startup(new Runnable() {
                // The listener field is already set at this point. If startup throws, later calls
                // still skip initialization.
                @Override
                public void run() { /* nothing to do on startup */ }
            });
            // Both callbacks ignore their events; the listener only needs to be registered.
            PlatformImpl.addListener(finishListener);
        }
    }
    
    /**
     * Private constructor
     */
    private SwingFXUtilities() { }
}
