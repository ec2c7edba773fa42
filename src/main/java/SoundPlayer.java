/**
 * Controls one looping main sound channel and its volume. start allocates the channel, reads the
 * volume table and picks a step from 0 to 3. nextStep cycles that step, and step 0 means off:
 * playing turns false and the main channel stops. playSound acts only while playing, and replay
 * repeats the last sound that was started.
 */
public final class SoundPlayer
{
    public static int step;
    /**
     * Slot handles. Only index 0 is allocated, and the rest keep their default of 0.
     */
    private static int[] channels;
    /**
     * Volume percentages indexed by step, read in start.
     */
    private static int[] volumes;
    private static boolean playing;
    private static int currentSound;
    
    static {
        channels = new int[6];
        SoundPlayer.playing = false;
        SoundPlayer.currentSound = -1;
    }
    
    public static void start(final int initialStep) {
        SoundPlayer.channels[0] = SoundPool.allocSlot();
        SoundPlayer.volumes = ResourceLoader.readInts(2);
        // Steps run 0 to 3, and step 0 is the off setting: an initial step of 5 gives 1.
        SoundPlayer.step = initialStep % 4;
        if (SoundPlayer.step > 0) {
            SoundPlayer.playing = true;
        }
        else {
            SoundPlayer.playing = false;
        }
        applyVolume();
    }
    
    public static int nextStep() {
        // Cycles 1, 2, 3, 0. Reaching 0 stops the main sound, and any other step reapplies the
        // volume for that step.
        if ((SoundPlayer.step = ++SoundPlayer.step % 4) == 0) {
            SoundPlayer.playing = false;
            stopMain();
        }
        else {
            SoundPlayer.playing = true;
            applyVolume();
        }
        return SoundPlayer.step;
    }
    
    public static void applyVolume() {
        // Converts a percentage to 16.16, so 50 becomes 32768.
        final int volume = (SoundPlayer.volumes[SoundPlayer.step] << 16) / 100;
        SoundPool.setVolume(SoundPlayer.channels[0], volume);
    }
    
    public static void playSound(final int soundId) {
        if (SoundPlayer.playing) {
            // Only sound 1 is started, looped on the main slot. Any other id stops that slot, so
            // currentSound is only ever 1 or -1.
            if (soundId == 1) {
                SoundPool.load(SoundPlayer.channels[0], soundId);
                SoundPool.setLooping(SoundPlayer.channels[0]);
                SoundPool.play(SoundPlayer.channels[0]);
                SoundPlayer.currentSound = soundId;
            }
            else {
                SoundPool.stopSlot(SoundPlayer.channels[0]);
            }
        }
    }
    
    public static void stopAll() {
        // Starts at 1 and skips the main channel's slot, so the main sound is left alone (channels
        // 1 to 5 are never allocated and hold slot 0, the one the main channel takes first).
        for (int i = 1; i < 6; ++i) {
            if (SoundPlayer.channels[i] != SoundPlayer.channels[0]) {
                SoundPool.stopSlot(SoundPlayer.channels[i]);
            }
        }
    }
    
    public static void stopMain() {
        SoundPool.stopSlot(SoundPlayer.channels[0]);
    }
    
    public static void replay() {
        playSound(SoundPlayer.currentSound);
    }
}
