/*
 * A read-only view of one download for callers: its id, target path and source URL, its progress
 * as current against total length, its speed, and one predicate for each state.
 */
package com.qw.download.entities;

/**
 * 对外提供的下载文件信息
 */
public interface DownloadFile {
    String getId();

    String getPath();

    String getUrl();

    long getCurrentLength();

    long getContentLength();

    long getSpeed();

    boolean isDone();

    boolean isDownloading();

    boolean isError();

    boolean isIdle();

    boolean isWait();

    boolean isConnecting();

    boolean isPaused();
}
