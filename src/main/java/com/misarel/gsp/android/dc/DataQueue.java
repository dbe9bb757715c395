/*
 * Buffers log rows in memory, keeps their total UTF-8 size under 2 MiB by dropping the oldest
 * rows, and mirrors the list to a local file so unsent rows survive a restart. The single instance
 * loads that file once when it is built. push adds rows, getSendData marks up to ten leading rows
 * as the batch in flight, and delSendData removes that batch after it was sent. m_curSendNum links
 * these calls: it counts how many head rows belong to the current batch, so push lowers it
 * whenever it drops a head row. flushToFile writes the list only after a change.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据缓冲队列，队列总大小最大为 2m
 */
public class DataQueue {

    private static String LOG_TAG = "DataQueue";

    private static DataQueue instance;

    private List<String> m_queue = new ArrayList<String>();         // 数据缓冲队列

    private int m_curSendNum = 0;                                   // 当前正在发送的数据量,用于发送数据后删除缓冲数据
    private int curDataSize = 0;                                    // 当前缓冲大小，用于控制当前文件大小不超过设置值
    private boolean queueChanged = false;                          // 队列状态:true 有新数据添加进来，false 无新数据

    private Context m_context;

    private DataQueue(Context context) {
        this.m_context = context;
        try {
            if (this.m_queue.size() <= 0) {
                long startTs = System.currentTimeMillis();
                // The byte count returned by read seeds curDataSize, so the size cap also counts
                // rows left over from the last run.
                this.curDataSize = FileUtils.getInstance(context, "dc_log").read(this.m_queue);
                long endTs = System.currentTimeMillis();
                Log.i(LOG_TAG, "加载上次未发送数据耗时:" + (endTs - startTs) + ",字节大小:" + curDataSize + ",记录数量" + this.m_queue.size());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
        }
    }

    public static DataQueue getInstance(Context context) {
        if (instance == null) {
            synchronized (DataQueue.class) {
                if (instance == null) {
                    instance = new DataQueue(context);
                }
            }
        }
        return instance;
    }

    public synchronized void push(String rowData) {
        this.m_queue.add(rowData);
        curDataSize += getStringLength(rowData);

        // 2097152 is 2 × 1024 × 1024. With 2,097,000 bytes buffered, a 200-byte row brings the
        // total to 2,097,200, so the oldest rows are dropped until it falls below the cap. A
        // single row that alone reaches the cap ends up dropped as well.
        while (curDataSize >= 2097152) {
            if (this.m_queue == null || this.m_queue.size() <= 0)
                break;
            Log.d("DataQueue", "缓存日志大小:" + curDataSize + ",删除部分日志日志.....");
            String removed = this.m_queue.remove(0);
            curDataSize -= getStringLength(removed);

            // 删除队列后，如果当前正在发送数据，那么要更新正在发送数据的个数
            if (this.m_curSendNum > 0) {
                Log.i(LOG_TAG, "当前有正在发送的数据，更新正在发送数据的索引");
                this.m_curSendNum--;
            }
        }
        this.queueChanged = true;
    }

    public int getStringLength(String rowData) {
        if (rowData != null && rowData.length() > 0) {
            try {
                return rowData.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                Log.e(LOG_TAG, "编码错误:" + e.toString());
                return 0;
            }
        }
        return 0;
    }

    /**
     * 删除已经发送的数据，即删除当前正在发送的数据
     */
    public synchronized void delSendData() {
        // When the batch covers every row, clearing the list and zeroing the size skips the
        // per-row removals.
        if (this.m_curSendNum == this.m_queue.size()) {
            this.m_queue.clear();
            this.curDataSize = 0;
        } else {
            for (int i = 0; i < this.m_curSendNum; i++) {
                String removed = this.m_queue.remove(0);
                this.curDataSize -= getStringLength(removed);
            }
        }
        this.m_curSendNum = 0;
        this.queueChanged = true;
    }

    /**
     * 当有新数据添加进来后，将缓冲队列数据 同步到 本地缓存
     */
    public synchronized void flushToFile() {
        if (this.queueChanged) {
            this.queueChanged = false;
            FileUtils.getInstance(this.m_context, "dc_log").write(this.m_queue);
        }
    }

    /**
     * 获取需要发送的数据格式，每次发送最大长度为40k,发送数据条数超过上限，只发送上限内的内容
     *
     * @return String
     */
    public synchronized String getSendData() {
        StringBuffer sendData = new StringBuffer();
        this.m_curSendNum = 0;
        for (int i = 0; i < this.m_queue.size(); i++) {
            if (i == 0) {
                sendData.append(this.m_queue.get(i));
            } else {
                sendData.append("," + this.m_queue.get(i));
            }
            this.m_curSendNum++;
            // The limit counts UTF-16 characters of the joined text, not bytes, and the row that
            // crosses 40960 is still included. With 25 short rows, one call takes 10 of them.
            if (sendData.length() >= 40960 || this.m_curSendNum >= 10) {
                break;
            }
        }
        return sendData.toString();
    }

    public synchronized int getQuereSize() {
        return this.curDataSize;
    }

    public boolean hasData() {
        return this.m_queue.size() > 0;
    }

}
