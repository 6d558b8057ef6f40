/**
 * Declares one method that returns a byte array for an integer record.
 */
public interface ByteSource {
    byte[] getBytes(int record);
}
