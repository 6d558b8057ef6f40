/*
 * Shows up to four logos full-screen one after another, then hands the display back to a given
 * screen and starts a given thread. A worker thread, started when the canvas is shown, repaints
 * synchronously and lowers fadeTimer by fadeStep on each pass. paint maps each 3000-unit band of
 * fadeTimer to one logo, and a missing logo pushes the timer straight to the next band. Once the
 * timer reaches zero, the shared running flag turns false, and the finally block in run restores
 * returnCanvas, drops the logos and starts returnThread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas implements Runnable {

    /**
     * Static and public, so other code can set them before a splash is shown; each one fills the
     * background behind its own logo.
     */
    public static int background0Color = 0xffffff;
    public static int background1Color = 0xffffff;
    public static int background2Color = 0xffffff;
    public static int background3Color = 0xffffff;
    private int screenWidth;
    private int screenHeight;
    /**
     * Static, so each new SplashScreen overwrites it.
     */
    private static int logoIndex = 0;
    /**
     * Counts down from 12000. Bands (9000,12000], (6000,9000], (3000,6000] and (0,3000] show logo0
     * to logo3.
     */
    public int fadeTimer = 12000;
    /**
     * Taken off on every pass of run with no sleep, so 12000 takes 400 passes at 30 each, and real
     * speed depends on how long each repaint takes.
     */
    public static int fadeStep = 30;
    MIDlet midlet;
    Displayable returnCanvas;
    /**
     * Static and never set back to true in this class, so once one splash finishes, later
     * instances skip their loop and ignore keys.
     */
    public static boolean running = true;
    Image logo0;
    Image logo1;
    Image logo2;
    Image logo3;
    Thread returnThread;
    private volatile Thread worker;

    /**
     * Logos are loaded and this canvas is made current here, while the worker starts only when
     * showNotify runs.
     */
    public SplashScreen(MIDlet midlet, Displayable returnCanvas, Thread returnThread, int screenWidth, int screenHeight, int logoIndex) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.returnCanvas = returnCanvas;
        this.returnThread = returnThread;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        SplashScreen.logoIndex = logoIndex;
        loadLogos();
        Display.getDisplay(this.midlet).setCurrent(this);
    }

    /**
     * Starts a thread only while worker is null, so repeated showNotify calls do not add threads
     * while one is recorded.
     */
    private void startThread() {
        if (worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    protected void showNotify() {
        startThread();
    }

    public void keyPressed(int keyCode) {
        if (running) {
            // skip to the start of the next logo
            if (keyCode == 8 || keyCode == KEY_NUM5) {
                // Rounds down to a multiple of 3000, which lands on the lower edge of the current
                // band. For example, 10500 becomes 9000, which falls in logo1's band.
                fadeTimer -= fadeTimer % 3000;
            }
        }

    }

    public void keyReleased(int keyCode) {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setClip(0, 0, screenWidth, screenHeight);
        // After the sequence ends, the screen is painted black over the white.
        if (!running) {
            g.setColor(0x000000);
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            return;
        }
        if (fadeTimer > 9000 && fadeTimer <= 12000) {
            if (logo0 == null) {
                // A missing logo leaves this frame white and moves the timer to the band's lower
                // edge, so the next pass shows the following logo.
                fadeTimer = 9000;
                return;
            }
            g.setColor(background0Color);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo0, screenWidth / 2, screenHeight / 2, javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.HCENTER);
            return;
        }
        if (fadeTimer > 6000 && fadeTimer <= 9000) {
            if (logo1 == null) {
                fadeTimer = 6000;
                return;
            }
            g.setColor(background1Color);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo1, screenWidth / 2, screenHeight / 2, javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.HCENTER);
            return;
        }
        if (fadeTimer > 3000 && fadeTimer <= 6000) {
            if (logo2 == null) {
                fadeTimer = 3000;
                return;
            }
            g.setColor(background2Color);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo2, screenWidth / 2, screenHeight / 2, javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.HCENTER);
            return;
        }
        if (fadeTimer > 0 && fadeTimer <= 3000) {
            if (logo3 == null) {
                fadeTimer = 0;
                return;
            }
            g.setColor(background3Color);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(logo3, screenWidth >> 1, screenHeight >> 1, javax.microedition.lcdui.Graphics.VCENTER | javax.microedition.lcdui.Graphics.HCENTER);
        }
    }

    public synchronized void stopThread() {
        if (worker != null) {
            worker = null;
        }
    }

    /**
     * The loop runs until the timer reaches zero. An exception is only printed, and the finally
     * block still hands the display back.
     */
    public void run() {
        try {
            while (running) {
                this.repaint();
                this.serviceRepaints();
                if (fadeTimer > 0) {
                    fadeTimer -= fadeStep;
                    continue;
                }
                running = false;
            }
        } catch (Exception ex) {
            System.out.println("exception in run " + ex);
        } finally {
            stopThread();
            // With a null returnCanvas, the splash stays current and returnThread is not started.
            // Otherwise returnThread must not have been started before, because a Thread can be
            // started only once.
            if (returnCanvas != null) {
                Display.getDisplay(midlet).setCurrent(returnCanvas);
                releaseLogos();
                returnThread.start();
                System.out.println("backCanvas");
            }
        }
    }

    /**
     * logo1's name has logoIndex appended after the 1, so logoIndex 2 loads "/logo/logo12.png".
     * One try covers all four loads, so a failure leaves that logo and every later one null.
     */
    public void loadLogos() {
        try {
            logo0 = Image.createImage("/logo/logo" + 0 + ".png");
            logo1 = Image.createImage("/logo/logo" + 1 + logoIndex + ".png");
            logo2 = Image.createImage("/logo/logo" + 2 + ".png");
            logo3 = Image.createImage("/logo/logo" + 3 + ".png");
        } catch (Exception e) {
            System.out.println("there is a error when init");
        }
    }

    public void releaseLogos() {
        logo0 = null;
        logo1 = null;
        logo2 = null;
        logo3 = null;
    }
}
