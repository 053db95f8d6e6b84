package elnotix.virtualapp.view;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One finger on the stream view: its pointer id and its position relative to the view's size.
 */
public class TouchInfo {
    public int id;
    public float x;
    public float y;

    public TouchInfo(int id, float x, float y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    /**
     * [id: int32][x: float32][y: float32], little-endian.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(getSize()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(id).putFloat(x).putFloat(y).array();
    }

    public static int getSize() {
        return 4 + 4 + 4;
    }
}
