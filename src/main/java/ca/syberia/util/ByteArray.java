package ca.syberia.util;

/**
 * A view on part of a byte array: the array itself is shared, not copied.
 */
public class ByteArray
{
    private final byte[] m_array;
    private final int m_offset;
    private final int m_length;

    /**
     * Offset and length are taken as given, with no bounds check. Later writes to the array show
     * through the view.
     */
    public ByteArray(byte[] array, int offset, int length)
    {
        m_array = array;
        m_offset = offset;
        m_length = length;
    }

    public byte[] getArray()
    {
        return m_array;
    }

    public int getOffset()
    {
        return m_offset;
    }

    public int getLength()
    {
        return m_length;
    }
}
