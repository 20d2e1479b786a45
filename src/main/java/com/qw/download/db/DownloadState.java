/*
 * Lists the states a single download can be in; as an enum, a download holds exactly one of them
 * at a time.
 */
package com.qw.download.db;

/**
 * 下载状态
 */
public enum DownloadState {
    IDLE, WAIT, CONNECT, ING, PAUSED, DONE, ERROR
}
