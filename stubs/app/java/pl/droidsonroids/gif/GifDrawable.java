package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.IOException;

/**
 * Stand-in for the GIF library's drawable (the library needs native code that the host lacks):
 * shows the resource's image as it is, and keeps the running state that the app starts and stops.
 */
public class GifDrawable extends DrawableWrapper implements Animatable {
    private boolean running = false;

    public GifDrawable(Resources res, int id) throws IOException {
        super(load(res, id));
    }

    private static Drawable load(Resources res, int id) throws IOException {
        try {
            return res.getDrawable(id, null);
        } catch (Resources.NotFoundException e) {
            throw new IOException(e);
        }
    }

    /**
     * Sets how long one pass of the animation lasts, in milliseconds. The stand-in shows one still
     * frame, so there is nothing to time.
     */
    public void a(int duration) {
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
