/**
 * Exposes one shared GameCanvas as the program's GameView constant.
 */
public interface Hub {

    public static final GameView canvas = new GameCanvas();
}
