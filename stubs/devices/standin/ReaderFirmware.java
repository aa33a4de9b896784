/*
 * Stand-in for a card reader (a device that can't be had here): the reader's side of one command.
 * Each link end of the reader stand-in (audio jack, Bluetooth, USB) decodes the link's frames and hands
 * the command that they carry to a ReaderFirmware, then sends back the reply that it gives.
 */
package standin;

public interface ReaderFirmware {

    /** The reply to one command, as the reader would send it over any link. */
    byte[] answer(byte[] command);
}
