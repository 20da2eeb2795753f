package com.calvodex.mdh;

/** The id of the AaaUser the current request runs as. */
public class MDHThreadLocal {
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public static Long getUserId() {
		return USER_ID.get();
	}

	public static void setUserId(Long userId) {
		USER_ID.set(userId);
	}

	public static void clear() {
		USER_ID.remove();
	}
}
