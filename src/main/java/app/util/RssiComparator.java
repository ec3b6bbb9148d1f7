package app.util;

import d.a.a.a.a.a.k;

import java.util.Comparator;

/**
 * 信号数值比较器 --rssi-Comparator
 */
public class RssiComparator implements Comparator<k> {
    @Override
    public int compare(k d1, k d2) {
        return d1.b() < d2.b() ? 1 : -1;
    }
}
