/*
 * A reply the server sent whose returnCode marks it as failed. The reply is kept for the caller,
 * and its JSON text is the message, so tip() shows it.
 */
package com.melvera.http

import com.alibaba.fastjson.JSONObject

class BusinessException(val json: JSONObject) : Exception(json.toJSONString())
