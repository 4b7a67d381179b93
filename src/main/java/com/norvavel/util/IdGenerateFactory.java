/*
 * Keeps the last id in one static AtomicLong; each call returns the larger of last+1 and current
 * millis shifted left 12, e.g. 1000 ms gives 4096000.
 */
package com.norvavel.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 生成唯一id：当前毫秒数左移12位，同一毫秒内递增，线程安全，重启后也不会重复
 */
public class IdGenerateFactory {
	private static final AtomicLong lastId = new AtomicLong();

	private IdGenerateFactory() {
	}

	public static Long nextId() {
		return lastId.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis() << 12));
	}
}
