public interface Constants {
	// Shared behavior instance
	Behavior defaultBehavior = new GameScreen();
}
