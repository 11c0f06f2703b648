/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * a message and the entities it goes to.
 */
package com.xiaomai.notify.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotifyTargetMessage {
    private NotifyMessage message;
    private List<NotifyEntity> targets;
}
