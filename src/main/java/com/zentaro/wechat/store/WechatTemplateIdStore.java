/*
 * Contract to save and load a template id by platform and name.
 */
package com.zentaro.wechat.store;

public interface WechatTemplateIdStore {

    public void store(String platform, String name, String templateId);

    public String load(String platform, String name);

}
