/*
 * Contract keeping open ids per union id and platform; load yields one, loadAll a list.
 */
package com.zentaro.wechat.store;

import java.util.List;

public interface WechatOpenIdStore {

    public void store(String unionId, String platform, String openId);

    public String load(String unionId, String platform);

    public List<String> loadAll(String unionId, String platform);

}
