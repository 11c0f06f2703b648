/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * a worker sends messages of one channel, with only the members the library calls.
 */
package com.xiaomai.notify;

import com.alibaba.fastjson.JSONObject;
import com.xiaomai.notify.model.NotifyEntity;
import com.xiaomai.notify.model.NotifyTargetMessage;

import java.util.List;

public interface INotifyWorker {

    void send(NotifyEntity source, List<NotifyTargetMessage> targetMessages, JSONObject notifyAttrs);

    String getChannel();
}
