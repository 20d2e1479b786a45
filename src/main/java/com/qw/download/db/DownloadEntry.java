/*
 * Holds one download's id, URL, sizes, speed, state and per-segment resume offsets, plus an
 * embedded read-only DownloadFile view over those same fields. Identity rests on the id alone:
 * equals and hashCode ignore every other field, so two entries with the same id match in sets and
 * maps. Name and directory can no longer be changed once progress is nonzero. reset returns the
 * entry to idle with no progress, while keeping the id, URL, name, directory, total length and
 * range flag.
 */
package com.qw.download.db;

import com.qw.download.entities.DownloadFile;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 下载实体类
 */
public class DownloadEntry implements Serializable {
    /**
     * 下载id
     */
    public String id;

    /**
     * 下载地址
     */
    public String url;


    /**
     * Unlike currentLength, this total is not cleared by reset.
     */
    public long contentLength;
    /**
     * 当前下载长度
     */
    public long currentLength;

    /**
     * 下载速度
     */
    public int speed;

    /**
     * Both constructors leave the state as IDLE, and reset puts it back there.
     */
    public DownloadState state = DownloadState.IDLE;
    private String name;
    private String dir;
    /**
     * 断点续传 保存分段
     */
    public HashMap<Integer, Long> ranges;

    /**
     * Defaults to true, and reset leaves it unchanged.
     */
    private boolean range = true;

    /**
     * This constructor leaves id null, so id must be set before hashCode or equals is called,
     * since both dereference it.
     */
    public DownloadEntry() {

    }

    private DownloadEntry(String id, String url) {
        this.id = id;
        this.url = url;
        state = DownloadState.IDLE;
    }

    public String getDir() {
        return dir;
    }

    public DownloadEntry setDir(String dir) {
        // The call is ignored once any bytes are recorded, so the file path stays fixed
        // mid-download; with currentLength at 512, for example, it returns this unchanged.
        if (currentLength == 0) {
            this.dir = dir;
        }
        return this;
    }

    public String getName() {
        return name;
    }

    /**
     * 设置名字
     *
     * @param name name
     */
    public DownloadEntry setName(String name) {
        if (currentLength == 0) {
            this.name = name;
        }
        return this;
    }

    /**
     * This is the only route to the private id and URL constructor.
     */
    public static DownloadEntry obtain(String id, String url) {
        return new DownloadEntry(id, url);
    }

    /**
     * 是否支持断点续传
     */
    public DownloadEntry setRange(boolean range) {
        this.range = range;
        return this;
    }

    public boolean isRange() {
        return range;
    }

    /**
     * Clearing currentLength to 0 here makes setName and setDir take effect again.
     */
    public void reset() {
        state = DownloadState.IDLE;
        speed = 0;
        currentLength = 0;
        ranges = null;
    }

    @Override
    public String toString() {
        // For example, id "a" in state ING with 50 of 200 bytes gives "a is ING 50/200".
        return id + " is " + state.name() + " " + currentLength + "/" + contentLength;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DownloadEntry && id.equals(((DownloadEntry) obj).id);
    }

    public boolean isDone() {
        return state == DownloadState.DONE;
    }

    /**
     * The anonymous inner class reads the outer fields on every call, so it reflects the current
     * state rather than a snapshot.
     */
    public final DownloadFile file = new DownloadFile() {

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getPath() {
            // The parts are joined with "/", so dir "/sdcard" and name "a.apk" give
            // "/sdcard/a.apk"; a null part appears as the text "null".
            return getDir() + "/" + getName();
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public long getCurrentLength() {
            return currentLength;
        }

        @Override
        public long getContentLength() {
            return contentLength;
        }

        @Override
        public long getSpeed() {
            // The int speed field is widened to long here.
            return speed;
        }

        @Override
        public boolean isDone() {
            return state == DownloadState.DONE;
        }

        @Override
        public boolean isDownloading() {
            return state == DownloadState.ING;
        }

        @Override
        public boolean isError() {
            return state == DownloadState.ERROR;
        }

        @Override
        public boolean isIdle() {
            return state == DownloadState.IDLE;
        }

        @Override
        public boolean isWait() {
            return state == DownloadState.WAIT;
        }

        @Override
        public boolean isConnecting() {
            return state == DownloadState.CONNECT;
        }

        @Override
        public boolean isPaused() {
            return state == DownloadState.PAUSED;
        }
    };
}
