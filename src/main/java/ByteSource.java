/**
 * Byte sources expose a reset, a size and a byte read.
 */
public interface ByteSource {

	public abstract void reset();

	public abstract int getSize();

	/**
	 * Java bytes are signed; mask with 0xFF to get 0..255.
	 */
	public abstract byte readByte();

}
