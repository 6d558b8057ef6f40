/*
 * Stand-in for the phone media API's MIDIControl (JSR-135), which MicroEmulator 2.0.4 does not
 * ship. Only the member GameScreen calls is declared.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {
    void setChannelVolume(int channel, int volume);
}
