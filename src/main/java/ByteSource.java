/**
 * Byte sources expose a reset, a size and a byte flag.
 */
public interface ByteSource {

	public abstract void reset();

	public abstract int getSize();

	public abstract byte getFlag();

}
