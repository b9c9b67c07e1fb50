/*
 * Boots every component under com.af.v4 in one context, which the tests share. It then shows a
 * send, a duplicate send and two interrupts against the example handler.
 */
package com.af.v4.system.common.task.example;

import com.af.v4.system.common.logic.service.LogicService;
import com.af.v4.system.common.task.entity.vo.TaskResult;
import com.af.v4.system.common.task.service.TaskService;

import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例: 像 af-v4 应用一样启动模块, 发送并中断任务
 */
public class TaskExample {
    public static final AnnotationConfigApplicationContext CONTEXT = new AnnotationConfigApplicationContext("com.af.v4");

    public static JSONObject task(String name, String type, Object param) {
        // f_param carries the handler parameter, and f_task_class always names ExampleTaskHandler.
        return new JSONObject().put("f_task_name", name).put("f_task_type", type).put("f_task_class", ExampleTaskHandler.class.getName())
                .put("f_user_id", "1").put("f_param", param).put("f_tag1", "示例");
    }

    public static void main(String[] args) throws Exception {
        TaskService taskService = CONTEXT.getBean(TaskService.class);
        JSONObject first = taskService.send(task("导出报表", "local", 5));
        JSONObject second = taskService.send(task("同步档案", "remote", 20));
        System.out.println("发送: " + first + "\n发送: " + second);
        // Sent while the first task is still running, so the reply reports the existing task
        // rather than a new one.
        System.out.println("再次发送: " + taskService.send(task("导出报表", "local", 5)));
        // 600 ms covers three steps of the 20-step task, so that task is still running when it is
        // interrupted.
        Thread.sleep(600);
        print("中断执行中的任务", taskService.interrupt(second));
        // 1500 ms more goes past the five 200 ms steps of the first task, so its interrupt meets a
        // finished task.
        Thread.sleep(1500);
        print("中断已完成的任务", taskService.interrupt(first));
        LogicService logicService = CONTEXT.getBean(LogicService.class);
        System.out.println("记录: " + logicService.record(first.getInt("id")) + "\n记录: " + logicService.record(second.getInt("id")));
        System.exit(0);
    }

    private static void print(String action, TaskResult<String> taskResult) {
        System.out.println(action + ": " + taskResult.getMsg().getStatus() + " " + taskResult.getData());
    }
}
