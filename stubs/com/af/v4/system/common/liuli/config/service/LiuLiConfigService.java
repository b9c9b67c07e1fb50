// 替身: af-v4 的 LiuLi 配置中心, 从类路径文件 NAME.json 读取配置, 文件不存在时为空配置
package com.af.v4.system.common.liuli.config.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.stereotype.Component;

@Component
public class LiuLiConfigService {

    public JSONObject get(String configName) {
        try (InputStream in = getClass().getResourceAsStream("/" + configName + ".json")) {
            return in == null ? new JSONObject() : new JSONObject(new JSONTokener(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
