/*
 * Runs the application lifecycle around a BlackjackCanvas and a VservManager screen. startApp
 * shows the VservManager start screen until VservManager.startMainApp is set; after that it builds
 * the canvas and starts a worker thread. run loads resources, then polls every 20 ms until the
 * canvas asks for a repaint, and calls update each time. When the canvas requests quit, run tears
 * everything down and shows the VservManager end screen. The class also offers shared helpers: the
 * static image, label and sound arrays, a seeded random source, and a PNG assembler.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class pngMidlet extends MIDlet implements Runnable {

   public static String labels[];
   public static Image images[];
   public static Object sounds[];

   public Thread thread;
   static volatile boolean mainRunning = false;
   static volatile boolean appStopped = true;
   BlackjackCanvas gameCanvas;
   Display display;
   public static long startTime;
   public static String version;
   /**
    * Fixed seed, so the random sequence is the same on every launch.
    */
   static Random random = new Random(153325603L);
   static final byte pngSignature[] = { -119, 80, 78, 71, 13, 10, 26, 10 };
   static Hashtable configHashTable;
   static boolean isStartInstanceRunning ;

   public void run() {
        gameCanvas.initResources();
        // appStopped is volatile because destroyMainApp sets it from another thread to end this
        // loop.
        while (!appStopped) {
            if(gameCanvas.quitRequested){
                mainRunning = false;
                appStopped = true;
                display = null;
                if (gameCanvas != null) {
                    gameCanvas.shutdown();
                    gameCanvas = null;
                }
                System.gc();
                // Runs only once, because the break below leaves the loop right after the end
                // screen is shown.
                configHashTable = new Hashtable();
                configHashTable.put("appId", "YOUR_APP_ID");
                configHashTable.put("cancelLabel", "Quit");
                configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
                configHashTable.put("fetchDataMessage", "Loading");
                configHashTable.put("adTitle", "Special Offer");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("skipLabel", "Cancel");
                VservManager vservManager = new VservManager(this, configHashTable);
                vservManager.showAtEnd();
                break;
            }

            // Also exits early if the app is stopped while waiting, so the thread is never stuck
            // here.
            while (!gameCanvas.needsRepaint) {
                try {
                    Thread.sleep(20);
                } catch (Exception ex) {
                }
                if (appStopped) {
                    break;
                }
            }
            gameCanvas.update();
        }
    }

   /**
    * Draws a masked value and reduces it modulo max. It draws again whenever rand - result + (max
    * - 1) comes out negative.
    */
   public static final int randomInt(int max) {
      int result;
      int rand;
      do {
         rand = random.nextInt() & 0xEFFFFFFF;
         result = rand % max;
      } while((rand - result + (max - 1)) < 0);
      return result;
   }

   // Reassembles a PNG: signature, leading chunk, inserted chunk data, then the remaining chunks
   public static final Image buildPng(byte[] data, byte[] pngData, int dataLength, int pngDataLength) {
      Image image = null;
      try {
         byte[] pngFile = new byte[8 + dataLength + pngDataLength];
         System.arraycopy(pngSignature, 0, pngFile, 0, 8);
         // The first chunk's big-endian length field plus 12 covers its length, type and CRC
         // fields. A 13-byte chunk gives 25.
         int ihdrLength = (((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | (data[3] & 0xFF)) + 12;
         System.arraycopy(data, 0, pngFile, 8, ihdrLength);
         // pngData goes straight after that first chunk, ahead of the rest of data. Any failure is
         // printed and null is returned.
         System.arraycopy(pngData, 0, pngFile, 8 + ihdrLength, pngDataLength);
         System.arraycopy(data, ihdrLength, pngFile, 8 + ihdrLength + pngDataLength, dataLength - ihdrLength);
         image = Image.createImage(pngFile, 0, pngFile.length);
      }
      catch(Exception exception) {
         exception.printStackTrace();
      }
      return image;
   }

   protected final void pauseMainApp() {
      if (gameCanvas != null) {
         gameCanvas.pauseGame();
      }
   }

   protected final void destroyMainApp(boolean unconditional) throws MIDletStateChangeException {
      mainRunning = false;
      appStopped = true;
      try {
         // The flags are set first so that run leaves its loop. Otherwise this join would wait
         // forever.
         thread.join();
      } catch (Exception e) {
         e.printStackTrace();
      }
      thread = null;
      display = null;
      if (gameCanvas != null) {
         gameCanvas.shutdown();
         gameCanvas = null;
      }
      System.gc();
   }

   protected final void startMainApp() throws MIDletStateChangeException  {
      // Guard against starting a second canvas and thread on a repeat startApp.
      if (gameCanvas != null) return;
      startTime = System.currentTimeMillis();
      version = "Ver:" + getAppProperty("MIDlet-Version");
      thread = new Thread(this);
      display = Display.getDisplay(this);
      gameCanvas = new BlackjackCanvas();
      gameCanvas.setFullScreenMode(true);
      // Cleared before thread.start so run enters its loop.
      appStopped  = false;
      display.setCurrent(gameCanvas);
      thread.start();
   }

    protected final void pauseApp() {
        // No pause is forwarded until the main game has been started.
        if(!VservManager.startMainApp) return;
        pauseMainApp();
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        destroyMainApp(unconditional);
    }

    public void constructorMainApp() {
        gameCanvas = null;
        display = null;
    }

    protected void startApp() throws MIDletStateChangeException {
        if(VservManager.startMainApp){
            startMainApp();
            return;
        }

        // Stops a repeated startApp from opening a second start screen while the first is still
        // up.
        if(isStartInstanceRunning)return;
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Special Offer");
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("skipLabel", "Cancel");
        VservManager vservManager = new VservManager(this, configHashTable);
        vservManager.showAtStart();
    }
}
