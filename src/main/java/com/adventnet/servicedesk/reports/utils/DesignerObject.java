/*
 * Hands out one CoreReportDesigner per user id, created on first request and then reused; a null
 * id throws, as ConcurrentHashMap rejects null keys.
 */
package com.adventnet.servicedesk.reports.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Each user's report designer. */
public class DesignerObject {
    private static final Map<Long, CoreReportDesigner> DESIGNERS = new ConcurrentHashMap<>();

    public static CoreReportDesigner getDesignerObject(Long userId) {
        return DESIGNERS.computeIfAbsent(userId, id -> new CoreReportDesigner());
    }
}
