/*
 * Persists the queued rows as a text file, one row per line, and reads them back into a list. One
 * shared instance serves all callers, and it keeps the context and name passed on the first
 * getInstance call. Both methods are synchronized, and each opens its stream, uses it and closes
 * it again, so nothing stays open between calls.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * 用于将数据写入文本中进行持久化<br>
 * 便于处理非正常退出的情况下 遗留的未发送数据
 */
public class FileUtils {

    private static volatile FileUtils instance;
    private Context context;
    private String fileName;

    private BufferedReader reader = null;
    private BufferedWriter writer = null;

    public FileUtils(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
    }

    public static FileUtils getInstance(Context context, String file_name) {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils(context, file_name);
                }
            }
        }
        return instance;
    }

    /**
     * Appends each line to cache and returns the total UTF-8 bytes read. A missing file returns 0
     * and leaves cache unchanged. A read error closes the reader and returns the bytes counted
     * before it, keeping the lines already added.
     */
    public synchronized int read(List<String> cache) {
        int size = 0;
        try {

            if (reader == null) {
                reader = new BufferedReader(new FileReader(new File(this.context.getFilesDir() + this.fileName)));
            }

            String line = null;
            while ((line = reader.readLine()) != null) {
                cache.add(line);
                size += line.getBytes("UTF-8").length;
            }
            reader.close();
            reader = null;

        } catch (FileNotFoundException e) {

        } catch (IOException e) {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException e1) {

            }
            Log.e("FileUtils", "读取本地缓存文件失败:" + e.toString());
        }
        return size;
    }

    public synchronized void write(List<String> cache) {
        long startTs = System.currentTimeMillis();
        try {
            if (writer == null) {
                // FileWriter without append truncates the file, so each call replaces it with the
                // full current list.
                writer = new BufferedWriter(new FileWriter(new File(this.context.getFilesDir() + this.fileName)));
            }
            for (String row : cache) {
                writer.write(row + "\n");
            }
            writer.flush();

        } catch (IOException e) {
            Log.i("FileUtils", "同步内存数据到本地失败:" + e.toString());
        } finally {
            // Closing in finally and nulling the field makes the next call open a new writer, even
            // after a failed write.
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (IOException e) {

            }
        }
        long endTs = System.currentTimeMillis();
        Log.i("FileUtils", "数据写到本时间:" + (endTs - startTs) + ",记录条数:" + cache.size());
    }

}
