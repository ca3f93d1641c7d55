// Stand-in for the maker's runtime library (not served by any registry): a lock on a file, over
// FileChannel locks.
package com.mob.tools.utils;

import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class FileLocker {

	private String path;
	private FileChannel channel;
	private FileLock lock;

	public synchronized void setLockFile(String path) {
		this.path = path;
	}

	/**
	 * Waits for the lock when block is true. Returns false when the lock is not had.
	 */
	public synchronized boolean lock(boolean block) {
		try {
			if (channel == null) {
				channel = new RandomAccessFile(path, "rw").getChannel();
			}
			lock = block ? channel.lock() : channel.tryLock();
		} catch (Throwable t) {
			lock = null;
		}
		return lock != null;
	}

	public synchronized void unlock() {
		try {
			if (lock != null) {
				lock.release();
			}
		} catch (Throwable t) {
		}
		lock = null;
	}
}
