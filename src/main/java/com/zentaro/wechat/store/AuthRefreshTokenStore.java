/*
 * Contract to save and load a refresh token keyed by group id.
 */
package com.zentaro.wechat.store;

public interface AuthRefreshTokenStore {

    public void store(String groupId, String refreshToken);

    public String load(String groupId);

}
