/*
 * Static helpers that the game calls for timing, the shared Canvas, JAR resources, saved data,
 * images and sound, built on the MIDP runtime. Most methods reach the running MIDlet through
 * PlatformMIDlet.instance or PlatformMIDlet.display, so those must be set before the methods are
 * called. The screen Canvas is created once, in the static initializer. readRecord and writeRecord
 * keep each numbered save slot in its own record store, named "RMS" plus the id, with the payload
 * at record index 0. Images come back wrapped in Image2.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Platform {

    public static Graphics graphics;
    public static final Canvas screen;

    static {
        screen = new Canvas();
    }

    public static final void flushBuffer() {
        GameAdapter.instance.flushScreen();
    }

    public static final void vibrate(int duration) {
        PlatformMIDlet.display.vibrate(duration);
    }

    /**
     * A zero or negative duration only yields the thread, and an interrupt ends the sleep early
     * without being reported.
     */
    public static final void sleep(int millis) {
        if (millis <= 0) {
            Thread.yield();
        } else {
            try {
                Thread.sleep((long)millis);
            }
            catch (InterruptedException interruptedException) {
            }
        }
    }

    public static final long getTimeMillis() {
        return System.currentTimeMillis();
    }

    public static final void copyArray(Object src, int srcPos, Object dest, int destPos, int count) {
        System.arraycopy(src, srcPos, dest, destPos, count);
    }

    /**
     * The check ignores case, so a DemoMode property of "on" or "On" also enables demo mode. A
     * missing property or any other value disables it.
     */
    public static final boolean isDemoMode() {
        String mode = PlatformMIDlet.instance.getAppProperty("DemoMode");
        if (mode == null) {
            return false;
        }
        mode = mode.toUpperCase();
        return mode.compareTo("ON") == 0;
    }

    public static final String getVersion() {
        return PlatformMIDlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * The URL goes to the platform on its own thread, and the MIDlet is then destroyed whether or
     * not the request succeeds. Exceptions from both steps are swallowed.
     */
    public static final void openUrl(final String url) {
        // Task.stopAll runs before the request thread starts and the app is destroyed.
        Task.stopAll();
        try {
            Thread t = new Thread() {

                public final void run() {
                    try {
                        PlatformMIDlet.instance.platformRequest(url);
                    }
                    catch (Exception e) {
                    }
                }
            };
            t.start();
        }
        catch (Exception exception) {
        }
        PlatformMIDlet.instance.destroyApp(true);
    }

    /**
     * Returns null when the resource is not in the JAR.
     */
    public static final DataReader openResource(String path) {
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        return new DataReader(new DataInputStream(stream));
    }

    /**
     * Returns null when the slot has never been written or on any RMS error. A missing store is
     * created as a side effect.
     */
    public static final byte[] readRecord(int id) {
        return Platform.readRecordStore("RMS" + id, 0);
    }

    public static final void writeRecord(int id, byte[] data, int length) {
        try {
            Platform.writeRecordStore("RMS" + id, 0, data, length);
        }
        catch (Exception exception) {
        }
    }

    /**
     * recordId is zero-based while RMS record IDs start at 1, so the store must hold recordId + 1
     * records and the one read is 1 + recordId.
     */
    private static byte[] readRecordStore(String name, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() < recordId + 1) {
                return null;
            }
            return rs.getRecord(1 + recordId);
        }
        catch (Exception e) {
            return null;
        }
        finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                }
                catch (RecordStoreException rse) {}
            }
        }
    }

    /**
     * Appends when the target record does not exist yet and overwrites it otherwise. RMS errors
     * are dropped, so callers never learn that a save failed.
     */
    private static void writeRecordStore(String name, int recordId, byte[] data, int length) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            int numRecords = rs.getNumRecords();
            if (numRecords < recordId + 1) {
                // pad with one-byte records up to the target index
                int numRecordsToAdd = recordId + 1 - numRecords - 1;
                for (int i = 0; i < numRecordsToAdd; ++i) {
                    rs.addRecord(data, 0, 1);
                }
                rs.addRecord(data, 0, length);
            } else {
                rs.setRecord(1 + recordId, data, 0, length);
            }
        }
        catch (Exception exception) {
        }
        finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            }
            catch (RecordStoreException rse) {
            }
        }
    }

    public static final Task createSound(int type, String path) {
        return new Overseer(type, path);
    }

    public static final Canvas getScreen() {
        return screen;
    }

    public static final Image2 createImageFromBytes(int id, byte[] data, int offset, int length) {
        Image img = Image.createImage(data, offset, length);
        return new Image2(img);
    }

    public static final Image2 loadImage(int id, String path) {
        Image img = Platform.loadResourceImage(path);
        if (img == null) {
            return null;
        }
        return new Image2(img);
    }

    private static Image loadResourceImage(String path) {
        InputStream stream = PlatformMIDlet.instance.getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        return Platform.decodeImage(stream);
    }

    private static Image decodeImage(InputStream stream) {
        try {
            Image img = Image.createImage(stream);
            // Pauses 50 ms after each decode. The stream is closed in every case, and a decode
            // failure returns null.
            Platform.sleep(50);
            return img;
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try {
                stream.close();
            }
            catch (Exception e) {}
        }
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, so the copy is the whole source flipped left to right.
     */
    public static final Image2 copyImage(Image2 source, int flags) {
        Image tmpImg = Image.createImage(source.image, 0, 0, source.getWidth(), source.getHeight(), 2);
        return new Image2(tmpImg);
    }

    public static final Image2 createMutableImage(int w, int h) {
        Image2 mutableImg = new Image2(Image.createImage(w, h));
        mutableImg.mutable = true;
        return mutableImg;
    }

    /**
     * Alpha processing is on, so the alpha byte of each ARGB pixel is kept.
     */
    public static final Image2 createRgbImage(int[] rgbData, int width, int height) {
        return new Image2(Image.createRGBImage(rgbData, width, height, true));
    }

    public static final void tick() {
        GameAdapter.tick();
    }
}
