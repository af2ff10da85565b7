/*
 * Reports the process's total proportional set size in megabytes, and returns 0 when that stat
 * cannot be read or parsed.
 */
package com.example.js_flutter_monitor;

import android.os.Debug;

public class MonitorInfoUtils {

    public static int getTotalMemory(){
        // 获取总内存
        int memory;
        try {
            Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);
            // The stat is in kilobytes, so 204800 / 1024 gives 200.
            memory = (int) (Long.parseLong(memInfo.getMemoryStat("summary.total-pss")) / 1024);
        } catch (Exception e) {
            memory = 0;
            e.printStackTrace();
        }

        return memory;
    }
}
