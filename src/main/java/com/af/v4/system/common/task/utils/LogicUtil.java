/*
 * Runs a named logic with its parameter string through a LogicService, either locally or remotely,
 * and returns the result.
 */
package com.af.v4.system.common.task.utils;

import com.af.v4.system.common.logic.service.LogicService;

/**
 * logic 获取数据工具
 *
 */
public class LogicUtil {

    public static final String SERVICE_NAME = "af-task";

    public static Object run(LogicService logicService, String logicName, String logicParam, boolean isLocal) {
        Object result;
        if (isLocal) {
            result = logicService.run(logicName, logicParam);
        } else {
            // Remote calls go to the af-task service and return only the value under the data key
            // of the response.
            result = logicService.remoteRun(SERVICE_NAME, logicName, logicParam).get("data");
        }
        return result;
    }


}
