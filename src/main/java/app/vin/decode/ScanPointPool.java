package app.vin.decode;

import android.graphics.PointF;

import util.SimplePool;

/** 可复用的扫描点对象，通过共享对象池取用与回收 */
public final class ScanPointPool {

    public static final SimplePool pool = new SimplePool();
    public float x;
    public float y;
    public int count;
    public int size;
    public final PointF[] points;

    public ScanPointPool() {
        count = 0;
        size = 0;
        // Each instance preallocates 20 points, so reusing it needs no new PointF.
        points = new PointF[20];
        for (int i = 0; i < 20; i++) {
            points[i] = new PointF();
        }
    }

    /**
     * Pops from the top of the pool: with pool.poolSize at 3 it takes items[2], clears that slot
     * and leaves pool.poolSize at 2. An empty pool yields a new instance. count and size are not
     * reset here.
     */
    public static ScanPointPool obtain(float x, float y) {
        SimplePool pool = ScanPointPool.pool;
        int poolSize = pool.poolSize;
        Object instance = null;
        if (poolSize > 0) {
            poolSize--;
            Object[] items = pool.items;
            instance = items[poolSize];
            items[poolSize] = null;
            pool.poolSize = poolSize;
        }
        ScanPointPool scanPointPool = (ScanPointPool) instance;
        if (scanPointPool == null) {
            scanPointPool = new ScanPointPool();
        }
        scanPointPool.x = x;
        scanPointPool.y = y;
        return scanPointPool;
    }

    /**
     * Resets count and size before the instance goes back to the pool.
     */
    public void recycle() {
        count = 0;
        size = 0;
        SimplePool pool = ScanPointPool.pool;
        int poolSize = pool.poolSize;
        Object[] items = pool.items;
        int i = 0;
        while (i < poolSize && items[i] != this) {
            i++;
        }
        // 池未满时放回池中
        if (poolSize < items.length) {
            items[poolSize] = this;
            pool.poolSize = poolSize + 1;
        }
    }
}
