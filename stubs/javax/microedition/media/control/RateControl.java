/*
 * Stand-in for the phone media API's RateControl (JSR-135), which MicroEmulator 2.0.4 does not
 * ship. Only the members GameScreen calls are declared; a player that offers no such control
 * returns null from getControl, and GameScreen then keeps normal speed.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control {
    int setRate(int millirate);

    int getMinRate();

    int getMaxRate();
}
