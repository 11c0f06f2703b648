/*
 * Stand-in for the notify framework (com.xiaomai.notify) that loads the workers, which cannot be
 * had:
 * the source or a target of a notification.
 */
package com.xiaomai.notify.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class NotifyEntity {
    private String entityId;
    private Map<String, Object> entityAttrs;
    private String traceId;
}
