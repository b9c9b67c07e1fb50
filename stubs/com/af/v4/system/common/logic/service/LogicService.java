// 替身: af-v4 的 logic 引擎, 在内存中保存任务记录, 实际执行本模块调用的 logic, 并记录每次调用与结果
package com.af.v4.system.common.logic.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LogicService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicService.class);

    private final Map<Integer, JSONObject> records = new HashMap<>();     // 任务记录
    private final List<JSONObject> messages = new ArrayList<>();          // af-system 的消息

    public synchronized Object run(String logicName, String param) {
        JSONObject data = new JSONObject(param);
        Object result = switch (logicName) {
            case "taskSend" -> taskSend(data);
            case "taskSave", "taskUpdateProgress" -> save(data);
            case "createMessage" -> {
                messages.add(data);
                yield new JSONArray().put(new JSONObject().put("id", String.valueOf(messages.size())));
            }
            default -> throw new IllegalArgumentException("未知的logic: " + logicName);
        };
        LOGGER.info(">>>> logic {}: {} -> {}", logicName, param, result);
        return result;
    }

    public JSONObject remoteRun(String serviceName, String logicName, String param) {
        return new JSONObject().put("data", run(logicName, param));
    }

    /**
     * @return 任务记录的副本
     */
    public synchronized JSONObject record(int id) {
        return new JSONObject(records.get(id).toString());
    }

    private JSONObject taskSend(JSONObject data) {
        for (JSONObject record : records.values()) {
            if (!record.has("f_end_time") && Stream.of("f_task_name", "f_task_type", "f_user_id")
                    .allMatch(key -> record.optString(key).equals(data.optString(key)))) {
                return new JSONObject(record.toString()).put("isExist", true);
            }
        }
        data.put("id", records.size() + 1).put("f_create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        records.put(data.getInt("id"), data);
        return new JSONObject(data.toString()).put("isExist", false);
    }

    private JSONObject save(JSONObject data) {
        JSONObject record = records.getOrDefault(data.getInt("id"), new JSONObject());
        data.keySet().forEach(key -> record.put(key, data.get(key)));
        return new JSONObject(record.toString());
    }
}
