/**
 * Tickers expose a reset, a size and a byte flag.
 */
public interface Ticker {

	// 方法：public abstract void reset()
	public abstract void reset();

	// 方法：public abstract int getSize()
	public abstract int getSize();

	// 方法：public abstract byte getFlag()
	public abstract byte getFlag();

}
