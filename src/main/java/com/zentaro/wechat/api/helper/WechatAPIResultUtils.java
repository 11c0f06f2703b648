/*
 * Turns a parsed response into a Result by checking that the named keys are present; if any key is
 * missing, the method returns Result.error with the raw object unchanged.
 */
package com.zentaro.wechat.api.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.zentaro.common.model.Result;

class WechatAPIResultUtils {
    /**
     * Single-value overload: with param access_token, {"access_token":"abc"} yields
     * Result.of("abc"), while {"errcode":40013} yields Result.error of that object.
     */
    static Result<String, JSONObject> makeResult(JSONObject rawRet, String param) {
        if (!rawRet.containsKey(param))
            return Result.error(rawRet);
        else
            return Result.of(rawRet.getString(param));
    }
    /**
     * Called with no keys, the loop does not run, so every response comes back through Result.of.
     */
    static Result<JSONObject, JSONObject> makeCompositeResult(JSONObject rawRet, String... params){
        for (String param : params){
            if(!rawRet.containsKey(param))
                return Result.error(rawRet);
        }
        return Result.of(rawRet);
    }

    static <T> Result<T, JSONObject> makeResult(JSONObject rawRet, Class<T> resultClass, String... params){
        for(String param: params){
            if(!rawRet.containsKey(param))
                return Result.error(rawRet);
        }
        // The checked object is serialized and parsed again so fastjson maps its fields onto
        // resultClass.
        return Result.of(JSON.parseObject(rawRet.toJSONString(), resultClass));
    }
    /**
     * The listed key must be present; its array is then parsed into type.
     */
    static <T> Result<T, JSONObject> makeResultList(JSONObject rawRet, String param, TypeReference<T> type){
        if (!rawRet.containsKey(param))
            return Result.error(rawRet);
        return Result.of(JSON.parseObject(rawRet.getJSONArray(param).toJSONString(), type));
    }
}
