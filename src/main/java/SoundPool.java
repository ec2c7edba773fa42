/*
 * Manages eight sound slots through MMAPI. Each slot has a Player, a loop flag, a 16.16 volume
 * where 65536 is full, and an id. allocSlot claims a slot whose id is 0. load opens the type-3
 * resource for an id, picks its content type from a media type table read once from int resource
 * 1, and prefetches the player. play restarts the slot with its loop setting and volume. A media
 * error while starting or stopping closes the slot's player and clears it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPool {
    /**
     * Marks slots that are claimed but hold no loaded sound. applyVolume treats ids at or below 0
     * as empty.
     */
    private static int currentToken = -1;
    private static int[] slotIds = new int[8];
    private static Player[] players = new Player[8];
    private static boolean[] loopFlags = new boolean[8];
    private static int[] volumes;
    private static int[] mediaTypes;

    static {
        ArrayUtils.fill(volumes = new int[8], 65536);
    }

    public static int allocSlot() {
        for (int i = 0; i < 8; i++) {
            if (slotIds[i] == 0) {
                slotIds[i] = currentToken;
                loopFlags[i] = false;
                return i;
            }
        }
        return -1;
    }

    public static void load(int slot, int resId) {
        // The old player is stopped first, and the slot keeps the token id until loading succeeds.
        // As a result, a missing resource or a failed load leaves the slot claimed but empty.
        stopSlot(slot);
        slotIds[slot] = currentToken;
        InputStream stream;
        if ((stream = ResourceLoader.openStream(3, resId)) == null) {
            return;
        }
        try {
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
            }
            if (mediaTypes == null) {
                mediaTypes = ResourceLoader.readInts(1);
            }
            String contentType;
            switch (mediaTypes[resId]) {
                case 0:
                    contentType = "audio/midi";
                    break;
                case 1:
                    contentType = "audio/x-wav";
                    break;
                case 2:
                    contentType = "audio/mpeg";
                    break;
                case 3:
                    contentType = "audio/mp4";
                    break;
                case 4:
                    contentType = "audio/ogg";
                    break;
                default:
                    contentType = null;
                    break;
            }
            players[slot] = Manager.createPlayer(stream, contentType);
            players[slot].prefetch();
            slotIds[slot] = resId;
            return;
        } catch (IOException e) {
            return;
        } catch (MediaException e) {
            return;
        }
    }

    public static void play(int slot) {
        stopSlot(slot);
        if (players[slot] != null) {
            try {
                // In MMAPI a loop count of -1 repeats forever.
                players[slot].setLoopCount(loopFlags[slot] ? -1 : 1);
                applyVolume(slot);
                players[slot].start();
                return;
            } catch (MediaException e) {
                players[slot].close();
                players[slot] = null;
                return;
            }
        }
    }

    public static void stopSlot(int slot) {
        // Only a player in the STARTED state is stopped.
        if (players[slot] != null && players[slot].getState() == Player.STARTED) {
            try {
                players[slot].stop();
                return;
            } catch (MediaException e) {
                players[slot].close();
                players[slot] = null;
                return;
            }
        }
    }

    public static void setLooping(int slot) {
        if (slot >= 0 && slot < 8) {
            loopFlags[slot] = true;
        }
    }

    public static void setVolume(int slot, int volume) {
        volumes[slot] = volume;
        applyVolume(slot);
    }

    private static void applyVolume(int slot) {
        VolumeControl vc;
        // An unrealized player exposes no controls. slotIds at or below 0 means nothing is loaded.
        if (slotIds[slot] > 0 && players[slot] != null && players[slot].getState() != Player.UNREALIZED &&
                (vc = (VolumeControl) players[slot].getControl("VolumeControl")) != null) {
            // Converts 16.16 volume to a 0 to 100 level: 65536 gives 100 and 32768 gives 50.
            vc.setLevel(volumes[slot] * 100 / 65536);
        }
    }
}
